// Stand-in for the host platform's FilterContainerInitArgs: the list's filter columns, before they show.
package kd.bos.form.events;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

import java.util.List;

public class FilterContainerInitArgs {
    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(List<FilterColumn> columns) {
        this.columns = columns;
    }

    /** The column of that field; a column is added when the list has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : columns) if (c.getFieldName().equals(fieldName)) return c;
        FilterColumn c = new CommonFilterColumn(fieldName);
        columns.add(c);
        return c;
    }

    public void addFilterColumn(FilterColumn column) {
        columns.add(column);
    }

    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
