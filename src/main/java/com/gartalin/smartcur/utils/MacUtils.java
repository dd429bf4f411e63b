package com.gartalin.smartcur.utils;

/**
 * Converts between MAC bytes and the colon-separated text form, e.g. {0xA4,0xC1,0x38,0,0,1} and
 * "A4:C1:38:00:00:01".
 */
public class MacUtils {

    /**
     * Each byte as two upper-case hex digits, joined by ':'.
     */
    public static String getBytesMac(byte[] mac) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", mac[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Six bytes from colon-separated hex. Fewer than six parts leave trailing zero bytes.
     */
    public static byte[] getMacBytes(String mac) {
        byte[] macBytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < parts.length; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return macBytes;
    }
}
