// Stand-in for the host platform's BillList: the grid of a list form; current and selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    /** Stand-in internal: set by the runner (hyperlink, selectRows steps). */
    public ListSelectedRow current;
    public ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void refreshData() {
        view.loadList();
    }
}
