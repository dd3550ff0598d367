/*
 * Static helpers for display text: durations, relative post times, vi-VN number grouping, short
 * counts such as "1m234k", date arithmetic, URL encoding and decoding, and HTML to plain text. The
 * methods share no state beyond constants. The time methods read the system clock and use the
 * default locale and time zone, except formatStringTimeToLong, which parses in UTC.
 */
package vn.norvavan.support.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import vn.norvavan.support.R;

public class Formatter {

    private static final String DEF_DURATION = "00:00";

    /**
     * The time constants are in milliseconds, to match System.currentTimeMillis.
     */
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long TWO_DAYS = 2 * ONE_DAY;
    private static final String RECENT_STR = "Mới đăng";
    private static final String YESTERDAY_STR = "Hôm qua";

    public static String formatDuration(int duration) {
        // Zero or negative durations give an empty string; formatDurationSecond is only reached
        // for positive values.
        return (duration > 0) ? formatDurationSecond(duration) : "";
    }

    public static String formatDuration(int duration, boolean hasDef) {
        return (duration > 0) ? formatDurationSecond(duration) : (hasDef) ? DEF_DURATION : "";
    }

    private static String formatDurationSecond(int duration) {
        // The duration is in seconds. Example: 125 gives 2 minutes and 5 seconds, that is "02:05".
        // Minutes are not wrapped into hours, so 3725 gives "62:05".
        int mins = duration / 60;
        int secs = duration % 60;
        String m;
        String s;
        if (mins > 9) {
            m = String.valueOf(mins);
        } else {
            m = String.format("0%d", mins);
        }

        if (secs > 9) {
            s = String.valueOf(secs);
        } else {
            s = String.format("0%d", secs);
        }
        return String.format("%1$s:%2$s", m, s);
    }

    @Deprecated
    public static String formatShortTime(long tsInSeconds) {
        // The timestamp is in seconds and is scaled to milliseconds before being subtracted from
        // the clock.
        long diff = System.currentTimeMillis() - (tsInSeconds * 1000L);
        String result;
        // The checks run from largest to smallest gap. Each uses a strict greater-than, so a gap
        // of exactly one hour still falls to the minutes branch.
        if (diff - TWO_DAYS > 0) {
            result = formatDate(tsInSeconds * 1000L, "dd/MM/yyyy");
        } else if (diff - ONE_DAY > 0) {
            result = YESTERDAY_STR;
        } else if (diff - ONE_HOUR > 0) {
            result = String.format("%d giờ trước", diff / ONE_HOUR);
        } else if (diff - ONE_MINUTE > 0) {
            result = String.format("%d phút trước", diff / ONE_MINUTE);
        } else {
            result = RECENT_STR;
        }
        return result;
    }

    public static String formatShortTime(Context c, long tsInSeconds) {
        long diff = System.currentTimeMillis() - (tsInSeconds * 1000L);
        String result;
        if (diff - TWO_DAYS > 0) {
            result = formatDate(tsInSeconds * 1000L, "dd/MM/yyyy");
        } else if (diff - ONE_DAY > 0) {
            result = YESTERDAY_STR;
        } else if (diff - ONE_HOUR > 0) {
            // Example: a gap of 5.5 hours truncates to 5, giving the plural "hours ago" text. Gaps
            // of 12 to 24 hours give the "today" string instead of a count.
            int hour = (int) (diff / ONE_HOUR);
            if (hour < 12) {
                result = c.getResources().getQuantityString(R.plurals.hour_ago_, hour, hour);
            } else {
                result = c.getString(R.string.today);
            }
        } else if (diff - ONE_MINUTE > 0) {
            // Gaps over one minute and up to one hour give a truncated minute count; a gap of one
            // minute or less gives the "just now" string.
            int minutes = (int) (diff / ONE_MINUTE);
            result = c.getResources().getQuantityString(R.plurals.minute_ago_, minutes, minutes);
        } else {
            result = c.getString(R.string.just_now);
        }
        return result;
    }

    public static String formatNumber(double number) {
        // Uses vi-VN grouping, so 1234567 is shown as "1.234.567".
        NumberFormat numberFormat = NumberFormat.getInstance(new Locale("vi", "VN"));
        return numberFormat.format(number);
    }

    public static String formatDate(long mms, String format) {
        // The pattern is applied in the default locale and time zone. The input is epoch
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(new Date(mms));
    }

    public static long calculateDaysUnixTime(int days) {
        // days is widened to long before multiplying, and the result is in milliseconds. Example:
        // 2 gives 172800000.
        return days * ONE_DAY;
    }

    public static String hhmmOnly(String duration) {
        // Keeps the first five characters, so "01:23:45" gives "01:23". Null or shorter input is
        // returned unchanged.
        if (duration != null && duration.length() >= 5) {
            return duration.substring(0, 5);
        }
        return duration;
    }

    public static long getFirstDayInMonth(long mms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        // Sets day 1 at 00:00:00 in the default time zone. Milliseconds are left as they were in
        // the input.
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getLastDayInMonth(long mms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        // Gives the length of the input's month, for example 29 for a February in a leap year.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getDayInWeek(long mms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        // Uses Calendar numbering, where Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayInMonth(long mms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static long modifyMonth(long mms, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mms);
        // Calendar.add clamps the day, so adding one month to 31 January gives the last day of
        // February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    public static int compareDays(long dateWantCompare, long begin) {
        // Check firstly same year;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateWantCompare);
        int dateYear = calendar.get(Calendar.YEAR);
        int dateMonth = calendar.get(Calendar.MONTH);
        int dateDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(begin);
        int beginYear = calendar.get(Calendar.YEAR);
        int beginMonth = calendar.get(Calendar.MONTH);
        int beginDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Compares only year, month and day in the default time zone, ignoring the time of day.
        // Returns -1, 0 or 1, so two instants on the same date give 0.
        if (dateYear < beginYear) {
            return -1;
        } else if (dateYear > beginYear) {
            return 1;
        } else if (dateMonth < beginMonth) {
            return -1;
        } else if (dateMonth > beginMonth) {
            return 1;
        } else if (dateDay < beginDay) {
            return -1;
        } else if (dateDay > beginDay) {
            return 1;
        }
        return 0;
    }

    public static String stripMark(String string) {
        if (string == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed, so "é" becomes "e". Letters with no canonical decomposition are left as they
        // are.
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String decomposed = Normalizer.normalize(string, Normalizer.Form.NFD);
        return pattern.matcher(decomposed).replaceAll("");
    }

    public static String decodeStr(String contain) {
        if (contain == null) {
            return null;
        }
        try {
            // URLDecoder rejects malformed percent sequences with IllegalArgumentException. The
            // input is then returned unchanged, and "+" becomes a space on success.
            contain = URLDecoder.decode(contain, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return contain;
    }

    public static String encodeStr(String contain) {
        if (contain == null) {
            return null;
        }
        try {
            // Form encoding: spaces become "+" and other reserved characters become percent
            // escapes, so "a b&c" gives "a+b%26c".
            contain = URLEncoder.encode(contain, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return contain;
    }

    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        // Tags are dropped and entities are decoded. Spans from the parse are discarded by
        // toString.
        return Html.fromHtml(html).toString();
    }

    public static String formatShortNumber(int count) {
        // Checked from the largest unit down. Negative counts and counts under 1000 are printed as
        // they are.
        if (count >= 1_000_000_000) {
            return formatBillion(count);
        } else if (count >= 1_000_000) {
            return formatMillion(count);
        } else if (count >= 1_000) {
            return formatThousand(count);
        }
        return String.valueOf(count);
    }

    private static String formatBillion(int value) {
        // Example: 2147483647 gives 2 billion with 147 million left over, so "2b147m". The
        // remainder below one million is dropped.
        int billion = value / 1_000_000_000;
        int remain = (value % 1_000_000_000);
        int million = remain / 1_000_000;
        if (million == 0) {
            return String.format(Locale.getDefault(), "%db", billion);
        }
        return String.format(Locale.getDefault(), "%db%dm", billion, million);
    }

    private static String formatMillion(int value) {
        // Example: 1234567 gives "1m234k"; 3000500 has 0 thousands, so it gives "3m".
        int million = value / 1_000_000;
        int remain = value % 1_000_000;
        int thousand = remain / 1000;
        if (thousand == 0) {
            return String.format(Locale.getDefault(), "%dm", million);
        }
        return String.format(Locale.getDefault(), "%dm%dk", million, thousand);
    }

    private static String formatThousand(int value) {
        // Only the hundreds digit is kept after "k". Example: 1500 gives "1k5", and 1050 gives
        // "1k" because 50 / 100 is 0.
        int thousand = value / 1000;
        int remain = value % 1000;
        remain /= 100;
        if (remain == 0) {
            return String.format(Locale.getDefault(), "%dk", thousand);
        }
        return String.format(Locale.getDefault(), "%dk%d", thousand, remain);
    }

    public static SpannableStringBuilder trimSpace(String html) {
        if (html == null) {
            return null;
        }
        // Html.fromHtml often ends block elements with newlines, and the loop below trims that
        // run.
        Spanned result = Html.fromHtml(html);
        if (result == null || result.length() < 1) {
            return null;
        }
        int length = result.length();
        // Walk back over a trailing whitespace run, keeping one whitespace character of it
        while (true) {
            length--;
            if (length >= 0) {
                // Keeps stepping back while the current and the previous characters are both
                // whitespace. Example: "a\n\n" stops at index 1, so the subsequence below is
                // "a\n". A one-character result stops at index 0 and is kept whole.
                if (length - 1 >= 0 && Character.isWhitespace(result.charAt(length))
                        && Character.isWhitespace(result.charAt(length - 1))) {
                    continue;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        // length is the index of the last kept character, hence the +1.
        CharSequence content = result.subSequence(0, length + 1);
        return new SpannableStringBuilder(content);
    }

    public static String mapToString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pairs follow the map's iteration order, and keys and values are form-encoded. Example:
        // {q=a b} gives "q=a+b". An empty map gives "".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public static int parseInt(String str, int def) {
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text.
            // def is then returned unchanged.
            def = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // keep the default value
        }
        return def;
    }

    public static long formatStringTimeToLong(String time, String pattern){
        long timeOutLong = 0L;
        if (time != null){
            SimpleDateFormat inputFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            // The text is read as UTC whatever the device zone. The result is in epoch seconds,
            // and 0 means null or unparseable input.
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = inputFormat.parse(time);
                timeOutLong = date.getTime()/1000;
            }catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return timeOutLong;
    }
}
