// Stand-in for the host platform's ListFilterParameter: filters of a list to show.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
