/*
 * Builds a bar chart of filed amounts from `tctsa_fixed_filling_query` records for one fill period
 * and a month-aligned date range. `drawChart` hands off to `getQueryResult`. That method loads
 * records filtered either by name (combofield "1") or by org id (any other value). It groups them
 * by org in the first case and by name in the second, sums each group in ten-thousands, and passes
 * the labels and totals to `showCustomChart`. `showCustomChart` clears the chart, rebuilds its
 * axes, series and styling, and refreshes it. The returned map holds the org ids or names in the
 * same order as the bars.
 */
package kd.taxc.tctsa.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctsa.common.util.TctsaUtils;
import kd.taxc.tctsa.common.util.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

public class TaxDetailChartHelper {

    private final static Log logger = LogFactory.getLog(TaxDetailChartHelper.class);


    /**
     * Entry point. `flag` is the fill period; `list` holds the keys whose bars are highlighted.
     * With combofield "1", `taxName` is a name and there is one bar per org. Otherwise `taxName`
     * is an org id and there is one bar per record name.
     */
    public Map<String,List> drawChart(HistogramChart histogramChart, String taxName, Date clickStartDate, Date clickEndDate, String flag, List<String> list, String combofield, List<Long> queryOrgList) {
        return getQueryResult(taxName, clickStartDate,  clickEndDate, flag, histogramChart,list,combofield,queryOrgList);
    }
    @SuppressWarnings("unchecked")
    private Map<String,List> getQueryResult(String taxName, Date clickStartDate,  Date clickEndDate, String flag,HistogramChart histogramChart,List<String> list, String combofield,List<Long> queryOrgList) {
        // Both keys "org" and "sxname" are always put; only the list for the chosen mode is
        // filled, and the other stays empty.
        Map<String,List> mapList=new HashMap<>(16);
        QFilter qfilter = new QFilter("fillperiod","=",flag);
        if("1".equals(combofield)){
            qfilter.and(new QFilter("name", "=", taxName));
        }else{
            // `Long.parseLong` throws `NumberFormatException` if `taxName` is not numeric in this
            // mode.
            qfilter.and(new QFilter("org", "=", Long.parseLong(taxName)));
        }
        // Both dates are widened to whole months. Clicking 15 March to 10 June matches records
        // whose period starts on or after 1 March and ends on or before the last day of June.
        qfilter.and(new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(clickStartDate)));
        qfilter.and(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth2(clickEndDate)));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctsa_fixed_filling_query","fillperiod,number,name,amount,skssqq,skssqz,org",new QFilter[]{qfilter});

        // `groupingBy` builds a `HashMap`, so bar order follows hash iteration, not org or amount
        // order. The label, id and amount lists stay aligned because each loop fills them
        // together.
        Map<Long,List<DynamicObject>> orgGroups = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(s ->
                s.getLong("org.id")));

        // Records with a null or empty name are dropped here, so they never appear as bars in name
        // mode.
        Map<String, List<DynamicObject>> nameGroups = Arrays.stream(dynamicObjects).filter(m->m.getLocaleString("name")!=null && StringUtils.isNotEmpty(m.getLocaleString("name").getLocaleValue())).collect(Collectors.groupingBy(s ->
                s.getLocaleString("name").getLocaleValue()));
        List<String> orgNameList=new ArrayList<>(16);
        List<Long> orgLongList=new ArrayList<>(16);
        List<BigDecimal> orgAmountList=new ArrayList<>(16);

        List<String> sxnameList=new ArrayList<>(16);
        List<String> orgsxnameList=new ArrayList<>(16);
        List<BigDecimal> sxnameAmountList=new ArrayList<>(16);

        Iterator<Map.Entry<Long, List<DynamicObject>>> it = orgGroups.entrySet().iterator();
        Iterator<Map.Entry<String, List<DynamicObject>>> nameits = nameGroups.entrySet().iterator();

        if("1".equals(combofield)){
            while (it.hasNext()){
                Map.Entry<Long, List<DynamicObject>> entry = it.next();
                // Fetches several org attributes, but only "name" is used as the bar label.
                Map<String, String> map = TctsaUtils.getInfoByOrgIdFromErp(String.valueOf(entry.getKey()), "number", "name", "uniformsocialcreditcode", "frepresentative", "registeredcapital", "establishmentdate", "bankaccount", "depositbank");
                orgNameList.add(map.get("name"));
                orgLongList.add(entry.getKey());
                orgAmountList.add(getTotalAmount(entry.getValue()));
            }
            // In org mode the org ids and highlight list go into the org parameters and the name
            // parameters get null.
            showCustomChart(histogramChart,orgNameList, orgAmountList,orgLongList,list,null,null,combofield);
        }else{
            while (nameits.hasNext()){
                Map.Entry<String, List<DynamicObject>> entry = nameits.next();
                sxnameList.add(entry.getKey());
                // The name serves both as the bar label and as the key later checked against the
                // highlight list.
                orgsxnameList.add(entry.getKey());
                sxnameAmountList.add(getTotalAmount(entry.getValue()));
            }
            // In name mode the highlight list is passed as `sxList` and the org parameters get
            // null.
            showCustomChart(histogramChart,sxnameList, sxnameAmountList,null,null,orgsxnameList,list,combofield);
        }
        mapList.put("org",orgLongList);
        mapList.put("sxname",orgsxnameList);
        return mapList;
    }

    /**
     * Sums `amount` over a group through `BigDecimalUtil.addObject`, then converts to
     * ten-thousands rounded half-up to two decimals. For example, 123456 + 7000 = 130456 gives
     * 13.0456, which becomes 13.05. Dividing by 10000 always terminates, so the unscaled `divide`
     * cannot throw.
     */
    private BigDecimal getTotalAmount(List<DynamicObject> dynamicObjectList){
        BigDecimal total = BigDecimal.ZERO;
        for(DynamicObject dynamicObject:dynamicObjectList){
            total = BigDecimalUtil.addObject(total,dynamicObject.getBigDecimal("amount"));

        }

        return total.divide(new BigDecimal(10000)).setScale(2,BigDecimal.ROUND_HALF_UP);
    }

    private void showCustomChart(HistogramChart customchart, List<String> keys, List<BigDecimal> values,List<Long> orgLongList,List<String> list,List<String> orgsxnameList,List<String> sxList,String combofield) {
        // Clearing first keeps repeated calls from stacking old axes and series onto the chart.
        customchart.clearData();
        // isX is false, so this is the Y (value) axis; the categories go on X.
        Axis yAxis = createValueAxis(customchart, "", false);
        // Gives the value axis dotted light-grey grid lines.
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        createCategoryAxis(customchart, ResManager.loadKDString("组织","TaxDetailChartHelper_0","taxc-tctsa-formplugin", new Object[0]), keys, true);
        // Values are passed as an array that `createHistogramSeries` indexes by position, so they
        // must match the key lists in length and order.
        createHistogramSeries(customchart, ResManager.loadKDString("填报金额(万元) ","TaxDetailChartHelper_1","taxc-tctsa-formplugin", new Object[0]), values.toArray(new Number[0]),orgLongList,list,orgsxnameList,sxList,combofield);
        customchart.setMargin(Position.right, "50px");
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setLegendVertical(true);
        customchart.setLegendPropValue("padding", new Integer[]{0, 30, 0, 23});
        customchart.setMargin(Position.top, "30px");
        customchart.setName(new LocaleString(ResManager.loadKDString("金额 (万元)","TaxDetailChartHelper_2","taxc-tctsa-formplugin", new Object[0])));
        Map<String, Object> textStyle = Maps.newHashMap();
        textStyle.put("fontSize", 12);
        textStyle.put("fontWeight", 450);
        customchart.setTitlePropValue("textStyle", textStyle);
        // Called last so every setting made above is included.
        customchart.refresh();
    }

    /**
     * Creates a value axis on X or Y according to `isX`, with ticks hidden.
     */
    private Axis createValueAxis(HistogramChart histogramChart, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.value);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }

    /**
     * Creates a category axis holding one label per bar. Interval 0 shows every label, and the
     * 40-degree rotation keeps long labels from overlapping. It also turns on tooltips for the
     * whole chart.
     */
    private Axis createCategoryAxis(HistogramChart histogramChart, String name, List<String> dimensions, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.category);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.category);
        }
        axis.setCategorys(dimensions);
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> axisLabel = Maps.newHashMap();
        axisLabel.put("show", Boolean.TRUE);
        axisLabel.put("interval", 0);
        axisLabel.put("rotate", 40);
        axis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        histogramChart.setShowTooltip(true);
        return axis;
    }

    /**
     * Adds one stacked series with 25px bars, labels hidden, and data labels formatted to one
     * decimal. It then adds one data point per key, taking the value at the same index.
     */
    private void createHistogramSeries(HistogramChart histogramChart, String name, Number[] values,List<Long> orgLongList,List<String> list,List<String> orgsxnameList,List<String> sxList,String combofield) {
        BarSeries histogramSeries = histogramChart.createSeries(name);
        histogramSeries.setStack("stack");
        histogramSeries.setBarWidth("25px");
        Map<String, Object> dataLabels = Maps.newHashMap();
        dataLabels.put("format", "{point.y:.1f}");
        histogramSeries.setPropValue("dataLabels", dataLabels);
        histogramSeries.setAnimationDuration(2000);
        Label label = new Label();
        label.setPosition(Position.insideRight);
        label.setShow( false);
        histogramSeries.setLabel(label);
        int i=0;
        // Bars whose org id (combofield "1") or name (combofield "2") appears in the given
        // highlight list are orange, and all others are blue. Any other combofield adds no bars.
        if("1".equals(combofield)){
            for(Long orgId:orgLongList){
                // Org ids are compared as strings, so id 1001 is highlighted only if `list`
                // contains "1001".
                if(list!=null&&list.contains(String.valueOf(orgId))){
                    histogramSeries.addData(name, values[i], "#FFA940");
                }else {
                    histogramSeries.addData(name, values[i], "#40A9FF");
                }
                i++;
            }
        }else if("2".equals(combofield)){
            for(String sxname:orgsxnameList){
                if(sxList!=null&&sxList.contains(sxname)){
                    histogramSeries.addData(name, values[i], "#FFA940");
                }else {
                    histogramSeries.addData(name, values[i], "#40A9FF");
                }
                i++;
            }
        }

    }
}
