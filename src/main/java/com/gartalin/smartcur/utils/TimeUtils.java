package com.gartalin.smartcur.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Forms of the cloud's created_at text, tried in order, most specific first. Text without a
     * zone is read as UTC.
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
    };

    /**
     * Date text such as "2018-05-10T08:12:33Z", "2018-05-10T08:12:33.478+08:00" or
     * "2018-05-10 08:12:33" to epoch milliseconds. Text in none of these forms gives 0.
     */
    public static long data2Ms(String date) {
        if (date == null) {
            return 0;
        }
        // "Z" and "+08:00" become "+0000" and "+0800", the zone form that pattern letter Z reads.
        String text = date.trim();
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1) + "+0000";
        } else if (text.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                Date parsed = format.parse(text);
                return parsed.getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
