// Stand-in for the host platform's DataSet Row.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;

    Row(DynamicObject data) {
        this.data = data;
    }

    public String getString(String field) {
        return data.getString(field);
    }
}
