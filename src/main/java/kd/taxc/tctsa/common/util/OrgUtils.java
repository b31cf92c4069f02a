/*
 * Reads the tax-subject table in one unfiltered query, so callers get every subject's org id and
 * industry code id and must narrow or de-duplicate the rows themselves.
 */
package kd.taxc.tctsa.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    // Tax main data: one row per tax subject (an org registered for tax), with its industry code.
    public static final String TAXMAIN = "tctb_taxmain";

    // Rows "orgid" (org id) and "codeandname" (id of the subject's tpo_tcvat_industrycode) of every tax subject.
    public static DynamicObjectCollection getTaxOrgList() {
        // An empty filter array sets no condition, so every row comes back; callers that need
        // unique org ids apply distinct, as AbstractRankService does.
        return QueryServiceHelper.query(TAXMAIN, "orgid,codeandname", new QFilter[0]);
    }
}
