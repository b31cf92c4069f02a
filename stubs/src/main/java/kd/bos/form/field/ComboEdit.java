// Stand-in for the host platform's ComboEdit: edit of a combo field; records the options set.
package kd.bos.form.field;

import kd.bos.form.control.Control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        Map<String, String> m = new LinkedHashMap<>();
        for (ComboItem i : items) m.put(i.getValue(), i.getCaption() == null ? null : i.getCaption().getLocaleValue());
        record("comboItems", m);
    }
}
