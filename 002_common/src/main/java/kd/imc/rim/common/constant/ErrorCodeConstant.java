/*
 * Holds shared error code strings; the private constructor keeps the class from being
 * instantiated.
 */
package kd.imc.rim.common.constant;

/**
 * 错误码常量
 */
public class ErrorCodeConstant {

    private ErrorCodeConstant() {
    }

    /** 参数格式错误（与 ErrorType.PARAM_ERROR 同码） */
    public static final String PARAM_FORMAT_ERROR = "2002";
}
