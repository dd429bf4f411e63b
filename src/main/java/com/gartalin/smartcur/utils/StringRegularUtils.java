package com.gartalin.smartcur.utils;

import java.util.regex.Pattern;

/**
 * Input checks for the login, password and naming screens.
 */
public class StringRegularUtils {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Account names: 4 to 20 letters, digits or underscores.
     */
    private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z0-9_]{4,20}$");

    /**
     * Passwords: at least 6 characters, none of them whitespace.
     */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,}$");

    /**
     * Room, group, remote and device names: 1 to 20 letters (any script), digits, spaces,
     * underscores or hyphens, not blank. This keeps out ':' and ',', which split the stored alias
     * and remark fields, and quotes.
     */
    private static final Pattern NAME = Pattern.compile("^[\\p{L}\\p{N}_\\- ]{1,20}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean validateUserName(String text) {
        return text != null && USER_NAME.matcher(text).matches();
    }

    public static boolean validatePassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }

    public static boolean canUseName(String text) {
        return text != null && text.trim().length() > 0 && NAME.matcher(text).matches();
    }
}
