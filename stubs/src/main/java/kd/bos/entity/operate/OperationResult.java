// Stand-in for the host platform's OperationResult: outcome of an operation.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds = new ArrayList<>();

    public OperationResult(boolean success, List<Object> pkIds) {
        this.success = success;
        successPkIds.addAll(pkIds);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
