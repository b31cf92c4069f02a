// Stand-in for the host platform's TreeView control: keeps node click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeNodeClickListener;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends Control {
    public final List<TreeNodeClickListener> treeListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeListeners.add(listener);
    }
}
