/*
 * Shows a city area card with a list box, a histogram, a pie chart and a "querymore" link, all
 * driven by the RankService picked by the parent view's cached type. The card opens on item "1"; a
 * list box click redraws the charts for the chosen item and keeps its id under
 * "selectedlistboxid". A click on a bar or a pie slice looks up the clicked name in that chart's
 * JSON list in the page cache ("clickpagecache" for the histogram, "clickpagecache2" for the pie).
 * It then opens the statistics detail report for the matching entry's ids.
 */
package kd.taxc.tctsa.formplugin.board;

import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tctsa.common.entity.TotalBean;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.formplugin.board.helper.RankService;
import kd.taxc.tctsa.formplugin.board.helper.ServiceFactory;

public class CityAreaCardPlugin extends AbstractFormPlugin implements ListboxClickListener {
    private static final String LISTBOXAP = "listboxap";
    private static final Log logger = LogFactory.getLog(AreaTaxcRankCardPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        RankService rankService = getRankService();
        rankService.initListBox(getView());
        // The chart always starts on item "1", whatever item the list box puts first.
        rankService.initChat(getView(), "1");
    }

    private RankService getRankService() {
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String type = pageCache.get("type");
        // Unlike AreaTaxcRankCardPlugin, the parent's type is used as it stands, with no
        // bigCard2SmallCard step.
        return ServiceFactory.getServiceFactory(type);
    }

    @Override
    public void listboxClick(ListboxEvent evt) {

        String itemId = evt.getItemId();
        getPageCache().put("selectedlistboxid", itemId);
        RankService rankService = getRankService();
        rankService.initChat(this.getView(), itemId);
    }

    @Override
    public void registerListener(EventObject e) {
        Listbox listbox = (Listbox) this.getControl(LISTBOXAP);
        listbox.addListboxClickListener(this);
        HistogramChart histogramChart = (HistogramChart) this.getControl("histogramchartap");
        histogramChart.addClickListener(this);
        PieChart pieChart = (PieChart) this.getControl("piechartap");
        pieChart.addClickListener(this);
        // A failure while adding the "querymore" listener is only logged; both chart listeners are
        // already added by then.
        try {
            addClickListeners(new String[]{"querymore" });
        } catch (Exception ee) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(ee));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("querymore".equals(key)) {
            RankService rankService = getRankService();
            rankService.jumpToFullBoard(this.getView());
        } else if ("histogramchartap".equals(key) || "piechartap".equalsIgnoreCase(key)) {
            String chartName = ((ChartClickEvent) evt).getName();
            if (EmptyCheckUtils.isEmpty(chartName)) return;
            // Only the part of a pie label before its first space is matched, so "A 12.5%" matches
            // "A". A name that contains a space cannot match from the pie, and a name that matches
            // no entry opens nothing.
            String name = "histogramchartap".equals(key) ? chartName : chartName.split(" ")[0];
            // Each chart keeps its own cached list, so a pie name is only looked up among the
            // pie's entries.
            String clickpagecache = getPageCache().get("histogramchartap".equals(key) ? "clickpagecache" : "clickpagecache2");
            if (EmptyCheckUtils.isNotEmpty(clickpagecache)) {
                List<TotalBean> totalBeanList = SerializationUtils.fromJsonStringToList(clickpagecache, TotalBean.class);
                if (EmptyCheckUtils.isNotEmpty(totalBeanList)) {
                    // Matching ignores case and takes the first entry with that name.
                    TotalBean totalBean = totalBeanList.stream().filter(v -> name.equalsIgnoreCase(v.getName())).findFirst().orElse(null);
                    if (EmptyCheckUtils.isNotEmpty(totalBean)) {
                        openTjsjList(totalBean.getPkids(), key);
                    }
                }
            }
        }
    }

    /**
     * 打开统计明细
     */
    private void openTjsjList(List<Long> pkids, String key) {
        // An entry with no ids opens nothing; the chart key is passed in but does not change the
        // report opened.
        if (EmptyCheckUtils.isEmpty(pkids)) return;
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        // A random suffix gives each click its own page id and so its own detail tab.
        reportShowParameter.setPageId(getView().getPageId() + UUID.randomUUID());
        reportShowParameter.setFormId("tctsa_statistics_detail");
        reportShowParameter.setCustomParam("ids", pkids);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(reportShowParameter);
    }
}
