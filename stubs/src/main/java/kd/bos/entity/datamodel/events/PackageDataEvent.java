// Stand-in for the host platform's PackageDataEvent: one list cell being formatted (source: the column).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
