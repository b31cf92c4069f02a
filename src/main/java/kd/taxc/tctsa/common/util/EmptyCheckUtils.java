package kd.taxc.tctsa.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Null, empty text (length 0), an empty collection, map or array count as empty; anything else does not.
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
