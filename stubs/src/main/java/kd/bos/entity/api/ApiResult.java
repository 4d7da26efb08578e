/*
 * Stand-in for the host platform: the answer of an open-API service: success flag, error code,
 * message and data.
 */
package kd.bos.entity.api;

/**
 * success(data) leaves the flag true and stores data; fail sets it false with a message, and its
 * two-argument form adds an error code.
 */
public class ApiResult {

    private boolean success = true;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setData(data);
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = fail(message);
        result.setErrorCode(errorCode);
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
