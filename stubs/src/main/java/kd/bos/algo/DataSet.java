// Stand-in for the host platform's DataSet: the rows of a query, iterated once and closed.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable, Iterable<Row> {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    /** Stand-in internal: the rows, for the runner's report list. */
    public List<DynamicObject> stubRows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
