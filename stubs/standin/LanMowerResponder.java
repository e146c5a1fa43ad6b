// Stands for the mowers' answer on the LAN: each mower answers the app's UDP search on port 17888.
// Not the mowers' code; a plain stand-in so the app's LAN search can run on this machine.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Listens on UDP port 17888 (all addresses, so broadcasts to 127.0.0.255 reach it) and answers
 * each "whereareyou\r\n" to its sender with one "MAC,state\r\n" datagram per given answer.
 */
public class LanMowerResponder {
    public static final int PORT = 17888;
    private static final String SEARCH = "whereareyou\r\n";

    private final String[] answers;
    private final DatagramSocket socket;

    /** Each answer is the "MAC,state" text one mower sends; "\r\n" is added to it. */
    public LanMowerResponder(String... answers) throws IOException {
        this.answers = answers;
        socket = new DatagramSocket(PORT);
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "LanMowerResponder");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buf = new byte[64];
        try {
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!SEARCH.equals(msg)) {
                    continue;
                }
                for (String answer : answers) {
                    byte[] out = (answer + "\r\n").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // close() ends the receive: the responder stops.
        }
    }

    public void close() {
        socket.close();
    }
}
