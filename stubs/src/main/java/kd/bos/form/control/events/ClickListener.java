// Stand-in for the host platform's ClickListener: hears clicks on a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
