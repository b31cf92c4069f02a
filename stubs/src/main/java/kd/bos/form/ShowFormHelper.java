// Stand-in for the host platform's ShowFormHelper: builds list (F7) show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * f7Style is ignored in this stub.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
