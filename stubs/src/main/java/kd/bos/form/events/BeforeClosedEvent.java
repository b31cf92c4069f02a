// Stand-in for the host platform's BeforeClosedEvent: the form is about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /**
     * Stored but never read in this stub; in the platform, false makes the form close without
     * checking for changed data.
     */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
