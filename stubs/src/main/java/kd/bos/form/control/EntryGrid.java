// Stand-in for the host platform's EntryGrid: grid of an entry; keeps the selected rows and listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
    public final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    public final List<CellClickListener> cellListeners = new ArrayList<>();
    public final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private List<Integer> selected = new ArrayList<>();

    public int[] getSelectRows() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    /** Stand-in internal: selects rows (the first becomes the entry's current row); a negative row selects nothing. */
    public void select(List<Integer> rows) {
        selected = new ArrayList<>(rows);
        selected.removeIf(r -> r < 0);
        if (!selected.isEmpty()) view.getModel().setEntryCurrentRowIndex(key, selected.get(0));
        record("selected", new ArrayList<>(selected));
    }
}
