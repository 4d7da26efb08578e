/*
 * Gives each special business type code kept in special_type_mark a display name, read through
 * MultiLangEnumBridge from the imc-rim-common resources. Codes run as text from "1" to "23", then
 * "27" and "28"; no constant here has 24, 25 or 26, so such a stored value matches none of them.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 特定业务类型（special_type_mark）。The names are the texts the tax authority's files and the
 * invoice import use; the resource id of each name is SpecialTypeMarkEnum_ followed by the code
 * less one (正常开具 is 27 with SpecialTypeMarkEnum_26, as the tax invoice import reads it).
 */
public enum SpecialTypeMarkEnum {

    /**
     * The constants are listed in code order, but ordinal() equals code less one only up to
     * RARE_EARTH_PRODUCTS (ordinal 22, code 23); NORMAL_ISSUANCE has ordinal 23 and code 27, so a
     * code must never be worked out from ordinal().
     */
    REFINED_OIL("1", new MultiLangEnumBridge("成品油发票", "SpecialTypeMarkEnum_0", "imc-rim-common")),

    RARE_EARTH_ELEMENTS("2", new MultiLangEnumBridge("稀土发票", "SpecialTypeMarkEnum_1", "imc-rim-common")),

    MOTOR_VEHICLE("3", new MultiLangEnumBridge("机动车发票", "SpecialTypeMarkEnum_2", "imc-rim-common")),

    AGRICULTURAL_PRODUCTS_PURCHASE("4", new MultiLangEnumBridge("农产品收购发票", "SpecialTypeMarkEnum_3", "imc-rim-common")),

    NAPHTHA("5", new MultiLangEnumBridge("石脑油发票", "SpecialTypeMarkEnum_4", "imc-rim-common")),

    CIGARETTE("6", new MultiLangEnumBridge("卷烟发票", "SpecialTypeMarkEnum_5", "imc-rim-common")),

    CONSTRUCTION_SERVICE("7", new MultiLangEnumBridge("建筑服务发票", "SpecialTypeMarkEnum_6", "imc-rim-common")),

    FREIGHT_SERVICE("8", new MultiLangEnumBridge("货物运输服务发票", "SpecialTypeMarkEnum_7", "imc-rim-common")),

    REAL_ESTATE_SALES_SERVICE("9", new MultiLangEnumBridge("不动产销售服务发票", "SpecialTypeMarkEnum_8", "imc-rim-common")),

    REAL_ESTATE_MANAGEMENT_LEASING_SERVICE("10", new MultiLangEnumBridge("不动产经营租赁服务", "SpecialTypeMarkEnum_9", "imc-rim-common")),

    VEHICLE_AND_VESSEL_TAX_COLLECTION("11", new MultiLangEnumBridge("代收车船税发票", "SpecialTypeMarkEnum_10", "imc-rim-common")),

    PASSENGER_TRANSPORTATION_SERVICE("12", new MultiLangEnumBridge("旅客运输服务发票", "SpecialTypeMarkEnum_11", "imc-rim-common")),

    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("13", new MultiLangEnumBridge("自产农产品销售发票", "SpecialTypeMarkEnum_12", "imc-rim-common")),

    TOLL_FEE("14", new MultiLangEnumBridge("通行费发票", "SpecialTypeMarkEnum_13", "imc-rim-common")),

    INPATIENT_MEDICAL_SERVICE("15", new MultiLangEnumBridge("医疗服务（住院）发票", "SpecialTypeMarkEnum_14", "imc-rim-common")),

    OUTPATIENT_MEDICAL_SERVICE("16", new MultiLangEnumBridge("医疗服务（门诊）发票", "SpecialTypeMarkEnum_15", "imc-rim-common")),

    TRACTOR_AND_COMBINE_HARVESTER("17", new MultiLangEnumBridge("拖拉机和联合收割机发票", "SpecialTypeMarkEnum_16", "imc-rim-common")),

    USERED_CAR("18", new MultiLangEnumBridge("二手车发票", "SpecialTypeMarkEnum_17", "imc-rim-common")),

    PHOTOVOLTAIC_ACQUISITION("19", new MultiLangEnumBridge("光伏收购发票", "SpecialTypeMarkEnum_18", "imc-rim-common")),

    EXPORT("20", new MultiLangEnumBridge("出口发票", "SpecialTypeMarkEnum_19", "imc-rim-common")),

    AGRICULTURAL_PRODUCTS("21", new MultiLangEnumBridge("农产品发票", "SpecialTypeMarkEnum_20", "imc-rim-common")),

    RARE_EARTH_MINERAL_PRODUCTS("22", new MultiLangEnumBridge("稀土矿产品发票", "SpecialTypeMarkEnum_21", "imc-rim-common")),

    RARE_EARTH_PRODUCTS("23", new MultiLangEnumBridge("稀土产成品发票", "SpecialTypeMarkEnum_22", "imc-rim-common")),

    /**
     * A constant added between 23 and 27 would take a code from 24 to 26, and a resource id from
     * SpecialTypeMarkEnum_23 to _25, to keep the code-less-one rule.
     */
    NORMAL_ISSUANCE("27", new MultiLangEnumBridge("正常开具", "SpecialTypeMarkEnum_26", "imc-rim-common")),

    REVERSE_ISSUANCE("28", new MultiLangEnumBridge("反向开具", "SpecialTypeMarkEnum_27", "imc-rim-common"));

    /**
     * Held as text, so a stored value is matched by string equality: "1" and "01" are different
     * codes.
     */
    private final String code;

    /**
     * Holds the Chinese default text, the resource id and the resource project; the text is looked
     * up only when getName is called.
     */
    private final MultiLangEnumBridge bridge;

    SpecialTypeMarkEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * The code as stored, for example "14" for TOLL_FEE.
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        // Looked up through the bridge on every call, and nothing is cached in the constant.
        return bridge.loadKDString();
    }
}
