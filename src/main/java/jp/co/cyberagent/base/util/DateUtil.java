/*
 * Formats a Date as a local-time timestamp with milliseconds, followed by the zone offset in
 * ±HH:MM form. The offset is formatted separately with pattern ZZZZZ. If that output already
 * contains a colon, it is appended unchanged; otherwise a colon is inserted into it.
 */
package jp.co.cyberagent.base.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String TIMEZONE_PATTERN = "ZZZZZ";
    private static final String TIMEZONE_SEPARATE_COLON = ":";
    private static final int COLON_INDEX = 3;

    /**
     * Formats the date with milliseconds and a colon-separated timezone offset (e.g. +09:00).
     */
    @NonNull
    public static String format(@NonNull Date date) {
        SimpleDateFormat timezoneFormat = new SimpleDateFormat(TIMEZONE_PATTERN, Locale.JAPAN);
        String timezone = timezoneFormat.format(date);
        if (timezone.indexOf(TIMEZONE_SEPARATE_COLON) != -1) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PATTERN, Locale.JAPAN);
            return TextUtils.concat(simpleDateFormat.format(date), timezone).toString();
        }

        // Expects a five-character sign-hours-minutes string. For +0900, substring(0, 3) gives +09
        // and substring(3) gives 00, which are joined as +09:00.
        String offsetHours = timezone.substring(0, COLON_INDEX);
        String offsetMinutes = timezone.substring(COLON_INDEX);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PATTERN, Locale.JAPAN);
        return TextUtils.concat(simpleDateFormat.format(date), offsetHours, TIMEZONE_SEPARATE_COLON, offsetMinutes).toString();
    }
}
