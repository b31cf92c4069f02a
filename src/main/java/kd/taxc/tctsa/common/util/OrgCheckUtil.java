/*
 * Finds the default tax org and checks the org licence for the statistics forms, combining the tax
 * org list from OrgServiceHelper with the user's permissions and the current request context.
 */
package kd.taxc.tctsa.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tctsa.common.helper.OrgServiceHelper;

public class OrgCheckUtil {

    /**
     * The user's default tax org for the app and entity, as text: the current org when it is a permitted tax org,
     * else the first permitted tax org; null when there is none.
     */
    public static String findTaxOrg(String appId, String entityNumber) {
        RequestContext ctx = RequestContext.get();
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ctx.getCurrUserId(), appId, entityNumber, null);
        List<Long> taxOrgs = OrgServiceHelper.queryOrgListByCondition();
        if (!perm.hasAllOrgPerm()) {
            // With all-org rights every tax org stays; otherwise only the tax orgs the user holds
            // a permission on remain. The list is a fresh one, so trimming it changes nothing
            // shared.
            taxOrgs.retainAll(perm.getHasPermOrgs());
        }
        if (taxOrgs.contains(ctx.getOrgId())) {
            return String.valueOf(ctx.getOrgId());
        }
        // The fallback is the first id in the order the tax main data query returned.
        return taxOrgs.isEmpty() ? null : String.valueOf(taxOrgs.get(0));
    }

    /**
     * Licence check of the org for the app: false when the licence service grants it; otherwise shows the refusal
     * and gives true (blocked). option is not used.
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String option) {
        // orgId must be numeric text; null or any other text makes Long.parseLong throw before the
        // licence is checked.
        long org = Long.parseLong(orgId);
        if (LicenseServiceHelper.checkOrgLicense(appId, org)) {
            return false;
        }
        view.showErrorNotification(String.format(ResManager.loadKDString("该组织没有应用许可：%s", "OrgCheckUtil_0",
                "taxc-tctsa-formplugin"), LicenseServiceHelper.getRefuseMessage(appId, org)));
        return true;
    }
}
