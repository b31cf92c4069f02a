// Stand-in for the host platform's ListShowParameter: opens a list (or an F7 list) of an entity.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private TreeFilterParameter treeFilterParameter;
    private ListSelectedRowCollection selectedRows;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }
}
