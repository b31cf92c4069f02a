// Stand-in for the host platform's SaveServiceHelper: gives ids to new objects and entry rows, stores deep copies.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        List<Object> saved = new ArrayList<>();
        synchronized (Store.class) {
            for (DynamicObject o : objs) {
                if (o == null) continue;
                assignIds(o);
                List<DynamicObject> rows = Store.rows(o.getDataEntityType().getName());
                long id = DynamicObject.toLong(o.getPkValue());
                rows.removeIf(r -> DynamicObject.toLong(r.getPkValue()) == id);
                rows.add(Store.copy(o));
                saved.add(o);
            }
        }
        return saved.toArray();
    }

    private static void assignIds(DynamicObject o) {
        if (DynamicObject.toLong(o.getPkValue()) == 0) o.set("id", Store.newId());
        Meta m = o.getDataEntityType().getMeta();
        if (m == null) return;
        for (String e : m.entries.keySet()) {
            for (DynamicObject r : o.getDynamicObjectCollection(e)) assignIds(r);
        }
    }
}
