/*
 * Opens the source declaration behind a tax statistics row read-only in a new main tab, or shows a
 * tip when it cannot be found. openTjsjb finds the form id, and showDeclare, which
 * OpenDeclareHelper also uses, does the opening.
 */
package kd.taxc.tctsa.common.helper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.util.StringUtil;

public class OpenAllDeclareHelper {

    // Opens, read-only, the source declaration of a statistics row: form = the row's metadataid, pk = sbbid.
    public static void openTjsjb(IFormView view, String sbbid, String sbbno) {
        // With no sbbid there is nothing to look up, so the query is skipped and the tip follows.
        DynamicObject tjsjb = StringUtil.isEmpty(sbbid) ? null
                : QueryServiceHelper.queryOne("tctb_tjsjb", "metadataid", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        showDeclare(view, tjsjb == null ? null : tjsjb.getString("metadataid"), sbbid, sbbno);
    }

    // A tip names the declaration number when its form is unknown.
    static void showDeclare(IFormView view, String formId, String sbbid, String sbbno) {
        if (StringUtil.isEmpty(formId) || StringUtil.isEmpty(sbbid)) {
            // A null sbbno is printed as an empty name rather than the text "null".
            view.showTipNotification(String.format(ResManager.loadKDString("找不到申报表（%s）的来源单据。",
                    "OpenAllDeclareHelper_0", "taxc-tctsa-formplugin"), sbbno == null ? "" : sbbno));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // sbbid must be numeric text; surrounding blanks are trimmed, and any other text throws
        // NumberFormatException.
        parameter.setPkId(Long.valueOf(sbbid.trim()));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
