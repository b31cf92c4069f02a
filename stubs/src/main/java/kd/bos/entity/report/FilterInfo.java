// Stand-in for the host platform's FilterInfo: the filter values of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The first item of that name; null when there is none. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : items) if (propName.equals(i.getPropName())) return i;
        return null;
    }

    public Date getDate(String propName) {
        for (FilterItemInfo i : items) if (propName.equals(i.getPropName()) && i.getValue() instanceof Date) return (Date) i.getValue();
        return null;
    }
}
