/*
 * Holds one blank-text check; trimming first means a string of spaces or tabs also counts as
 * empty.
 */
package kd.taxc.tctsa.common.util;

public class StringUtil {

    // null, "" or only blanks.
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
