// Stand-in for the host platform's PieChart: records its series (slices) under "charts".
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series().add(s.data);
        changed();
        return s;
    }
}
