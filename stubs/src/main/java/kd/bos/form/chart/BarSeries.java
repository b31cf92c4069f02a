// Stand-in for the host platform's BarSeries: records name, values and colours (style props are ignored).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarSeries {
    final Map<String, Object> data = new LinkedHashMap<>();
    private final List<Object> values = new ArrayList<>();
    private final List<String> colors = new ArrayList<>();

    BarSeries(String name) {
        data.put("name", name);
        data.put("data", values);
    }

    public void addFuncPath(List<Object> path) {
    }

    public void setPropValue(String prop, Object value) {
    }

    public void setStack(String stack) {
    }

    public void setBarWidth(String width) {
    }

    public void setAnimationDuration(int ms) {
    }

    public void setLabel(Label label) {
    }

    public void setData(Number[] data) {
        values.clear();
        values.addAll(Arrays.asList(data));
    }

    public void addData(String name, Number value, String color) {
        values.add(value);
        colors.add(color);
        data.put("colors", colors);
    }
}
