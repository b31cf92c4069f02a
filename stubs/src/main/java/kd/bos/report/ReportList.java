// Stand-in for the host platform's ReportList: report grid; columns from the entity named in "reportlist:<entity>".
package kd.bos.report;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.Meta;

import java.util.ArrayList;
import java.util.List;

public class ReportList extends Control {
    public final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns;

    public List<AbstractReportColumn> getColumns() {
        // Each field of the entity named in arg becomes a column with only its field key set,
        // whereas the platform takes the columns from the report list's designed layout.
        if (columns == null) {
            columns = new ArrayList<>();
            Meta m = Meta.get(arg);
            if (m != null) {
                for (String f : m.fields.keySet()) {
                    ReportColumn c = new ReportColumn();
                    c.setFieldKey(f);
                    columns.add(c);
                }
            }
        }
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }
}
