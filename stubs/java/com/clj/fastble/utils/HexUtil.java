// Stand-in for com.clj.fastble's HexUtil (the BLE library is not served by any registry): hex text of byte
// arrays (lower case) and back.
package com.clj.fastble.utils;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Two lower-case hex digits per byte, e.g. {0xA4, 0x01} gives "a401"; null gives null. */
    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    /** As formatHexString(data), with one space between bytes when addSpace, e.g. "a4 01". */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (addSpace && i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Hex text (either case, white space ignored) to bytes, two digits per byte, e.g. "A401" gives {0xA4, 0x01};
     * null or empty text gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        String hex = hexString.replaceAll("\\s", "");
        if (hex.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
