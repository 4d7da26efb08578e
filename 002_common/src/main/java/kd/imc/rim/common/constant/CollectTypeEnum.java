/*
 * Lists the ways an invoice is collected, each pairing a numeric string code with a display name
 * held in a multi-language bridge. getByCode turns a stored code back into its constant, and
 * getName gives the text to show for it.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票采集方式：collect_type 存编码，resource 存名称。
 */
public enum CollectTypeEnum {

    /**
     * Codes run from "1" to "14" in declaration order and are compared as exact strings, so "01"
     * or " 1" matches no constant.
     */
    PC_UPLOAD("1", new MultiLangEnumBridge("PC端上传", "CollectTypeEnum_0", "imc-rim-common")),

    PC_INPUT("2", new MultiLangEnumBridge("PC端手工录入", "CollectTypeEnum_1", "imc-rim-common")),

    PC_SCAN_GUN("3", new MultiLangEnumBridge("扫码枪", "CollectTypeEnum_2", "imc-rim-common")),

    PC_SHUIPAN("4", new MultiLangEnumBridge("税局下载", "CollectTypeEnum_3", "imc-rim-common")),

    PC_SIM("5", new MultiLangEnumBridge("开票系统", "CollectTypeEnum_4", "imc-rim-common")),

    H5_UPLOAD("6", new MultiLangEnumBridge("移动端上传", "CollectTypeEnum_5", "imc-rim-common")),

    H5_SCAN("7", new MultiLangEnumBridge("移动端扫码", "CollectTypeEnum_6", "imc-rim-common")),

    H5_MAIL("8", new MultiLangEnumBridge("邮箱采集", "CollectTypeEnum_7", "imc-rim-common")),

    H5_MSG("9", new MultiLangEnumBridge("短信采集", "CollectTypeEnum_8", "imc-rim-common")),

    PC_EXCEL("10", new MultiLangEnumBridge("Excel导入", "CollectTypeEnum_9", "imc-rim-common")),

    WEIXIN("11", new MultiLangEnumBridge("微信卡包", "CollectTypeEnum_10", "imc-rim-common")),

    API_UPLOAD("12", new MultiLangEnumBridge("接口上传", "CollectTypeEnum_11", "imc-rim-common")),

    MSG_SERVICE("13", new MultiLangEnumBridge("消息服务", "CollectTypeEnum_12", "imc-rim-common")),

    TAX_EXCEL_IMPORT("14", new MultiLangEnumBridge("税局文件导入", "CollectTypeEnum_13", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    CollectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Loads the text from the bridge on every call; the enum keeps no resolved name of its
        // own.
        return bridge.loadKDString();
    }

    /**
     * The constant with the code; null for an unknown code.
     */
    public static CollectTypeEnum getByCode(String code) {
        for (CollectTypeEnum type : values()) {
            // Calling equals on the constant's code, never on the argument, lets a null code fall
            // through to the null result instead of throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
