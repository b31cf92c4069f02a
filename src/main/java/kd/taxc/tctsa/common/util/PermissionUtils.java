/*
 * Wraps the platform permission service for form views. Both checks take the user from the request
 * context and the form id from the view's show parameter. Both also resolve the app through appId,
 * which falls back to this module's own id when the view was opened without one.
 */
package kd.taxc.tctsa.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {

    public static final String APP_ID = "tctsa";

    // Whether the current user holds the permission item on the view's app and form, for the current org.
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        RequestContext ctx = RequestContext.get();
        return PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), appId(view),
                view.getFormShowParameter().getFormId(), permItemId);
    }

    // The orgs the current user holds any permission on for the view's app and form.
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // Unlike hasSpecificPerm, no org is passed in; the result lists the permitted orgs instead
        // of answering yes or no.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId(view),
                view.getFormShowParameter().getFormId(), null);
    }

    static String appId(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // For example, an app id of null or "" is checked against "tctsa"; any other value, even
        // blanks, is used as given.
        return appId == null || appId.isEmpty() ? APP_ID : appId;
    }
}
