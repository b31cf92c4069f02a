/*
 * Builds the industry ranking view of a board. It adds one list box entry, toggles which base-data
 * selectors show, and draws a bar chart of figures grouped by industry. initChat takes the
 * industry ids chosen on the parent view, or every industry code when none are chosen. It then
 * maps each tax organization to its industry through the organization's codeandname value.
 * Matching organizations are grouped into id-to-orgids and id-to-name maps, which createXYVals
 * turns into key and value lists for HistogramChartHelper.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.chart.HistogramChart;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.OrgUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 行业排名服务类
 */
public class HangYeServiceHelper extends AbstractRankService {
    private static final Log logger = LogFactory.getLog(HangYeServiceHelper.class);

    @Override
    public List<ListboxItem> initListBox(IFormView view) {
        // Adds a single item with id "3" to the listboxap control and caches the same list on the
        // view before returning it.
        Listbox listboxap = (Listbox) view.getControl("listboxap");
        ArrayList<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem("3",
                ResManager.loadKDString("行业排名", "HangYeServiceHelper_0", "taxc-tctsa-formplugin", new Object[0])));
        listboxap.addItems(items);
        cacheListBox(items, view);
        return items;
    }

    @Override
    public void setBaseEditShowOrHide(IFormView view) {
        // Shows the hangye field and hides taxcarea and taxcbiz, so only the industry selector is
        // visible for this ranking.
        view.setVisible(Boolean.TRUE, "hangye");
        view.setVisible(Boolean.FALSE, "taxcarea", "taxcbiz");
    }

    @Override
    public void initChat(IFormView view, String itemId) {
        view.getPageCache().put("selectedlistboxid", "3");
        QFilter qFilter = getQFilter(view);
        List<Long> industryIds = new ArrayList<>(8);
        // Reading the parent's hangye value can throw, for example when there is no parent view.
        // The error is only logged and the list stays empty, which triggers the fallback below.
        try {
            DynamicObjectCollection industries = (DynamicObjectCollection) view.getParentView().getModel()
                    .getValue("hangye");
            // Each selected entry holds the industry record under fbasedataid. Duplicates are
            // removed so each id counts once.
            industryIds = industries.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).distinct()
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // With nothing selected, every industry code is used, so no organization is dropped for
        // its industry.
        if (CollectionUtils.isEmpty(industryIds)) {
            DynamicObject[] industrycodes = BusinessDataServiceHelper.load("tpo_tcvat_industrycode",
                    "id,number,name,longnumber,level,isleaf", null);
            industryIds = Arrays.stream(industrycodes).map(m -> m.getLong("id")).distinct().collect(Collectors.toList());
        }

        DynamicObjectCollection orgs = OrgUtils.getTaxOrgList();
        // Without any tax organization there is nothing to rank, so the charts, their panels and
        // the querymore control are hidden.
        if (EmptyCheckUtils.isEmpty(orgs)) {
            view.setVisible(Boolean.FALSE, "piechartap", "histogramchartap", "flexpanelap11", "flexpanelap111",
                    "querymore");
            return;
        }
        // Narrows the filter from getQFilter to the deduplicated orgid values of all tax
        // organizations.
        qFilter.and(new QFilter("org", "in",
                orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList())));
        DynamicObjectCollection tjsjbInfos = getTjsjbRecords(qFilter);
        // With no records the charts and panels are hidden, but querymore stays as it was.
        if (EmptyCheckUtils.isEmpty(tjsjbInfos)) {
            view.setVisible(Boolean.FALSE, "piechartap", "histogramchartap", "flexpanelap11", "flexpanelap111");
            return;
        }
        Map<String, List<Long>> key2OrgIDsMap = new HashMap<>(256);
        Map<String, String> key2NameMap = new HashMap<>(256);
        view.setVisible(Boolean.FALSE, "piechartap");
        DynamicObject[] industryInfos = BusinessDataServiceHelper.load("tpo_tcvat_industrycode",
                "id,number,name,longnumber,level,isleaf", null);
        // The map is keyed by id as a string because findIndustry looks it up with the
        // organization's codeandname string. Collectors.toMap would throw on a repeated id.
        Map<String, DynamicObject> key2InfoMap = Arrays.stream(industryInfos)
                .collect(Collectors.toMap(k -> k.getString("id"), v -> v));
        for (DynamicObject taxmain : orgs) {
            DynamicObject industry = findIndustry(taxmain, key2InfoMap);
            if (null != industry && industryIds.contains(industry.getLong("id"))) {
                Long industryid = industry.getLong("id");
                // For a new industry, getOrDefault hands back a fresh list, so the put below is
                // what stores it. For example, two organizations in industry 10 end with key "10"
                // mapped to both orgids.
                List<Long> orgids = key2OrgIDsMap.getOrDefault(String.valueOf(industryid), new ArrayList<>(8));
                orgids.add(taxmain.getLong("orgid"));
                key2NameMap.put(String.valueOf(industryid), industry.getString("name"));
                key2OrgIDsMap.put(String.valueOf(industryid), orgids);
            }
        }
        List<String> keys = new ArrayList<>();
        List<BigDecimal> vals = new ArrayList<>();
        // keys and vals are filled in place. The chart then uses keys as categories and vals as
        // bar data, pairing them by position.
        createXYVals(tjsjbInfos, key2OrgIDsMap, key2NameMap, keys, vals, view);
        setCharShowOrHide(view, keys);
        HistogramChart barChart = (HistogramChart) view.getControl("histogramchartap");
        // Passes flag false, so bars get a fixed width and no zoom window.
        HistogramChartHelper.showCustomChart(barChart, keys, vals, "#40A9FF", false);
    }

    private DynamicObject findIndustry(DynamicObject taxmain, Map<String, DynamicObject> key2InfoMap) {
        // Returns null when the organization has no codeandname value or it matches no loaded
        // industry id. initChat then skips that organization.
        String codeandnameid = taxmain.getString("codeandname");
        if (EmptyCheckUtils.isEmpty(codeandnameid)) {
            return null;
        }
        return key2InfoMap.get(codeandnameid);
    }

}
