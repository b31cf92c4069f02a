// Stand-in for the host platform's AfterDeleteRowEventArgs: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;

    /**
     * The deleted row indexes are dropped, so this stub cannot return them, unlike the platform
     * class.
     */
    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
