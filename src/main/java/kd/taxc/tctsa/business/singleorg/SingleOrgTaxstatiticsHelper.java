/*
 * Backs a single-organisation tax board. The chosen org is first checked, and a virtual org is
 * widened to the tax subjects below it. The statistics records of those orgs are then totalled per
 * tax type for a custom control. The record ids per tax type go into the page cache, and the
 * drill-down later opens a detail report on one of those id lists; that cache entry is the only
 * state shared between the two steps.
 */
package kd.taxc.tctsa.business.singleorg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.OrgUtils;

/**
 * Tax statistics of one organisation. A tax subject ("entity") is an org with tax main data (tctb_taxmain); any
 * other org is virtual and stands for the tax subjects below it.
 */
public class SingleOrgTaxstatiticsHelper {

    /** The tax amount of a statistics record, as the board rankings add it up. */
    private static final String AMOUNT = "bqybtse";

    /**
     * Key of the form control that receives the per-tax-type summary.
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * {"isentity": true|false} for an enabled org; {"notice": text} (also shown as a tip) when the org does not
     * exist or is disabled.
     */
    public static Map getEntity(Long orgId, IFormView view) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,enable", new QFilter[]{new QFilter("id", "=", orgId)});
        // A missing org and an org whose enable is "0" get the same notice, and the map then never
        // holds isentity.
        if (org == null || "0".equals(org.getString("enable"))) {
            String notice = ResManager.loadKDString("该组织不存在或已禁用。", "SingleOrgTaxstatiticsHelper_0", "taxc-tctsa-formplugin");
            view.showTipNotification(notice);
            result.put("notice", notice);
            return result;
        }
        // An enabled org is a tax subject when at least one tax main data row has its id as orgid.
        result.put("isentity", QueryServiceHelper.exists(OrgUtils.TAXMAIN, new QFilter[]{new QFilter("orgid", "=", orgId)}));
        return result;
    }

    // The tax subjects among all orgs below the org (tax org view).
    public static List<Long> getSubOrgIds(Long orgId) {
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("40", Collections.singletonList(orgId), false);
        // Returns early so no "in" filter is built on an empty list; the empty result is a new
        // mutable list.
        if (subOrgIds == null || subOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // distinct keeps one id per org when several tax main rows share an orgid; subordinates
        // without tax main data drop out.
        return QueryServiceHelper.query(OrgUtils.TAXMAIN, "orgid", new QFilter[]{new QFilter("orgid", "in", subOrgIds)})
                .stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    /**
     * Sums the statistics records (tctb_tjsjb) of the orgs, tax types and period per tax type and sends
     * {"data": [{"taxType": id, "name": tax type name, "amount": total, "count": records}]} (tax types with
     * records, in the given order) to the custom control; caches "pkidscache" = {taxType: [record ids]}.
     */
    public static void initCustomControlap(Date start, Date end, List<Long> taxTypeIds, List<Long> orgIds,
            IPageCache pageCache, IFormView view) {
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("taxtype", "in", taxTypeIds));
        // A null start or end adds no bound on that side of the period.
        if (start != null) {
            filter.and(new QFilter("skssqq", ">=", start));
        }
        if (end != null) {
            filter.and(new QFilter("skssqz", "<=", end));
        }
        // pkids is a LinkedHashMap so the cached JSON keeps the order in which tax types first
        // appear in the rows; totals and names need no order because output order comes from
        // taxTypeIds.
        Map<String, List<Long>> pkids = new LinkedHashMap<>(16);
        Map<String, BigDecimal> totals = new HashMap<>(16);
        Map<String, String> names = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("tctb_tjsjb", "id,taxtype,taxtype.name as taxtypename," + AMOUNT,
                new QFilter[]{filter})) {
            String taxType = row.getString("taxtype");
            // Rows are grouped by the string form of taxtype, which is also the cache key and the
            // taxType value sent to the control.
            pkids.computeIfAbsent(taxType, k -> new ArrayList<>()).add(row.getLong("id"));
            // A tax type's first row passes null as the running total to BigDecimalUtil.addObject.
            totals.put(taxType, BigDecimalUtil.addObject(totals.get(taxType), row.getBigDecimal(AMOUNT)));
            names.put(taxType, row.getString("taxtypename"));
        }
        List<Map<String, Object>> data = new ArrayList<>(pkids.size());
        // Output follows taxTypeIds and skips tax types with no records; e.g. taxTypeIds [1, 6]
        // with two rows of tax type 6 and none of 1 send one item, taxType "6" with count 2.
        for (Long taxTypeId : taxTypeIds) {
            String taxType = String.valueOf(taxTypeId);
            if (pkids.containsKey(taxType)) {
                Map<String, Object> item = new LinkedHashMap<>(8);
                item.put("taxType", taxType);
                item.put("name", names.get(taxType));
                item.put("amount", totals.get(taxType));
                item.put("count", pkids.get(taxType).size());
                data.add(item);
            }
        }
        Map<String, Object> controlData = new HashMap<>(2);
        controlData.put("data", data);
        CustomControl control = view.getControl(CUSTOM_CONTROL);
        control.setData(controlData);
        // Stored as JSON, so the ids come back as untyped numbers when read, which openTjsjReport
        // allows for.
        pageCache.put("pkidscache", JsonUtil.toJson(pkids));
    }

    // Opens the statistics detail report on the records; nothing for no ids.
    public static void openTjsjReport(List<Long> ids, IFormView view) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Ids read back from the JSON cache may be Integers.
        List<Long> pkids = new ArrayList<>(ids.size());
        // Iterating as Object avoids the cast to Long that a boxed Integer would fail; the string
        // round trip turns an Integer or a Long into a Long, and a non-numeric entry throws
        // NumberFormatException.
        for (Object id : ids) {
            pkids.add(Long.valueOf(String.valueOf(id)));
        }
        ReportShowParameter parameter = new ReportShowParameter();
        // The random UUID gives each opened report its own page id, so repeated openings from one
        // view never share a page.
        parameter.setPageId(view.getPageId() + UUID.randomUUID());
        parameter.setFormId("tctsa_statistics_detail");
        parameter.setCustomParam("ids", pkids);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
