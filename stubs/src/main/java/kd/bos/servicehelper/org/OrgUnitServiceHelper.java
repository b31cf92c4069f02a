// Stand-in for the host platform's org structure service: the bos_org rows and their "parent" field.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;

public class OrgUnitServiceHelper {
    /** The orgs below the given ones (any depth), with the given ones first when includeSelf; one view for all types. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgs, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) out.addAll(orgs);
        List<Long> todo = new ArrayList<>(orgs);
        List<DynamicObject> rows = new ArrayList<>(Store.rows("bos_org"));
        while (!todo.isEmpty()) {
            long p = todo.remove(0);
            for (DynamicObject o : rows) {
                long id = o.getLong("id");
                if (o.getLong("parent") == p && id != p && !out.contains(id)) {
                    out.add(id);
                    todo.add(id);
                }
            }
        }
        return out;
    }
}
