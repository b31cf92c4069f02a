// Stand-in for the host platform's Control: a control of a form view, keyed; keeps its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.base.BaseView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class Control {
    protected String key;
    protected String arg;
    protected BaseView view;
    public final List<ClickListener> clickListeners = new ArrayList<>();
    public final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Stand-in internal: binds the control to its view; arg is the text after ':' in the metadata type. */
    public void init(String key, String arg, BaseView view) {
        this.key = key;
        this.arg = arg;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Stand-in internal: raises a click on the listeners. */
    public void fireClick(EventObject evt) {
        for (ClickListener l : new ArrayList<>(clickListeners)) l.click(evt);
    }

    protected void record(String section, Object value) {
        view.rec(section, key, value);
    }
}
