/*
 * Lists result codes; each constant pairs a four-digit string code with a name that
 * MultiLangEnumBridge localizes on every getName call.
 */
package kd.imc.rim.common.message.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum ErrorType {

    SUCCESS(new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common"), "0000"),
    EMPTY_PARAM(new MultiLangEnumBridge("参数为空", "ErrorType_2", "imc-rim-common"), "0001");

    ErrorType(MultiLangEnumBridge bridge, String code) {
        this.bridge = bridge;
        this.code = code;
    }

    /**
     * Scans every constant in declaration order and returns null when no code matches; a null
     * argument also gives null, because equals is called on the constant's code.
     */
    public static String getName(String code) {
        for (ErrorType c : ErrorType.values()) {
            if (c.getCode().equals(code)) {
                return c.getName();
            }
        }
        return null;
    }

    @SdkDeprecated
    public String getName() {
        return bridge.loadKDString();
    }

    private MultiLangEnumBridge bridge;

    @SdkDeprecated
    public String getCode() {
        return code;
    }

    protected void setCode(String code) {
        this.code = code;
    }

    private String code;



}
