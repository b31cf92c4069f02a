// Stand-in for the host platform's ChangeData: one changed value (row, old, new).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    /**
     * Row index and data entity are dropped, so this stub cannot return them, unlike the platform
     * class.
     */
    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
