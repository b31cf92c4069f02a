// Stand-in for the host platform's licence service: no licence can be had here, so every check refuses.
package kd.bos.license;

public class LicenseServiceHelper {
    /** Whether the org holds a licence for the app: always false. */
    public static boolean checkOrgLicense(String appId, long orgId) {
        return false;
    }

    /** The reason given for the refusal. */
    public static String getRefuseMessage(String appId, long orgId) {
        return "No licence for app " + appId + " on org " + orgId + ".";
    }
}
