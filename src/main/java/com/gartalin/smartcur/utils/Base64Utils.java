package com.gartalin.smartcur.utils;

import android.util.Base64;

/**
 * Base64 without line breaks, so the text can sit inside the remark fields that are split on
 * ',' and ':'.
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
