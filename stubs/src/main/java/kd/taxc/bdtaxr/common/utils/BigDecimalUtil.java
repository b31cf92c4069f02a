// Working replacement for the outside base module's BigDecimalUtil: null-tolerant addition of numbers or numeric text.
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    // null and blank text count as 0.
    static BigDecimal toBigDecimal(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        String s = o.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
