// Working replacement for the outside base module's DateUtils (utils package): delegates to the util package.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.format(date, pattern);
    }
}
