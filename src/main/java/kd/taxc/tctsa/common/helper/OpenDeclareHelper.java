/*
 * Opens the declaration behind a preferential detail row, found by its sbbid, through
 * OpenAllDeclareHelper.showDeclare, which shows a tip when no form id or key is left.
 */
package kd.taxc.tctsa.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.enums.TjsjbMetadataidEnum;
import kd.taxc.tctsa.common.util.StringUtil;

public class OpenDeclareHelper {

    /**
     * Opens, read-only, the source declaration of a preferential detail: its form follows the detail's tax category
     * and declaration type ("ccxws" has its own), its pk is sbbid; a ccxws detail's sbbid is its tcret_ccxws_zb_hb
     * row, whose sbbid is the declaration.
     */
    public static void openPreferentdetail(IFormView view, String sbbid, String billno) {
        DynamicObject detail = StringUtil.isEmpty(sbbid) ? null : QueryServiceHelper.queryOne("tctsa_preferentdetail",
                "taxcategoryid,type", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // The tax category and type go through TjsjbMetadataidEnum, so a blank type reaches the
        // general declaration forms.
        String formId = detail == null ? null : TjsjbMetadataidEnum.getMetaDataidByType(detail.getString("taxcategoryid"),
                detail.getString("type"));
        String pkId = sbbid;
        if (detail != null && "ccxws".equals(detail.getString("type"))) {
            DynamicObject row = QueryServiceHelper.queryOne("tcret_ccxws_zb_hb", "sbbid",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid.trim()))});
            // When no tcret_ccxws_zb_hb row carries that id, pkId becomes null and the tip is
            // shown instead of a form.
            pkId = row == null ? null : row.getString("sbbid");
        }
        OpenAllDeclareHelper.showDeclare(view, formId, pkId, billno);
    }
}
