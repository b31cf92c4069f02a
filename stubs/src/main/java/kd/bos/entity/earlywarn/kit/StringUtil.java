// Stand-in for the host platform's kd.bos.entity.earlywarn.kit.StringUtil.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
