// Stand-in for the host platform's CardEntry: an entry shown as cards; selecting raises selectRowsChange.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        select(Collections.singletonList(row));
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        select(newRows);
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) l.selectRowsChange(evt);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) view.rec("childVisible", key + "[" + row + "]." + k, visible);
    }
}
