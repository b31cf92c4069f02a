// Stand-in for the host platform's BeforeDoOperationEventArgs: an operation is about to run (source: the operation).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object operation) {
        super(operation);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
