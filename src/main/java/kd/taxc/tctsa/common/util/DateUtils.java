/*
 * Formats, parses and shifts dates, and finds the first and last day of the month, quarter, half
 * year or year that holds a date. The period methods share firstDay and lastDay, which differ only
 * in block length, and every result is built through a fresh Calendar in the default time zone.
 */
package kd.taxc.tctsa.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Period boundaries are plain days at 00:00 (periods are stored as dates), and every
 * method gives null for a null date.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call because that class keeps parse state and
        // cannot be shared across threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    // "yyyy-MM"
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    // Parses a leading part that fits the pattern and ignores the rest ("2023-Q1" with "yyyy" is 2023-01-01);
    // null for blank or unparsable text.
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Parsing is lenient by default, so out-of-range fields roll over: "2024-13-01" gives
            // 2025-01-01.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static int getDayOfDate(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static Date addYear(Date date, int years) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        // Calendar pins the day when the target month is shorter: 2024-02-29 plus one year gives
        // 2025-02-28.
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : firstDay(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return date == null ? null : lastDay(date, 1);
    }

    // Same day as getLastDateOfMonth (last day of the month, 00:00).
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    // First day of quarter "1".."4" of the date's year.
    public static Date getDateBySeasonal(Date yearDate, String quarter) {
        if (yearDate == null) {
            return null;
        }
        Calendar c = calendar(getFirstDateOfYear(yearDate));
        // Quarter "3" sets month index 6, which gives July 1; the quarter text must be a number,
        // or Integer.parseInt throws.
        c.set(Calendar.MONTH, (Integer.parseInt(quarter.trim()) - 1) * 3);
        return c.getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        return date == null ? null : lastDay(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return date == null ? null : firstDay(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return date == null ? null : lastDay(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return date == null ? null : firstDay(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return date == null ? null : lastDay(date, 12);
    }

    static Date dayStart(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date dayAfter(Date date) {
        Calendar c = calendar(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    // First day of the block of `months` months (1, 3, 6 or 12, counted from January) holding the date.
    static Date firstDay(Date date, int months) {
        Calendar c = calendar(dayStart(date));
        // The day is set to 1 before the month moves, so a date on the 31st cannot roll into the
        // following month when the target month is shorter.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Integer division rounds the zero-based month down to the start of its block: for
        // 2024-05-17 and 3 months, 4 / 3 * 3 = 3, which is April 1.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        return c.getTime();
    }

    // Last day of that block.
    static Date lastDay(Date date, int months) {
        Calendar c = calendar(firstDay(date, months));
        // Adding the block length and then stepping back one day gives the correct month length:
        // April 1 plus three months is July 1, one day back is June 30, and for February 2024 the
        // result is the 29th.
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
