// Stand-in for the host platform's ResManager: returns the given text, "{0}"-style placeholders filled with the args.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null) return text;
        String s = text;
        for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
        return s;
    }
}
