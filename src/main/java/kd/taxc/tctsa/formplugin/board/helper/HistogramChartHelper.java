/*
 * Configures a horizontal bar chart on a HistogramChart control. showCustomChart creates a value
 * axis on X and a category axis on Y from the keys. It then adds one bar series from the values,
 * sets margins, legend, tooltip and title style, and refreshes the control last. The axis helpers
 * hide tick marks and share setLineColor for the axis line. createHistogramSeries sets a gradient
 * bar style, either a fixed bar width or a vertical zoom window, right-side labels, and zeroes
 * near-zero values. Styling is passed as nested maps that mirror ECharts option paths such as
 * axisLine.lineStyle.color.
 */
package kd.taxc.tctsa.formplugin.board.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * @Description 柱状图处理类
 */
public class HistogramChartHelper {


    /**
     * @param xyAxis 是否是x轴 true--是
     */
    public static Axis createValueAxis(HistogramChart histogramChart, String name, boolean xyAxis) {
        Axis axis = null;
        if (xyAxis) {
            axis = histogramChart.createXAxis(name, AxisType.value);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.value);
        }
        // An interval of 0 together with show false hides every tick mark on the value axis.
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#999999");
        return axis;
    }


    public static void setLineColor(Axis axis, String color) {
        // Nests the color as axisLine.lineStyle.color. Both the value and the category axis
        // helpers pass #999999.
        Map<String, Object> axisLineMap = new HashMap<>(8);
        Map<String, Object> lineStyleMap = new HashMap<>(8);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * @param name        名称
     * @param dimensions  分类(唯一键)
     * @param xyCategory  是否是x轴分类 true--是
     */
    public static Axis createCategoryAxis(HistogramChart histogramChart, String name, List<String> dimensions,
            boolean xyCategory) {
        Axis axis = null;
        if (xyCategory) {
            axis = histogramChart.createXAxis(name, AxisType.category);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.category);
        }
        // The dimensions list fixes the category order. showCustomChart passes its keys here, and
        // the bar at each position takes the value at the same index of the series data.
        axis.setCategorys(dimensions);
        Map<String, Object> axisTick = new HashMap<>(8);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        // Category split lines get only a color. The dotted line type is set only on the value
        // axis, in showCustomChart.
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        setLineColor(axis, "#999999");
        histogramChart.setShowTooltip(true);
        return axis;
    }


    public static void createHistogramSeries(HistogramChart histogramChart, String name, Number[] values, String color,
            Boolean flag) {
        BarSeries histogramSeries = histogramChart.createSeries(name);
        // Registers itemStyle.normal.color as a function path, which is where the LinearGradient
        // expression string is stored below.
        List<Object> funPath = new ArrayList<>();
        funPath.add("itemStyle");
        funPath.add("normal");
        funPath.add("color");
        histogramSeries.addFuncPath(funPath);
        HashMap<String, Object> map = new HashMap<>(8);
        HashMap<String, Object> normap = new HashMap<>(8);
        // The gradient runs left to right (x from 0 to 1, y fixed at 0), from the first color at
        // offset 0 to the second at offset 1.
        map.put("color",
                "new echarts.graphic.LinearGradient(0, 0, 1, 0, [{\"offset\": 0,\"color\": '#5F8AFF'}, {\"offset\": 1, \"color\": '#9EB8FF'}])");
        normap.put("normal", map);
        histogramSeries.setPropValue("itemStyle", normap);
        histogramSeries.setStack("stack");
        if (!flag) {//无缩放，固定柱宽
            histogramSeries.setBarWidth("15px");
        } else {//带缩放
            // The zoom window spans the last 25 values. For example, 40 values give startValue 15
            // and endValue 40.
            int index = values.length;
            Map<String, Object> dataZoom = new HashMap<>(8);
            dataZoom.put("show", true);
            dataZoom.put("moveOnMouseWheel", true);
            dataZoom.put("moveOnMouseMove", true);
            dataZoom.put("startValue", index - 25);
            dataZoom.put("endValue", index);
            dataZoom.put("orient", "vertical");
            histogramChart.addProperty("dataZoom", dataZoom);
        }
        Map<String, Object> dataLabels = Maps.newHashMap();
        dataLabels.put("format", "{point.y:.1f}");
        histogramSeries.setPropValue("dataLabels", dataLabels);
        histogramSeries.setAnimationDuration(2000);
        //标签展示，右侧
        Label label = new Label();
        label.setPosition(Position.right);
        label.setShow(true);
        histogramSeries.setLabel(label);
        // Values whose absolute size is below 0.001, compared via floatValue, are replaced by zero
        // in the passed array. For example, 0.0004 becomes 0 while 0.002 is kept.
        for (int i = 0; i < values.length; i++) {
            //绝对值小于0.001时置为0
            if (values[i].floatValue() < 0.001 && values[i].floatValue() > -0.001) {
                values[i] = BigDecimal.ZERO;
            }
        }
        histogramSeries.setData(values);
    }

    /**
     * @param customchart 柱状图
     * @param keys        分类值
     * @param values      数值
     * @param color       柱子颜色
     * @param flag        样式(柱状图是否有缩放属性) true--有 false--无
     */
    public static void showCustomChart(HistogramChart customchart, List<String> keys, List<BigDecimal> values,
            String color, Boolean flag) {
        // 创建一条数值轴，然后设置数值轴的虚线样式，然后创建一条分类轴
        Axis xAxis = createValueAxis(customchart, "", true);
        // Gives the value axis dotted light grey split lines, applied after createValueAxis has
        // set the ticks and the axis line.
        Map<String, Object> splitLine = new HashMap<>(8);
        Map<String, Object> lineStyle = new HashMap<>(8);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        xAxis.setPropValue("splitLine", splitLine);
        // The value axis is X and the categories are Y, so the bars run horizontally, one per key.
        createCategoryAxis(customchart, "", keys, false);
        //创建柱状图
        createHistogramSeries(customchart,
                ResManager.loadKDString("万元", "HistogramChartHelper_0", "taxc-tctsa-formplugin", new Object[0]),
                values.toArray(new BigDecimal[0]), color.isEmpty() ? "#FEC035" : color, flag);
        // The right margin leaves room for the value labels placed to the right of each bar.
        customchart.setMargin(Position.right, "30px");
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setShowTooltip(true);
        customchart.setLegendVertical(false);
        // The four legend padding values follow the ECharts order of top, right, bottom, left.
        customchart.setLegendPropValue("padding", new Integer[]{0, 30, 0, 23});
        customchart.setMargin(Position.top, "30px");
        customchart
                .setName(new LocaleString(ResManager.loadKDString("", "HistogramChartHelper_1", "taxc-tctsa-formplugin",
                        new Object[0])));
        Map<String, Object> textStyle = Maps.newHashMap();
        textStyle.put("fontSize", 12);
        textStyle.put("fontWeight", 450);
        customchart.setTitlePropValue("textStyle", textStyle);
        // refresh comes after every axis, series and option is set, so the control is redrawn with
        // all of them.
        customchart.refresh();
    }

}
