// Stand-in for the host platform's chart Axis: records name, type and categories (style props are ignored).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    final Map<String, Object> data = new LinkedHashMap<>();

    Axis(String name, AxisType type) {
        data.put("name", name);
        data.put("type", type.name());
    }

    public void setPropValue(String prop, Object value) {
    }

    public void setCategorys(List<String> categorys) {
        data.put("categories", new ArrayList<>(categorys));
    }
}
