/*
 * Reads the drill-down params of the form it is opened with, turns the org list into Long ids and
 * the click dates into Date values, and passes them with the tax name, flag and combo value to
 * TaxDetailChartHelper, which draws the histogram control.
 */
package kd.taxc.tctsa.formplugin.reportitems;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.chart.HistogramChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctsa.common.util.DateUtils;
import kd.taxc.tctsa.formplugin.helper.TaxDetailChartHelper;

/**
 * Plugin of form tctsa_kanban_details, which TaxKanbanPlugin opens on a drill-down: draws the
 * detail chart from the custom params, the chosen orgs highlighted.
 */
public class TaxKanbanDetailsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Each org id may arrive as a number or as text, so it goes through String.valueOf before
        // parsing; a missing orgfield entry fails here with a NullPointerException.
        List<Long> orgs = ((List<?>) params.get("orgfield")).stream().map(o -> Long.valueOf(String.valueOf(o)))
                .collect(Collectors.toList());
        HistogramChart chart = getControl("histogramchartap");
        // The same orgs are passed twice, once as text ids and once as Long ids.
        new TaxDetailChartHelper().drawChart(chart, (String) params.get("taxName"), toDate(params.get("clickStartDate")),
                toDate(params.get("clickEndDate")), (String) params.get("flag"),
                orgs.stream().map(String::valueOf).collect(Collectors.toList()), (String) params.get("combofield"), orgs);
    }

    /**
     * The dates come as Date objects, or as text when the params went through JSON.
     */
    private Date toDate(Object value) {
        // Anything that is not a Date, null included, goes through String.valueOf, so null reaches
        // the parser as the text "null".
        return value instanceof Date ? (Date) value : DateUtils.stringToDate(String.valueOf(value));
    }
}
