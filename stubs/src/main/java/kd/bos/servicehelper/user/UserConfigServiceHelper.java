// Stand-in for the host platform's user settings service: there are no stored settings here.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
    /**
     * Does nothing in this stub, whereas the platform removes the user's stored setting under key.
     */
    public static void clearSetting(long userId, String key) {
    }
}
