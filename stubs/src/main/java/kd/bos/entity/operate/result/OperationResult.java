/*
 * Stand-in for the host platform: the outcome of an operation (save, delete, a form operation):
 * success, message, the rows it handled and the errors it met.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts successful with an empty error list; addErrorInfo only appends and does not clear the
 * success flag, which only setSuccess changes.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", billCount=" + billCount
                + ", successPkIds=" + successPkIds + ", errors=" + allErrorInfo + "}";
    }
}
