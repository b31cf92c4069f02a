// Stand-in for the host platform's ChartClickEvent: a chart item was clicked (source: the chart).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
