// Stand-in for the host platform's AfterDoOperationEventArgs: an operation has run.
package kd.bos.form.events;

import kd.bos.entity.operate.OperationResult;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult result;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult result) {
        super(source);
        this.operateKey = operateKey;
        this.result = result;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return result;
    }
}
