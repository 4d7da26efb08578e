package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Operations offered by the H5 operate pop-up; the page gets the codes to show and the pop-up
 * returns the chosen constant.
 */
public enum OperateType {

    DELETE("delete", new MultiLangEnumBridge("删除", "OperateType_0", "imc-rim-common")),

    CANCEL("cancel", new MultiLangEnumBridge("取消", "OperateType_1", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    /**
     * Codes are the values passed to and from the page, so keep them unique and unchanged.
     */
    OperateType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text shown comes through the bridge under its resource id, in the imc-rim-common
     * resources.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
