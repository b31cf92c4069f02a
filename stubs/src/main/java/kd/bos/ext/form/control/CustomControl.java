// Stand-in for the host platform's CustomControl: a client-side control; records the data sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void release() {
        record("custom", null);
    }

    public void setData(Object data) {
        record("custom", data);
    }
}
