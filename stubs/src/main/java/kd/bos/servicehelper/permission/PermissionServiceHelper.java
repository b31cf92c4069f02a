// Stand-in for the host platform's permission service: the scenario user's orgs and permission items.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionServiceHelper {
    private static boolean allOrgs;
    private static final List<Long> ORGS = new ArrayList<>();
    private static final Set<String> PERMS = new HashSet<>();

    /** Stand-in internal: set by the runner from the scenario's "user". */
    public static synchronized void init(boolean all, List<Long> orgs, List<String> perms) {
        allOrgs = all;
        ORGS.clear();
        ORGS.addAll(orgs);
        PERMS.clear();
        PERMS.addAll(perms);
    }

    /** Orgs the user holds the item on (the scenario gives one org list for every app, entity and item). */
    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(allOrgs, ORGS);
    }

    /** Whether the user holds the permission item (scenario "perms") on a permitted org. */
    public static synchronized boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        // userId, appId and entityNum are not consulted, whereas the platform checks the given
        // user's rights for that app and entity.
        return PERMS.contains(permItemId) && (allOrgs || ORGS.contains(orgId));
    }
}
