// Stand-in for the host platform's HistogramChart (bar chart).
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        data.put("x", a.data);
        changed();
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        data.put("y", a.data);
        changed();
        return a;
    }

    public BarSeries createSeries(String name) {
        BarSeries s = new BarSeries(name);
        series().add(s.data);
        changed();
        return s;
    }
}
