/*
 * Formats and parses yyyy-MM-dd date text and steps year/month pairs by whole months. Parsing is
 * strict, and every getter built on parseCalendar falls back to the current date when the text is
 * null or does not parse.
 */
package app.wallet.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String[] weekdayNames = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    public static String today() {
        return formatDate(new Date());
    }

    public static String firstDayOfMonth(int year, int month) {
        return formatYmd(year, month, 1);
    }

    public static String formatYmd(int year, int month, int day) {
        // Each field is zero-padded, so formatYmd(5, 3, 1) gives "0005-03-01"; values are not
        // range-checked.
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public static String formatTime(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        return format.format(new Date(epochMillis));
    }

    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(date);
    }

    public static Calendar parseCalendar(String dateText) {
        Calendar calendar = Calendar.getInstance();
        Date date = parseDate(dateText);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public static int dayOfMonth(String dateText) {
        return parseCalendar(dateText).get(Calendar.DAY_OF_MONTH);
    }

    public static int[] normalizeYearMonth(int year, int month, int delta) {
        // Counts months from year zero, so one floor division handles any delta, including a
        // negative one. For example, year 10, month 1, delta -1 gives a total of 119, which is
        // year 9, month 12. An out-of-range month is normalized too: month 13 with delta 0 becomes
        // month 1 of the next year. If the year no longer fits an int, the input pair is returned
        // unchanged.
        long total = (long) year * 12L + (month - 1) + delta;
        long nextYear = Math.floorDiv(total, 12L);
        long nextMonth = Math.floorMod(total, 12L) + 1L;
        if (nextYear > Integer.MAX_VALUE || nextYear < Integer.MIN_VALUE) {
            return new int[]{year, month};
        }
        return new int[]{(int) nextYear, (int) nextMonth};
    }

    public static String withWeekday(String dateText) {
        Calendar calendar = parseCalendar(dateText);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Map Calendar's Sunday-first numbering to Monday = 1 ... Sunday = 7
        int normalized = ((dayOfWeek + 5) % 7) + 1;
        // Sunday (1) gives ((1 + 5) % 7) + 1 = 7, and Monday (2) gives 1. For unparseable text the
        // weekday comes from the current date.
        if (normalized >= 1 && normalized <= 7) {
            return dateText + " " + weekdayNames[normalized];
        }
        return dateText;
    }

    public static int month(String dateText) {
        return parseCalendar(dateText).get(Calendar.MONTH) + 1;
    }

    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible fields such as month 13 instead of rolling them
        // over into the next year.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static int year(String dateText) {
        return parseCalendar(dateText).get(Calendar.YEAR);
    }
}
