/*
 * Stand-in for the host platform: the outcome of a permission service call: code 0 for success,
 * 1 with a message for a failure.
 */
package kd.bos.permission.model;

public class PermResult {

    private final Integer code;
    private final String msg;

    private PermResult(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(0, null);
    }

    public static PermResult fail(String msg) {
        return new PermResult(1, msg);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
