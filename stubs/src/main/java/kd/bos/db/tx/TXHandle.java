// Stand-in for the host platform's TXHandle: on close after markRollback the store goes back to its state at the start.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

import java.util.List;
import java.util.Map;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        // Rolling back restores the whole store as it was when the handle opened, not only this
        // transaction's own writes.
        if (rollback) Store.restore(snapshot);
    }
}
