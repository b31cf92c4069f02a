// Stand-in for the host platform's BasedataEdit: edit of a base-data field; F7 listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

import java.util.ArrayList;
import java.util.List;

public class BasedataEdit extends Control {
    public final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }
}
