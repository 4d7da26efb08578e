/*
 * Catalogue of the fields shown for collected invoices, attachments and covers. Each constant
 * pairs a data key, a localized label and the Java type of its value. Static selectors return
 * ordered arrays of constants: fixed ones for attachments and covers, and one per invoice type
 * code. Several constants share a data key but carry different labels, so a key alone does not
 * identify a constant. encryptField separately decides whether a key's value must be masked when
 * shown read-only.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.file.model.MultiLangEnumBridge;

/**
 * Display fields of collected invoices, attachments and covers.
 */
public enum FpzsViewFieldEnum {


    /**
     * 通用发票字段
     */
    INVOICE_CODE("invoiceCode", new MultiLangEnumBridge("发票代码", "FpzsViewFieldEnum_0", "imc-rim-formplugin"), String.class),
    /**
     * Reused by most invoice lists; the electronic ticket types list it without INVOICE_CODE,
     * because those documents carry only a number.
     */
    INVOICE_NO("invoiceNo", new MultiLangEnumBridge("发票号码", "FpzsViewFieldEnum_1", "imc-rim-formplugin"), String.class),
    TOTAL_AMOUNT("totalAmount", new MultiLangEnumBridge("价税合计", "FpzsViewFieldEnum_2", "imc-rim-formplugin"), BigDecimal.class),
    INVOICE_AMOUNT("invoiceAmount", new MultiLangEnumBridge("票价", "FpzsViewFieldEnum_3", "imc-rim-formplugin"), BigDecimal.class),
    TOTAL_TAX_AMOUNT("totalTaxAmount", new MultiLangEnumBridge("合计税额", "FpzsViewFieldEnum_4", "imc-rim-formplugin"), BigDecimal.class),
    /**
     * Has the same key "totalTaxAmount" as TOTAL_TAX_AMOUNT but its own label resource. Only the
     * overseas-receipt list selects it, so that receipt shows the same data under a different
     * heading.
     */
    TOTAL_TAX_AMOUNT_1("totalTaxAmount", new MultiLangEnumBridge("税额", "FpzsViewFieldEnum_48", "imc-rim-formplugin"), BigDecimal.class),
    INVOICE_DATE("invoiceDate", new MultiLangEnumBridge("开票日期", "FpzsViewFieldEnum_5", "imc-rim-formplugin"), Date.class),
    SALER_NAME("salerName", new MultiLangEnumBridge("开票方名称", "FpzsViewFieldEnum_6", "imc-rim-formplugin"), String.class),
    /**
     * Has the same key "salerName" as SALER_NAME but a different label resource. Only the
     * overseas-receipt list picks this variant.
     */
    SALER_NAME_1("salerName", new MultiLangEnumBridge("销方名称", "FpzsViewFieldEnum_47", "imc-rim-formplugin"), String.class),
    SALER_TAX_NO("salerTaxNo", new MultiLangEnumBridge("开票方税号", "FpzsViewFieldEnum_7", "imc-rim-formplugin"), String.class),

    /**
     * 出租车专用发票
     */
    TIME_GET_ON("timeGetOn", new MultiLangEnumBridge("上车时间", "FpzsViewFieldEnum_8", "imc-rim-formplugin"), String.class),
    TIME_GET_OFF("timeGetOff", new MultiLangEnumBridge("下车时间", "FpzsViewFieldEnum_9", "imc-rim-formplugin"), String.class),
    /**
     * Shared by the taxi, quota and road-bridge lists, so a change to its label or type affects
     * all three.
     */
    PLACE("place", new MultiLangEnumBridge("所在地", "FpzsViewFieldEnum_10", "imc-rim-formplugin"), String.class),
    MILEAGE("mileage", new MultiLangEnumBridge("打车里程", "FpzsViewFieldEnum_11", "imc-rim-formplugin"), BigDecimal.class),

    /**
     * 铁路客运专用发票
     */

    PASSENGER_NAME("passengerName", new MultiLangEnumBridge("姓名", "FpzsViewFieldEnum_12", "imc-rim-formplugin"), String.class),
    TRAIN_NUM("trainNum", new MultiLangEnumBridge("车次", "FpzsViewFieldEnum_13", "imc-rim-formplugin"), String.class),
    STATION_GET_ON("stationGetOn", new MultiLangEnumBridge("开始行程", "FpzsViewFieldEnum_14", "imc-rim-formplugin"), String.class),
    STATION_GET_OFF("stationGetOff", new MultiLangEnumBridge("结束行程", "FpzsViewFieldEnum_15", "imc-rim-formplugin"), String.class),
    /**
     * The key "seat" differs from the constant name. Lookups by key must use "seat", not
     * "seatGrade".
     */
    SEAT_GRADE("seat", new MultiLangEnumBridge("座位等级", "FpzsViewFieldEnum_16", "imc-rim-formplugin"), String.class),
    /**
     * The key is "printingSequenceNo". Only the train-invoice list shows it.
     */
    SEQUENCE_NO("printingSequenceNo", new MultiLangEnumBridge("打印序号", "FpzsViewFieldEnum_17", "imc-rim-formplugin"), String.class),

    /**
     * 航空运输电子客票行程单
     */

    AIRPORT_CONSTRUCTION_FEE("airportConstructionFee", new MultiLangEnumBridge("机场建设费", "FpzsViewFieldEnum_18", "imc-rim-formplugin"), BigDecimal.class),
    FUEL_SURCHARGE("fuelSurcharge", new MultiLangEnumBridge("燃油附加费", "FpzsViewFieldEnum_19", "imc-rim-formplugin"), BigDecimal.class),
    INSURANCE_PREMIUM("insurancePremium", new MultiLangEnumBridge("保险费", "FpzsViewFieldEnum_20", "imc-rim-formplugin"), BigDecimal.class),
    OTHER_TOTAL_TAX_AMOUNT("otherTotalTaxAmount", new MultiLangEnumBridge("其他税费", "FpzsViewFieldEnum_21", "imc-rim-formplugin"), BigDecimal.class),
    /**
     * Reuses the label resource ids _14 and _15 of STATION_GET_ON and STATION_GET_OFF. Air tickets
     * therefore show the same localized start and end labels while reading the keys
     * "placeOfDeparture" and "destination".
     */
    PLACE_OF_DEPARTURE("placeOfDeparture", new MultiLangEnumBridge("开始行程", "FpzsViewFieldEnum_14", "imc-rim-formplugin"), String.class),
    DESTINATION("destination", new MultiLangEnumBridge("结束行程", "FpzsViewFieldEnum_15", "imc-rim-formplugin"), String.class),
    /**
     * The value under this key is the one encryptField marks for masking in read-only display.
     */
    CUSTOMER_ID_NO("customerIdentityNum", new MultiLangEnumBridge("身份证号", "FpzsViewFieldEnum_22", "imc-rim-formplugin"), String.class),

    /**
     * 收费公路通行票
     */
    TIME("time", new MultiLangEnumBridge("时间", "FpzsViewFieldEnum_23", "imc-rim-formplugin"), String.class),
    ENTRANCE("entrance", new MultiLangEnumBridge("入口", "FpzsViewFieldEnum_24", "imc-rim-formplugin"), String.class),
    EXIT("exit", new MultiLangEnumBridge("出口", "FpzsViewFieldEnum_25", "imc-rim-formplugin"), String.class),

    /**
     * 完税证明
     */
    TAXPAIDPROOF_NO("taxPaidProofNo", new MultiLangEnumBridge("完税证明号", "FpzsViewFieldEnum_26", "imc-rim-formplugin"), String.class),
    /**
     * Also listed by the electronic train and air ticket types, so its label text is shared with
     * those lists.
     */
    BUYER_TAX_NO("buyerTaxNo", new MultiLangEnumBridge("纳税人识别号", "FpzsViewFieldEnum_27", "imc-rim-formplugin"), String.class),
    TAX_AUTHORITY_NAME("taxAuthorityName", new MultiLangEnumBridge("税务机关", "FpzsViewFieldEnum_28", "imc-rim-formplugin"), String.class),

    /**
     * 海关缴款书
     */
    CUSTOM_DECLARATION_NO("customDeclarationNo", new MultiLangEnumBridge("缴款书号码", "FpzsViewFieldEnum_29", "imc-rim-formplugin"), String.class),
    DEPT_NAME("deptName", new MultiLangEnumBridge("缴款单位一名称", "FpzsViewFieldEnum_30", "imc-rim-formplugin"), String.class),
    SECOND_DEPT_NAME("secondDeptName", new MultiLangEnumBridge("缴款单位二名称", "FpzsViewFieldEnum_31", "imc-rim-formplugin"), String.class),

    /**
     * 火车票退票凭证
     */
    NUMBER("number", new MultiLangEnumBridge("收据号码", "FpzsViewFieldEnum_32", "imc-rim-formplugin"), String.class),

    /**
     * 财政票据
     */
    INVOICING_PARTY_CODE("invoicingPartyCode", new MultiLangEnumBridge("开票单位代码", "FpzsViewFieldEnum_33", "imc-rim-formplugin"), String.class),
    INVOICING_PARTY_NAME("invoicingPartyName", new MultiLangEnumBridge("开票单位名称", "FpzsViewFieldEnum_34", "imc-rim-formplugin"), String.class),
    PAYER_PARTY_CODE("payerPartyCode", new MultiLangEnumBridge("交款人代码", "FpzsViewFieldEnum_35", "imc-rim-formplugin"), String.class),
    PAYER_PARTY_NAME("payerPartyName", new MultiLangEnumBridge("交款人名称", "FpzsViewFieldEnum_36", "imc-rim-formplugin"), String.class),

    /**
     * 境外发票/收据
     */
    DUE_DATE("dueDate", new MultiLangEnumBridge("付款到期日期", "FpzsViewFieldEnum_37", "imc-rim-formplugin"), Date.class),
    CURRENCY_NAME("currencyName", new MultiLangEnumBridge("币别", "FpzsViewFieldEnum_38", "imc-rim-formplugin"), String.class),
    /**
     * 关联附件
     */
    ATTACH_NAME("attachName", new MultiLangEnumBridge("附件名称", "FpzsViewFieldEnum_39", "imc-rim-formplugin"), String.class),
    FILE_EXTENSION("fileExtension", new MultiLangEnumBridge("文件扩展名", "FpzsViewFieldEnum_40", "imc-rim-formplugin"), String.class),
    /**
     * Typed String rather than Date, unlike INVOICE_DATE and DUE_DATE. It appears in both the
     * attachment list and the cover list.
     */
    CREATE_TIME("createTime", new MultiLangEnumBridge("采集时间", "FpzsViewFieldEnum_41", "imc-rim-formplugin"), String.class),
    REMARK("remark", new MultiLangEnumBridge("备注", "FpzsViewFieldEnum_42", "imc-rim-formplugin"), String.class),
    /**
     * 封面
     */
    COVER_NO("coverNo", new MultiLangEnumBridge("封面编号", "FpzsViewFieldEnum_43", "imc-rim-formplugin"), String.class),

    /**
     * 数电铁路客票
     */
    BUYER_NAME("buyerName", new MultiLangEnumBridge("购买方名称", "FpzsViewFieldEnum_44", "imc-rim-formplugin"), String.class),
    CARRIER_DATE("carrierDate", new MultiLangEnumBridge("乘车日期", "FpzsViewFieldEnum_45", "imc-rim-formplugin"), Date.class),

    /**
     * 数电机票
     */
    FLIGHT_NUM("flightNum", new MultiLangEnumBridge("航班号", "FpzsViewFieldEnum_46", "imc-rim-formplugin"), String.class);


    /**
     * The key used to read the field's value, e.g. "invoiceNo". It holds text, not a numeric
     * value.
     */
    private String number;

    /**
     * Holds the default text, resource id and project used to produce the localized label.
     */
    private MultiLangEnumBridge bridge;

    /**
     * The value type of the field. In this enum it is always String, BigDecimal or Date.
     */
    private Class clazz;

    /**
     * The three values are set once here and no setter exists, so each constant's key, label and
     * type stay fixed.
     */
    FpzsViewFieldEnum(String number, MultiLangEnumBridge bridge, Class clazz) {
        this.number = number;
        this.bridge = bridge;
        this.clazz = clazz;
    }

    /**
     * A new array is built on each call, so a caller that changes it does not affect later
     * callers.
     */
    public static FpzsViewFieldEnum[] getAttachViewFields() {
        return new FpzsViewFieldEnum[]{ATTACH_NAME, FILE_EXTENSION, CREATE_TIME, REMARK};
    }

    /**
     * Covers show only their number and collection time, in that order.
     */
    public static FpzsViewFieldEnum[] getCoverViewFields() {
        return new FpzsViewFieldEnum[]{COVER_NO, CREATE_TIME};
    }

    /**
     * Compares the code against each InputInvoiceTypeEnum code in turn and returns the first
     * match. The order inside each array is the display order. A null or unlisted code falls
     * through to the default at the end; for example, a code of no listed type gets code, number,
     * total, date, seller name and seller tax number.
     */
    public static FpzsViewFieldEnum[] getInvoiceViewFields(Long invoiceType) {

        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, TIME_GET_ON, TIME_GET_OFF,
                    PLACE, MILEAGE};
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{PASSENGER_NAME, TRAIN_NUM, TOTAL_AMOUNT, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF,
                    SEAT_GRADE, SEQUENCE_NO};
        }

        // Air tickets list seven amounts and no seller fields. CUSTOMER_ID_NO is the field that
        // encryptField masks.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{PASSENGER_NAME, TOTAL_AMOUNT, INVOICE_AMOUNT, AIRPORT_CONSTRUCTION_FEE,
                    FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, INVOICE_DATE, PLACE_OF_DEPARTURE, DESTINATION,
                    CUSTOMER_ID_NO};
        }

        // Other invoices show only the total amount.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT};
        }

        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_NO, INVOICE_DATE, DUE_DATE, CURRENCY_NAME, TOTAL_TAX_AMOUNT, TOTAL_AMOUNT};
        }
        // Differs from the overseas invoice list: there is no due date, and it uses the alternate
        // tax-amount and seller-name constants for their own labels.
        if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_NO, INVOICE_DATE, CURRENCY_NAME, TOTAL_TAX_AMOUNT_1, TOTAL_AMOUNT, SALER_NAME_1};
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, PLACE};
        }
        // Two type codes map to the same list, which reuses the train station fields for start and
        // end.
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF};
        }
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, TIME, PLACE, ENTRANCE, EXIT};
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, INVOICE_DATE, TAXPAIDPROOF_NO, BUYER_TAX_NO, TAX_AUTHORITY_NAME};
        }
        // Customs payment documents show the total tax amount first and no total amount.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_TAX_AMOUNT, CUSTOM_DECLARATION_NO, INVOICE_DATE, DEPT_NAME, SECOND_DEPT_NAME};
        }
        //火车票退票凭证
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, NUMBER};
        }
        //财政票据
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO, INVOICE_DATE, INVOICING_PARTY_CODE,
                    INVOICING_PARTY_NAME, PAYER_PARTY_CODE, PAYER_PARTY_NAME};
        }
        //数电票：无发票代码
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO};
        }

        //数电票-铁路电子客票
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO, BUYER_NAME,
                    BUYER_TAX_NO, PASSENGER_NAME, TRAIN_NUM, CARRIER_DATE, STATION_GET_ON, STATION_GET_OFF, SEAT_GRADE};
        }

        //数电票-航空电子客票
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return new FpzsViewFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO, BUYER_NAME,
                    BUYER_TAX_NO, TOTAL_TAX_AMOUNT, PASSENGER_NAME, CUSTOMER_ID_NO, FLIGHT_NUM, PLACE_OF_DEPARTURE, DESTINATION};
        }

        // The fallback for every code not matched above, including null.
        return new FpzsViewFieldEnum[]{INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO};

    }

    /**
     * Returns the data key, not a localized label.
     */
    public String getNumber() {
        return number;
    }

    /**
     * The label is produced through the bridge on every call and is not stored in the enum.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * A raw Class is returned. Callers that need a typed value must cast.
     */
    public Class getClazz() {
        return clazz;
    }


    /**
     * Returns TRUE only when field equals "customerIdentityNum" and editFlag is false. For
     * example, ("customerIdentityNum", false) gives TRUE, and ("customerIdentityNum", true) gives
     * FALSE. A null field gives FALSE. A null editFlag with a non-null field throws
     * NullPointerException when it is unboxed by the negation.
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
        //只读展示时，身份证号需加密
        if (field != null && !editFlag) {
            // The string switch compares by equals. Any other key, including "invoiceNo", falls to
            // default and is not masked.
            switch (field) {
                case "customerIdentityNum":
                    return Boolean.TRUE;
                default:
                    return Boolean.FALSE;
            }
        }
        // Reached when field is null or editFlag is true, e.g. in editable display.
        return Boolean.FALSE;
    }

}
