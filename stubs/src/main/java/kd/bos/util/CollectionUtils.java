// Stand-in for the host platform's kd.bos.util.CollectionUtils.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
