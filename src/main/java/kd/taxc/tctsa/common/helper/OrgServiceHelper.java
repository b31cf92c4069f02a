/*
 * Supplies the org lists the statistics forms need: the orgs the user may use, the tax orgs, and
 * the orgs in both. Permission lists come from the platform permission service and widen to every
 * bos_org row when the user has all-org rights; tax orgs come from the tax main data. Every result
 * is a new list, so callers may trim it with retainAll.
 */
package kd.taxc.tctsa.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tctsa.common.util.OrgUtils;
import kd.taxc.tctsa.common.util.PermissionUtils;

/**
 * Orgs of the tax statistics app. A tax org is an org with tax main data (tctb_taxmain).
 */
public class OrgServiceHelper {

    // Org ids the current user holds a permission on for the view's app and form (every org for all-org rights).
    public static List<Long> getOrgListHasPermission(IFormView view) {
        return permittedOrgs(PermissionUtils.getAllPermOrgs(view));
    }

    // Org ids the current user holds a permission on in the tax statistics app.
    public static List<Long> getOrgListHasPermissionAll() {
        return permittedOrgs(PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                PermissionUtils.APP_ID, null, null));
    }

    // The tax orgs (the orgs a plan may be shared to).
    public static List<Long> queryOrgListByCondition() {
        // An org can have several tax main data rows, so distinct keeps each id once.
        return QueryServiceHelper.query(OrgUtils.TAXMAIN, "orgid", new QFilter[0]).stream()
                .map(v -> v.getLong("orgid")).distinct().collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Limits an org F7 to orgIds (null: the orgs the user holds a permission on in the app); onlyTaxOrg "1" keeps
     * only tax orgs.
     */
    public static void fseven(BeforeF7SelectEvent evt, List<Long> orgIds, String onlyTaxOrg) {
        // The copy keeps the retainAll below from changing the caller's list.
        List<Long> range = new ArrayList<>(orgIds == null ? getOrgListHasPermissionAll() : orgIds);
        if ("1".equals(onlyTaxOrg)) {
            range.retainAll(queryOrgListByCondition());
        }
        // The range is added to the F7's own filters, so the list shows only these ids.
        evt.getCustomQFilters().add(new QFilter("id", "in", range));
    }

    // The tax orgs the user holds a permission on in the app.
    public static TaxResult<List<Long>> getAllOrg() {
        List<Long> orgIds = getOrgListHasPermissionAll();
        // Only orgs in both lists remain: with permission on orgs 1, 2 and 3 and tax orgs 2, 3 and
        // 4, the result is [2, 3].
        orgIds.retainAll(queryOrgListByCondition());
        return TaxResult.success(orgIds);
    }

    // Whether the org is a tax org.
    public static TaxResult<Boolean> isOrg(Long orgId) {
        return TaxResult.success(queryOrgListByCondition().contains(orgId));
    }

    private static List<Long> permittedOrgs(HasPermOrgResult result) {
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        // All-org rights come with no explicit list, so every org id in bos_org is read instead.
        return QueryServiceHelper.query("bos_org", "id", new QFilter[0]).stream()
                .map(v -> v.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
    }
}
