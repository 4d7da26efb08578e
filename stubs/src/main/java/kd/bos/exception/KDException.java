/*
 * Stand-in for the host platform: the host's runtime exception with an error code. The message is
 * the error code's message, with "%s"-style or "{0}"-style placeholders filled from the arguments.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Code of errors raised with a plain message. */
    protected static final String DEFAULT_CODE = "###";

    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode(DEFAULT_CODE, message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        if (message.contains("%")) {
            return String.format(message, args);
        }
        return MessageFormat.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
