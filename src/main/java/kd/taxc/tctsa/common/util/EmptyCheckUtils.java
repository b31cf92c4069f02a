/*
 * isNotEmpty is the exact negation of isEmpty, so for any value exactly one of the two holds.
 */
package kd.taxc.tctsa.common.util;

/**
 * Null, empty text (length 0), an empty collection, map or array count as empty; anything else does not.
 * The base module's check does the work.
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object o) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
