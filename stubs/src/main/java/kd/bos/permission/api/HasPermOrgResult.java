// Stand-in for the host platform's HasPermOrgResult: orgs a user holds a permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = new ArrayList<>(orgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
