// Stand-in for the host platform's CreateColumnEvent: the report list's columns were created.
package kd.bos.report.events;

import kd.bos.entity.report.AbstractReportColumn;

import java.util.EventObject;
import java.util.List;

public class CreateColumnEvent extends EventObject {
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
