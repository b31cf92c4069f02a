/*
 * Holds the ranking logic shared by the board cards. A subclass supplies the list-box items and
 * the grouping field. initLabelGroupChat then builds a period and tax-type filter from the parent
 * board, loads the tax orgs and their statistics records, and groups the orgs by area or segment.
 * createXYVals sums, ranks and caches those groups. The page cache carries state between calls:
 * item names from cacheListBox and the full ranking under "clickpagecache", both read later by
 * jumpToFullBoard, so a chart must be drawn before "more" opens a useful ranking.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctsa.common.entity.TotalBean;
import kd.taxc.tctsa.common.json.JsonUtil;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.common.util.OrgUtils;

/**
 * @Description 排名服务公共逻辑：统计数据查询、按组织分组汇总、图表与"更多"跳转
 */
public abstract class AbstractRankService implements RankService {

    /** The query-more form (BoardQueryMorePlugin). */
    public static final String QUERY_MORE_FORM = "tctsa_board_querymore";

    /** The tax amount of a statistics record that the rankings add up. */
    protected static final String AMOUNT = "bqybtse";

    /** A card shows the largest TOP_N bars; the "more" form shows them all. */
    private static final int TOP_N = 10;

    /**
     * Page-cache key for the item id-to-name JSON that cacheListBox writes and jumpToFullBoard
     * reads.
     */
    private static final String LISTBOX_CACHE = "listboxitems";

    /**
     * Statistics records of the board's period (whole months) and, when any are chosen, its tax
     * types. The board is the parent of the card.
     */
    protected QFilter getQFilter(IFormView view) {
        IDataModel board = view.getParentView().getModel();
        // Start is widened to its month's first day and end to its month's last day, so a board
        // range of 10 Mar to 20 May covers records from 1 Mar to 31 May.
        QFilter qFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth((Date) board.getValue("startdate")));
        // A record counts only when its whole tax period, skssqq to skssqz, lies inside the range.
        qFilter.and(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth2((Date) board.getValue("enddate"))));
        List<Long> taxTypes = getBoardBaseDataIds(view, "taxtype");
        // No tax type chosen means no tax-type condition, not an empty result.
        if (!taxTypes.isEmpty()) {
            qFilter.and(new QFilter("taxtype", "in", taxTypes));
        }
        return qFilter;
    }

    /**
     * Ids chosen in a multi base data field of the board.
     */
    protected List<Long> getBoardBaseDataIds(IFormView view, String field) {
        // The field value is a collection of link rows, and each row's "fbasedataid" holds one
        // chosen object.
        DynamicObjectCollection rows = (DynamicObjectCollection) view.getParentView().getModel().getValue(field);
        if (EmptyCheckUtils.isEmpty(rows)) {
            return new ArrayList<>(0);
        }
        // distinct keeps each id once, in first-seen order.
        return rows.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).distinct()
                .collect(Collectors.toList());
    }

    /**
     * Keeps the items (id to name) so that the full ranking can be titled by the picked item.
     */
    protected void cacheListBox(List<ListboxItem> items, IFormView view) {
        // LinkedHashMap keeps the list-box order in the cached JSON.
        Map<String, String> itemMap = new LinkedHashMap<>(8);
        items.forEach(item -> itemMap.put(item.getId(), item.getName()));
        view.getPageCache().put(LISTBOX_CACHE, JsonUtil.toJson(itemMap));
    }

    protected DynamicObjectCollection getTjsjbRecords(QFilter qFilter) {
        // Loads only id, org and the amount, which is all that createXYVals reads.
        return QueryServiceHelper.query("tctb_tjsjb", "id,org," + AMOUNT, new QFilter[]{qFilter});
    }

    /**
     * Sums the records of each key's orgs into a TotalBean (name, total, record ids), ranks them
     * by total, caches the whole ranking as "clickpagecache" and fills keys/vals (units of 10000)
     * with the top bars, smallest first, as the category axis runs upwards.
     */
    protected void createXYVals(DynamicObjectCollection tjsjbInfos, Map<String, List<Long>> key2OrgIDsMap,
            Map<String, String> key2NameMap, List<String> keys, List<BigDecimal> vals, IFormView view) {
        // Grouping once by org lets each key collect its orgs' records by lookup instead of
        // rescanning the whole collection.
        Map<Long, List<DynamicObject>> org2Records = tjsjbInfos.stream()
                .collect(Collectors.groupingBy(v -> v.getLong("org")));
        List<TotalBean> totalBeans = new ArrayList<>(key2OrgIDsMap.size());
        for (Map.Entry<String, List<Long>> entry : key2OrgIDsMap.entrySet()) {
            BigDecimal total = BigDecimal.ZERO;
            List<Long> pkids = new ArrayList<>(16);
            for (Long orgId : entry.getValue()) {
                // An org with no records adds nothing, so a key whose orgs have no records stays
                // in the ranking with a total of zero.
                for (DynamicObject record : org2Records.getOrDefault(orgId, Collections.emptyList())) {
                    total = BigDecimalUtil.addObject(total, record.getBigDecimal(AMOUNT));
                    pkids.add(record.getLong("id"));
                }
            }
            TotalBean totalBean = new TotalBean();
            totalBean.setName(key2NameMap.get(entry.getKey()));
            totalBean.setTotal(total);
            totalBean.setPkids(pkids);
            totalBeans.add(totalBean);
        }
        // Largest total first; equal totals fall back to name order with a null name last. For
        // example, totals B=5, C=9, A=9 rank as A, C, B.
        totalBeans.sort(Comparator.comparing(TotalBean::getTotal).reversed()
                .thenComparing(TotalBean::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        // The whole ranking is cached, not just the top bars, so the "more" form and the area pie
        // see every key.
        view.getPageCache().put("clickpagecache", JsonUtil.toJson(totalBeans));
        // Walks the top entries backwards. With keys A to L ranked, keys receives J, I, …, A, so
        // A, the largest, is added last and drawn highest.
        for (int i = Math.min(TOP_N, totalBeans.size()) - 1; i >= 0; i--) {
            keys.add(totalBeans.get(i).getName());
            // Totals are shown in units of 10000 with two decimals, e.g. 1234500 becomes 123.45; a
            // null result is drawn as zero.
            BigDecimal val = BigDecimalUtil.divideObject(totalBeans.get(i).getTotal(), new BigDecimal(10000), 2);
            vals.add(val == null ? BigDecimal.ZERO : val);
        }
    }

    /**
     * Shows the bar chart when there are bars and clears its earlier series, so that every ranking
     * draws one series per pick.
     */
    protected void setCharShowOrHide(IFormView view, List<String> keys) {
        // The chart and both flex panels are shown or hidden together; hiding depends only on
        // whether any bar was produced.
        view.setVisible(!keys.isEmpty(), "histogramchartap", "flexpanelap11", "flexpanelap111");
        ((HistogramChart) view.getControl("histogramchartap")).clearData();
    }

    /**
     * Ranking of the areas or segments (tctb_label_group) of the tax orgs: each org points to
     * its area in bos_org.taxcarea and to its segment in bos_org.taxcbiz; groupField names that
     * org field and the board's selector of the same name. Returns false when nothing is drawn.
     */
    protected boolean initLabelGroupChat(IFormView view, String groupField) {
        QFilter qFilter = getQFilter(view);
        List<Long> selectedIds = getBoardBaseDataIds(view, groupField);
        // Only orgs registered as tax subjects are ranked. With none, the whole card is hidden,
        // including the "more" link.
        DynamicObjectCollection orgs = OrgUtils.getTaxOrgList();
        if (EmptyCheckUtils.isEmpty(orgs)) {
            view.setVisible(Boolean.FALSE, "piechartap", "histogramchartap", "flexpanelap11", "flexpanelap111",
                    "querymore");
            return false;
        }
        // An org can appear in several tax-subject rows, so its id is made unique before being
        // used in the filter.
        List<Long> orgIds = orgs.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
        qFilter.and(new QFilter("org", "in", orgIds));
        DynamicObjectCollection tjsjbInfos = getTjsjbRecords(qFilter);
        if (EmptyCheckUtils.isEmpty(tjsjbInfos)) {
            // Here the "more" link keeps its current visibility; only the charts and panels are
            // hidden.
            view.setVisible(Boolean.FALSE, "piechartap", "histogramchartap", "flexpanelap11", "flexpanelap111");
            return false;
        }
        // The pie is hidden first; AreaServiceHelper shows it again only after this method returns
        // true.
        view.setVisible(Boolean.FALSE, "piechartap");
        Map<String, List<Long>> key2OrgIDsMap = new HashMap<>(64);
        Map<String, String> key2NameMap = new HashMap<>(64);
        // One query reads each org's group id and, through that reference, the group's name under
        // the alias groupname.
        DynamicObjectCollection orgGroups = QueryServiceHelper.query("bos_org",
                "id," + groupField + "," + groupField + ".name as groupname",
                new QFilter[]{new QFilter("id", "in", orgIds)});
        for (DynamicObject org : orgGroups) {
            long groupId = org.getLong(groupField);
            // Orgs without a group, or outside the board's selection, are left out.
            if (groupId == 0L || (!selectedIds.isEmpty() && !selectedIds.contains(groupId))) {
                continue;
            }
            // Keys are group ids as text. Several orgs of one group share a key, and the name is
            // written again with the same value for each of them.
            key2OrgIDsMap.computeIfAbsent(String.valueOf(groupId), k -> new ArrayList<>(8)).add(org.getLong("id"));
            key2NameMap.put(String.valueOf(groupId), org.getString("groupname"));
        }
        List<String> keys = new ArrayList<>();
        List<BigDecimal> vals = new ArrayList<>();
        createXYVals(tjsjbInfos, key2OrgIDsMap, key2NameMap, keys, vals, view);
        setCharShowOrHide(view, keys);
        HistogramChart barChart = (HistogramChart) view.getControl("histogramchartap");
        HistogramChartHelper.showCustomChart(barChart, keys, vals, "#40A9FF", false);
        // Also false when every org was filtered out; in that case setCharShowOrHide has already
        // hidden the chart.
        return !keys.isEmpty();
    }

    /**
     * Opens the query-more form with the card's whole ranking, titled by the picked item.
     */
    @Override
    public void jumpToFullBoard(IFormView view) {
        // A cached itemid wins. selectedlistboxid, which the area and segment helpers store in
        // initChat, is the fallback.
        String itemId = view.getPageCache().get("itemid");
        if (EmptyCheckUtils.isEmpty(itemId)) {
            itemId = view.getPageCache().get("selectedlistboxid");
        }
        String items = view.getPageCache().get(LISTBOX_CACHE);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(QUERY_MORE_FORM);
        if (EmptyCheckUtils.isNotEmpty(items) && EmptyCheckUtils.isNotEmpty(itemId)) {
            // Without cached item names or an item id, the form keeps its own caption.
            parameter.setCaption((String) JsonUtil.fromJson(items, Map.class).get(itemId));
        }
        // Passes the ranking as the JSON text cached by createXYVals; if no chart has been drawn
        // yet, the value is null.
        parameter.setCustomParam("clickpagecache", view.getPageCache().get("clickpagecache"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
