// Stand-in for the host platform's BeforeFilterF7SelectEvent: the F7 of a list filter field is about to open.
package kd.bos.form.field.events;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
