/*
 * Stand-in for the host platform: one error or warning of an operation, optionally tied to a row.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The level defaults to Error; toString gives level, colon, the title if set, then the message.
 */
public class OperateErrorInfo {

    private ErrorLevel level = ErrorLevel.Error;
    private String title;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(ErrorLevel level, String title, String message, Object pkValue) {
        this.level = level;
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String toString() {
        return level + ": " + (title == null ? "" : title + " ") + message;
    }
}
