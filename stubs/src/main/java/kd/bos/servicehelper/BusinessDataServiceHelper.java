// Stand-in for the host platform's BusinessDataServiceHelper: loads full objects (copies) from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        synchronized (Store.class) {
            // The fields argument is ignored, so every property is present on the copies, whereas
            // the platform loads only the named properties.
            return Store.match(entity, filters).stream().map(Store::copy).toArray(DynamicObject[]::new);
        }
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        synchronized (Store.class) {
            for (Object pk : pks) {
                DynamicObject o = pk == null ? null : Store.find(type.getName(), pk);
                if (o != null) out.add(Store.copy(o));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        synchronized (Store.class) {
            DynamicObject o = Store.find(entity, pk);
            return o == null ? null : Store.copy(o);
        }
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] r = load(entity, fields, filters);
        return r.length == 0 ? null : r[0];
    }

    /** A new object with its entries present and decimal fields 0; the id is given on save. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject o = new DynamicObject(Store.type(entity));
        Meta m = Meta.get(entity);
        if (m != null) m.entries.keySet().forEach(o::getDynamicObjectCollection);
        return o;
    }
}
