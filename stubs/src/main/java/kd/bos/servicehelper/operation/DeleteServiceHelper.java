// Stand-in for the host platform's DeleteServiceHelper: removes matching objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class DeleteServiceHelper {
    /** Deletes the objects that pass the filters (null or empty filters: all); returns the count. */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (Store.class) {
            Set<DynamicObject> hit = Collections.newSetFromMap(new IdentityHashMap<>());
            hit.addAll(Store.match(entity, filters));
            return Store.delete(entity, hit::contains);
        }
    }
}
