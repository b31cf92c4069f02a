/*
 * Shows the full ranking as a histogram, filled from the "clickpagecache" custom parameter, a JSON
 * list of totals with names. The list is drawn in reverse order and each total is shown in units
 * of ten thousand, rounded to two decimals.
 */
package kd.taxc.tctsa.formplugin.board;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctsa.common.entity.TotalBean;
import kd.taxc.tctsa.common.util.BigDecimalUtil;
import kd.taxc.tctsa.common.util.EmptyCheckUtils;
import kd.taxc.tctsa.formplugin.board.helper.HistogramChartHelper;

public class BoardQueryMorePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        HistogramChart histogramChart = (HistogramChart) this.getControl("histogramchartap");
        histogramChart.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Nothing is drawn when the parameter is missing or empty.
        if (EmptyCheckUtils.isNotEmpty(customParams.get("clickpagecache"))) {
            List<TotalBean> totalBeanList = SerializationUtils.fromJsonStringToList(String.valueOf(customParams.get("clickpagecache")), TotalBean.class);
            List<String> keys = new ArrayList<>(256);
            List<BigDecimal> vals = new ArrayList<>(256);
            // Walking from the last entry to the first reverses the list, so the first entry is
            // drawn last.
            for (int i = totalBeanList.size() - 1; i >= 0; i--) {
                keys.add(totalBeanList.get(i).getName());
                // Totals are divided by 10000 to two places, so 12345600 becomes 1234.56; a null
                // result from the division is drawn as zero.
                BigDecimal sub = BigDecimalUtil.divideObject(totalBeanList.get(i).getTotal(), new BigDecimal(10000), 2);
                sub = sub == null ? BigDecimal.ZERO : sub;
                vals.add(sub);
            }
            HistogramChart barChart = (HistogramChart) this.getView().getControl("histogramchartap");
            HistogramChartHelper.showCustomChart(barChart,keys,vals, "#40A9FF",true);
        }
    }
}
