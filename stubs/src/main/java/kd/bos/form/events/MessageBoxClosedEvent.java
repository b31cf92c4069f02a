// Stand-in for the host platform's MessageBoxClosedEvent: the answer to a confirm box.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
