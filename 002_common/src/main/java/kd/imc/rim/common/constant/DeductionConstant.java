package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 抵扣勾选常量类
 * <p>
 * Deduction modes (deductibleMode) and the pair (authenticate flag, deduction purpose) they stand
 * for: 1 deduction select ("1", "1"), 4 non-deduction select ("1", "2"), 2 drawback select ("1",
 * "3"); the negative modes cancel them with authenticate flag "0". 5/-5 pre-select, 6/-6 transport
 * deduction, 13 to 17 agricultural handling. Deduction purposes: 1 抵扣, 2 不抵扣, 3 退税.
 * Channels (dkType, the enterprise's authtype): 1 税盘, 2 航信托管, 3 爱信诺, 4 新电子税局(RPA), 5 乐企,
 * 6 百望.
 **/
public class DeductionConstant {

    /** 采集类接口默认重试的错误码：接口连接超时、网络超时、请求超时 */
    public static final String[] DEFAULT_COLLECT_ERRCODE = {ErrorType.STATUS_TIMEOUT.getCode(), "1021", "1022"};

    /** 电子税局任务处理中，稍后重试的错误码 */
    public static final String[] E_TAX_COLLECT_ERRCODE = {ErrorType.ETAX_HANDLING_1.getCode(), ErrorType.ETAX_HANDLING.getCode()};

    /** RPA正在处理的错误码 */
    public static final String[] RPA_HANDLING_ERRCODE = {ErrorType.ETAX_HANDLING_1.getCode(),
        ErrorType.ETAX_HANDLING.getCode(), ErrorType.STATUS_HANDLING.getCode()};

    /** 不抵扣原因：1-5，5为其他 */
    public static final List<String> NOT_DEDUCTIBLE_TYPE_LIST =
        Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5"));

    /** 页面缓存：待登录勾选的税号分组、登录中的税号、操作结果、标题 */
    public static final String CACHE_DEDUCT_TAX_NO = "deduct_tax_no";
    public static final String CACHE_LOGIN_TAX_NO = "loginTaxNo";
    public static final String CACHE_OPERATION_RESULT = "operation_result";
    public static final String CACHE_DEDUCT_TITLE = "deduct_title";

    /** 税号当前税款所属期缓存前缀（变更税期时按此键清除） */
    private static final String CACHE_SKSSQ = "rim_skssq";

    /** 税期缓存一天 */
    private static final int SKSSQ_CACHE_TIME_OUT = 24 * 60 * 60;

    /**
     * An enterprise record is found by its number, which is the tax number; its authtype is the
     * deduction channel.
     */
    private static final String ENTERPRISE_ENTITY = "bdm_enterprise_baseinfo";

    private DeductionConstant() {
    }

    /**
     * Clears the page cache keys of the deduction login loop, as RecordedConstant does for
     * recording.
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        // All four keys go together, so a new login loop does not pick up the groups, tax number
        // or results of an earlier one.
        pageCache.remove(CACHE_DEDUCT_TAX_NO);
        pageCache.remove(CACHE_LOGIN_TAX_NO);
        pageCache.remove(CACHE_OPERATION_RESULT);
        pageCache.remove(CACHE_DEDUCT_TITLE);
    }

    /**
     * The deduction channel of the tax number: the authtype of its enterprise record; "" when
     * the tax number is empty or unknown.
     */
    public static String getDkType(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne(ENTERPRISE_ENTITY, "number,authtype",
            new QFilter[] {new QFilter("number", "=", taxNo)});
        if (enterprise == null) {
            return "";
        }
        String authType = enterprise.getString("authtype");
        // A missing authtype becomes "", so callers can compare with "3".equals(...) and get no
        // channel.
        return authType == null ? "" : authType;
    }

    /**
     * Channels whose statistics requests are accepted and answered later (爱信诺, 乐企).
     */
    public static boolean isAsyncRequest(String dkType) {
        return "3".equals(dkType) || "5".equals(dkType);
    }

    /**
     * Channels whose select requests are accepted and answered later (爱信诺, 乐企, 百望).
     */
    public static boolean isAsyncGxRequest(String dkType) {
        return "3".equals(dkType) || "5".equals(dkType) || "6".equals(dkType);
    }

    /**
     * Keeps the current tax period (yyyyMM) of the tax number for a day.
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        // A blank period is never stored. Otherwise updateSkssq would still see nothing kept,
        // while a later reader would get an empty period.
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(skssq)) {
            return;
        }
        CacheHelper.put(CACHE_SKSSQ + taxNo, skssq, SKSSQ_CACHE_TIME_OUT);
    }

    /**
     * The kept current tax period of the tax number; null when none is kept.
     */
    public static String getSkssq(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        return CacheHelper.get(CACHE_SKSSQ + taxNo);
    }

    /**
     * Whether a period read from another reply may be kept for the tax number: only while no
     * period is kept yet, so a period from the login or the statistics is not overwritten.
     */
    public static boolean updateSkssq(String taxNo) {
        // Example: with no period kept it returns true, and after cacheSkssq(taxNo, "202401") it
        // returns false until the entry expires.
        return StringUtils.isNotBlank(taxNo) && StringUtils.isBlank(getSkssq(taxNo));
    }

    /**
     * The mode for the deduction purpose: authenticate flag "0" cancels (negative mode), any other
     * flag selects. Purpose 1 gives 1, 2 gives 4, 3 gives 2; an empty purpose counts as 1.
     */
    public static String getDeductibleMode(String deductionPurpose, String authenticateFlag) {
        // Examples: ("2", "0") gives "-4", ("3", "1") gives "2", and (null, null) gives "1". Only
        // "0" cancels, so a null flag selects.
        String mode;
        if ("2".equals(deductionPurpose)) {
            mode = "4";
        } else if ("3".equals(deductionPurpose)) {
            mode = "2";
        } else {
            mode = "1";
        }
        return "0".equals(authenticateFlag) ? "-" + mode : mode;
    }

    /**
     * The authenticate flag (left: "1" select, "0" cancel) and the deduction purpose (right) of the
     * mode: ±1 purpose 1, ±4 purpose 2, ±2 purpose 3; any other mode purpose 1.
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        if (StringUtils.isBlank(deductibleMode)) {
            return Pair.of("1", "1");
        }
        // Trimmed so that " -4" parses. Examples: "-4" gives ("0", "2"), "5" gives ("1", "1"), and
        // "-13" gives ("0", "1").
        String mode = deductibleMode.trim();
        boolean cancel = mode.startsWith("-");
        String absMode = cancel ? mode.substring(1) : mode;
        String purpose;
        if ("4".equals(absMode)) {
            purpose = "2";
        } else if ("2".equals(absMode)) {
            purpose = "3";
        } else {
            purpose = "1";
        }
        return Pair.of(cancel ? "0" : "1", purpose);
    }

    /**
     * The deduction purpose of an invoice list: 不抵扣 lists 2, 退税 lists 3, the others 1.
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return "2";
        }
        if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
            return "3";
        }
        return "1";
    }

    /**
     * True for the authenticate flags of an invoice that is selected, being selected, certified or
     * pre-selected (1 to 5).
     */
    public static boolean isSelectStatus(String authenticateFlag) {
        return "1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag)
            || "4".equals(authenticateFlag) || "5".equals(authenticateFlag);
    }

    /**
     * The request id already in the body, else a new one.
     */
    public static String getRequestId(JSONObject bodyJson) {
        // A null body also gets a new id.
        String requestId = bodyJson == null ? null : bodyJson.getString("requestId");
        return StringUtils.isBlank(requestId) ? UUID.randomUUID() : requestId;
    }

    /**
     * Marks the request body as a unit-test request when the app runs in unit-test mode.
     */
    public static void setUnittestFlag(JSONObject bodyJson) {
        if (bodyJson != null && RimConfigUtils.isUnitTest()) {
            bodyJson.put("unittest", "1");
        }
    }

    /**
     * The shared part of a select request from an invoice list: the list type, the mode (a
     * pre-select list pre-selects, deduction_unselect cancels), the bill type of the invoice type
     * (海关缴款书 1, 代扣代缴完税凭证 2, other 0) and the page as the way of selecting.
     */
    public static JSONObject getSelectParamJson(Object queryType, Object operateTypeValue, Long invoiceType) {
        // A null list type becomes "", which ends up as purpose 1, mode 1 or -1.
        String type = queryType == null ? "" : queryType.toString();
        String operateType = operateTypeValue == null ? null : operateTypeValue.toString();
        boolean cancel = "deduction_unselect".equals(operateType);
        JSONObject param = new JSONObject();
        param.put("queryType", type);
        String deductibleMode;
        // This is checked before the purpose, so readyselect_undeduction gives 5, not 4. Example:
        // "undeduction" with deduction_unselect gives "-4".
        if (type.startsWith("readyselect_")) {
            deductibleMode = cancel ? "-5" : "5";
        } else {
            deductibleMode = getDeductibleMode(getDeductionPurposeByQueryType(type), cancel ? "0" : "1");
        }
        param.put("deductibleMode", deductibleMode);
        param.put("billType", getBillType(invoiceType));
        param.put("selectOperaType", "1");
        param.put("operateType", operateType);
        return param;
    }

    private static String getBillType(Long invoiceType) {
        // A null invoice type matches neither, so the bill type is "0".
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return "1";
        }
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return "2";
        }
        return "0";
    }

    /**
     * One invoice of a select request, from an invoice or ledger row; its deduction purpose is the
     * row's own.
     */
    public static JSONObject createSelectJson(DynamicObject invoice) {
        // A row without deduction_purpose passes null, and createSelectJson then sends purpose
        // "1".
        return createSelectJson(invoice, DynamicObjectUtil.fieldToString(getValue(invoice, "deduction_purpose")));
    }

    /**
     * One invoice of a select request, from an invoice or ledger row, with the deduction purpose.
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        JSONObject json = new JSONObject();
        json.put("id", getValue(invoice, "id"));
        json.put("serialNo", getValue(invoice, "serial_no"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getValue(invoice, "org"));
        json.put("orgId", orgId);
        String buyerTaxNo = DynamicObjectUtil.fieldToString(getValue(invoice, "buyer_tax_no"));
        // An org id of 0 counts as no org, so no tax number lookup is made.
        if (StringUtils.isBlank(buyerTaxNo) && orgId != null && orgId != 0L) {
            // 海关缴款书等无购方税号时取组织税号
            buyerTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        // Sent as "" rather than null when neither the row nor the org gives a tax number.
        json.put("buyerTaxNo", buyerTaxNo == null ? "" : buyerTaxNo);
        json.put("salerName", getValue(invoice, "saler_name"));
        json.put("salerTaxNo", getValue(invoice, "saler_tax_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(getValue(invoice, "invoice_type"));
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        String invoiceCode = DynamicObjectUtil.fieldToString(getValue(invoice, "invoice_code"));
        String invoiceNo = DynamicObjectUtil.fieldToString(getValue(invoice, "invoice_no"));
        json.put("invoiceCode", invoiceCode == null ? "" : invoiceCode);
        json.put("invoiceNo", invoiceNo);
        json.put("etaxInvoiceNo", getValue(invoice, "electronic_no"));
        // Customs payment forms and withholding vouchers also send their number under their own
        // key.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            json.put("customDeclarationNo", invoiceNo);
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            json.put("voucherNo", invoiceNo);
        }
        Object invoiceDate = getValue(invoice, "invoice_date");
        // Only a java.util.Date value is sent. Any other value leaves invoiceDate out of the json.
        if (invoiceDate instanceof java.util.Date) {
            json.put("invoiceDate", DateUtils.format((java.util.Date) invoiceDate, "yyyy-MM-dd"));
        }
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(getValue(invoice, "total_tax_amount"));
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(getValue(invoice, "effective_tax_amount"));
        // A zero effective tax falls back to the total tax. Example: total 13.456 with effective 0
        // sends "13.46" for both.
        if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            effectiveTaxAmount = totalTaxAmount;
        }
        json.put("invoiceAmount", amountText(getValue(invoice, "invoice_amount")));
        json.put("totalAmount", amountText(getValue(invoice, "total_amount")));
        // Scale 2 with HALF_UP, and toPlainString so the text never uses an exponent. Example:
        // 1E+3 becomes "1000.00".
        json.put("totalTaxAmount", totalTaxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        json.put("effectiveTaxAmount", effectiveTaxAmount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        json.put("invoiceStatus", getValue(invoice, "invoice_status"));
        json.put("authenticateFlag", getValue(invoice, "authenticate_flag"));
        String purpose = StringUtils.isBlank(deductionPurpose) ? "1" : deductionPurpose;
        json.put("deductionPurpose", purpose);
        if ("2".equals(purpose)) {
            String notDeductibleType = DynamicObjectUtil.fieldToString(getValue(invoice, "not_deductible_type"));
            // A reason outside "1" to "5", or none at all, is sent as "5" (other).
            json.put("notDeductibleType", NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType) ? notDeductibleType : "5");
        }
        return json;
    }

    private static String amountText(Object value) {
        return BigDecimalUtil.transDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The field of the row, or null when the row has no such field (invoice rows and ledger rows
     * differ).
     */
    private static Object getValue(DynamicObject row, String field) {
        // A null row also gives null, so a caller may pass rows of either kind.
        if (row == null || !CommonUtils.dynamicObjectContainsProperty(row, field)) {
            return null;
        }
        return row.get(field);
    }

    /**
     * Whether the tax authority's invoice can be deducted ("1") or not ("0"): a deductible invoice
     * type, a normal state (0) or one partly reversed (7), and a positive tax amount. The param
     * holds invoiceType (the app's type id), invoiceStatus, totalTaxAmount and taxAmount.
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoiceParam) {
        if (invoiceParam == null) {
            return "0";
        }
        Long invoiceType = invoiceParam.getLong("invoiceType");
        if (invoiceType == null || !InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            return "0";
        }
        String invoiceStatus = invoiceParam.getString("invoiceStatus");
        // A blank status passes. "0" and "7" pass, and any other status, for example "2", is not
        // deductible.
        if (StringUtils.isNotBlank(invoiceStatus) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
            return "0";
        }
        BigDecimal taxAmount = BigDecimalUtil.transDecimal(invoiceParam.get("totalTaxAmount"));
        // Only an exactly zero total tax falls back to taxAmount. A negative total stays negative
        // and gives "0".
        if (taxAmount.compareTo(BigDecimal.ZERO) == 0) {
            taxAmount = BigDecimalUtil.transDecimal(invoiceParam.get("taxAmount"));
        }
        return taxAmount.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0";
    }

    /**
     * As canBeDeductionForTaxInvoice, for an invoice as the tax authority sends it (invoiceType in
     * the cloud's code).
     */
    public static String canBeDeductionForTaxInvoiceByInv(JSONObject invoice) {
        if (invoice == null) {
            return "0";
        }
        JSONObject param = new JSONObject();
        // The type goes from the cloud's code to the app's id; canBeDeductionForTaxInvoice treats
        // a null id as not deductible.
        param.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        param.put("invoiceStatus", invoice.getString("invoiceStatus"));
        param.put("totalTaxAmount", invoice.get("totalTaxAmount"));
        param.put("taxAmount", invoice.get("taxAmount"));
        return canBeDeductionForTaxInvoice(param);
    }

    /**
     * The deduction flag of an invoice (cloud fields) collected for the org: deductible as the tax
     * authority's invoice is, and bought by the org (its tax number is the buyer's when both are
     * known).
     */
    public static String getDeductionFlag(JSONObject invoiceJson, Long orgId) {
        if (invoiceJson == null) {
            return "0";
        }
        String flag = canBeDeductionForTaxInvoiceByInv(invoiceJson);
        // Returns before buyerMatches, so a non-deductible invoice needs no org tax number lookup.
        if (!"1".equals(flag)) {
            return flag;
        }
        return buyerMatches(invoiceJson.getString("buyerTaxNo"), orgId) ? "1" : "0";
    }

    /**
     * The deduction flag of a stored invoice: passenger transport invoices are deductible when
     * their deductible tax (stored, or worked out from the detail) is positive, the others as the
     * tax authority's invoice is; the buyer must be the invoice's org.
     */
    public static String getDeductionFlag(DynamicObject invoice, DynamicObject detail) {
        if (invoice == null) {
            return "0";
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"));
        String buyerTaxNo = invoice.getString("buyer_tax_no");
        String flag;
        // Transport invoices skip the status check and depend only on a positive deductible tax.
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(invoice.get("effective_tax_amount"));
            if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                // Recalculated only when the stored value is zero or negative. A null result
                // counts as zero, which gives "0".
                BigDecimal recalculated = kd.imc.rim.common.utils.DeductionUtils.recalculateEffectiveTaxAmount(invoice, detail);
                effectiveTaxAmount = recalculated == null ? BigDecimal.ZERO : recalculated;
            }
            flag = effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0";
        } else {
            JSONObject param = new JSONObject();
            param.put("invoiceType", invoiceType);
            param.put("invoiceStatus", invoice.getString("invoice_status"));
            param.put("totalTaxAmount", invoice.get("total_tax_amount"));
            flag = canBeDeductionForTaxInvoice(param);
        }
        if (!"1".equals(flag)) {
            return flag;
        }
        return buyerMatches(buyerTaxNo, orgId) ? "1" : "0";
    }

    private static boolean buyerMatches(String buyerTaxNo, Long orgId) {
        // A missing buyer tax number, org or org id 0 counts as a match. A mismatch needs both tax
        // numbers to be known.
        if (StringUtils.isBlank(buyerTaxNo) || orgId == null || orgId == 0L) {
            return true;
        }
        String orgTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // An org without a tax number matches any buyer. The buyer's number is trimmed and
        // compared ignoring case; the org's is not trimmed.
        return StringUtils.isBlank(orgTaxNo) || orgTaxNo.equalsIgnoreCase(buyerTaxNo.trim());
    }

    /**
     * The tax number an invoice counts under in the org: left tells whether the org has a tax
     * number of its own, right is that number, else the invoice's buyer tax number.
     */
    public static Pair<Boolean, String> getTargetTaxNo(String buyerTaxNo, Long orgId) {
        // The org's own tax number always wins over the buyer's; a null org id falls back to the
        // buyer tax number.
        String orgTaxNo = orgId == null ? null : TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isNotBlank(orgTaxNo)) {
            return Pair.of(Boolean.TRUE, orgTaxNo);
        }
        return Pair.of(Boolean.FALSE, buyerTaxNo);
    }
}
