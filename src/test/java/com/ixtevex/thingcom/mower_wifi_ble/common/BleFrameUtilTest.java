/*
 * Checks how BleFrameUtil builds command frames for the mower and reads its replies. A command
 * frame is 0xA5, a code byte, a length byte, the data bytes, and a check byte equal to the low
 * byte of the sum of all bytes before it. Reply frames have the same layout but start with 0x5A.
 * getReturnFrameType checks a reply and keeps its data field, and the getDataField and
 * getTwelveData calls after it return that field.
 */
package com.ixtevex.thingcom.mower_wifi_ble.common;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BleFrameUtilTest {

    /**
     * Narrows each int to a byte, so frames can be written as 0xA5 and the like; values above 0x7F
     * become negative bytes, as they are in the frames.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void commandsWithoutDataAreHeaderCodeZeroLengthAndCheck() {
        // Without data the check byte is the header plus the code, e.g. 0xA5 + 0x03 = 0xA8 for
        // queryPIN.
        assertArrayEquals(bytes(0xA5, 0x00, 0x00, 0xA5), BleFrameUtil.queryBase());
        assertArrayEquals(bytes(0xA5, 0x03, 0x00, 0xA8), BleFrameUtil.queryPIN());
        assertArrayEquals(bytes(0xA5, 0x09, 0x00, 0xAE), BleFrameUtil.queryMowerCut());
        assertArrayEquals(bytes(0xA5, 0x1A, 0x00, 0xBF), BleFrameUtil.mowerControlStop());
    }

    @Test
    public void setCommandsTakeSpaceSeparatedHexText() {
        // PinSetFragment's text ends with a space; MainActivity's time comes from HexUtil.
        assertArrayEquals(bytes(0xA5, 0x0C, 0x08, 1, 2, 3, 4, 5, 6, 7, 8, 0xDD),
                BleFrameUtil.setPin("01 02 03 04 05 06 07 08 "));
        // This frame sums to 0x125, so only its low byte, 0x25, is kept as the check.
        assertArrayEquals(bytes(0xA5, 0x01, 0x08, 0x14, 0x1a, 0x0c, 0x11, 0x0e, 0x1e, 0, 0, 0x25),
                BleFrameUtil.setMowerTime("14 1a 0c 11 0e 1e 00 00"));
        assertArrayEquals(bytes(0xA5, 0x04, 0x08, 0x12, 0, 0, 0, 0, 0, 0, 0, 0xC3),
                BleFrameUtil.setLanguage("12 00 00 00 00 00 00 00"));
    }

    @Test
    public void workTimeAndUpdateFramesFitOneWrite() {
        byte[] schedule = bytes(8, 0, 10, 30, 14, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        byte[] frame = BleFrameUtil.setWorkTime(schedule);
        assertEquals(20, frame.length);
        assertEquals(BleFrameUtil.SET_WORK_TIME, BleFrameUtil.getSendFrameType(frame));
        // The count 8 goes out as two bytes, 0 then 8, giving six data bytes; updatePacket below
        // puts index 0x102 high byte first, as 0x01 0x02, before its data.
        assertArrayEquals(bytes(0xA5, 0x1B, 0x06, 1, 2, 4, 3, 0, 8, 0xD8),
                BleFrameUtil.updateStart(new int[]{1, 2, 4, 3}, 8));
        assertArrayEquals(bytes(0xA5, 0x1C, 0x04, 0x01, 0x02, 0xAA, 0xBB, 0x2D),
                BleFrameUtil.updatePacket(0x102, bytes(0xAA, 0xBB)));
    }

    @Test
    public void sendFrameTypeIsTheCodeOfAKnownCommandOnly() {
        assertEquals(9, BleFrameUtil.getSendFrameType(BleFrameUtil.queryMowerCut()));
        assertEquals(11, BleFrameUtil.getSendFrameType(BleFrameUtil.setMowerCut("01 00 00 00 00 00 00 00")));
        assertEquals(12, BleFrameUtil.getSendFrameType(BleFrameUtil.setPin("01 02 03 04 05 06 07 08")));
        // Each of these gives -1: an unknown code 0x7F, a reply header 0x5A where 0xA5 is needed,
        // and a check of 0xA6 where the sum is 0xA5.
        assertEquals(-1, BleFrameUtil.getSendFrameType(bytes(0xA5, 0x7F, 0x00, 0x24)));
        assertEquals(-1, BleFrameUtil.getSendFrameType(bytes(0x5A, 0x00, 0x00, 0x5A)));
        assertEquals(-1, BleFrameUtil.getSendFrameType(bytes(0xA5, 0x00, 0x00, 0xA6)));
    }

    @Test
    public void eachReplyTypeGivesItsDataField() {
        // Each row is a reply code followed by its data bytes; a one-entry row such as {14} is a
        // reply with an empty data field.
        int[][] replies = {
                {0, 76, 0, 0, 1, 1, 2, 3, 0},
                {1, 20, 26, 12, 17, 14, 30, 0, 0},
                {2, 18, 0, 0, 0, 0, 0, 0, 0},
                {3, 1, 2, 3, 4, 1, 0, 0, 0},
                {7, 8, 0, 10, 30, 14, 0, 16, 0},
                {8, 0, 0, 0, 0, 0, 0, 0, 0},
                {10, 1, 0, 0, 0, 0, 0, 0, 0},
                {13, 0, 0, 0, 0, 5, 6, 7, 8},
                {14}, {15, 0, 3}, {16, 0, 3}, {17},
                {19, 30, 1, 2, 0, 40, 2, 5, 0},
                {20, 7, 0xEA, 5, 17, 9, 30, 5, 0x4c},
                {21, 0, 1, 0x5F, 0x8D, 0, 0, 0x0E, 0x10, 0, 1, 0x86, 0xA0}};
        for (int[] reply : replies) {
            byte[] frame = new byte[reply.length + 3];
            frame[0] = 0x5A;
            frame[1] = (byte) reply[0];
            frame[2] = (byte) (reply.length - 1);
            // The sum is kept in an int and cast at the end, so only its low byte is written; the
            // row {14} gives 5A 0E 00 68.
            int sum = 0x5A + reply[0] + reply.length - 1;
            for (int i = 1; i < reply.length; i++) {
                frame[i + 2] = (byte) reply[i];
                sum += reply[i];
            }
            frame[frame.length - 1] = (byte) sum;
            assertEquals(reply[0], BleFrameUtil.getReturnFrameType(frame));
            byte[] data = BleFrameUtil.getDataField();
            assertEquals(reply.length - 1, data.length);
            for (int i = 1; i < reply.length; i++) {
                assertEquals((byte) reply[i], data[i - 1]);
            }
        }
        // After the loop the kept field is still that of the last reply, code 21, whose 12 data
        // bytes getTwelveData returns.
        assertArrayEquals(bytes(0, 1, 0x5F, 0x8D, 0, 0, 0x0E, 0x10, 0, 1, 0x86, 0xA0), BleFrameUtil.getTwelveData());
    }

    @Test
    public void malformedRepliesAreNeverAValidType() {
        byte[][] malformed = {
                null,
                bytes(0x5A, 0x00),
                bytes(0xA5, 0x02, 0x01, 0x00, 0xA8),          // a command, not a reply
                bytes(0x5A, 0x02, 0x02, 0x00, 0x5C),          // length says 2, one data byte
                bytes(0x5A, 0x02, 0x01, 0x00, 0x5E)};         // wrong check byte
        for (byte[] frame : malformed) {
            assertEquals(-1, BleFrameUtil.getReturnFrameType(frame));
            // A rejected frame leaves an empty data field, not the field from an earlier parse.
            assertEquals(0, BleFrameUtil.getDataField().length);
        }
    }
}
