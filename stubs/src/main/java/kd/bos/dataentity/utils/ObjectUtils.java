// Stand-in for the host platform's kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** null, "", an empty collection, map or array. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
