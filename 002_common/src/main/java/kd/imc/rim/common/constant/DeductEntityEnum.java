/*
 * Maps invoice type codes to the entry-entity key and display name used for deduction records.
 * getDeductEntityEnum looks up a constant by code, and getCodeByName turns an entity key back into
 * a code. Both scan values() in declaration order. Codes and keys are each unique across the
 * constants, so the first match is the only match.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum DeductEntityEnum {
    SPECIAL_ELECTRON("2", "entryentity2", new MultiLangEnumBridge("增值税电子专用发票", "DeductEntityEnum_0", "imc-rim-common")),
    SPECIAL_PAPER("4", "entryentity4", new MultiLangEnumBridge("增值税专用纸质发票", "DeductEntityEnum_1", "imc-rim-common")),
    MOTOR_INVOICE("12", "entryentity12", new MultiLangEnumBridge("机动车发票", "DeductEntityEnum_2", "imc-rim-common")),
    TOLL_ELECTRON("15", "entryentity15", new MultiLangEnumBridge("电子通行费发票", "DeductEntityEnum_3", "imc-rim-common")),
    ORDINARY_ELECTRON("1", "entryentity1", new MultiLangEnumBridge("增值税电子发票", "DeductEntityEnum_4", "imc-rim-common")),
    ELECTRON_ORDINARY("26", "entryentity26", new MultiLangEnumBridge("数电发票（普通发票）", "DeductEntityEnum_5", "imc-rim-common")),
    TRAIN_INVOICE("9", "entryentity9", new MultiLangEnumBridge("火车票", "DeductEntityEnum_6", "imc-rim-common")),
    AIR_INVOICE("10", "entryentity10", new MultiLangEnumBridge("飞机票", "DeductEntityEnum_7", "imc-rim-common")),
    TRANSPORT_INVOICE("16", "entryentity16", new MultiLangEnumBridge("客运票", "DeductEntityEnum_8", "imc-rim-common")),
    BOAT_INVOICE("20", "entryentity20", new MultiLangEnumBridge("轮船票", "DeductEntityEnum_9", "imc-rim-common")),
    CUSTOM_INVOICE("21", "entryentity21", new MultiLangEnumBridge("海关缴款书", "DeductEntityEnum_10", "imc-rim-common")),

    ELECTRIC_INVOICE("27", "entryentity27", new MultiLangEnumBridge("数电专票", "DeductEntityEnum_11", "imc-rim-common")),
    AIR_ELE_INVOICE("28", "entryentity28", new MultiLangEnumBridge("数电发票（航空运输电子客票行程单）", "DeductEntityEnum_12", "imc-rim-common")),
    TRAIN_ELE_INVOICE("29", "entryentity29", new MultiLangEnumBridge("数电发票（铁路电子客票)", "InputInvoiceTypeEnum_6", "imc-rim-common")),
    /**
     * The key suffix is not always the code: code "23" maps to "entryentity30", so a key cannot be
     * built by appending the code to "entryentity".
     */
    GENERAL_ELECTRON("23", "entryentity30", new MultiLangEnumBridge("通用机打电子发票", "InputInvoiceTypeEnum_12", "imc-rim-common"));

    private String code;
    private String name;
    private MultiLangEnumBridge bridge;

    private DeductEntityEnum(String code, String name, MultiLangEnumBridge bridge) {
        this.code = code;
        this.name = name;
        this.bridge = bridge;
    }

    /**
     * 若无匹配的，返回普通电子发票
     */
    public static DeductEntityEnum getDeductEntityEnum(String code) {
        // A null code never matches, because equals is called on the constant's code. Null and
        // unknown codes such as "99" therefore both end at ORDINARY_ELECTRON rather than null.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (entityEnum.getCode().equals(code)) {
                return entityEnum;
            }
        }
        return ORDINARY_ELECTRON;
    }

    public static String getCodeByName(String name) {
        // Matches the entity key such as "entryentity12", not the display text. A null or
        // unmatched key yields an empty string instead of null.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (entityEnum.getName().equals(name)) {
                return entityEnum.getCode();
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The text is fetched from the bridge on every call rather than stored in the enum.
     */
    public String getInvoiceTypeName() {
        return bridge.loadKDString();
    }


}
