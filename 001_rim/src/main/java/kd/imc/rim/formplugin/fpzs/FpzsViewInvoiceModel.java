/*
 * Holds fixed field maps for viewing collected invoices and picks one by invoice type code.
 * getInvoiceModel walks its type checks in order and returns the first matching static map,
 * falling back to INVOICE_MODEL_1 for any type it does not list. getAllPaperField merges the
 * values of every map into one set, including the attachment and cover maps that getInvoiceModel
 * never returns. encryptField separately decides, per key, whether a shown value should be masked,
 * and among these maps its one marked key appears only in INVOICE_MODEL_10. All maps are shared
 * static instances, so a change made through any returned reference is seen by every later caller.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 他查看票据的模型定义（用于他查看采集时使用）
 */
@Deprecated
public class FpzsViewInvoiceModel {

    /**
     * Returns TRUE only when field is customerIdentityNum and editFlag is false; every other key,
     * a null field, or edit mode gives FALSE. The null check on field runs first, so a null field
     * returns FALSE without reading editFlag. With a non-null field, editFlag is unboxed and must
     * not be null. Example: (customerIdentityNum, false) gives TRUE, while (customerIdentityNum,
     * true) gives FALSE.
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {
        // 编辑状态下的字段不加密
        if (field != null && !Boolean.valueOf(editFlag)) {
            // The switch lists a single key; marking another field for masking means adding a case
            // that returns TRUE here.
            switch (field) {
                case "customerIdentityNum":
                    return Boolean.TRUE;
                default:
                    return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Tests invoiceType against each type code with equals, top to bottom, and returns the first
     * match. The returned map is the shared static field itself, not a copy. A null invoiceType
     * matches none of the checks and so reaches the final default of INVOICE_MODEL_1.
     */
    public static Map<String, String> getInvoiceModel(Long invoiceType) {

        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {// 出租车
            return INVOICE_MODEL_8;
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {// 火车票
            return INVOICE_MODEL_9;
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {// 飞机
            return INVOICE_MODEL_10;
        }
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) { // 其他发票，只采集金额
            return INVOICE_MODEL_11;
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {// 定额
            return INVOICE_MODEL_14;
        }
        // Road and boat transport share one map, so a field added to INVOICE_MODEL_16 shows for
        // both types.
        if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {// 公路水运
            return INVOICE_MODEL_16;
        }
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {// 通行费
            return INVOICE_MODEL_17;
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {// 完税凭证
            return INVOICE_MODEL_19;
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {// 海关缴款书
            return INVOICE_MODEL_21;
        }
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {// 铁路电子客票退票证明单
            return INVOICE_MODEL_24;
        }
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {// 金融电子票据
            return INVOICE_MODEL_25;
        }
        // This block and the fallback below both return INVOICE_MODEL_1, so listed and unlisted
        // types get the same fields; the list only makes the choice explicit for these codes.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || // 普电发票
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || // 专电发票
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) || // 专普发票
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) || // 机动车销售统一发票
                InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) || // 二手车销售统一发票
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) || // 普通卷票
                InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType) || // 通用机打发票：
                InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType) // 通用电子发票
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) { // 通行费电子票据
            return INVOICE_MODEL_1;
        }
        // Reached only when none of the earlier codes matched. These two codes get
        // INVOICE_MODEL_26, which holds the same entries as INVOICE_MODEL_1 except invoiceCode.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            return INVOICE_MODEL_26;
        }

        // 其他类型默认使用通用模型
        return INVOICE_MODEL_1;

    }

    /**
     * Default model for the general invoice types and for any unmatched code. Each map is an
     * anonymous HashMap subclass filled in its instance initializer, which is why it declares a
     * serialVersionUID. The constructor argument is only an initial capacity, and the map grows
     * past it as entries are added.
     */
    protected static final Map<String, String> INVOICE_MODEL_1 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 3323762406280900872L;

        {
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("salerName", "saler_name");
            put("salerTaxNo", "saler_tax_no");
        }
    };

    /**
     * 出租车
     */
    protected static final Map<String, String> INVOICE_MODEL_8 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1850177227872971952L;

        {
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("timeGetOn", "time_get_on");
            put("timeGetOff", "time_get_off");
            put("place", "place");
            put("mileage", "mileage");
        }
    };
    /**
     * 火车票
     */
    protected static final Map<String, String> INVOICE_MODEL_9 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1338241235210859179L;

        {
            put("passengerName", "passenger_name");
            put("trainNum", "train_num");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("stationGetOn", "station_get_on");
            put("stationGetOff", "station_get_off");
            // Key and value differ in name here: seat maps to seat_grade and printingSequenceNo
            // maps to sequence_no, so a value cannot be derived from its key's spelling.
            put("seat", "seat_grade");
            put("printingSequenceNo", "sequence_no");
        }
    };
    /**
     * 飞机
     */
    protected static final Map<String, String> INVOICE_MODEL_10 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -5352220456298106257L;

        {
            put("passengerName", "passenger_name");
            put("totalAmount", "total_amount");
            put("invoiceAmount", "invoice_amount");
            put("airportConstructionFee", "airconstructionfee");
            put("fuelSurcharge", "fuel_surcharge");
            put("insurancePremium", "insurance_premium");
            put("otherTotalTaxAmount", "other_amount");
            put("invoiceDate", "invoice_date");
            // Departure and destination reuse station_get_on and station_get_off, the same values
            // that the train and road transport maps use.
            put("placeOfDeparture", "station_get_on");
            put("destination", "station_get_off");
            // customerIdentityNum is the key for which encryptField returns TRUE outside edit
            // mode.
            put("customerIdentityNum", "customer_id_no");
        }
    };
    /**
     * 其他发票，只采集金额
     */
    protected static final Map<String, String> INVOICE_MODEL_11 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 1095867995315236969L;

        {
            // The only entry, so other invoices collect just the amount.
            put("totalAmount", "total_amount");
        }
    };
    /**
     * 定额
     */
    protected static final Map<String, String> INVOICE_MODEL_14 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -7434490717969420029L;

        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("place", "place");
        }
    };
    /**
     * 公路水运
     */
    protected static final Map<String, String> INVOICE_MODEL_16 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 4224128343214243853L;

        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");
            put("stationGetOn", "station_get_on");
            put("stationGetOff", "station_get_off");
        }
    };
    /**
     * 通行费
     */
    protected static final Map<String, String> INVOICE_MODEL_17 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -2012334430055776332L;

        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");
            put("time", "time");

            put("place", "place");
            put("entrance", "entrance");
            put("exit", "exit");
        }
    };
    /**
     * 完税凭证
     */
    protected static final Map<String, String> INVOICE_MODEL_19 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -5748436506823863743L;

        {
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("taxPaidProofNo", "taxpaidproof_no");
            put("buyerTaxNo", "buyer_tax_no");
            put("taxAuthorityName", "tax_authority_name");
        }
    };
    /**
     * 海关缴款书
     */
    protected static final Map<String, String> INVOICE_MODEL_21 = new HashMap<String, String>(4) {
        private static final long serialVersionUID = -2012334430055776388L;

        {
            put("totalTaxAmount", "total_tax_amount");
            put("totalAmount", "total_amount");
            put("customDeclarationNo", "custom_declaration_no");
            put("invoiceDate", "invoice_date");
            put("deptName", "dept_name");
            put("secondDeptName", "second_dept_name");
        }
    };
    /**
     * 铁路电子客票退票证明单
     */
    protected static final Map<String, String> INVOICE_MODEL_24 = new HashMap<String, String>(2) {
        private static final long serialVersionUID = -2012334430055776389L;

        {
            put("totalAmount", "total_amount");
            put("number", "number");
        }
    };
    /**
     * 金融电子票据
     */
    protected static final Map<String, String> INVOICE_MODEL_25 = new HashMap<String, String>(2) {
        private static final long serialVersionUID = -2012334430055776390L;

        {
            put("totalAmount", "total_amount");
            put("invoiceCode", "invoice_code");
            put("invoiceNo", "invoice_no");
            put("invoiceDate", "invoice_date");

            put("invoicingPartyCode", "invoicing_party_code");
            put("invoicingPartyName", "invoicing_party_name");
            put("payerPartyCode", "payer_party_code");
            put("payerPartyName", "payer_party_name");
        }
    };

    /**
     * 数电普票和专票
     */
    protected static final Map<String, String> INVOICE_MODEL_26 = new HashMap<String, String>(11) {
        private static final long serialVersionUID = 3323709806280900872L;

        {
            put("invoiceNo", "invoice_no");
            put("totalAmount", "total_amount");
            put("invoiceDate", "invoice_date");
            put("salerName", "saler_name");
            put("salerTaxNo", "saler_tax_no");
        }
    };

    /**
     * Cover fields. getInvoiceModel returns this map for no type code; it is used only in
     * getAllPaperField.
     */
    protected static final Map<String, String> INVOICE_MODEL_COVER = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -2012334430055789633L;

        {
            put("coverNo", "cover_no");
            put("createTime", "create_time");
        }
    };

    /**
     * 附件展示字段
     */
    protected static final Map<String, String> INVOICE_MODEL_ATTACH = new HashMap<String, String>(11) {
        private static final long serialVersionUID = -7134337564353213192L;

        {
            // Like the cover map, this map is reached only through getAllPaperField. create_time
            // appears in both maps and counts once in the merged set.
            put("attachName", "attach_name");
            put("createTime", "create_time");
            put("remark", "remark");
        }
    };

    /**
     * Builds a new set on each call from the values, not the keys, of thirteen type maps plus the
     * attachment and cover maps. A value shared across maps collapses to one entry; for example,
     * total_amount is in every type map. The order of the addAll calls does not affect the result.
     * Callers may change the returned set without touching the maps.
     */
    public static final Set<String> getAllPaperField() {
        Set<String> set = new HashSet<>();
        set.addAll(INVOICE_MODEL_1.values());
        set.addAll(INVOICE_MODEL_8.values());
        set.addAll(INVOICE_MODEL_9.values());
        set.addAll(INVOICE_MODEL_10.values());
        set.addAll(INVOICE_MODEL_11.values());
        set.addAll(INVOICE_MODEL_14.values());
        set.addAll(INVOICE_MODEL_17.values());
        set.addAll(INVOICE_MODEL_16.values());
        set.addAll(INVOICE_MODEL_19.values());
        set.addAll(INVOICE_MODEL_21.values());
        set.addAll(INVOICE_MODEL_24.values());
        set.addAll(INVOICE_MODEL_25.values());
        set.addAll(INVOICE_MODEL_26.values());
        set.addAll(INVOICE_MODEL_ATTACH.values());
        set.addAll(INVOICE_MODEL_COVER.values());
        return set;
    }
}
