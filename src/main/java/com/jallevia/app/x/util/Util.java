/*
 * Static helpers for list bounds checks, lenient number parsing, and formatting durations and file
 * sizes for display.
 */
package com.jallevia.app.x.util;

import java.util.List;
import java.util.Locale;

public class Util {

    public static final int ONE_MINUTE = 60;
    public static final int ONE_HOUR = 3600;
    public static final long ONE_MB = 1024;
    public static final long ONE_GB = 1024 * 1024;

    public static final String KB = "KB";
    public static final String MB = "MB";

    public static boolean isListValid(final List<?> src) {
        return src != null && src.size() > 0;
    }

    /**
     * Any unparsable input, including null, yields 0, which cannot be told apart from a parsed
     * zero.
     */
    public static int parseInt(final String intStr) {
        int result = 0;
        try {
            result = Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static long parseLong(final String intStr) {
        long result = 0;
        try {
            result = Long.parseLong(intStr);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Sub-second milliseconds are dropped. 3725000 becomes 3725 s and gives 01:02:05, while 65000
     * gives 01:05, because the hour field only appears from one hour up.
     */
    public static String formatDuration(final long milTimes) {
        final int totalSec = (int) (milTimes / 1000);
        final int hour = totalSec / ONE_HOUR;
        final int minInSecond = totalSec % ONE_HOUR;
        final int minute = minInSecond / ONE_MINUTE;
        final int second = minInSecond % ONE_MINUTE;

        return totalSec >= ONE_HOUR ? String.format(Locale.getDefault(), "%1$02d:%2$02d:%3$02d", hour,
                minute, second) : String.format(Locale.getDefault(), "%1$02d:%2$02d", minute, second);
    }

    /**
     * Returns null instead of throwing for a null or empty list, or for an index outside
     * 0..size-1.
     */
    public static <T> T getListItemAt(final List<? extends T> src, final int index) {
        return isIndexInListRange(src, index) ? src.get(index) : null;
    }

    public static boolean isIndexInListRange(final List<?> src, int index) {
        return isListValid(src) && index >= 0 && index < src.size();
    }

    /**
     * Input is in KB. Below 1024 it prints whole KB, so 500 gives 500KB; otherwise 1536 gives
     * 1.50MB, using the default locale's decimal separator.
     */
    public static String findFileSizeUnit(final long sizeInKB) {
        if (sizeInKB < ONE_MB) {
            return sizeInKB + KB;
        } else {
            return String.format(Locale.getDefault(), "%1$.2fMB", 1.0f * sizeInKB / ONE_MB);
        }
    }
}
