/*
 * Shows a ranking card inside a parent board, with a list box of ranking items, a histogram of the
 * selected item and a "querymore" link. The parent view's page cache entry "type" picks the
 * RankService, which fills the list box and chart. The item in view is kept in this page's
 * "itemid" entry. A bar click does one of two things: on a parent without a type it opens a board
 * for the clicked name, built from the parent's dates and tax types; otherwise it looks the name
 * up in the "clickpagecache" JSON list and opens the statistics detail report for that entry's
 * ids.
 */
package kd.taxc.tctsa.formplugin.board;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TotalBean;
import kd.taxc.tctsa.common.enums.BooleanEnum;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.formplugin.board.helper.RankService;
import kd.taxc.tctsa.formplugin.board.helper.ServiceFactory;

public class AreaTaxcRankCardPlugin extends AbstractFormPlugin implements ListboxClickListener {
    private static final Log logger = LogFactory.getLog(AreaTaxcRankCardPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // The service is looked up again on every event instead of being kept in a field, so it
        // always follows the parent's current cached type.
        RankService rankService = getRankService();
        // The list box must get at least one item, or get(0) below throws; the first item is both
        // drawn and cached as the current item.
        List<ListboxItem> listboxItems = rankService.initListBox(getView());
        rankService.initChat(getView(), listboxItems.get(0).getId());
        // listboxClick and click read "itemid" back, so it must be written whenever the chart is
        // redrawn for another item.
        getPageCache().put("itemid", listboxItems.get(0).getId());
    }

    private RankService getRankService() {
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String type = pageCache.get("type");
        // The parent's cached type passes through ServiceFactory.bigCard2SmallCard before the
        // lookup; CityAreaCardPlugin passes it straight through instead.
        return ServiceFactory.getServiceFactory(ServiceFactory.bigCard2SmallCard(type));
    }

    @Override
    public void listboxClick(ListboxEvent evt) {

        // Redraws the chart for the clicked item and records it, so a later bar click drills into
        // the item now on screen.
        String itemId = evt.getItemId();
        RankService rankService = getRankService();
        rankService.initChat(getView(), itemId);
        getPageCache().put("itemid", itemId);
    }

    @Override
    public void registerListener(EventObject e) {
        Listbox listbox = (Listbox) this.getControl("listboxap");
        listbox.addListboxClickListener(this);
        // A failure while adding the "querymore" listener is only logged, so the chart click
        // listener below is still added.
        try {
            addClickListeners(new String[]{"querymore" });
        } catch (Exception ee) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ee));
        }

        HistogramChart histogramChart = (HistogramChart) this.getControl("histogramchartap");
        histogramChart.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // The parent's type decides the branch: an empty type opens a board, any other type opens
        // detail rows.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String type = pageCache.get("type");
        String key = ((Control) evt.getSource()).getKey();
        if ("histogramchartap".equals(key)) {
            String name = ((ChartClickEvent) evt).getName();
            // A click with no name, for example on an empty part of the chart, does nothing.
            if (EmptyCheckUtils.isEmpty(name)) return;

            if (EmptyCheckUtils.isEmpty(type)) {
                String itemId = getPageCache().get("itemid");
                jumpToBoard(name,itemId);
                return;
            }
            String clickpagecache = getPageCache().get("clickpagecache");
            if (EmptyCheckUtils.isNotEmpty(clickpagecache)) {
                List<TotalBean> totalBeanList = SerializationUtils.fromJsonStringToList(clickpagecache, TotalBean.class);
                if (EmptyCheckUtils.isNotEmpty(totalBeanList)) {
                    // Matching ignores case and takes the first entry with that name; if none
                    // matches, nothing opens.
                    TotalBean totalBean = totalBeanList.stream().filter(v -> name.equalsIgnoreCase(v.getName())).findFirst().orElse(null);
                    if (EmptyCheckUtils.isNotEmpty(totalBean)) {
                        openTjsjList(totalBean.getPkids());
                    }
                }
            }
        } else if ("querymore".equalsIgnoreCase(key)) {
            RankService rankService = getRankService();
            rankService.jumpToFullBoard(this.getView());
        }
    }

    /**
     * 跳转到看板界面
     */
    private void jumpToBoard(String name, String itemid) {
        // An item id other than "5", "4" or "6" gives an empty map, so type is null, no base data
        // is loaded and id becomes 0.
        Map<String, String> itemMap = itemIdMapByType(itemid);
        String type = itemMap.get("type");
        Long id = getBaseDataIdByName(type, name);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(itemMap.get("title"));
        parameter.setFormId("tctsa_board_home");
        // The page id is built from this page's id, the base data id and "board", so each base
        // record gets its own fixed page id.
        parameter.setPageId(getView().getPageId() + id + "board");
        parameter.setHasRight(true);
        Map<String, Object> paramsMap = new HashMap<>(8);
        paramsMap.put("baseid", id);
        DynamicObjectCollection taxtypeList = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("taxtype");
        // The parent's multi-select "taxtype" holds rows whose "fbasedataid" is the tax type;
        // duplicates are dropped, and an empty selection leaves the key out of the parameters.
        List<Long> taxtypes = EmptyCheckUtils.isEmpty(taxtypeList) ? null : taxtypeList.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        if (EmptyCheckUtils.isNotEmpty(taxtypes)) {
            paramsMap.put("taxtype", taxtypes);
        }
        // These keys ("baseid", "taxtype", "type", "startdate", "enddate") are the ones
        // BoardHomePlugin.initQueryCondition reads from its custom parameters.
        paramsMap.put("type", type);
        paramsMap.put("startdate", this.getView().getParentView().getModel().getValue("startdate"));
        paramsMap.put("enddate", this.getView().getParentView().getModel().getValue("enddate"));
        parameter.setCustomParams(paramsMap);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private Map<String, String> itemIdMapByType(String itemid) {
        // Maps a list box item id to a board type and a localized caption: "5" gives type "1", "4"
        // gives "2" and "6" gives "3".
        Map<String, String> itemMap = new HashMap<>(10);
        if ("5".equalsIgnoreCase(itemid)) {
            itemMap.put("type", "1");
            itemMap.put("title", ResManager.loadKDString("区域分析", "AreaTaxcRankCardPlugin_0", "taxc-tctsa-formplugin", new Object[0]));
            return itemMap;
        }
        if ("4".equalsIgnoreCase(itemid)) {
            itemMap.put("type", "2");
            itemMap.put("title", ResManager.loadKDString("行业分析", "AreaTaxcRankCardPlugin_1", "taxc-tctsa-formplugin", new Object[0]));
            return itemMap;
        }
        if ("6".equalsIgnoreCase(itemid)) {
            itemMap.put("type", "3");
            itemMap.put("title", ResManager.loadKDString("板块分析", "AreaTaxcRankCardPlugin_2", "taxc-tctsa-formplugin", new Object[0]));
            return itemMap;
        }
        return itemMap;
    }

    private Long getBaseDataIdByName(String type, String name) {
        // Only enabled records whose name equals the clicked bar name exactly are matched.
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("enable", "=", BooleanEnum.YES.getCode()));
        DynamicObject[] dynamicObjects = null;
        if ("1".equalsIgnoreCase(type) || "3".equalsIgnoreCase(type)) {
            //区域和板块查询
            dynamicObjects = BusinessDataServiceHelper.load("tctb_label_group", "id", new QFilter[]{qFilter});
        } else if ("2".equalsIgnoreCase(type)) {
            //行业查询
            dynamicObjects = BusinessDataServiceHelper.load("tpo_tcvat_industrycode", "id", new QFilter[]{qFilter});
        }
        // When several records share the name, the first one loaded wins; no match, or a type
        // outside "1" to "3", gives 0.
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            return dynamicObjects[0].getLong("id");
        }
        return 0L;
    }

    /**
     * 打开统计明细
     */
    private void openTjsjList(List<Long> pkids) {
        // An entry with no ids opens no report.
        if (EmptyCheckUtils.isEmpty(pkids)) return;
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        // A random suffix gives every click its own page id, so each click opens a separate detail
        // tab.
        reportShowParameter.setPageId(getView().getPageId() + UUID.randomUUID());
        reportShowParameter.setFormId("tctsa_statistics_detail");
        reportShowParameter.setCustomParam("ids", pkids);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(reportShowParameter);
    }
}
