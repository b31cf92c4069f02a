// Stand-in for the host platform's HyperLinkClickEvent: a hyperlink cell was clicked.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private final DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
