// Stand-in for the host platform's chart control base: records axes and series under "charts".
package kd.bos.form.chart;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chart extends Control {
    protected final Map<String, Object> data = new LinkedHashMap<>();

    protected void changed() {
        record("charts", data);
    }

    public void clearData() {
        data.clear();
        changed();
    }

    /**
     * These setters do nothing in this stub, whereas the platform's chart sends each setting to
     * the client.
     */
    public void setShowTooltip(boolean show) {
    }

    public void setMargin(Position position, String value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendPropValue(String prop, Object value) {
    }

    public void setTitlePropValue(String prop, Object value) {
    }

    public void addProperty(String prop, Object value) {
    }

    public void setName(LocaleString name) {
        String s = name == null ? null : name.getLocaleValue();
        if (s == null || s.isEmpty()) data.remove("name");
        else data.put("name", s);
        changed();
    }

    public void refresh() {
        changed();
    }

    @SuppressWarnings("unchecked")
    protected List<Object> series() {
        return (List<Object>) data.computeIfAbsent("series", k -> new ArrayList<>());
    }
}
