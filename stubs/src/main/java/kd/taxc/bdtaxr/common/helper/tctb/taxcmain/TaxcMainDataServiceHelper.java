// Working replacement for the outside base module's TaxcMainDataServiceHelper: tax main data rows (tctb_taxmain) per org.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String ENTITY = "tctb_taxmain";

    // Rows of the orgs for the taxation system, whatever their status; keys "orgid.id", "taxoffice.id".
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return TaxResult.success(new ArrayList<>());
        }
        QFilter filter = new QFilter("orgid", "in", orgIds);
        if (taxationsysId != null) {
            filter.and(new QFilter("taxationsys", "=", taxationsysId));
        }
        return TaxResult.success(new ArrayList<>(QueryServiceHelper.query(ENTITY,
                "id,orgid.id,taxoffice.id,taxationsys.id", filter.toArray())));
    }
}
