/*
 * Validates incoming invoice JSON and converts it into a snake_case record for import. checkMust
 * reads the external invoiceType, maps it to an InputInvoiceTypeEnum code and picks one of the
 * constant required-field sets. checkHaveNull then reports the first field that is null or a blank
 * string, and checkFieldFormat separately checks that the date and the amount fields parse. conver
 * builds a fresh JSONObject through small copy helpers chosen by type; encodeIDNumber masks an
 * identity number in place, and getBillNo derives a bill number. checkMust back-fills paired keys
 * on air and customs payloads, so a payload checked first carries both keys into conver.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless helper: every member is static and the only fields are immutable constant sets.
 */
public class InvoiceCheckUtils {

    /**
     * Base set for the VAT-like branch of checkMust. It has no amount field because checkMust adds
     * invoiceAmount or totalAmount per subtype before this set is checked.
     */
    private static final Set<String> SPECIAL_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate"));
    /**
     * Shared by general paper and general electronic invoices, whatever the isEdit flag.
     */
    private static final Set<String> GENERAL_PAPER_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    /**
     * The plain *_MUST sets apply when isEdit is true, and the *_MUST_INPUT sets further down
     * apply when it is false. Here the edit variant also demands place.
     */
    private static final Set<String> TAXI_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "place"));
    /**
     * In edit mode a train ticket needs printingSequenceNo and both stations. The input variant
     * asks for sequenceNo and passengerName instead.
     */
    private static final Set<String> TRAIN_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "trainNum", "printingSequenceNo", "invoiceDate", "totalAmount", "stationGetOn",
                    "stationGetOff"));
    /**
     * The edit set for air tickets needs the fare breakdown and the route. checkMust fills
     * electronicTicketNum from eticketNo beforehand, so either key satisfies it.
     */
    private static final Set<String> AIR_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "electronicTicketNum", "printNum", "invoiceDate", "invoiceAmount", "totalAmount",
                    "otherTotalTaxAmount", "placeOfDeparture", "destination"));
    /**
     * Quota invoices need no invoiceDate in either mode.
     */
    private static final Set<String> QUOTA_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "place"));
    private static final Set<String> TRANSPORT_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));
    /**
     * Road and bridge invoices need no invoiceCode here, because a separate helper checks the
     * code/exit pair first.
     */
    private static final Set<String> ROAD_BRIDGE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));
    /**
     * Used for tax-paid proofs in both edit and input mode.
     */
    private static final Set<String> TAX_PROOF_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "buyerTaxNo", "taxPaidProofNo", "invoiceDate", "totalAmount"));
    private static final Set<String> BOAT_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));
    /**
     * Least strict set: only the type and the total are needed.
     */
    private static final Set<String> OTHER_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "totalAmount"));
    /**
     * Public, unlike its siblings. customDeclarationNo can be satisfied by invoiceNo, since
     * checkMust copies it across before this set is checked.
     */
    public static final Set<String> HGJKS_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "customDeclarationNo", "invoiceDate", "totalAmount"));
    /**
     * Refund vouchers are identified by a generic number key, not by a code or no pair.
     */
    private static final Set<String> TRAIN_REFUND_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "number", "totalAmount"));
    /**
     * Financial invoices use this set in both modes.
     */
    private static final Set<String> FINANCIAL_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "invoiceDate"));
    /**
     * Applied to any VAT-like type that isEleInvoice accepts. The failure message then carries a
     * fixed label, not the enum name.
     */
    private static final Set<String> ELECTRIC_INVOICE_MUST = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * Input-mode variants: each drops route, place or station fields that the matching edit set
     * demands.
     */
    private static final Set<String> TAXI_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> TRAIN_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "trainNum", "sequenceNo", "invoiceDate", "totalAmount", "passengerName"));
    /**
     * Input-mode air tickets need customerName, but no route or fare breakdown.
     */
    private static final Set<String> AIR_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "electronicTicketNum", "printNum", "totalAmount", "invoiceDate", "customerName"));
    private static final Set<String> QUOTA_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount"));
    private static final Set<String> TRANSPORT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> ROAD_BRIDGE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> BOAT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "invoiceCode","invoiceNo", "invoiceDate", "totalAmount"));
    /**
     * Input-mode customs forms need totalTaxAmount where the edit set needs totalAmount.
     */
    private static final Set<String> HGJKS_INVOICE_MUST_INPUT = Collections.unmodifiableSet(
            Sets.newHashSet("invoiceType", "customDeclarationNo", "invoiceDate", "totalTaxAmount"));
    //业务状态 可下拉
    public static final Set<String> EXPENSE_STATUS_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("1", "30","60","65",""));
    //发票状态 可下拉
    public static final Set<String> INVOICE_STATS_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("0", "1","2","3","8","7","6","4",""));
    //抵扣标志
    public static final Set<String> ZERO_FOUR_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("0", "1","2","3", "4", ""));

    /**
     * Allowed-code sets for coded fields. None of the methods in this class read them.
     */
    public static final Set<String> ONE_FIVE_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("1", "2","3", "4","5", ""));
    public static final Set<String> ONE_TWO_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("1", "2",""));
    //出口退好税-0,1
    public static final Set<String> ZERO_ONE_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("1", "0",""));
    //0免税、1不征税、2普通征收
    public static final Set<String> ZERO_TWO_CHECK  = Collections.unmodifiableSet(Sets.newHashSet("0", "1","2", ""));



    /**
     * Keeps the check-code requirement switched on, so ordinary and toll electronic invoices must
     * carry checkCode.
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit) {
        return checkMust(invoice,  isEdit,true);
    }

    /**
     * 根据发票类型，检验发票必录字段
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit,boolean needCheckCode) {
        //空校验
        String awsType = invoice.getString("invoiceType");
        // A blank type fails at once with 2001, the same code used for missing fields, before any
        // enum lookup.
        if(StringUtils.isBlank(awsType)) {
            return ApiResult.fail(ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b\u4e3a\u7a7a", "InvoiceCheckUtils_0", "imc-rim-common", new Object[0]), "2001");
        }

        // Turns the external type string into the internal numeric code. A code that matches no
        // branch below reaches the final else and fails with 2002.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // The VAT family, used cars and the electronic air and train tickets share one branch.
        // conver groups them the same way.
        if(Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {

            // The enum entry supplies the type-specific name used in the extra-field messages
            // below.
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
            // Fully electronic types return here, so the checkCode and amount rules below never
            // apply to them.
            if(InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                return checkHaveNull(ELECTRIC_INVOICE_MUST,invoice
                        ,ResManager.loadKDString("\u6570\u7535\u53d1\u7968","InvoiceCheckUtils_1","imc-rim-common",new Object[0]));
            }

            // checkCode is demanded only for the four ordinary or toll codes, and only when the
            // caller asks for it.
            if(needCheckCode && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType))){
                // A one-element set reuses checkHaveNull, so the message names this subtype and
                // not the generic VAT label.
                ApiResult result =  checkHaveNull(Sets.newHashSet("checkCode"),invoice,type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Special and motor invoices need invoiceAmount on top of the base set.
            if(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)){
                ApiResult result =  checkHaveNull(Sets.newHashSet("invoiceAmount"),invoice,type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Used-car invoices need totalAmount, which SPECIAL_MUST does not contain.
            if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)){
                ApiResult result =  checkHaveNull(Sets.newHashSet("totalAmount"),invoice,type.getName());
                if (result != null) {
                    return result;
                }
            }
            // Subtype extras run first. A special paper invoice missing both invoiceAmount and
            // invoiceCode is therefore reported for invoiceAmount, under its own type name.
            return checkHaveNull(SPECIAL_MUST,invoice
                    ,ResManager.loadKDString("\u589e\u503c\u7a0e\u53d1\u7968","InvoiceCheckUtils_2","imc-rim-common",new Object[0]));
        }else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
        || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            // Both general kinds report under the paper type's name.
            return checkHaveNull(GENERAL_PAPER_MUST,invoice,
                    InputInvoiceTypeEnum.GENERAL_PAPER.getName());
        }else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            // Edit mode adds place to the taxi requirements.
            if(isEdit){
                return checkHaveNull(TAXI_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.TAXI_INVOICE.getName());
            }else {
                return checkHaveNull(TAXI_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.TAXI_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Train tickets switch between the printing-sequence set and the passenger-name set.
            if(isEdit){
                return checkHaveNull(TRAIN_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
            }else {
                return checkHaveNull(TRAIN_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // Mirrors the two ticket-number keys both ways. A payload with only eticketNo "X"
            // leaves with electronicTicketNum "X" as well. If neither key has a value, both stay
            // empty and the set check reports the missing field.
            if(StringUtils.isEmpty(invoice.getString("eticketNo"))){
                invoice.put("eticketNo",invoice.getString("electronicTicketNum"));
            }
            if(StringUtils.isEmpty(invoice.getString("electronicTicketNum"))){
                invoice.put("electronicTicketNum",invoice.getString("eticketNo"));
            }
            // The mirroring above runs before the mode check, so it applies in both modes.
            if(isEdit){
                return checkHaveNull(AIR_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.AIR_INVOICE.getName());
            }else {
                return checkHaveNull(AIR_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.AIR_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            // Neither quota set asks for invoiceDate.
            if(isEdit){
                return checkHaveNull(QUOTA_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
            }else {
                return checkHaveNull(QUOTA_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            // Edit mode adds both stations for transport invoices.
            if(isEdit){
                return checkHaveNull(TRANSPORT_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
            }else {
                return checkHaveNull(TRANSPORT_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            //过路过桥费发票代码、出口不能同时为空
            if (InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)) {
                // A true result from the helper fails fast with 2001, before the required-field
                // set is consulted.
                return ApiResult.fail(ResManager.loadKDString("\u8fc7\u8def\u8fc7\u6865\u8d39\u53d1\u7968\u4ee3\u7801\u3001\u51fa\u53e3\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a\u3002",
                        "InvoiceCheckUtils_7", "imc-rim-common", new Object[0]), "2001");
            }
            // Both road and bridge sets hold the same four fields, so the mode makes no practical
            // difference here.
            if(isEdit){
                return checkHaveNull(ROAD_BRIDGE_MUST,invoice,
                        InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
            }else {
                return checkHaveNull(ROAD_BRIDGE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
            }

        }else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            // Tax-paid proofs ignore isEdit.
            return checkHaveNull(TAX_PROOF_MUST,invoice,
                    InputInvoiceTypeEnum.TAX_PROOF.getName());
        }else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            // Boat invoices follow the transport pattern: edit mode adds both stations.
            if(isEdit){
                return checkHaveNull(BOAT_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.BOAT_INVOICE.getName());
            }else {
                return checkHaveNull(BOAT_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.BOAT_INVOICE.getName());
            }

        }else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            // Other invoices ignore isEdit.
            return checkHaveNull(OTHER_INVOICE_MUST,invoice,
                    InputInvoiceTypeEnum.OTHER_INVOICE.getName());
        }else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // Same two-way mirroring as for air tickets. Either customDeclarationNo or invoiceNo
            // alone fills both keys, and the input payload is changed in place.
            if(StringUtils.isEmpty(invoice.getString("customDeclarationNo"))){
                invoice.put("customDeclarationNo", invoice.getString("invoiceNo"));
            }
            if(StringUtils.isEmpty(invoice.getString("invoiceNo"))){
                invoice.put("invoiceNo",invoice.getString("customDeclarationNo"));
            }
            // Edit mode needs totalAmount, while input mode needs totalTaxAmount.
            if(isEdit){
                return checkHaveNull(HGJKS_INVOICE_MUST,invoice,
                        InputInvoiceTypeEnum.HGJKS.getName());
            }else {
                return checkHaveNull(HGJKS_INVOICE_MUST_INPUT,invoice,
                        InputInvoiceTypeEnum.HGJKS.getName());
            }

        }else if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            // Financial invoices ignore isEdit.
            return checkHaveNull(FINANCIAL_INVOICE_MUST,invoice,
                    InputInvoiceTypeEnum.FINANCIAL_INVOICE.getName());
        }else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            // Refund vouchers ignore isEdit.
            return checkHaveNull(TRAIN_REFUND_INVOICE_MUST,invoice,
                    InputInvoiceTypeEnum.TRAIN_REFUND.getName());
        }else {
            // Code 2002 separates an unsupported type from the 2001 missing-field failures.
            return ApiResult.fail(ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b\u4e0d\u5728\u6807\u51c6\u8303\u56f4", "InvoiceCheckUtils_3",
                    "imc-rim-common", new Object[0]), "2002");
        }

    }

    /**
     * Returns null when every field is present, otherwise a 2001 failure naming the type label and
     * the first bad field found. The sets are hash sets with no defined order, so when several
     * fields are missing, which one gets reported is not fixed.
     */
    public static ApiResult checkHaveNull(Set<String> fields, JSONObject data,String invoiceTypeName) {
        for (String field : fields) {
            // A key that is absent and a key mapped to null both read as null here.
            Object value = data.get(field);
            // The message template takes the type label first and the field name second.
            if(Objects.isNull(value)){
                return ApiResult.fail(String.format(ResManager.loadKDString("%1$s\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%2$s", "InvoiceCheckUtils_4",
                        "imc-rim-common", new Object[0]),invoiceTypeName, field), "2001");
            }
            // Only strings get the blank test. A numeric 0 or a Boolean false counts as present,
            // while " " fails.
            if(value instanceof String) {
                if(StringUtils.isBlank((String)value)){
                    return ApiResult.fail(String.format(ResManager.loadKDString("%1$s\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%2$s", "InvoiceCheckUtils_4",
                            "imc-rim-common", new Object[0]),invoiceTypeName, field), "2001");
                }
            }
        }
        // Callers treat null as a pass, which is why the subtype checks in checkMust return only
        // non-null results.
        return null;
    }

    /**
     * 对发票数据的字段合法性校验，
     * @param invoice
     * @return
     */
    public static ApiResult checkFieldFormat(JSONObject invoice){

        //校验日期
        String invoiceDate = invoice.getString("invoiceDate");
        // A blank date is skipped, since presence is checkMust's job and this method checks only
        // format.
        if(StringUtils.isNotBlank(invoiceDate)){
            // A new formatter per call, because SimpleDateFormat is not thread-safe and must not
            // be shared across callers.
            SimpleDateFormat dataFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // The parsed value is thrown away; only whether parsing throws matters.
                dataFormater.parse(invoiceDate);
            } catch (ParseException e) {
                // Date format errors use 2002, the same code as an unsupported type.
                return ApiResult.fail(ResManager.loadKDString("\u53d1\u7968\u65e5\u671f\u683c\u5f0f\u9519\u8bef", "InvoiceCheckUtils_5",
                        "imc-rim-common", new Object[0]), "2002");
            }
        }

        //校验数字是否合法
        try {
            // The amount field list comes from InvoiceCollectField, so adding a field there
            // extends this check.
            List<String> amountFields = InvoiceCollectField.getAmountField();
            for (String amountField : amountFields) {
                // getBigDecimal is called only for its conversion: a value that cannot become a
                // BigDecimal throws and ends the loop.
                invoice.getBigDecimal(amountField);
            }
        } catch (Exception e) {
            // Any failure on any amount field gives one generic message, without naming the field.
            return ApiResult.fail(ResManager.loadKDString("\u91d1\u989d\u5b57\u6bb5\u683c\u5f0f\u9519\u8bef", "InvoiceCheckUtils_6", "imc-rim-common", new Object[0]), "2002");
        }

        // Null means both checks passed, matching the convention of checkHaveNull.
        return null;
    }
    public static void enIDNum(DynamicObject invoice){

    }

    /**
     * 加密证件号码
     * @param invoice
     * @param key
     */
    public static void encodeIDNumber(JSONObject invoice, String key, int enlenth){
        // A null invoice is left alone with no error.
        if(invoice == null){
            return ;
        }
        String start = StringUtils.EMPTY;
        String end = StringUtils.EMPTY;
        String middleOriginal = StringUtils.EMPTY;
        String customerIdNo = invoice.getString(key);
        String middle = "";
        // Values shorter than two characters, or blank, get no masking and are written back
        // unchanged below.
        if(StringUtils.isNotBlank(customerIdNo) && customerIdNo.length()>=2){
            // For 18-character values, enlenth picks the masked span. With "123456789012345678", 4
            // gives "1234567890****5678" and keeps "1234", while 8 gives "123456********5678" and
            // keeps "78901234".
            if(customerIdNo.length() == 18){
                if(enlenth == 4){
                    start = customerIdNo.substring(0,10);
                    end = customerIdNo.substring(14,18);
                    middleOriginal = customerIdNo.substring(10,14);
                    middle = "****";
                }else if(enlenth == 8){
                    start = customerIdNo.substring(0,6);
                    end = customerIdNo.substring(14,18);
                    middleOriginal = customerIdNo.substring(6,14);
                    middle = "********";
                }
            }else{
                // Any other length masks only the last two characters: "AB12345" becomes
                // "AB123**", and "45" is kept as the original middle.
                start = customerIdNo.substring(0,customerIdNo.length()-2);
                middleOriginal = customerIdNo.substring(customerIdNo.length()-2);
                middle = "**";
            }
            // 前端脱敏时，不再下发原来的中间文本值
            if(!customerIdNo.contains("*")){
                // The saved middle always goes under idNumMiddle, whatever key was masked. A value
                // already containing '*' skips this, so masking it again does not overwrite the
                // saved digits with asterisks.
                invoice.put("idNumMiddle",middleOriginal);
            }
            // For lengths other than 18, end stays empty, so the result is the prefix plus "**".
            customerIdNo = start + middle + end;
        }
        // Runs on every path, so the key is always written back, masked or not.
        invoice.put(key, customerIdNo);
    }

    /**
     * Builds a new snake_case record by copying from source into result. Common keys come first,
     * then type-specific ones, then file and custom fields. Keys absent or null in source are left
     * out, except where a helper puts values directly.
     */
    public static JSONObject conver(JSONObject source){

        JSONObject result = new JSONObject();
        // invoice_type holds the internal numeric code, not the external type string.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(source.getString("invoiceType"));
        result.put("invoice_type", invoiceType);
        // These keys keep their original names in the result for every invoice type.
        copyValue(source,result,"invoiceIndex","invoiceIndex");
        copyValue(source,result,"expenseInfo","expenseInfo");
        copyValue(source,result,"voucherInfo","voucherInfo");
        copyValue(source,result,"tag","tag");
        // Expense and voucher keys are already snake_case and are copied under the same names.
        convertExpense(source, result);
        convertVouch(source, result);

        // Same grouping as the first branch of checkMust: the VAT family, used cars and the
        // electronic air and train tickets.
        if (Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {

            // Flat VAT header fields copied one to one. The line items are regrouped by
            // convertItems just below.
            copyValue(source,result,"checkCode","check_code");
            copyValue(source,result,"invoiceAmount","invoice_amount");
            copyValue(source,result,"invoiceStatus","invoice_status");
            copyValue(source,result,"checkStatus","check_status");
            copyValue(source,result,"specialTypeMark","special_type_mark");
            copyValue(source,result,"reviewer","reviewer");
            copyValue(source,result,"remark","remark");
            copyValue(source,result,"drawer","drawer");
            copyValue(source,result,"payee","payee");

            //转汇总票信息
            convertItems(source, result);

            // Code, number, date and amount, then party names and tax numbers, the organisation,
            // the deduction data and the original state.
            converHead(source, result);
            convertTaxAndName(source,result);
            convertOrg(source, result);
            convertTransportOffset(source,result);
            convertInvoiceOffset(source,result);
            convertOriginalState(source, result);

            // Electronic air tickets add their route and fare fields on top of the common VAT
            // fields.
            if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
                converAirEleField(source, result);
            }

            // Electronic train tickets add passenger, seat and station data.
            if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)){
                converTrainEleField(source, result);
            }

            // Used-car invoices add buyer, seller, vehicle and auction or market details.
            if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)){
                converUsedcarField(source, result);
            }
            // Both motor codes share one field mapper.
            if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)){
                converMotorField(source, result);
            }


            //约定etaxInvoiceNo是否存在
            String etaxInvoiceNo = source.getString("etaxInvoiceNo");
            // electronic_no is set only for types the enum marks as carrying it, and only when the
            // helper accepts the number. Otherwise the key stays absent.
            if(InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)){
                if(InvoiceConvertUtils.checkElectronicNo(etaxInvoiceNo)){
                    result.put("electronic_no",etaxInvoiceNo);
                }
            }

        }else{
            // General invoices copy their tax amount directly; no tax amount is derived for them.
            if(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)){
                copyValue(source,result,"totalTaxAmount","total_tax_amount");

                converHead(source, result);
                convertTaxAndName(source,result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)){
                // Taxi-specific ride fields, then the usual header and organisation data.
                copyValue(source,result,"timeGetOn","time_get_on");
                copyValue(source,result,"timeGetOff","time_get_off");
                copyValue(source,result,"mileage","mileage");
                convertOriginalState(source, result);
                converHead(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)){
                // Train tickets store their sequence number under sequence_no, the key the
                // input-mode check asks for.
                copyValue(source,result,"trainNum","train_num");
                copyValue(source,result,"sequenceNo","sequence_no");
                copyValue(source,result,"travelDate","travel_date");
                convertSeatGrade(source, result);
                convertOriginalState(source, result);
                converDateAndAmount(source, result);

                // Copies any supplied totalTaxAmount, but the derived value written a few lines
                // below replaces it.
                convertTaxAmount(source,result);
                convertStationAndPassenger(source,result);
                convertTransportOffset(source,result);
                convertOrg(source, result);
                // The deductible tax is derived from date, total, passenger, identity number,
                // stations and business type, all read raw from source.
                BigDecimal totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"),
                        source.getString("passengerName"), source.getString("customerIdentityNum"), source.getString("stationGetOn"), source.getString("stationGetOff"),
                        source.getString("businessType"));
                // The same derived amount is stored under a snake_case and a camelCase key.
                result.put("total_tax_amount",totalTaxAmount);
                result.put("taxAmount",totalTaxAmount);
            }else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)){
                // Old-style air tickets map the eticketNo key, which checkMust back-fills from
                // electronicTicketNum.
                copyValue(source,result,"eticketNo","eticket_no");
                copyValue(source,result,"printNum","print_num");
                copyValue(source,result,"customerName","customer_name");
                copyValue(source,result,"invoiceAmount","invoice_amount");
                copyValue(source,result,"placeOfDeparture","place_of_departure");
                copyValue(source,result,"destination","destination");
                copyValue(source,result,"customerIdNo","customer_id_no");
                convertAirOther(source, result);
                convertSeatGrade(source, result);
                converDateAndAmount(source, result);
                convertOriginalState(source, result);
                convertTransportOffset(source,result);
                convertTaxAmount(source,result);
                convertOrg(source, result);
                // Air-ticket tax is derived from the fare parts, the customer and the route. It
                // replaces the total_tax_amount that convertTaxAmount copied just above.
                BigDecimal amount = DeductionUtils.airTaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("invoiceAmount"), source.getBigDecimal("fuelSurcharge"),
                                source.getString("customerName"), source.getBigDecimal("otherTotalTaxAmount"), source.getBigDecimal("totalAmount"),
                        source.getBigDecimal("airportConstructionFee"), source.getString("placeOfDeparture"), source.getString("destination"));
                result.put("total_tax_amount", amount);
                result.put("taxAmount", amount);
            }else if(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)){
                // Quota invoices copy code, number, total and place directly, without converHead,
                // so no invoice date is mapped.
                copyValue(source,result,"invoiceCode","invoice_code");
                copyValue(source,result,"invoiceNo","invoice_no");
                copyValue(source,result,"totalAmount","total_amount");
                copyValue(source,result,"place","place");
                convertOriginalState(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)){
                // The later key wins when both are set: customerIdNo "A" with customerIdentityNum
                // "B" yields "B".
                copyValue2(source, result, "customer_id_no", "customerIdNo", "customerIdentityNum");
                copyValue(source,result,"insurancePremium","insurance_premium");
                convertTransportOffset(source,result);
                convertTaxAmount(source,result);
                // Stations are copied here before the tax derivation below, which reads them back
                // from result.
                convertStationAndPassenger(source,result);
                converHead(source, result);
                convertOriginalState(source, result);
                convertOrg(source, result);

                BigDecimal amount = null;
                // Transport invoices use the 16-argument-style derivation that includes the
                // insurance premium; boat invoices use the variant without it.
                if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                    // Identity number and stations are read from result, so the derivation sees
                    // trimmed values and the fallback identity key.
                    amount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"), source.getString("passengerName"),
                            result.getString("customer_id_no"), source.getBigDecimal("insurancePremium"),
                            result.getString("station_get_on"), result.getString("station_get_off"));
                } else {
                    amount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"), source.getString("passengerName"),
                            result.getString("customer_id_no"), result.getString("station_get_on"), result.getString("station_get_off"));
                }
                // Replaces any total_tax_amount copied by convertTaxAmount with the derived value,
                // under both key styles.
                result.put("total_tax_amount", amount);
                result.put("taxAmount", amount);
            }else if(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)){
                // Entrance, exit and time are road-toll specific fields.
                copyValue(source,result,"entrance","entrance");
                copyValue(source,result,"exit","exit");
                copyValue(source,result,"time","time");
                converHead(source, result);
                convertOriginalState(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)){
                // Tax-paid proofs carry the buyer tax number and proof number, but no seller data.
                copyValue(source,result,"taxPaidProofNo","tax_paid_proof_no");
                convertBuyerTaxNo(source, result);
                converDateAndAmount(source, result);
                convertOriginalState(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
                // Customs forms copy their own effective tax amount. convertInvoiceOffset then
                // adds the deduction and tax-period fields.
                copyValue(source,result,"customDeclarationNo","custom_declaration_no");
                copyValue(source,result,"deptName","dept_name");
                copyValue(source,result,"effectiveTaxAmount","effective_tax_amount");
                converDateAndAmount(source, result);

                convertInvoiceOffset(source,result);
                convertOriginalState(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)){
                // Financial invoices name the issuing and paying parties by code and name.
                copyValue(source,result,"invoicingPartyCode","invoicing_party_code");
                copyValue(source,result,"invoicingPartyName","invoicing_party_name");
                copyValue(source,result,"payerPartyCode","payer_party_code");
                copyValue(source,result,"payerPartyName","payer_party_name");
                converHead(source, result);
                convertOriginalState(source, result);
                convertOrg(source, result);
            }else if(InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)){
                // 退票凭证无额外字段转换
            }else if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)){
                // copyValue2 with one source key behaves like copyValue, though the key order is
                // reversed: result key first.
                converHead(source, result);
                copyValue2(source, result, "title", "title");
                copyValue2(source, result, "remark", "remark");
            }
        }

        // Repeats the resource copy for every type, so types that never call convertOrg, such as
        // refunds and other invoices, still carry it.
        copyValue(source,result,"resource","resource");
        // File links and custom fields are added last, so they apply to every invoice type.
        converFileValue(source, result);
        converCustomFieldValue(source,result);

        return result;
    }

    /**
     * copyValue2 takes the result key first and the source keys after it, the reverse of
     * copyValue.
     */
    private static void converUsedcarField(JSONObject source, JSONObject result) {
        copyValue2(source, result, "buyer_phone_number", "buyerPhoneNumber");
        copyValue2(source, result, "buyer_id_no", "buyerIdNo");
        copyValue2(source, result, "buyer_address", "buyerAddress");
        copyValue2(source, result, "saler_phone_number", "salerPhoneNumber");
        copyValue2(source, result, "saler_id_no", "salerIdNo");
        copyValue2(source, result, "saler_address", "salerAddress");
        copyValue2(source, result, "license_plate_number", "licensePlateNumber");
        copyValue2(source, result, "registration_number", "registrationNumber");
        copyValue2(source, result, "vehicle_type", "vehicleType");
        copyValue2(source, result, "vehicle_identification_no", "vehicleIdentificationNo");
        copyValue2(source, result, "band_model", "bandModel");
        copyValue2(source, result, "vehicle_management_name", "vehicleManagementName");
        copyValue2(source, result, "auction_name", "auctionName");
        copyValue2(source, result, "auction_phone_number", "auctionPhoneNumber");
        copyValue2(source, result, "auction_address", "auctionAddress");
        copyValue2(source, result, "auction_taxpayer_id", "auctionTaxpayerId");
        copyValue2(source, result, "auction_bank_accout", "auctionBankAccout");
        copyValue2(source, result, "market_name", "marketName");
        copyValue2(source, result, "market_phone_number", "marketPhoneNumber");
        copyValue2(source, result, "market_taxpayer_id", "marketTaxpayerId");
        copyValue2(source, result, "market_address", "marketAddress");
        copyValue2(source, result, "market_bank_accout", "marketBankAccout");
        copyValue2(source, result, "remark", "remark");
        copyValue2(source, result, "drawer", "drawer");
        copyValue2(source, result, "machine_no", "machineNo");
    }


    /**
     * Motor invoice fields, mapped result key first; each is written only when its camelCase
     * source key is non-null.
     */
    private static void converMotorField(JSONObject source, JSONObject result) {
        copyValue2(source, result, "buyer_cardno", "buyerCardno");
        copyValue2(source, result, "saler_account", "salerAccount");
        copyValue2(source, result, "saler_phone", "salerPhone");
        copyValue2(source, result, "saler_address", "salerAddress");
        copyValue2(source, result, "saler_bank_name", "salerBankName");
        copyValue2(source, result, "vehicle_type", "vehicleType");
        copyValue2(source, result, "brand_model", "brandModel");
        copyValue2(source, result, "producing_area", "producingArea");
        copyValue2(source, result, "machine_no", "machineNo");
        copyValue2(source, result, "original_invoice_no", "originalInvoiceNo");
        copyValue2(source, result, "certificate_num", "certificateNum");
        copyValue2(source, result, "import_certificate", "importCertificate");
        copyValue2(source, result, "commodity_inspection_num", "commodityInspectionNum");
        copyValue2(source, result, "engine_num", "engineNum");
        copyValue2(source, result, "vehicle_identification_code", "vehicleIdentificationCode");
        copyValue2(source, result, "over_tax_code", "overTaxCode");
        copyValue2(source, result, "tax_authority_code", "taxAuthorityCode");
        copyValue2(source, result, "tax_authority_name", "taxAuthorityName");
        copyValue2(source, result, "tax_rate", "taxRate");
        copyValue2(source, result, "total_ton", "totalTon");
        copyValue2(source, result, "limite_people", "limitePeople");

        copyValue2(source, result, "proxy_mark", "proxyMark");
        copyValue2(source, result, "drawer",     "drawer");
        copyValue2(source, result, "type",       "type");

        copyValue2(source, result, "goods_code",         "goodsCode");
        copyValue2(source, result, "recipient",          "recipient");
        copyValue2(source, result, "preferential_policy", "preferentialPolicy");
        copyValue2(source, result, "zerotaxrate_flag",    "zeroTaxRateFlag");
    }

    /**
     * The configuration holds a comma-separated list of source keys. With "a,b" and a source
     * holding only a=1, the result gets CustomFieldValue {"a":1}.
     */
    private static void converCustomFieldValue(JSONObject source, JSONObject result){
        //自定义字段
        String cusFields = RimConfigUtils.getConfig("rim_invoice_import", "cus_fields");
        if(!StringUtils.isEmpty(cusFields)){
            JSONObject customMap = new JSONObject();
            String[] fields = cusFields.split(",");
            for (String field : fields) {
                // Custom values are copied as they are, without the trimming the copy helpers
                // apply.
                Object val = source.get(field);
                if(val != null){
                    customMap.put(field, source.get(field));
                }
            }
            // The nested object is added only when at least one listed field had a value.
            if(!customMap.isEmpty()){
                result.put("CustomFieldValue", customMap);
            }
        }
    }

    private static void converTrainEleField(JSONObject source, JSONObject result) {
        // Direct puts write the key even when the source value is null. copyValue2 calls further
        // down then overwrite some of them when a non-null alternative exists.
        result.put("id_number", source.get("customerIdentityNum"));
        result.put("seller_deposit_bank_acc",source.get("sellerDepositBankAndAccountNum"));
        result.put("seller_addr_phone_num",source.get("sellerAddressPhoneNum"));
        result.put("seller_unif_soc_cre_code",source.get("sellerUnifiedSocialCreditCode"));
        result.put("seller_name",source.get("sellerName"));
        result.put("purc_deposit_bank_acc",source.get("purchaserDepositBankAccNum"));
        result.put("purchaser_addr_phone_num",source.get("purchaserAddressPhoneNum"));
        result.put("purch_unifie_soc_cre_code",source.get("purchaserUnifiedSocialCreditCode"));
        result.put("purchaser_name",source.get("purchaserName"));
        result.put("air_condi_characteristics",source.get("airConditCharacteristics"));
        result.put("seat",source.get("seatNo"));
        result.put("carriage",source.get("carriage"));
        result.put("departure_time",source.get("departureTime"));

        result.put("destin_station_phonics",source.get("destinationStationPhonics"));
        result.put("departure_station_phonics",source.get("departureStationPhonics"));
        result.put("original_invoice_no",source.get("originalInvoiceNo"));
        result.put("ele_ticket_number",source.get("eleTicketNumber"));

        // Reads totalTaxAmount, then taxAmount, and keeps the last non-null value.
        copyValue2(source, result, "tax_amount", "totalTaxAmount", "taxAmount");
        copyValue2(source, result, "tax_rate", "taxRate");
        copyValue2(source, result, "passenger_name", "passengerName");
        copyValue2(source, result, "detail_amount", "invoiceAmount");
        copyValue2(source, result, "seat_level", "seatLevel", "seat", "seatgrade");
        copyValue2(source, result, "invoice_date", "invoiceDate", "issueDate");
        copyValue2(source, result, "issue_date", "issueDate", "invoiceDate");
        copyValue2(source, result, "business_type", "businessType", "typeOfBusiness");
        copyValue2(source, result, "departure_station", "departureStation", "stationGetOn");
        copyValue2(source, result, "destination_station", "destinationStation", "stationGetOff");
        copyValue2(source, result, "train_num", "trainNum");
        copyValue2(source, result, "travel_date", "trainTime", "carrierDate");
        // Overrides the id_number set at the top when idNumber or customerIdentityNum has a value.
        copyValue2(source, result, "id_number", "idNumber", "customerIdentityNum");
        // Replaces the purchaser credit code put earlier whenever buyerTaxNo is present.
        copyValue2(source, result, "purch_unifie_soc_cre_code", "buyerTaxNo");
        copyValue2(source, result, "buyer_tax_no", "buyerTaxNo");
        copyValue2(source, result, "purchaser_name", "buyerName");
        copyValue2(source, result, "buyer_name", "buyerName");
        copyValue2(source, result, "seller_unif_soc_cre_code", "salerTaxNo");
        copyValue2(source, result, "saler_tax_no", "salerTaxNo");
        copyValue2(source, result, "seller_name", "salerName");
        copyValue2(source, result, "saler_name", "salerName");
    }

    /**
     * Same pattern as the train mapper: direct puts first, then copyValue2 overrides that keep the
     * last non-null key.
     */
    private static void converAirEleField(JSONObject source, JSONObject result) {

        result.put("international_flag",source.get("internationalFlag"));
        copyValue2(source, result, "gp_order_no", "gpOrderNo", "numberOfGpOrder");
        result.put("customer_name",source.get("customerName"));
        result.put("customer_identity_num",source.get("customerIdentityNum"));
        result.put("place_of_departure",source.get("placeOfDeparture"));
        result.put("destination",source.get("destination"));
        result.put("flight_num",source.get("flightNum"));
        result.put("seat_grade",source.get("seatGrade"));
        result.put("carrier_date",source.get("carrierDate"));
        result.put("carrier",source.get("carrier"));
        result.put("air_time",source.get("airTime"));
        result.put("fare_basis",source.get("fareBasis"));
        result.put("free_bag_allowance",source.get("freeBaggageAllowance"));
        result.put("fuel_surcharge",source.get("fuelSurcharge"));
        result.put("airport_construction_fee",source.get("airportConstructionFee"));
        result.put("other_total_tax_amount",source.get("otherTotalTaxAmount"));
        result.put("electronic_ticket_num",source.get("electronicTicketNum"));
        result.put("insurance_premium",source.get("insurancePremium"));
        result.put("fillingUnit",source.get("filling_unit"));
        result.put("endorsement",source.get("endorsement"));
        result.put("ticket_price",source.get("ticketPrice"));
        result.put("verification_code",source.get("verificationCode"));

        copyValue2(source, result, "tax_rate", "taxRate");
        copyValue2(source, result, "issue_date", "issueDate", "invoiceDate");
        copyValue2(source, result, "invoice_date", "invoiceDate", "issueDate");
        copyValue2(source, result, "tax_amount", "totalTaxAmount", "taxAmount");
        // Both buyer-tax keys draw on the same three sources, so they end up equal unless neither
        // source has a value.
        copyValue2(source, result, "pur_unified_cre_code", "unifiedSocialCreditCodeOfPurchaser", "buyerTaxNo", "purUnifiedCreCode");
        copyValue2(source, result, "buyer_tax_no", "unifiedSocialCreditCodeOfPurchaser", "buyerTaxNo", "purUnifiedCreCode");
        copyValue2(source, result, "purchaser_name", "buyerName", "purchaserName");
        copyValue2(source, result, "seller_name", "salerName");
        copyValue2(source, result, "saler_name", "salerName");
        // Overwrites the carrier_date put above only when carrieDate is set.
        copyValue2(source, result, "carrier_date", "carrieDate");
    }

    /**
     * 取发票文件资源字段清洗
     * @param source
     * @param result
     */
    private static void converFileValue(JSONObject source, JSONObject result) {
        // The snapshot link may come from snapshotUrl or imageUrl. Setting it marks the original
        // type as "2".
        String snapshotUrl = CommonUtils.getJsonValue(source,String.class, "snapshotUrl","imageUrl");
        if(StringUtils.isNotEmpty(snapshotUrl)){
            result.put("snapshot_url",snapshotUrl);
            result.put("original_type","2");
        }
        String pdfurl = CommonUtils.getJsonValue(source,String.class, "pdfurl","pdfUrl");
        // A PDF link, checked second, overwrites original_type with "1", so a payload with both
        // links ends as "1".
        if(StringUtils.isNotEmpty(pdfurl)){
            result.put("pdf_url",pdfurl);
            result.put("original_type","1");
        }

        //兼容新的发票文件原始值
        String downloadUrl = CommonUtils.getJsonValue(source,String.class, "downloadUrl");
        String fileName = CommonUtils.getJsonValue(source,String.class, "fileName");
        // original_filename is written even when fileName is missing.
        result.put("original_filename",fileName);
        String fileType = CommonUtils.getJsonValue(source,String.class, "fileType");

        // downloadUrl applies only when fileType matches one of the three cases below. Any other
        // type leaves the download link unmapped.
        if(StringUtils.isNotEmpty(downloadUrl)){
            //兼容4,ofd  类型发票文件
            if("4".equals(fileType) || "ofd".equalsIgnoreCase(fileType)){
                result.put("original_type","4");
                result.put("ofd_url",downloadUrl);
            }
            if("1".equals(fileType) || "pdf".equalsIgnoreCase(fileType) ){
                result.put("original_type","1");
                result.put("pdf_url",downloadUrl);
            }
            // 类型存在2/jpg/png
            if("2".equals(fileType) || FileUtils.isImage(fileType)){
                result.put("original_type","2");
                result.put("image_url",downloadUrl);
                //预览url优先取snapshotUrl
                if(StringUtils.isEmpty(snapshotUrl)) {
                    result.put("snapshot_url", downloadUrl);
                }
            }
        }

        String rotationAngle = CommonUtils.getJsonValue(source,String.class, "rotationAngle");
        if(StringUtils.isNotEmpty(rotationAngle)){
            // The angle arrives as a string and is converted to a decimal before storing.
            result.put("rotation_angle", BigDecimalUtil.transDecimal(rotationAngle));
        }
        String region = CommonUtils.getJsonValue(source,String.class, "region");
        if(StringUtils.isNotEmpty(region)){
            result.put("region", region);
        }
        String pixel = CommonUtils.getJsonValue(source,String.class, "pixel");
        if(StringUtils.isNotEmpty(pixel)){
            result.put("pixel", pixel);
        }

    }

    /**
     * Code and number, plus total and date through converDateAndAmount.
     */
    private static void converHead(JSONObject source, JSONObject result) {
        copyValue(source,result,"invoiceCode","invoice_code");
        copyValue(source, result, "invoiceNo", "invoice_no");
        converDateAndAmount(source, result);
    }

    private static void converDateAndAmount(JSONObject source, JSONObject result) {
        copyValue(source,result,"totalAmount","total_amount");
        copyValue(source,result,"invoiceDate", "invoice_date");
    }

    private static void convertOriginalState(JSONObject source, JSONObject result) {
        copyValue(source, result, "originalState", "original_state");
    }

    private static void convertSeatGrade(JSONObject source, JSONObject result) {
        copyValue(source,result,"seatGrade","seat_grade");
    }

    private static void convertTaxAndName(JSONObject source, JSONObject result) {
        copyValue(source, result, "salerName", "saler_name");
        copyValue(source, result, "salerTaxNo", "saler_tax_no");
        copyValue(source, result, "buyerName", "buyer_name");
        convertBuyerTaxNo(source, result);
    }

    private static void convertBuyerTaxNo(JSONObject source, JSONObject result) {
        copyValue(source, result, "buyerTaxNo", "buyer_tax_no");
    }

    /**
     * Also copies resource, which conver copies once more at the end.
     */
    private static void convertOrg(JSONObject source, JSONObject result) {
        copyValue(source,result,"resource","resource");

        copyValue(source,result,"org","org");
        copyValue(source,result,"tax_org","tax_org");
    }

    /**
     * Airport fee, fuel surcharge and premium for old-style air tickets.
     */
    private static void convertAirOther(JSONObject source, JSONObject result) {
        copyValue(source, result, "airportConstructionFee", "airport_construction_fee");
        copyValue(source, result, "fuelSurcharge", "fuel_surcharge");
        copyValue(source, result, "insurancePremium", "insurance_premium");
    }

    /**
     * Transport deduction and effective tax amount are the deduction data shared by VAT and
     * transport types.
     */
    private static void convertTransportOffset(JSONObject source, JSONObject result) {
        copyValue(source,result,"transportDeduction","transport_deduction");
        copyValue(source, result, "effectiveTaxAmount", "effective_tax_amount");
    }
    
    private static void convertStationAndPassenger(JSONObject source, JSONObject result) {
        copyValue(source, result, "stationGetOn", "station_get_on");
        copyValue(source, result, "stationGetOff", "station_get_off");
        copyValue(source, result, "passengerName", "passenger_name");
    }

    /**
     * Deduction flag, purpose and non-deductible type, then the authentication fields and the tax
     * amount.
     */
    private static void convertInvoiceOffset(JSONObject source, JSONObject result) {
        copyValue(source,result,"deductionFlag","deduction_flag");
        copyValue(source,result,"deductionPurpose","deduction_purpose");
        copyValue(source,result,"notDeductibleType","not_deductible_type");

        // 兼容旧键 authenticateTlag，authenticateFlag 有值时覆盖
        copyValue(source, result, "authenticateTlag", "authenticate_flag");
        // The second copy runs last, so authenticateFlag wins whenever both keys have values.
        copyValue(source, result, "authenticateFlag", "authenticate_flag");
        //选择所属期
        copyValue(source, result, "selectTime", "select_time");

        //认证所属期
        copyValue(source, result, "authenticateTime", "authenticate_time");

        //税额
        convertTaxAmount(source, result);
    }

    private static void convertTaxAmount(JSONObject source, JSONObject result) {
        copyValue(source,result,"totalTaxAmount","total_tax_amount");
        //税款所属期
        copyValue(source, result, "taxPeriod", "tax_period");
    }

    /**
     * needClear is always set to true. items is added only when the source list has entries, so an
     * empty or missing list leaves the key out.
     */
    private static void convertItems(JSONObject source, JSONObject result) {
        JSONArray oldItems = source.getJSONArray("items");
        JSONArray newItems = new JSONArray();
        result.put("needClear", Boolean.TRUE);
        if(null != oldItems && !oldItems.isEmpty()) {
            // The array goes into result before it is filled; it is the same object, so the items
            // added below still appear there.
            result.put("items", newItems);
            for (int i = 0; i < oldItems.size(); i++) {
                // Each line item becomes a new object with snake_case keys; fields missing from an
                // item are left out.
                JSONObject oldItem = oldItems.getJSONObject(i);
                JSONObject newItem = new JSONObject();
                newItems.add(newItem);
                copyValue(oldItem, newItem, "goodsName", "goods_name");
                copyValue(oldItem, newItem, "specModel", "spec_model");
                copyValue(oldItem, newItem, "unit", "unit");
                copyValue(oldItem, newItem, "num", "num");
                copyValue(oldItem, newItem, "unitPrice", "unit_price");

                copyValue(oldItem, newItem, "detailAmount", "detail_amount");
                copyValue(oldItem, newItem, "taxRate", "tax_rate");
                copyValue(oldItem, newItem, "taxAmount", "tax_amount");
                copyValue(oldItem, newItem, "goodsCode", "goods_code");
                copyValue(oldItem, newItem, "vehPlate", "veh_plate");
                copyValue(oldItem, newItem, "startDate", "start_date");
                copyValue(oldItem, newItem, "endDate", "end_date");
            }
        }
    }

    /**
     * Keys are copied under their own names, since they are already in snake_case form.
     */
    private static void convertExpense(JSONObject source, JSONObject result) {
        copyValue(source, result, "expense_num", "expense_num");
        copyValue(source, result, "expense_status", "expense_status");
    }

    private static void convertVouch(JSONObject source, JSONObject result) {
        copyValue(source, result, "account_date", "account_date");
        copyValue(source, result, "vouch_no", "vouch_no");
    }

    @Deprecated
    private static void copyValue(JSONObject source, JSONObject result,String sourceKey,String resultKey)  {
        Object sourceValue = source.get(sourceKey);
        if(!Objects.isNull(sourceValue)){
            if(sourceValue instanceof String){
                sourceValue = ((String)sourceValue).trim();
            }
            result.put(resultKey,sourceValue);
        }
    }

    // 依次取所有源键，后面有值的键覆盖前面的
    private static void copyValue2(JSONObject source, JSONObject result,String resultKey, String... sourceKeys)  {
        // The last source key with a non-null value wins. For keys (a, b) with a="x" and b=null,
        // the result is "x"; with b="y" as well, it is "y".
        for (String sourceKey: sourceKeys) {
            Object sourceValue = source.get(sourceKey);
            if(!Objects.isNull(sourceValue)){
                if(sourceValue instanceof String){
                    sourceValue = ((String)sourceValue).trim();
                }
                result.put(resultKey,sourceValue);
            }
        }
    }


    /**
     * Returns an empty string for null input. Otherwise it returns the code and number joined by a
     * hyphen, or the number alone when the code is blank. Code "1234567890" with number "12345678"
     * gives "1234567890-12345678".
     */
    public static String getBillNo(JSONObject invoiceJson){
        if(invoiceJson == null){
            return "";
        }
        String billno;
        String invoiceCode=invoiceJson.getString("invoiceCode");
        if(StringUtils.isNotBlank(invoiceCode)){
            billno = invoiceCode+"-"+invoiceJson.getString("invoiceNo");
        }else{
            billno=invoiceJson.getString("invoiceNo");
        }
        // Longer values are cut to their first 36 characters; a null number with a blank code
        // returns null.
        if(billno != null && billno.length() > 36){
            billno = billno.substring(0,36);
        }
        return billno;
    }
}
