package com.ixtevex.thingcom.mower_wifi_ble.common;

import java.util.Arrays;

/**
 * Builds the command frames sent to the mower and reads the mower's reply frames.
 * <p>
 * Frame layout, at most 20 bytes, so that each frame is one BLE write at MTU 27:
 * <pre>
 * byte 0      header: 0xA5 for a command (app to mower), 0x5A for a reply (mower to app)
 * byte 1      code: the command code, or the reply type
 * byte 2      n, the length of the data field, 0 to 16
 * bytes 3..   the data field, n bytes
 * last byte   check: the low 8 bits of the sum of all bytes before it
 * </pre>
 * Reply types: 0 base status, 1 time, 2 language, 3 PIN, 7 and 8 the two halves of the working
 * time, 10 rain and cut, 13 PIN change, 14 to 17 firmware update (ready, packet received, packet
 * to send again, update complete), 19 area, 20 alert record, 21 motor work times.
 */
public class BleFrameUtil {
    public static final int COMMAND_HEADER = 0xA5;
    public static final int REPLY_HEADER = 0x5A;
    public static final int MAX_DATA = 16;

    public static final int QUERY_BASE = 0;
    public static final int SET_TIME = 1;
    public static final int QUERY_LANGUAGE = 2;
    public static final int QUERY_PIN = 3;
    public static final int SET_LANGUAGE = 4;
    public static final int QUERY_TIME = 5;
    public static final int QUERY_WORK_TIME = 6;
    public static final int SET_WORK_TIME = 7;
    public static final int QUERY_AREA = 8;
    public static final int QUERY_MOWER_CUT = 9;
    public static final int SET_AREA = 10;
    public static final int SET_MOWER_CUT = 11;
    public static final int SET_PIN = 12;
    public static final int QUERY_ALERT = 13;
    public static final int QUERY_ROBOT_TIME = 14;
    public static final int MOWER_START = 15;
    public static final int MOWER_STOP = 16;
    public static final int MOWER_FORCE_STOP = 17;
    public static final int GO_TO_WORK = 18;
    public static final int BACK_TO_STATION = 19;
    public static final int START_BLADE = 20;
    public static final int STOP_BLADE = 21;
    public static final int MOWER_LEFT = 22;
    public static final int MOWER_RIGHT = 23;
    public static final int MOWER_STRAIGHT = 24;
    public static final int MOWER_BACK = 25;
    public static final int CONTROL_STOP = 26;
    public static final int UPDATE_START = 27;
    public static final int UPDATE_PACKET = 28;

    /**
     * Firmware bytes carried by one update packet, after its two index bytes.
     */
    public static final int PACKET_PAYLOAD = MAX_DATA - 2;

    /**
     * The data field of the reply last read by getReturnFrameType.
     */
    private static byte[] dataField = new byte[0];

    public static byte[] queryBase() {
        return command(QUERY_BASE, null);
    }

    public static byte[] queryLanguage() {
        return command(QUERY_LANGUAGE, null);
    }

    public static byte[] queryPIN() {
        return command(QUERY_PIN, null);
    }

    public static byte[] queryTime() {
        return command(QUERY_TIME, null);
    }

    public static byte[] queryWorkTime() {
        return command(QUERY_WORK_TIME, null);
    }

    public static byte[] queryArea() {
        return command(QUERY_AREA, null);
    }

    public static byte[] queryMowerCut() {
        return command(QUERY_MOWER_CUT, null);
    }

    public static byte[] queryAlert() {
        return command(QUERY_ALERT, null);
    }

    public static byte[] queryRobotTime() {
        return command(QUERY_ROBOT_TIME, null);
    }

    public static byte[] mowerStart() {
        return command(MOWER_START, null);
    }

    public static byte[] mowerStop() {
        return command(MOWER_STOP, null);
    }

    public static byte[] mowerForceStop() {
        return command(MOWER_FORCE_STOP, null);
    }

    public static byte[] goToWork() {
        return command(GO_TO_WORK, null);
    }

    public static byte[] backToStation() {
        return command(BACK_TO_STATION, null);
    }

    public static byte[] mowerStartBlade() {
        return command(START_BLADE, null);
    }

    public static byte[] mowerStopBlade() {
        return command(STOP_BLADE, null);
    }

    public static byte[] mowerLeft() {
        return command(MOWER_LEFT, null);
    }

    public static byte[] mowerRight() {
        return command(MOWER_RIGHT, null);
    }

    public static byte[] mowerStraight() {
        return command(MOWER_STRAIGHT, null);
    }

    public static byte[] mowerBack() {
        return command(MOWER_BACK, null);
    }

    public static byte[] mowerControlStop() {
        return command(CONTROL_STOP, null);
    }

    /**
     * The set commands take their data field as space-separated hex text, e.g. "01 00 00 00 00 00
     * 00 00"; a trailing space is allowed.
     */
    public static byte[] setMowerTime(String hexData) {
        return command(SET_TIME, hexToBytes(hexData));
    }

    public static byte[] setLanguage(String hexData) {
        return command(SET_LANGUAGE, hexToBytes(hexData));
    }

    public static byte[] setMowerCut(String hexData) {
        return command(SET_MOWER_CUT, hexToBytes(hexData));
    }

    public static byte[] setPin(String hexData) {
        return command(SET_PIN, hexToBytes(hexData));
    }

    public static byte[] setArea(String hexData) {
        return command(SET_AREA, hexToBytes(hexData));
    }

    /**
     * Four working periods of start hour, start minute, end hour and end minute: 16 bytes.
     */
    public static byte[] setWorkTime(byte[] periods) {
        return command(SET_WORK_TIME, periods);
    }

    /**
     * Starts a firmware update: the new version's four parts, then the packet count, high byte
     * first.
     */
    public static byte[] updateStart(int[] version, int packets) {
        return command(UPDATE_START, new byte[]{(byte) version[0], (byte) version[1],
                (byte) version[2], (byte) version[3], (byte) (packets >> 8), (byte) packets});
    }

    /**
     * One firmware packet: its index, high byte first, then up to PACKET_PAYLOAD bytes.
     */
    public static byte[] updatePacket(int index, byte[] payload) {
        byte[] data = new byte[payload.length + 2];
        data[0] = (byte) (index >> 8);
        data[1] = (byte) index;
        System.arraycopy(payload, 0, data, 2, payload.length);
        return command(UPDATE_PACKET, data);
    }

    /**
     * The command code of a well-formed command frame, or -1 for any other frame.
     */
    public static int getSendFrameType(byte[] frame) {
        if (!isValid(frame, COMMAND_HEADER) || (frame[1] & 0xff) > UPDATE_PACKET) {
            return -1;
        }
        return frame[1] & 0xff;
    }

    /**
     * Reads a reply frame and returns its type, or -1 when the frame is malformed. Its data field
     * is then available from getDataField.
     */
    public static int getReturnFrameType(byte[] frame) {
        if (!isValid(frame, REPLY_HEADER)) {
            dataField = new byte[0];
            return -1;
        }
        dataField = Arrays.copyOfRange(frame, 3, frame.length - 1);
        return frame[1] & 0xff;
    }

    public static byte[] getDataField() {
        return dataField;
    }

    /**
     * The 12 data bytes of a motor work time reply (type 21).
     */
    public static byte[] getTwelveData() {
        return Arrays.copyOf(dataField, 12);
    }

    private static byte[] command(int code, byte[] data) {
        int n = data == null ? 0 : data.length;
        if (n > MAX_DATA) {
            throw new IllegalArgumentException("data field over " + MAX_DATA + " bytes");
        }
        byte[] frame = new byte[n + 4];
        frame[0] = (byte) COMMAND_HEADER;
        frame[1] = (byte) code;
        frame[2] = (byte) n;
        if (n > 0) {
            System.arraycopy(data, 0, frame, 3, n);
        }
        frame[n + 3] = checkByte(frame, n + 3);
        return frame;
    }

    private static boolean isValid(byte[] frame, int header) {
        return frame != null && frame.length >= 4 && (frame[0] & 0xff) == header
                && frame[2] == frame.length - 4 && frame[frame.length - 1] == checkByte(frame, frame.length - 1);
    }

    private static byte checkByte(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }

    private static byte[] hexToBytes(String hexData) {
        String[] parts = hexData.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
