// Stand-in for the host platform's ListboxClickListener: hears list-box item clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
