// Working replacement for the outside base module's DateUtils: date formatting, parsing and month/day boundaries.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    // Parses "yyyy-MM-dd"; null for empty or unparsable text.
    public static Date stringToDate2(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    // Start (00:00:00.000) of the given day.
    public static Date getDayFirst(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    // Last day of the month, at 00:00 (periods are stored as plain dates).
    public static Date getLastDateOfMonth2(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}
