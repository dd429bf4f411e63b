// Stand-in for the Telink mesh SDK's com.telink.util.ArraysUtils (not served by any registry):
// hex text of byte arrays, and back.
package com.telink.util;

public final class ArraysUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ArraysUtils() {
    }

    /** Two upper-case hex digits per byte, joined by separator (e.g. "0A,FF"); null gives "". */
    public static String bytesToHexString(byte[] array, String separator) {
        if (array == null || array.length == 0) {
            return "";
        }
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder(array.length * (2 + sep.length()));
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(HEX[(array[i] >> 4) & 0x0F]).append(HEX[array[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The bytes of hex text, two digits per byte in either case; anything that is not a hex
     * digit (a separator such as ',' or ':') is skipped, so bytesToHexString's text reads back.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null) {
            return new byte[0];
        }
        StringBuilder digits = new StringBuilder(hexStr.length());
        for (int i = 0; i < hexStr.length(); i++) {
            char c = hexStr.charAt(i);
            if (Character.digit(c, 16) >= 0) {
                digits.append(c);
            }
        }
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hexStr);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4)
                    | Character.digit(digits.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
