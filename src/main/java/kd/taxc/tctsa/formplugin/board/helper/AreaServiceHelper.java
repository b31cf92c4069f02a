/*
 * Area ranking for the large card of the area board. It offers one list-box item and shows only
 * the area selector on the board home. It draws the bar chart from initLabelGroupChat grouped by
 * bos_org.taxcarea. When bars were drawn, it also shows a pie of each area's share. The pie relies
 * on that order, because it reads the "clickpagecache" ranking that createXYVals has just written.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.taxc.tctsa.common.entity.TotalBean;
import kd.taxc.tctsa.common.util.BigDecimalUtil;

/**
 * @Description 区域排名服务类（区域看板的大卡片：柱状图和饼图）
 */
public class AreaServiceHelper extends AbstractRankService {

    @Override
    public List<ListboxItem> initListBox(IFormView view) {
        Listbox listboxap = (Listbox) view.getControl("listboxap");
        ArrayList<ListboxItem> items = new ArrayList<>();
        // Item id "1" is the same value that initChat stores as selectedlistboxid.
        items.add(new ListboxItem("1",
                ResManager.loadKDString("区域排名", "AreaServiceHelper_0", "taxc-tctsa-formplugin", new Object[0])));
        listboxap.addItems(items);
        cacheListBox(items, view);
        return items;
    }

    @Override
    public void setBaseEditShowOrHide(IFormView view) {
        view.setVisible(Boolean.TRUE, "taxcarea");
        view.setVisible(Boolean.FALSE, "hangye", "taxcbiz");
    }

    @Override
    public void initChat(IFormView view, String itemId) {
        // Stored before drawing so that jumpToFullBoard can find a caption even when no itemid is
        // cached; the itemId argument is not used.
        view.getPageCache().put("selectedlistboxid", "1");
        // The pie is built only when bars were drawn; otherwise the base method has already hidden
        // piechartap.
        if (initLabelGroupChat(view, "taxcarea")) {
            showPieChart(view);
        }
    }

    /**
     * Each area's share of the whole ranking. A slice is named "<area> <share>%", and the card
     * matches the text before the space against the beans cached as "clickpagecache2".
     */
    private void showPieChart(IFormView view) {
        String clickpagecache = view.getPageCache().get("clickpagecache");
        List<TotalBean> totalBeans = SerializationUtils.fromJsonStringToList(clickpagecache, TotalBean.class);
        // Sums all areas, not only the top ten bars, so the slice shares add up to about 100.
        BigDecimal sum = totalBeans.stream().map(TotalBean::getTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        ItemValue[] data = new ItemValue[totalBeans.size()];
        for (int i = 0; i < data.length; i++) {
            BigDecimal total = totalBeans.get(i).getTotal();
            // Share in percent to two places, e.g. 250 of 1000 gives 25.00; a zero sum gives 0 for
            // every slice instead of dividing by zero.
            BigDecimal share = sum.signum() == 0 ? BigDecimal.ZERO
                    : total.multiply(new BigDecimal(100)).divide(sum, 2, RoundingMode.HALF_UP);
            BigDecimal val = BigDecimalUtil.divideObject(total, new BigDecimal(10000), 2);
            // toPlainString keeps the label free of exponent form; the slice value is in units of
            // 10000, like the bars.
            data[i] = new ItemValue(totalBeans.get(i).getName() + " " + share.toPlainString() + "%",
                    val == null ? BigDecimal.ZERO : val);
        }
        PieChart pieChart = (PieChart) view.getControl("piechartap");
        pieChart.clearData();
        PieSeries series = pieChart.createPieSeries(
                ResManager.loadKDString("万元", "AreaServiceHelper_1", "taxc-tctsa-formplugin", new Object[0]));
        series.setData(data);
        pieChart.refresh();
        // Copied under the key the card searches when a slice is clicked; it holds the same
        // ranking the bars were built from.
        view.getPageCache().put("clickpagecache2", clickpagecache);
        view.setVisible(Boolean.TRUE, "piechartap");
    }
}
