/*
 * Catalogues the invoice types handled by the input-invoice code as enum constants. Each constant
 * holds a numeric code, a multi-language display name, a model class and a short string type code
 * called the aws type here. Static helpers translate between numeric codes, aws types, lq and
 * ruiqi type codes, entity names and model or item classes, mostly through chains of equality
 * tests or string switches. Most other helpers test whether a code belongs to a fixed subset,
 * either as a boolean check or as a freshly built array. Several pairs describe the same subset in
 * both forms, so a type added to one member of a pair has to be added to its partner.
 * getInvoiceTypeFormBaseData joins the constants with enabled bd_invoicetype base-data rows to
 * produce display names.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.model.type.AirEleInvoice;
import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.CustomInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.FinancialInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.MotorEleInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;
import kd.imc.rim.common.invoice.model.type.QuotaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TaxProofInvoice;
import kd.imc.rim.common.invoice.model.type.TaxiInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.TrainEleInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.TrainRefundInvoice;
import kd.imc.rim.common.invoice.model.type.TransportInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarEleInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.WithholdInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirEleItems;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.FinancialItems;
import kd.imc.rim.common.invoice.model.type.items.GeneralEleItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.OverSeaItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.invoice.model.type.items.TollItems;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票类型枚举
 */
public enum InputInvoiceTypeEnum {

    /**
     * The catch-all constant has code 0, no model class and an empty aws type.
     * getInvoiceTypeByAwsType returns 0L for empty or unrecognised input, so
     * getInvoiceType(String) resolves such input to this constant rather than to null, and
     * getEntity maps it to the general rim_invoice entity.
     */
    ALL_INVOICE(0L, new MultiLangEnumBridge("全部", "InputInvoiceTypeEnum_0", "imc-rim-common"), null, ""),
    /**
     * Arguments are, in order: the numeric code used by every code-based helper, the display-name
     * bridge, the model class returned by getClazz, and the aws type string. Codes and aws types
     * are distinct across all constants, and the lookups depend on that. Model classes are not
     * distinct: OrdinaryInvoice serves this constant, ORDINARY_PAPER and ORDINARY_ROLL.
     */
    ORDINARY_ELECTRON(961634333825754112L, new MultiLangEnumBridge("电子普通发票", "InputInvoiceTypeEnum_1", "imc-rim-common"), OrdinaryInvoice.class, "1"),
    SPECIAL_ELECTRON(961639304377984000L, new MultiLangEnumBridge("电子专用发票", "InputInvoiceTypeEnum_2", "imc-rim-common"), SpecialInvoice.class, "2"),
    /**
     * ELECTRIC_ORDINARY and ELECTRIC_SPECIAL share ElectricInvoice, ElectricItems and the
     * rim_inv_electric entity, so only their code or aws type tells them apart.
     */
    ELECTRIC_ORDINARY(1376129501813207040L, new MultiLangEnumBridge("数电发票（普通发票）", "InputInvoiceTypeEnum_3", "imc-rim-common"), ElectricInvoice.class, "26"),
    ELECTRIC_SPECIAL(1376129725579325440L, new MultiLangEnumBridge("数电发票（增值税专用发票）", "InputInvoiceTypeEnum_4", "imc-rim-common"), ElectricInvoice.class, "27"),
    AIR_ELE_INVOICE(1715266493832248320L, new MultiLangEnumBridge("数电发票（航空运输电子客票)", "InputInvoiceTypeEnum_5", "imc-rim-common"), AirEleInvoice.class, "28"),
    TRAIN_ELE_INVOICE(1715267177252499456L, new MultiLangEnumBridge("数电发票（铁路电子客票)", "InputInvoiceTypeEnum_6", "imc-rim-common"), TrainEleInvoice.class, "29"),
    /**
     * These two constants use aws types 83 and 84, the same strings that getLqInvoiceType returns
     * for them as lq types.
     */
    MOTOR_ELE_INVOICE(2236268408490588160L, new MultiLangEnumBridge("数电发票（机动车销售统一发票）", "InputInvoiceTypeEnum_30", "imc-rim-common"), MotorEleInvoice.class, "83"),
    USEDCAR_ELE_INVOICE(2244330301583007744L, new MultiLangEnumBridge("数电发票（二手车销售统一发票）", "InputInvoiceTypeEnum_31", "imc-rim-common"), UsedCarEleInvoice.class, "84"),

    ORDINARY_PAPER(961639799666521088L, new MultiLangEnumBridge("纸质普通发票", "InputInvoiceTypeEnum_7", "imc-rim-common"), OrdinaryInvoice.class, "3"),
    SPECIAL_PAPER(961640097369875456L, new MultiLangEnumBridge("纸质专用发票", "InputInvoiceTypeEnum_8", "imc-rim-common"), SpecialInvoice.class, "4"),
    ORDINARY_ROLL(961640365939504128L, new MultiLangEnumBridge("普通纸质卷票", "InputInvoiceTypeEnum_9", "imc-rim-common"), OrdinaryInvoice.class, "5"),
    TOLL_ELECTRON(961642468384760832L, new MultiLangEnumBridge("通行费电子发票", "InputInvoiceTypeEnum_10", "imc-rim-common"), TollInvoice.class, "15"),

    GENERAL_PAPER(961640584051745792L, new MultiLangEnumBridge("通用机打纸质发票", "InputInvoiceTypeEnum_11", "imc-rim-common"), GeneralInvoice.class, "7"),
    GENERAL_ELECTRON(1064297140039193600L, new MultiLangEnumBridge("通用机打电子发票", "InputInvoiceTypeEnum_12", "imc-rim-common"), GeneralInvoice.class, "23"),
    MOTOR_INVOICE(961641829533496320L, new MultiLangEnumBridge("机动车销售发票", "InputInvoiceTypeEnum_13", "imc-rim-common"), MotorInvoice.class, "12"),
    USEDCAR_INVOICE(961641980209718272L, new MultiLangEnumBridge("二手车销售发票", "InputInvoiceTypeEnum_14", "imc-rim-common"), UsedCarInvoice.class, "13"),
    TRAIN_INVOICE(961640926684439552L, new MultiLangEnumBridge("火车/高铁票", "InputInvoiceTypeEnum_15", "imc-rim-common"), TrainInvoice.class, "9"),
    AIR_INVOICE(961641064953820160L, new MultiLangEnumBridge("飞机行程单", "InputInvoiceTypeEnum_16", "imc-rim-common"), AirInvoice.class, "10"),
    TRANSPORT_INVOICE(961642651029877760L, new MultiLangEnumBridge("公路汽车票", "InputInvoiceTypeEnum_17", "imc-rim-common"), TransportInvoice.class, "16"),
    /**
     * BOAT_INVOICE reuses TransportInvoice and shares rim_inv_transport with TRANSPORT_INVOICE in
     * getEntity, so only the code or aws type separates the two.
     */
    BOAT_INVOICE(961642939052733440L, new MultiLangEnumBridge("轮船票", "InputInvoiceTypeEnum_18", "imc-rim-common"), TransportInvoice.class, "20"),
    TAXI_INVOICE(961640786812744704L, new MultiLangEnumBridge("出租车票", "InputInvoiceTypeEnum_19", "imc-rim-common"), TaxiInvoice.class, "8"),
    QUOTA_INVOICE(961642274356212736L, new MultiLangEnumBridge("定额发票", "InputInvoiceTypeEnum_20", "imc-rim-common"), QuotaInvoice.class, "14"),
    /**
     * ROAD_BRIDGE is stored with the general model: GeneralInvoice here, and rim_inv_general in
     * getEntity alongside GENERAL_PAPER and GENERAL_ELECTRON.
     */
    ROAD_BRIDGE(961642798694589440L, new MultiLangEnumBridge("过路桥费发票", "InputInvoiceTypeEnum_21", "imc-rim-common"), GeneralInvoice.class, "17"),
    TAX_PROOF(1153677132925255680L, new MultiLangEnumBridge("完税证明", "InputInvoiceTypeEnum_22", "imc-rim-common"), TaxProofInvoice.class, "19"),
    HGJKS(961643098478273536L, new MultiLangEnumBridge("海关缴款书", "InputInvoiceTypeEnum_23", "imc-rim-common"), CustomInvoice.class, "21"),
    TRAIN_REFUND(1289853151331127296L, new MultiLangEnumBridge("火车票退票凭证", "InputInvoiceTypeEnum_24", "imc-rim-common"), TrainRefundInvoice.class, "24"),
    FINANCIAL_INVOICE(1289853364628262912L, new MultiLangEnumBridge("财政电子票据", "InputInvoiceTypeEnum_25", "imc-rim-common"), FinancialInvoice.class, "25"),
    OVERSEA_INVOICE(1508663424216008704L, new MultiLangEnumBridge("海外发票", "InputInvoiceTypeEnum_26", "imc-rim-common"), OverSeaInvoice.class, "30"),
    OVERSEA_RECEIPT(2168285752805485568L, new MultiLangEnumBridge("海外收据", "InputInvoiceTypeEnum_29", "imc-rim-common"), OverseaReceipt.class, "31"),
    WITHHOLDING(1976201167029761024L, new MultiLangEnumBridge("增值税代扣代缴完税凭证", "InputInvoiceTypeEnum_28", "imc-rim-common"), WithholdInvoice.class, "47"),
    /**
     * getInvoiceTypeByRuiqiType returns this code for any non-empty ruiqi type it does not list.
     */
    OTHER_INVOICE(961641254855173120L, new MultiLangEnumBridge("其他票", "InputInvoiceTypeEnum_27", "imc-rim-common"), OtherInvoice.class, "11");

    /**
     * getName reads this on every call; the constructor sets it for every constant, and each
     * constant passes a bridge instance.
     */
    private MultiLangEnumBridge bridge = null;

    /**
     * Identifies the constant in every code-based helper; comparisons use Long.equals, so a null
     * argument never matches any constant.
     */
    private Long code;
    private String name;
    /**
     * Model class for the invoice header; it is null only for ALL_INVOICE, and several constants
     * share one class.
     */
    private Class entityClazz;
    /**
     * It is empty only for ALL_INVOICE; getInvoiceTypeByAwsType and getAwsType convert between it
     * and the numeric code.
     */
    private String awsType;

    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge, Class entityClazz, String awsType) {
        this.code = code;
        this.bridge = bridge;
        this.entityClazz = entityClazz;
        this.awsType = awsType;
    }

    /**
     * Turns an aws type into one of four fixed strings by way of the numeric code. The argument is
     * first concatenated with an empty string, so a null becomes the text null;
     * getInvoiceTypeByAwsType does not recognise that text and maps it to 0L. Any type outside the
     * four yields an empty string. Example: 4 resolves to SPECIAL_PAPER and returns 85, while 26
     * resolves to ELECTRIC_ORDINARY and returns an empty string.
     */
    public static String getLqEtaxInvoiceType(Object invoiceType) {
        Long type = getInvoiceTypeByAwsType(invoiceType + "");
        String lqEtaxType = "";
        // The four types checked here are the same four that isElePaperByAwsType and
        // isExistEtaxInvoiceNo accept.
        if (SPECIAL_PAPER.getCode().equals(type)) {
            lqEtaxType = "85";
        } else if (ORDINARY_PAPER.getCode().equals(type)) {
            lqEtaxType = "86";
        } else if (MOTOR_INVOICE.getCode().equals(type)) {
            lqEtaxType = "87";
        } else if (USEDCAR_INVOICE.getCode().equals(type)) {
            lqEtaxType = "88";
        }
        return lqEtaxType;
    }

    /**
     * Returns whatever the bridge's loadKDString yields; the enum caches no name of its own.
     */
    public String getName() {
        return bridge.loadKDString();
    }


    /**
     * Two-step lookup: the aws type becomes a numeric code, and the code is then matched against
     * the constants. Empty and unrecognised aws types become 0L and therefore return ALL_INVOICE,
     * not null. For example, 99 yields ALL_INVOICE and 4 yields SPECIAL_PAPER.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        Long invoiceType = getInvoiceTypeByAwsType(awsType);
        return getInvoiceType(invoiceType);
    }

    /**
     * Scans in declaration order and returns the first constant whose code equals the argument;
     * codes are distinct, so at most one can match. A null or unknown code returns null.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum invoiceType : InputInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    /**
     * 获取可红冲的发票类型
     */
    public static Long[] getRedInvoiceType() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls.
        return new Long[]{ORDINARY_ELECTRON.code, SPECIAL_ELECTRON.code, ELECTRIC_ORDINARY.code, ELECTRIC_SPECIAL.code,
                ORDINARY_PAPER.code, SPECIAL_PAPER.code, TOLL_ELECTRON.code, MOTOR_INVOICE.code, USEDCAR_INVOICE.code, MOTOR_ELE_INVOICE.code, USEDCAR_ELE_INVOICE.code};
    }

    /**
     * 提取明细
     */
    public static InputInvoiceTypeEnum[] getDetialType() {
        // A new array on each call; unlike most list helpers here, it holds enum constants rather
        // than codes.
        return new InputInvoiceTypeEnum[]{ORDINARY_ELECTRON, SPECIAL_ELECTRON, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL,
                ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, MOTOR_ELE_INVOICE, USEDCAR_INVOICE, USEDCAR_ELE_INVOICE, HGJKS};
    }

    /**
     * 是否可抵扣
     */
    public static Boolean canDeduction(Long code) {
        // Tests membership in the same ten types that getDeductionTypes lists as codes and
        // getDeductionTypeEnums lists as constants, so the three must stay in step. It returns a
        // boxed Boolean that is never null, and a null code gives false.
        return SPECIAL_PAPER.code.equals(code)
                || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code)
                || MOTOR_ELE_INVOICE.code.equals(code)
                || TOLL_ELECTRON.code.equals(code)
                || HGJKS.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)
                || WITHHOLDING.getCode().equals(code)
                || AIR_ELE_INVOICE.code.equals(code)
                || TRAIN_ELE_INVOICE.code.equals(code);
    }

    public static Long[] getDeductionTypes() {
        // Holds the same ten codes as canDeduction in a different order; getDeductionAllTypes
        // extends this set and getVatDeductionTypes narrows it.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), MOTOR_ELE_INVOICE.code, TOLL_ELECTRON.getCode(), HGJKS.getCode(), ELECTRIC_SPECIAL.code, WITHHOLDING.getCode(), AIR_ELE_INVOICE.code, TRAIN_ELE_INVOICE.code};
    }

    public static Long[] getDeductionAllTypes() {
        // Holds the ten deduction types plus ORDINARY_PAPER, ORDINARY_ELECTRON and
        // ELECTRIC_ORDINARY, thirteen codes in all.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), MOTOR_ELE_INVOICE.code,
                TOLL_ELECTRON.getCode(), HGJKS.getCode(), ELECTRIC_SPECIAL.code,
                WITHHOLDING.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ELECTRON.getCode(), ELECTRIC_ORDINARY.getCode(), AIR_ELE_INVOICE.getCode(), TRAIN_ELE_INVOICE.code};
    }

    public static InputInvoiceTypeEnum[] getDeductionTypeEnums() {
        // Enum form of the ten deduction types; getDeductionTypes holds the same members as codes.
        return new InputInvoiceTypeEnum[]{SPECIAL_ELECTRON, SPECIAL_PAPER, MOTOR_INVOICE, TOLL_ELECTRON, HGJKS, ELECTRIC_SPECIAL, WITHHOLDING, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE, MOTOR_ELE_INVOICE};
    }

    public static Long[] getVatDeductionTypes() {
        // Holds the ten deduction types without HGJKS and WITHHOLDING, leaving eight codes.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(), ELECTRIC_SPECIAL.code, AIR_ELE_INVOICE.code, TRAIN_ELE_INVOICE.code, MOTOR_ELE_INVOICE.code};
    }

    /**
     * 增值税(出口退税)
     */
    public static Boolean canVatDrawbackDeduction(Long code) {
        // Matches exactly the three codes of getVatDrawbackTypes; allowDrawbackType accepts these
        // three plus HGJKS.
        return SPECIAL_ELECTRON.code.equals(code)
                || SPECIAL_PAPER.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code);
    }

    public static Long[] getVatDrawbackTypes() {
        return new Long[]{SPECIAL_ELECTRON.code, SPECIAL_PAPER.code, ELECTRIC_SPECIAL.code};
    }

    public static Boolean canTransportDeduction(Long code) {
        // Matches the same seven codes that getTransportTypes returns; a null code gives false.
        return ORDINARY_ELECTRON.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code)
                || TRAIN_INVOICE.code.equals(code)
                || AIR_INVOICE.code.equals(code)
                || TRANSPORT_INVOICE.code.equals(code)
                || BOAT_INVOICE.code.equals(code)
                || GENERAL_ELECTRON.code.equals(code);
    }

    public static Long[] getTransportTypes() {
        return new Long[]{ORDINARY_ELECTRON.getCode(), ELECTRIC_ORDINARY.code, TRAIN_INVOICE.getCode(),
                AIR_INVOICE.getCode(), TRANSPORT_INVOICE.getCode(), BOAT_INVOICE.getCode(), GENERAL_ELECTRON.getCode()};
    }

    public static Long[] getVatTypes() {
        // Holds thirteen codes; isVatType and getTaxRecordedTypes also include USEDCAR_INVOICE,
        // which this list does not.
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ELECTRON.getCode()
                , ORDINARY_PAPER.getCode(), ORDINARY_ROLL.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(),
                ELECTRIC_SPECIAL.code, ELECTRIC_ORDINARY.code, AIR_ELE_INVOICE.getCode(), TRAIN_ELE_INVOICE.getCode(), MOTOR_ELE_INVOICE.code, USEDCAR_ELE_INVOICE.code};
    }

    public static boolean isElectricInvoice(Long code) {
        // Broader than isEleInvoice: besides the six types of getEleInvoice it accepts
        // ORDINARY_ELECTRON, SPECIAL_ELECTRON, TOLL_ELECTRON, GENERAL_ELECTRON and
        // FINANCIAL_INVOICE, eleven in all. None of these appear in getPaperTypes.
        return ORDINARY_ELECTRON.code.equals(code)
                || SPECIAL_ELECTRON.code.equals(code)
                || TOLL_ELECTRON.code.equals(code)
                || GENERAL_ELECTRON.code.equals(code)
                || FINANCIAL_INVOICE.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)
                || AIR_ELE_INVOICE.code.equals(code)
                || TRAIN_ELE_INVOICE.code.equals(code)
                || MOTOR_ELE_INVOICE.code.equals(code)
                || USEDCAR_ELE_INVOICE.code.equals(code);
    }

    public static boolean isOrdinaryInvoice(Long code) {
        // Only the electronic and paper ordinary types match; ORDINARY_ROLL and ELECTRIC_ORDINARY
        // return false.
        return ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code);
    }

    public static boolean isCheckOriginalFile(Long code) {
        // Only three codes match, and a null code gives false.
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code);
    }

    /**
     * 是否为航空/铁路电子客票
     */
    public static boolean isAirEleTrainEleType(Long code) {
        return AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }


    /**
     * Holds seventeen codes. Every constant is in either this array or isElectricInvoice, never
     * both, except ALL_INVOICE, OVERSEA_INVOICE, OVERSEA_RECEIPT and WITHHOLDING, which are in
     * neither.
     */
    public static Long[] getPaperTypes() {
        return new Long[]{ORDINARY_PAPER.code, SPECIAL_PAPER.code,
                ORDINARY_ROLL.code, GENERAL_PAPER.code, MOTOR_INVOICE.code,
                TRAIN_INVOICE.code, AIR_INVOICE.code, TRANSPORT_INVOICE.code,
                TAXI_INVOICE.code, QUOTA_INVOICE.code, ROAD_BRIDGE.code, OTHER_INVOICE.code, TAX_PROOF.code, HGJKS.code, BOAT_INVOICE.code, TRAIN_REFUND.code, USEDCAR_INVOICE.code};
    }

    /**
     * 是否需要实时查验
     */
    public static Boolean needCheck(Long code) {
        // Tests the same fourteen members that needCheckAws tests by aws type and that isVatType
        // and getTaxRecordedTypes list, so these four sets stay equal only if they are edited
        // together.
        return SPECIAL_PAPER.code.equals(code)
                || SPECIAL_ELECTRON.code.equals(code)
                || MOTOR_INVOICE.code.equals(code)
                || TOLL_ELECTRON.code.equals(code)
                || USEDCAR_INVOICE.code.equals(code)
                || ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code)
                || ORDINARY_ROLL.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code)
                || AIR_ELE_INVOICE.code.equals(code)
                || TRAIN_ELE_INVOICE.code.equals(code)
                || MOTOR_ELE_INVOICE.code.equals(code)
                || USEDCAR_ELE_INVOICE.code.equals(code);
    }

    /**
     * 是否需要实时查验
     */
    public static Boolean needCheckAws(String code) {
        // Aws-type twin of needCheck. Every listed constant has a non-empty aws type, so an empty
        // string returns false. Example: 26 (ELECTRIC_ORDINARY) gives true, and 7 (GENERAL_PAPER)
        // gives false.
        return SPECIAL_PAPER.getAwsType().equals(code)
                || SPECIAL_ELECTRON.getAwsType().equals(code)
                || MOTOR_INVOICE.getAwsType().equals(code)
                || TOLL_ELECTRON.getAwsType().equals(code)
                || USEDCAR_INVOICE.getAwsType().equals(code)
                || ORDINARY_ELECTRON.getAwsType().equals(code)
                || ORDINARY_PAPER.getAwsType().equals(code)
                || ORDINARY_ROLL.getAwsType().equals(code)
                || ELECTRIC_SPECIAL.getAwsType().equals(code)
                || ELECTRIC_ORDINARY.getAwsType().equals(code)
                || AIR_ELE_INVOICE.getAwsType().equals(code)
                || TRAIN_ELE_INVOICE.getAwsType().equals(code)
                || MOTOR_ELE_INVOICE.getAwsType().equals(code)
                || USEDCAR_ELE_INVOICE.getAwsType().equals(code);
    }

    public static Long[] getEleInvoice() {
        // isEleInvoice and needReplaceAmountType read this array, and isEleByAwsType tests the
        // same six constants by aws type.
        return new Long[]{ELECTRIC_SPECIAL.code, TRAIN_ELE_INVOICE.code, ELECTRIC_ORDINARY.code, AIR_ELE_INVOICE.code, MOTOR_ELE_INVOICE.code, USEDCAR_ELE_INVOICE.code};
    }

    public static Boolean isElePaperByAwsType(String awsType) {
        // True only for aws types 3, 4, 12 and 13, which belong to ORDINARY_PAPER, SPECIAL_PAPER,
        // MOTOR_INVOICE and USEDCAR_INVOICE.
        return ORDINARY_PAPER.getAwsType().equals(awsType)
                || SPECIAL_PAPER.getAwsType().equals(awsType)
                || MOTOR_INVOICE.getAwsType().equals(awsType)
                || USEDCAR_INVOICE.getAwsType().equals(awsType);
    }

    public static Boolean isEleByAwsType(String awsType) {
        // Aws-type form of getEleInvoice: the same six constants, matched through their aws types
        // 27, 29, 26, 28, 83 and 84.
        return ELECTRIC_SPECIAL.getAwsType().equals(awsType)
                || TRAIN_ELE_INVOICE.getAwsType().equals(awsType)
                || ELECTRIC_ORDINARY.getAwsType().equals(awsType)
                || AIR_ELE_INVOICE.getAwsType().equals(awsType)
                || MOTOR_ELE_INVOICE.getAwsType().equals(awsType)
                || USEDCAR_ELE_INVOICE.getAwsType().equals(awsType);
    }


    /**
     * 数电发票，电票发票的判断
     */
    public static Boolean isEleInvoice(Long code) {
        // Rebuilds the array through getEleInvoice on every call and checks it with equals-based
        // contains; the array holds no nulls, so a null code returns false.
        return Arrays.asList(getEleInvoice()).contains(code);
    }

    /**
     * 是否需要明细
     */
    public static Boolean needItems(Long code) {
        // Nine types. getItemClazzByCode has an item class for each of them, and getDetialType
        // lists these nine plus the paper and electronic motor-vehicle and used-car types.
        return SPECIAL_PAPER.code.equals(code)
                || SPECIAL_ELECTRON.code.equals(code)
                || TOLL_ELECTRON.code.equals(code)
                || HGJKS.code.equals(code)
                || ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code)
                || ORDINARY_ROLL.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)
                || ELECTRIC_ORDINARY.code.equals(code);
    }

    /**
     * 哪些类型可以生成pdf
     */
    public static Boolean canGeneratePdf(Long code) {
        // Nine types match: the paper and electronic ordinary and special types (ORDINARY_ROLL
        // excluded), ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, TOLL_ELECTRON, AIR_ELE_INVOICE and
        // TRAIN_ELE_INVOICE.
        return ORDINARY_PAPER.getCode().equals(code)
                || ORDINARY_ELECTRON.getCode().equals(code)
                || TOLL_ELECTRON.getCode().equals(code)
                || SPECIAL_PAPER.getCode().equals(code)
                || SPECIAL_ELECTRON.getCode().equals(code)
                || ELECTRIC_ORDINARY.getCode().equals(code)
                || ELECTRIC_SPECIAL.getCode().equals(code)
                || AIR_ELE_INVOICE.getCode().equals(code)
                || TRAIN_ELE_INVOICE.getCode().equals(code);
    }

    /**
     * Maps a code to the entity name for that type. Every constant has a branch, so only a null or
     * unknown code falls through to the empty string. Several constants share an entity:
     * ORDINARY_ELECTRON, ORDINARY_PAPER and ORDINARY_ROLL all give rim_inv_ordinary.
     */
    public static String getEntity(Long code) {
        if (ORDINARY_ELECTRON.code.equals(code)
                || ORDINARY_PAPER.code.equals(code)
                || ORDINARY_ROLL.code.equals(code)) {
            return "rim_inv_ordinary";
        } else if (SPECIAL_PAPER.code.equals(code)
                || SPECIAL_ELECTRON.code.equals(code)) {
            return "rim_inv_special";
        } else if (ELECTRIC_ORDINARY.code.equals(code)
                || ELECTRIC_SPECIAL.code.equals(code)) {
            return "rim_inv_electric";
        } else if (AIR_INVOICE.code.equals(code)) {
            return "rim_inv_air";
        } else if (TOLL_ELECTRON.code.equals(code)) {
            return "rim_inv_toll";
        } else if (MOTOR_INVOICE.code.equals(code)) {
            return "rim_inv_motor";
        } else if (USEDCAR_INVOICE.code.equals(code)) {
            return "rim_inv_usedcar";
        } else if (GENERAL_PAPER.code.equals(code) || GENERAL_ELECTRON.code.equals(code) || ROAD_BRIDGE.code.equals(code)) {
            return "rim_inv_general";
        } else if (TRAIN_INVOICE.code.equals(code)) {
            return "rim_inv_train";
        } else if (TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code)) {
            return "rim_inv_transport";
        } else if (TAXI_INVOICE.code.equals(code)) {
            return "rim_inv_taxi";
        } else if (QUOTA_INVOICE.code.equals(code)) {
            return "rim_inv_quota";
        } else if (OTHER_INVOICE.code.equals(code)) {
            return "rim_inv_other";
        } else if (TAX_PROOF.code.equals(code)) {
            return "rim_inv_tax_proof";
        } else if (ALL_INVOICE.code.equals(code)) {
            return "rim_invoice";
        } else if (HGJKS.code.equals(code)) {
            return "rim_inv_custom";
        } else if (TRAIN_REFUND.code.equals(code)) {
            return "rim_inv_train_refund";
        } else if (FINANCIAL_INVOICE.code.equals(code)) {
            return "rim_inv_financial";
        } else if (OVERSEA_INVOICE.code.equals(code)) {
            return "rim_inv_oversea";
        } else if (AIR_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_air_ele";
        } else if (TRAIN_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_train_ele";
        } else if (WITHHOLDING.code.equals(code)) {
            return "rim_inv_withholding";
        } else if (OVERSEA_RECEIPT.code.equals(code)) {
            return "rim_inv_oversea_receipt";
        } else if (MOTOR_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_motor_ele";
        } else if (USEDCAR_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_usedcar_ele";
        }
        return "";
    }

    /**
     * Inverse of getInvoiceTypeByAwsType. Every constant except ALL_INVOICE has a branch; null, 0
     * and unknown codes return the empty string, which is also ALL_INVOICE's own aws type.
     * Example: 961639304377984000L returns 2.
     */
    public static String getAwsType(Object invoiceType) {
        if (invoiceType == null) {
            return "";
        } else {
            // Parsing the text form accepts a Long and a numeric String alike. Text that is not a
            // decimal long makes Long.parseLong throw NumberFormatException, which this method
            // does not catch.
            Long type = Long.parseLong(invoiceType.toString());
            if (OTHER_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.OTHER_INVOICE.getAwsType();
            } else if (MOTOR_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
            } else if (GENERAL_ELECTRON.code.equals(type)) {
                return InputInvoiceTypeEnum.GENERAL_ELECTRON.getAwsType();
            } else if (USEDCAR_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType();
            } else if (QUOTA_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.QUOTA_INVOICE.getAwsType();
            } else if (TOLL_ELECTRON.code.equals(type)) {
                return InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
            } else if (TRANSPORT_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.TRANSPORT_INVOICE.getAwsType();
            } else if (ROAD_BRIDGE.code.equals(type)) {
                return InputInvoiceTypeEnum.ROAD_BRIDGE.getAwsType();
            } else if (ORDINARY_ELECTRON.code.equals(type)) {
                return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType();
            } else if (SPECIAL_ELECTRON.code.equals(type)) {
                return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType();
            } else if (ORDINARY_PAPER.code.equals(type)) {
                return InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType();
            } else if (SPECIAL_PAPER.code.equals(type)) {
                return InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
            } else if (ORDINARY_ROLL.code.equals(type)) {
                return InputInvoiceTypeEnum.ORDINARY_ROLL.getAwsType();
            } else if (GENERAL_PAPER.code.equals(type)) {
                return InputInvoiceTypeEnum.GENERAL_PAPER.getAwsType();
            } else if (TAXI_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.TAXI_INVOICE.getAwsType();
            } else if (TRAIN_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType();
            } else if (BOAT_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.BOAT_INVOICE.getAwsType();
            } else if (AIR_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.AIR_INVOICE.getAwsType();
            } else if (TAX_PROOF.code.equals(type)) {
                return InputInvoiceTypeEnum.TAX_PROOF.getAwsType();
            } else if (HGJKS.code.equals(type)) {
                return InputInvoiceTypeEnum.HGJKS.getAwsType();
            } else if (TRAIN_REFUND.code.equals(type)) {
                return InputInvoiceTypeEnum.TRAIN_REFUND.getAwsType();
            } else if (FINANCIAL_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.FINANCIAL_INVOICE.getAwsType();
            } else if (ELECTRIC_ORDINARY.code.equals(type)) {
                return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType();
            } else if (ELECTRIC_SPECIAL.code.equals(type)) {
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType();
            } else if (OVERSEA_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.OVERSEA_INVOICE.getAwsType();
            } else if (AIR_ELE_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType();
            } else if (TRAIN_ELE_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType();
            } else if (WITHHOLDING.code.equals(type)) {
                return InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
            } else if (OVERSEA_RECEIPT.code.equals(type)) {
                return InputInvoiceTypeEnum.OVERSEA_RECEIPT.getAwsType();
            } else if (MOTOR_ELE_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType();
            } else if (USEDCAR_ELE_INVOICE.code.equals(type)) {
                return InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType();
            }
        }
        return "";
    }

    /**
     * Converts an aws type to a numeric code, with one case per known aws type; empty input
     * returns 0L, the code of ALL_INVOICE.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        if (StringUtils.isEmpty(awsType)) {
            return 0L;
        } else {
            switch (awsType) {
                case "10":
                    return InputInvoiceTypeEnum.AIR_INVOICE.getCode();
                case "11":
                    return InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
                case "12":
                    return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
                case "23":
                    return InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode();
                case "13":
                    return InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
                case "14":
                    return InputInvoiceTypeEnum.QUOTA_INVOICE.getCode();
                case "15":
                    return InputInvoiceTypeEnum.TOLL_ELECTRON.getCode();
                case "16":
                    return InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode();
                case "17":
                    return InputInvoiceTypeEnum.ROAD_BRIDGE.getCode();
                case "1":
                    return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
                case "2":
                    return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
                case "3":
                    return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
                case "4":
                    return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
                case "5":
                    return InputInvoiceTypeEnum.ORDINARY_ROLL.getCode();
                case "7":
                    return InputInvoiceTypeEnum.GENERAL_PAPER.getCode();
                case "8":
                    return InputInvoiceTypeEnum.TAXI_INVOICE.getCode();
                case "9":
                    return InputInvoiceTypeEnum.TRAIN_INVOICE.getCode();
                case "20":
                    return InputInvoiceTypeEnum.BOAT_INVOICE.getCode();
                case "19":
                    return InputInvoiceTypeEnum.TAX_PROOF.getCode();
                case "21":
                    return InputInvoiceTypeEnum.HGJKS.getCode();
                case "24":
                    return InputInvoiceTypeEnum.TRAIN_REFUND.getCode();
                case "25":
                    return InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
                case "26":
                    return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
                case "27":
                    return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                case "30":
                    return InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode();
                case "28":
                    return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode();
                case "29":
                    return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode();
                case "47":
                    return InputInvoiceTypeEnum.WITHHOLDING.getCode();
                case "31":
                    return InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode();
                case "83":
                    return InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode();
                case "84":
                    return InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode();
                // Unlisted input gets a second chance. If it passes the numeric check, it is
                // parsed as a numeric code and returned when some constant owns that code, so a
                // code passed as text comes back unchanged. Anything else ends in 0L, including 6
                // (no constant has code 6) and a number too large for a long, whose
                // NumberFormatException is caught.
                default:
                    if (StringUtils.isNumeric(awsType)) {
                        try {
                            InputInvoiceTypeEnum enu = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(awsType));
                            if (enu != null) {
                                return enu.getCode();
                            }
                        } catch (Exception e) {
                            return 0L;
                        }
                    }
                    return 0L;
            }
        }
    }

    /**
     * Maps a ruiqi type code to a numeric code. electronicMark selects the electronic variant for
     * the special, general, train, air and two financial cases, and transitMark selects the toll
     * invoice over the electronic ordinary one. Only the exact string 1 counts as set; null or any
     * other value takes the other branch. An empty ruiqiType returns 0L, and any other unlisted
     * value returns OTHER_INVOICE's code.
     */
    public static Long getInvoiceTypeByRuiqiType(String ruiqiType, String electronicMark, String transitMark) {
        if (StringUtils.isEmpty(ruiqiType)) {
            return 0L;
        } else {
            // ruiqiType请根据实际情况添加
            switch (ruiqiType) {
                case "10100":
                    // Example: 10100 with electronicMark 1 gives SPECIAL_ELECTRON, while
                    // electronicMark 0 or null gives SPECIAL_PAPER.
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
                    }
                    return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
                case "10101":
                    return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
                case "10102":
                    if ("1".equals(transitMark)) {
                        return InputInvoiceTypeEnum.TOLL_ELECTRON.getCode();
                    }
                    return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
                case "10103":
                    return InputInvoiceTypeEnum.ORDINARY_ROLL.getCode();
                case "10203":
                    return InputInvoiceTypeEnum.TRAIN_REFUND.getCode();
                case "10104":
                    return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
                case "10105":
                    return InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
                // String switches match exactly, so only the suffixed form 10505a yields
                // BOAT_INVOICE; plain 10505 below yields TRANSPORT_INVOICE.
                case "10505a":
                    return InputInvoiceTypeEnum.BOAT_INVOICE.getCode();
                case "10200":
                    return InputInvoiceTypeEnum.QUOTA_INVOICE.getCode();
                case "10400":
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode();
                    }
                    return InputInvoiceTypeEnum.GENERAL_PAPER.getCode();
                case "10500":
                    return InputInvoiceTypeEnum.TAXI_INVOICE.getCode();
                case "10503":
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode();
                    }
                    return InputInvoiceTypeEnum.TRAIN_INVOICE.getCode();
                case "10505":
                    return InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode();
                case "10506":
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode();
                    }
                    return InputInvoiceTypeEnum.AIR_INVOICE.getCode();
                case "10507":
                    return InputInvoiceTypeEnum.ROAD_BRIDGE.getCode();
                case "10900":
                    return InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
                case "10902":
                    return InputInvoiceTypeEnum.TAX_PROOF.getCode();
                case "10108":
                    return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
                case "10107":
                    return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                // 102021 and 102015 resolve the same way: FINANCIAL_INVOICE when electronicMark is
                // 1, otherwise GENERAL_PAPER.
                case "102021":
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
                    }
                    return InputInvoiceTypeEnum.GENERAL_PAPER.getCode();
                case "102015":
                    if ("1".equals(electronicMark)) {
                        return InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
                    }
                    return InputInvoiceTypeEnum.GENERAL_PAPER.getCode();
                // Two ruiqi codes each lead to ELECTRIC_ORDINARY (10108 and 260000), and two lead
                // to ELECTRIC_SPECIAL (10107 and 270000).
                case "260000":
                    return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
                case "270000":
                    return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                default:
                    return InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
            }
        }
    }

    public Long getCode() {
        return code;
    }

    public Class getClazz() {
        return entityClazz;
    }

    public String getAwsType() {
        return awsType;
    }

    /**
     * Scans in declaration order and returns the model class of the first match. Null comes back
     * both for a null or unknown code and for ALL_INVOICE, whose class is null, so a null result
     * alone does not say which case occurred.
     */
    public static Class getClazzByCode(Long code) {
        Class name = null;
        for (InputInvoiceTypeEnum entity : InputInvoiceTypeEnum.values()) {
            if (entity.getCode().equals(code)) {
                name = entity.getClazz();
                break;
            }
        }
        return name;
    }

    /**
     * Returns the line-item model class for fifteen constants and null for all others, including
     * ALL_INVOICE. AIR_INVOICE and AIR_ELE_INVOICE get different item classes, while
     * OVERSEA_INVOICE and OVERSEA_RECEIPT share OverSeaItems.
     */
    public static Class getItemClazzByCode(Long code) {
        Class itemClazz = null;
        if (ORDINARY_ELECTRON.getCode().equals(code) || ORDINARY_PAPER.getCode().equals(code) ||
                ORDINARY_ROLL.getCode().equals(code)) {
            itemClazz = OrdinaryItems.class;
        } else if (SPECIAL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code)) {
            itemClazz = SpecialItems.class;
        } else if (ELECTRIC_ORDINARY.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code)) {
            itemClazz = ElectricItems.class;
        } else if (TOLL_ELECTRON.getCode().equals(code)) {
            itemClazz = TollItems.class;
        } else if (AIR_INVOICE.getCode().equals(code)) {
            itemClazz = AirItems.class;
        } else if (HGJKS.getCode().equals(code)) {
            itemClazz = CustomItems.class;
        } else if (FINANCIAL_INVOICE.getCode().equals(code)) {
            itemClazz = FinancialItems.class;
        } else if (AIR_ELE_INVOICE.getCode().equals(code)) {
            itemClazz = AirEleItems.class;
        } else if (OVERSEA_INVOICE.getCode().equals(code) || OVERSEA_RECEIPT.getCode().equals(code)) {
            itemClazz = OverSeaItems.class;
        } else if (GENERAL_ELECTRON.getCode().equals(code)) {
            itemClazz = GeneralEleItems.class;
        }

        return itemClazz;
    }

    /**
     * Matches by aws type only; a null code makes every code comparison false, because
     * Long.equals(null) is false.
     */
    public static String getLqInvoiceType(String awsType) {
        return getLqInvoiceType(null, awsType);
    }

    /**
     * Matches by code only; the empty aws type passed along matches none of the listed constants,
     * all of whose aws types are non-empty.
     */
    public static String getLqInvoiceType(Long invoiceType) {
        return getLqInvoiceType(invoiceType, "");
    }

    /**
     * Returns the lq type of the first listed constant that matches by code or by aws type, trying
     * constants in the order written. If the two arguments name different constants, the earlier
     * branch wins. Example: (961641829533496320L, 4) gives 01, because the SPECIAL_PAPER branch
     * matches the aws type before the MOTOR_INVOICE branch can match the code. Unlisted types
     * return an empty string.
     */
    public static String getLqInvoiceType(Long invoiceType, String awsType) {
        String type = "";
        if (SPECIAL_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getAwsType().equals(awsType)) {
            type = "01";
        } else if (MOTOR_INVOICE.getCode().equals(invoiceType) || MOTOR_INVOICE.getAwsType().equals(awsType)) {
            type = "03";
        } else if (SPECIAL_ELECTRON.getCode().equals(invoiceType) || SPECIAL_ELECTRON.getAwsType().equals(awsType)) {
            type = "08";
        } else if (TOLL_ELECTRON.getCode().equals(invoiceType) || TOLL_ELECTRON.getAwsType().equals(awsType)) {
            type = "14";
        } else if (TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || TRAIN_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "51";
        } else if (AIR_ELE_INVOICE.getCode().equals(invoiceType) || AIR_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "61";
        } else if (ELECTRIC_SPECIAL.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getAwsType().equals(awsType)) {
            type = "81";
        } else if (ELECTRIC_ORDINARY.getCode().equals(invoiceType) || ELECTRIC_ORDINARY.getAwsType().equals(awsType)) {
            type = "82";
        } else if (ORDINARY_PAPER.getCode().equals(invoiceType) || ORDINARY_PAPER.getAwsType().equals(awsType)) {
            type = "04";
        } else if (ORDINARY_ELECTRON.getCode().equals(invoiceType) || ORDINARY_ELECTRON.getAwsType().equals(awsType)) {
            type = "10";
        } else if (USEDCAR_INVOICE.getCode().equals(invoiceType) || USEDCAR_INVOICE.getAwsType().equals(awsType)) {
            type = "15";
        } else if (ORDINARY_ROLL.getCode().equals(invoiceType) || ORDINARY_ROLL.getAwsType().equals(awsType)) {
            type = "11";
        } else if (MOTOR_ELE_INVOICE.getCode().equals(invoiceType) || MOTOR_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "83";
        } else if (USEDCAR_ELE_INVOICE.getCode().equals(invoiceType) || USEDCAR_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "84";
        }
        return type;
    }

    /**
     * An unknown lq type gives 0L. The conditional mixes Long and int, so the code is unboxed to
     * long, the 0 widens to 0L, and the result is boxed again.
     */
    public static Long getInvoiceTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        return type != null ? type.getCode() : 0;
    }

    /**
     * An unknown lq type gives an empty string, the same value getAwsType gives for unknown codes.
     */
    public static String getAwsTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        return type != null ? type.getAwsType() : "";
    }

    /**
     * Exact inverse of getLqInvoiceType over its fourteen constants: feeding the lq type of any of
     * them back in returns that constant. Null or any other string returns null; for example, 82
     * gives ELECTRIC_ORDINARY and 02 gives null.
     */
    public static InputInvoiceTypeEnum getInvoiceTypeEnumByLqType(String lqType) {
        // 01:增值税专用发票,03:机动车销售发票,08:增值税电子专用发票,14:通行费电子发票,51:铁路电子客票,61:航空运输电子客票行程单,81:全电发票（专用发票）,82:全电发票（普通发票）
        if ("01".equals(lqType)) {
            return SPECIAL_PAPER;
        } else if ("03".equals(lqType)) {
            return MOTOR_INVOICE;
        } else if ("08".equals(lqType)) {
            return SPECIAL_ELECTRON;
        } else if ("14".equals(lqType)) {
            return TOLL_ELECTRON;
        } else if ("51".equals(lqType)) {
            return TRAIN_ELE_INVOICE;
        } else if ("61".equals(lqType)) {
            return AIR_ELE_INVOICE;
        } else if ("81".equals(lqType)) {
            return ELECTRIC_SPECIAL;
        } else if ("82".equals(lqType)) {
            return ELECTRIC_ORDINARY;
        } else if ("04".equals(lqType)) {
            return ORDINARY_PAPER;
        } else if ("10".equals(lqType)) {
            return ORDINARY_ELECTRON;
        } else if ("15".equals(lqType)) {
            return USEDCAR_INVOICE;
        } else if ("11".equals(lqType)) {
            return ORDINARY_ROLL;
        } else if ("83".equals(lqType)) {
            return MOTOR_ELE_INVOICE;
        } else if ("84".equals(lqType)) {
            return USEDCAR_ELE_INVOICE;
        }
        return null;
    }

    /**
     * Builds a map from each constant's code to a display name, ordered by declaration through
     * LinkedHashMap, with all 32 constants present including ALL_INVOICE. The enum's own name is
     * written first. It is then overwritten by the name of the enabled bd_invoicetype row found
     * under the same code, when such a row exists and its name is not empty.
     */
    public static Map<Long, String> getInvoiceTypeFormBaseData() {
        QFilter filter = new QFilter("enable", "=", ("1"));
        // Loads the id and name of enabled rows through the platform cache once per call; the loop
        // below looks rows up using each enum code as the key.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_invoicetype", "id,name", new QFilter[]{filter});
        Map<Long, String> retrunMap = new LinkedHashMap<>(32);
        for (InputInvoiceTypeEnum entity : InputInvoiceTypeEnum.values()) {
            // Writing the enum name first guarantees an entry even when the base-data row is
            // missing, disabled or has an empty name.
            retrunMap.put(entity.getCode(), entity.getName());
            DynamicObject obj = map.get(entity.getCode());
            if (obj != null && !StringUtils.isEmpty(obj.getString("name"))) {
                retrunMap.put(entity.getCode(), obj.getString("name"));
            }
        }
        return retrunMap;
    }

    /**
     * 是否是允许提取到出口退税的类型
     */
    public static boolean allowDrawbackType(String awsType) {
        // Accepts four aws types, the three of getVatDrawbackTypes plus HGJKS; the Long overload
        // below accepts the same four by code.
        return SPECIAL_ELECTRON.getAwsType().equals(awsType)
                || SPECIAL_PAPER.getAwsType().equals(awsType)
                || HGJKS.getAwsType().equals(awsType)
                || ELECTRIC_SPECIAL.getAwsType().equals(awsType);
    }

    public static boolean allowDrawbackType(Long invoiceType) {
        return SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || HGJKS.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType);
    }

    /**
     * Nine types; compared with needItems it adds GENERAL_ELECTRON and FINANCIAL_INVOICE and drops
     * ORDINARY_ROLL and HGJKS.
     */
    public static boolean needClassOfInvoice(Long invoiceType) {
        return ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || ORDINARY_PAPER.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || TOLL_ELECTRON.getCode().equals(invoiceType)
                || GENERAL_ELECTRON.getCode().equals(invoiceType)
                || FINANCIAL_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * Code form of isElePaperByAwsType: the same four constants, which are also the four that
     * getLqEtaxInvoiceType maps to non-empty results.
     */
    public static boolean isExistEtaxInvoiceNo(Long invoiceType) {
        return ORDINARY_PAPER.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || MOTOR_INVOICE.getCode().equals(invoiceType)
                || USEDCAR_INVOICE.getCode().equals(invoiceType);
    }


    public static boolean canSelfproducedAgric(Long invoiceType) {
        // Rebuilds the two-element array on each call and checks it with equals, so a null
        // argument returns false.
        return Arrays.asList(InputInvoiceTypeEnum.getSelfproducedAgricType()).contains(invoiceType);
    }


    public static Long[] getSelfproducedAgricType() {
        return new Long[]{
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),          // 纸质普票
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),       // 电子普票
        };
    }

    public static boolean canSmallScaleSpecialType(Long invoiceType) {
        // Same pattern over the three special-invoice codes; ELECTRIC_ORDINARY and the ordinary
        // types return false.
        return Arrays.asList(InputInvoiceTypeEnum.getSmallScaleSpecialType()).contains(invoiceType);
    }


    public static Long[] getSmallScaleSpecialType() {
        return new Long[]{
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),            // 电子专票
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),               // 纸质专票
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(),            // 数电专票
        };
    }


    public static boolean isVatType(Long invoiceType) {
        // Tests the same fourteen members as getTaxRecordedTypes, needCheck and needCheckAws.
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)         // 电子普票
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)      // 电子专票
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)     // 数电普票
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)      // 数电专票
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)       // 航空电票
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)     // 铁路电票

                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)        // 纸质普票
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)         // 纸质专票
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)         // 卷票
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)         // 通行费电票
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)         // 机动车销售统一发票
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)       // 二手车销售统一发票
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)     // 数电机动车销售统一发票
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)   // 数电二手车销售统一发票
                ;
    }

    /**
     * 计提税额的发票类型
     */
    public static Long[] getTaxRecordedTypes() {
        // Array form of isVatType, with the same fourteen codes in the same order and a new array
        // on each call.
        return new Long[]{
                InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),         // 电子普票
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),          // 电子专票
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),         // 数电普票
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(),          // 数电专票
                InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(),           // 航空电票
                InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode(),         // 铁路电票
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),            // 纸质普票
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),             // 纸质专票
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(),             // 卷票
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),             // 通行费电票
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),             // 机动车销售统一发票
                InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(),           // 二手车销售统一发票
                InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode(),         // 数电机动车销售统一发票
                InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode(),       // 数电二手车销售统一发票
        };
    }


    public static boolean needReplaceAmountType(Long invoiceType) {
        // Exactly the six types of getEleInvoice return true.
        return isEleInvoice(invoiceType);
    }

    /**
     * Maps a two-character code read from XML to one of the electronic constants. Every unlisted
     * value, such as 02 or an empty string, falls to ELECTRIC_ORDINARY, so the method never
     * returns 0L. A null argument makes the string switch throw NullPointerException.
     */
    public static Long getInvoiceTypeByFromXml(String xmlVatCode) {
        //01-数电专票；05-铁路电子客票；06-航空电子客票；03-机动车发票；04-二手车发票
        switch (xmlVatCode) {
            case "01":
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
            case "06":
                return InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode();
            case "05":
                return InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode();
            case "03":
                return InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode();
            case "04":
                return InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode();
            default:
                return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
        }
    }

    public static boolean containCurrencyId(Long invoiceType) {
        // Only the two overseas types count; the aws-type and entity-name versions below test the
        // same pair.
        return OVERSEA_INVOICE.getCode().equals(invoiceType) || OVERSEA_RECEIPT.getCode().equals(invoiceType);
    }

    public static boolean containCurrencyIdByAwsType(String awsType) {
        return OVERSEA_INVOICE.getAwsType().equals(awsType) || OVERSEA_RECEIPT.getAwsType().equals(awsType);
    }

    public static boolean containCurrencyIdByEntity(String entity) {
        // Compares against the entity names that getEntity returns for OVERSEA_INVOICE and
        // OVERSEA_RECEIPT, ignoring case; a null entity gives false.
        return "rim_inv_oversea".equalsIgnoreCase(entity) || "rim_inv_oversea_receipt".equalsIgnoreCase(entity);
    }
}
