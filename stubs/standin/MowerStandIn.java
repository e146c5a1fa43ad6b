package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the mower itself (a device, not rebuilt here). It answers each command frame as the
 * mower does, from a small state of its own, and encodes its replies itself. The BLE test host and
 * the cloud stand-in both hand it the app's frames and deliver its replies.
 * <p>
 * Frames: header (0xA5 command, 0x5A reply), code, data length n, n data bytes, then the low 8 bits
 * of the sum of all bytes before it.
 */
public class MowerStandIn {
    public int battery = 76;
    public boolean atStation = true;
    public int[] version = {1, 2, 3, 0};
    public int language = 1;
    public int[] pin = {1, 2, 3, 4};
    public boolean partitions = false;
    public boolean rain = true;
    public boolean cut = false;
    /** Area one share, area one distance, area three share, area three distance. */
    public int[] area = {30, 120, 40, 250};
    /** Four periods of start hour, start minute, end hour, end minute. */
    public int[] workTime = {8, 0, 10, 30, 14, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Year, month, day, hour, minute, second, alert code of the last alert. */
    public int[] alert = {2026, 5, 17, 9, 30, 5, 0x4c};
    /** Seconds of the walk motor, the blade motor and the whole work. */
    public int[] motorSeconds = {90061, 3600, 100000};
    /** Year high, year low, month, day, hour, minute as the app set them. */
    public int[] time = new int[6];
    public boolean working;
    public boolean blade;
    /** The drive command in force: 0 none, else the command code. */
    public int drive;
    /** Firmware packets still to be taken as damaged and asked again. */
    public int packetsToRefuse;
    /** Every well-formed command frame received, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private int[] newVersion;
    private int packets;
    private int nextPacket;
    private final List<Byte> firmware = new ArrayList<>();

    public synchronized List<byte[]> handle(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        if (frame == null || frame.length < 4 || (frame[0] & 0xff) != 0xA5 || frame[2] != frame.length - 4
                || frame[frame.length - 1] != sum(frame, frame.length - 1)) {
            return replies;
        }
        received.add(frame.clone());
        int[] d = new int[frame.length - 4];
        for (int i = 0; i < d.length; i++) {
            d[i] = frame[i + 3] & 0xff;
        }
        switch (frame[1]) {
            case 0: // base status
                replies.add(reply(0, battery, 0, 0, atStation ? 1 : 0, version[0], version[1], version[2], version[3]));
                break;
            case 1: // set time
                time = Arrays.copyOf(d, 6);
                break;
            case 2: // language
                replies.add(reply(2, language, 0, 0, 0, 0, 0, 0, 0));
                break;
            case 3: // PIN and partition flag
                replies.add(reply(3, pin[0], pin[1], pin[2], pin[3], partitions ? 1 : 0, 0, 0, 0));
                break;
            case 4: // set language
                language = d[0];
                break;
            case 5: // time
                replies.add(reply(1, time[0], time[1], time[2], time[3], time[4], time[5], 0, 0));
                break;
            case 7: // set working time, then report it back
                workTime = Arrays.copyOf(d, 16);
                // fall through
            case 6: // working time, two periods in each reply
                replies.add(reply(7, Arrays.copyOfRange(workTime, 0, 8)));
                replies.add(reply(8, Arrays.copyOfRange(workTime, 8, 16)));
                break;
            case 8: // area
                replies.add(reply(19, area[0], area[1] / 100, area[1] / 10 % 10, area[1] % 10,
                        area[2], area[3] / 100, area[3] / 10 % 10, area[3] % 10));
                break;
            case 9: // rain and cut
                replies.add(reply(10, rain ? 1 : 0, cut ? 1 : 0, 0, 0, 0, 0, 0, 0));
                break;
            case 10: // set area
                area = new int[]{d[0], d[1] * 100 + d[2] * 10 + d[3], d[4], d[5] * 100 + d[6] * 10 + d[7]};
                break;
            case 11: // set rain and cut
                rain = d[0] == 1;
                cut = d[1] == 1;
                break;
            case 12: // PIN change: old PIN, then new PIN
                boolean accepted = d[0] == pin[0] && d[1] == pin[1] && d[2] == pin[2] && d[3] == pin[3];
                if (accepted) {
                    pin = Arrays.copyOfRange(d, 4, 8);
                }
                replies.add(reply(13, accepted ? 0 : 1, 0, 0, 0, pin[0], pin[1], pin[2], pin[3]));
                break;
            case 13: // last alert
                replies.add(reply(20, alert[0] >> 8, alert[0] & 0xff, alert[1], alert[2], alert[3], alert[4],
                        alert[5], alert[6]));
                break;
            case 14: // motor work times, big-endian seconds
                int[] t = new int[12];
                for (int i = 0; i < 12; i++) {
                    t[i] = motorSeconds[i / 4] >> (8 * (3 - i % 4)) & 0xff;
                }
                replies.add(reply(21, t));
                break;
            case 15: // start
            case 18: // go to work
                working = true;
                atStation = false;
                break;
            case 16: // stop
            case 17: // force stop
                working = false;
                blade = false;
                drive = 0;
                break;
            case 19: // back to station
                working = false;
                atStation = true;
                break;
            case 20:
            case 21:
                blade = frame[1] == 20;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                drive = frame[1];
                break;
            case 26: // manual control stop
                drive = 0;
                break;
            case 27: // firmware update start: new version, packet count
                newVersion = Arrays.copyOf(d, 4);
                packets = d[4] << 8 | d[5];
                nextPacket = 0;
                firmware.clear();
                replies.add(reply(14));
                break;
            case 28: // firmware packet
                int index = d[0] << 8 | d[1];
                if (newVersion == null || index != nextPacket || packetsToRefuse > 0) {
                    if (packetsToRefuse > 0) {
                        packetsToRefuse--;
                    }
                    replies.add(reply(16, nextPacket >> 8, nextPacket & 0xff));
                    break;
                }
                for (int i = 2; i < d.length; i++) {
                    firmware.add((byte) d[i]);
                }
                nextPacket++;
                if (nextPacket < packets) {
                    replies.add(reply(15, index >> 8, index & 0xff));
                } else {
                    version = newVersion;
                    newVersion = null;
                    replies.add(reply(17));
                }
                break;
            default:
                break;
        }
        return replies;
    }

    /**
     * The firmware bytes taken in the last update.
     */
    public synchronized byte[] firmware() {
        byte[] bytes = new byte[firmware.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = firmware.get(i);
        }
        return bytes;
    }

    private static byte[] reply(int type, int... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = 0x5A;
        frame[1] = (byte) type;
        frame[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[i + 3] = (byte) data[i];
        }
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    private static byte sum(byte[] frame, int count) {
        int s = 0;
        for (int i = 0; i < count; i++) {
            s += frame[i] & 0xff;
        }
        return (byte) s;
    }
}
