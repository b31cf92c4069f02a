// Stand-in for the host platform's TreeFilterParameter: filters of the tree of a tree list.
package kd.bos.tree;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class TreeFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
