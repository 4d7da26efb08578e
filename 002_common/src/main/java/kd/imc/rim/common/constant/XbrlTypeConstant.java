/*
 * Gives the xbrl_type code and the localized name of each electronic accounting voucher type. Only
 * the electronic invoice, code "1", is defined.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 电子会计凭证（XBRL）类型，存于 xbrl_type。
 */
public enum XbrlTypeConstant {

    E_INVOICE("1", new MultiLangEnumBridge("电子发票", "XbrlTypeConstant_0", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    XbrlTypeConstant(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Looked up through the bridge on every call, with no cached value.
        return bridge.loadKDString();
    }
}
