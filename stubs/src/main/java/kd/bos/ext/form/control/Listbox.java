// Stand-in for the host platform's Listbox: a list box; records its items.
package kd.bos.ext.form.control;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Listbox extends Control {
    public final List<ListboxClickListener> listboxListeners = new ArrayList<>();
    private final Map<String, String> items = new LinkedHashMap<>();

    public void addItems(List<ListboxItem> list) {
        for (ListboxItem i : list) items.put(i.getId(), i.getName());
        record("listbox", new LinkedHashMap<>(items));
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxListeners.add(listener);
    }
}
