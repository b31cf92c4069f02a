// Stand-in for the host platform's RowDataEntity: an entry row and its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private final int rowIndex;

    /**
     * The data entity is dropped, so this stub has no getDataEntity, unlike the platform class.
     */
    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
