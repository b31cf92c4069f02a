// Stand-in for the host platform's SetFilterEvent: filters of a list query (or of one filter column).
package kd.bos.form.events;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class SetFilterEvent {
    private final String fieldName;
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
