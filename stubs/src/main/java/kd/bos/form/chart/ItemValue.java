// Stand-in for the host platform's chart ItemValue: one named value (a pie slice).
package kd.bos.form.chart;

public class ItemValue {
    final String name;
    final Number value;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }
}
