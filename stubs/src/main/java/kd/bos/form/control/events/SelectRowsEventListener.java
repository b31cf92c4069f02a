// Stand-in for the host platform's SelectRowsEventListener: hears row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
