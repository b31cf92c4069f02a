// Stand-in for the host platform's Button: click() raises the click and runs its operation (metadata "button:<op>").
package kd.bos.form.control;

import java.util.EventObject;

public class Button extends Control {
    public void click() {
        fireClick(new EventObject(this));
        if (arg != null) view.invokeOperation(arg, null);
    }
}
