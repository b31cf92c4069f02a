// Stand-in for the host platform's PreOpenFormEventArgs: before a form opens (source: its show parameter).
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object showParameter) {
        super(showParameter);
    }
}
