/*
 * Unchecked exception that carries an error code, a message and optional data; toString renders
 * the code and message as a small JSON-style object. Constructors without a cause call the
 * four-argument RuntimeException constructor with suppression and stack-trace writing turned off,
 * so those instances carry no stack trace. Constructors that take a cause keep the normal stack
 * trace.
 */
package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.message.constant.ErrorType;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 消息异常
 * 
 */
public class MsgException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private String errorCode;
    private String errorMsg;
    private Object data;

    //构造方法
    public MsgException(ErrorType errorType) {
        // The localized name is read at construction, so later language changes do not alter this
        // exception's message.
        super(errorType.getName(), null, false, false);
        this.errorMsg = errorType.getName();
        this.errorCode = errorType.getCode();
    }

    @SdkDeprecated
    public MsgException(String errorMsg) {
        // errorCode stays null here, so toString prints null as the code.
        super(errorMsg, null, false, false);
        this.errorMsg = errorMsg;
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg, null, false, false);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
    
    public MsgException(String errorCode, String errorMsg, Object data) {
        super(errorMsg, null, false, false);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        // When only a cause and a message are given, the fixed code "0999" is used.
        this.errorCode = "0999";
        this.errorMsg = errorMsg;
    }

    public MsgException(Throwable cause, String errorCode, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @SdkDeprecated
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @SdkDeprecated
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
    
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Example: code "0001" with message "参数为空" gives {"errcode":"0001","description":"参数为空"};
        // a null field appears as null inside the quotes.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"errcode\":\"").append(this.errorCode).append('\"');
        sb.append(",\"description\":\"").append(this.errorMsg).append('\"');
        sb.append('}');
        return sb.toString();
    }

}
