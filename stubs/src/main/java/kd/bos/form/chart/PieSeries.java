// Stand-in for the host platform's PieSeries: records name and slices.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {
    final Map<String, Object> data = new LinkedHashMap<>();

    PieSeries(String name) {
        data.put("name", name);
    }

    public void setData(ItemValue[] items) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (ItemValue i : items) m.put(i.name, i.value);
        data.put("data", m);
    }
}
