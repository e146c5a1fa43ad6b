// A small replacement for the BLE library, written from the app's calls; it works on android.bluetooth.
package com.clj.fastble.utils;

/**
 * Bytes to lower-case hex text.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** "0a1b"; null or empty gives "". */
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /** With addSpace, one space between bytes: "0a 1b". */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (addSpace && i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]).append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
