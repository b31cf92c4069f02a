/*
 * Arithmetic on loosely typed values: each operand goes through toBigDecimal, then is added with
 * null counting as zero, or divided behind a guard.
 */
package kd.taxc.tctsa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    // A BigDecimal, a Number or numeric text as BigDecimal; null for null or blank text.
    public static BigDecimal toBigDecimal(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        String s = o.toString().trim();
        // Other values go through toString, so 2.5d becomes 2.5; text that is not a number throws
        // NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    // a + b, null counting as 0.
    public static BigDecimal addObject(Object a, Object b) {
        // For example, addObject(null, "2.5") gives 2.5.
        return zeroIfNull(toBigDecimal(a)).add(zeroIfNull(toBigDecimal(b)));
    }

    // a / b to the scale, HALF_UP (3 / 100 at scale 4 gives 0.0300); null when either is null or b is 0.
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal dividend = toBigDecimal(a);
        BigDecimal divisor = toBigDecimal(b);
        if (dividend == null || divisor == null || divisor.signum() == 0) {
            return null;
        }
        // HALF_UP rounds a half away from zero: 2 / 3 at scale 2 gives 0.67, and -1 / 8 at scale 2
        // gives -0.13.
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal zeroIfNull(BigDecimal d) {
        return d == null ? BigDecimal.ZERO : d;
    }
}
