/*
 * Imports Excel rows of one invoice type. The constructor picks that type's InvoiceSaveService and
 * fails with MsgException if there is none. Each row arrives as a JSONObject keyed by column
 * names. toInvoiceJson turns it into camel-case invoice data, and both the existence check and the
 * save use that conversion. fillDefaultInvoice writes computed tax values into the same row
 * object, so it must run before save for them to be stored. save reloads the saved invoice,
 * converts it and returns it.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Excel 导入的发票保存：Excel 模板的列即发票表字段（如 invoice_code、total_amount），
 * 转为发票信息后按发票种类的保存服务入库，返回与发票查询相同结构的结果。
 */
public class ExcelInvoiceSaveService {

    /**
     * 导入过程使用的控制字段，不属于发票
     */
    private static final Set<String> CONTROL_KEYS = new HashSet<>(Arrays.asList("excel_all_invoice_import", "reason"));

    /**
     * Drives the choice of save service, entity, converter and tax rules, and is written into
     * every invoice JSON.
     */
    private final Long invoiceType;

    private final InvoiceSaveService saveService;

    public ExcelInvoiceSaveService(Long invoiceType) {
        this.invoiceType = invoiceType;
        // The service is looked up by the type's string form. A null lookup is rejected at once,
        // so the other methods never see a null service.
        this.saveService = InvoiceSaveService.newInstance(String.valueOf(invoiceType));
        if (saveService == null) {
            throw new MsgException(String.format(ResManager.loadKDString("不支持的发票类型：%1$s", "ExcelInvoiceSaveService_0",
                    "imc-rim-common"), invoiceType));
        }
    }

    /**
     * 发票已存在时不允许导入
     */
    public void checkInvoiceExist(JSONObject fieldObject) {
        // The check uses the same conversion as save, so it sees the same keys the save would
        // store.
        if (saveService.checkInvoiceExists(toInvoiceJson(fieldObject))) {
            throw new MsgException(ResManager.loadKDString("发票已存在", "ExcelInvoiceSaveService_1", "imc-rim-common"));
        }
    }

    /**
     * 机票、火车票按开票日期计算可抵扣税额和税率
     */
    public JSONObject fillDefaultInvoice(JSONObject fieldObject) {
        // A missing or unparsable invoice date returns the row unchanged, with no tax computed.
        Date invoiceDate = toDate(fieldObject.get("invoice_date"));
        if (invoiceDate == null) {
            return fieldObject;
        }
        BigDecimal totalTaxAmount = null;
        // Only air and train types compute a tax amount. For any other type totalTaxAmount stays
        // null and nothing is added.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate,
                    BigDecimalUtil.transDecimal(fieldObject.get("invoice_amount")),
                    BigDecimalUtil.transDecimal(fieldObject.get("fuel_surcharge")), fieldObject.getString("customer_name"),
                    BigDecimalUtil.transDecimal(fieldObject.get("other_amount")),
                    BigDecimalUtil.transDecimal(fieldObject.get("total_amount")),
                    BigDecimalUtil.transDecimal(fieldObject.get("airport_construction_fee")),
                    fieldObject.getString("place_of_departure"), fieldObject.getString("destination"));
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(invoiceDate,
                    BigDecimalUtil.transDecimal(fieldObject.get("total_amount")), fieldObject.getString("passenger_name"),
                    fieldObject.getString("customer_id_no"), fieldObject.getString("station_get_on"),
                    fieldObject.getString("station_get_off"), fieldObject.getString("business_type"));
        }
        if (totalTaxAmount != null) {
            // Values are put under column names. toInvoiceJson later turns total_tax_amount into
            // totalTaxAmount and tax_rate into taxRate.
            fieldObject.put("total_tax_amount", totalTaxAmount);
            fieldObject.put("tax_rate", DeductionUtils.taxRateByInvoiceDateAndInvoiceType(invoiceDate, invoiceType));
        }
        return fieldObject;
    }

    /**
     * 保存一行导入数据
     */
    public JSONObject save(JSONObject fieldObject) {
        JSONObject invoiceJson = toInvoiceJson(fieldObject);
        // The save result supplies the body id, the main id and the serial number used below.
        InvoiceSaveResult saveResult = saveService.save(invoiceJson);

        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // The body comes from the type's own entity and the main record from rim_invoice. Both are
        // merged into one map before conversion.
        DynamicObject body = BusinessDataServiceHelper.loadSingle(saveResult.getInvoiceId(), entity);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(saveResult.getMainId(), "rim_invoice");
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(body);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(main);
        Map<String, Object> invoiceMap = InvoiceConvertService.putAll(bodyMap, mainMap);

        JSONObject result = InvoiceConvertService.newInstance(invoiceType).convert(invoiceMap);
        result.put("serialNo", saveResult.getSerialNo());
        result.put("mainId", saveResult.getMainId());
        // The invoice code and number fall back to the imported values when conversion leaves them
        // empty.
        result.put("invoiceCode", StringUtils.defaultIfEmpty(result.getString("invoiceCode"), invoiceJson.getString("invoiceCode")));
        result.put("invoiceNo", StringUtils.defaultIfEmpty(result.getString("invoiceNo"), invoiceJson.getString("invoiceNo")));
        return result;
    }

    /**
     * Excel 字段（表字段名）转为发票信息（驼峰命名），如 total_tax_amount 转为 totalTaxAmount
     */
    private JSONObject toInvoiceJson(JSONObject fieldObject) {
        JSONObject invoiceJson = new JSONObject();
        for (Map.Entry<String, Object> entry : fieldObject.entrySet()) {
            String key = entry.getKey();
            // Control columns are dropped, and every other column is copied under its camel-case
            // key.
            if (CONTROL_KEYS.contains(key)) {
                continue;
            }
            Object value = entry.getValue();
            // Item rows get their keys converted too, with values unchanged. An items value that
            // is not an array is copied as it is.
            if ("items".equals(key) && value instanceof JSONArray) {
                JSONArray items = new JSONArray();
                JSONArray fieldItems = (JSONArray) value;
                for (int i = 0; i < fieldItems.size(); i++) {
                    JSONObject fieldItem = fieldItems.getJSONObject(i);
                    JSONObject item = new JSONObject();
                    for (Map.Entry<String, Object> itemEntry : fieldItem.entrySet()) {
                        item.put(toCamel(itemEntry.getKey()), itemEntry.getValue());
                    }
                    items.add(item);
                }
                value = items;
            }
            invoiceJson.put(toCamel(key), value);
        }
        // Excel dates are usually given as yyyyMMdd text.
        for (String dateKey : new String[]{"invoiceDate", "travelDate", "issueDate"}) {
            Date date = toDate(invoiceJson.get(dateKey));
            if (date != null) {
                invoiceJson.put(dateKey, date);
            }
        }
        // The service's own type overwrites any column with the same name.
        invoiceJson.put("invoiceType", invoiceType);
        // Column names that differ from the invoice keys the save services read.
        putIfAbsent(invoiceJson, "etaxInvoiceNo", invoiceJson.get("electronicNo"));
        putIfAbsent(invoiceJson, "org_id", fieldObject.get("org"));
        putIfAbsent(invoiceJson, "collect_type", fieldObject.get("collect_type"));
        putIfAbsent(invoiceJson, "customerIdentityNum", invoiceJson.get("customerIdNo"));
        putIfAbsent(invoiceJson, "printingSequenceNo", invoiceJson.get("sequenceNo"));
        // An empty check status defaults to "1".
        if (StringUtils.isEmpty(invoiceJson.getString("checkStatus"))) {
            invoiceJson.put("checkStatus", "1");
        }
        return invoiceJson;
    }

    /**
     * A null value never replaces anything, and an existing non-empty value always wins.
     */
    private static void putIfAbsent(JSONObject json, String key, Object value) {
        if (value != null && StringUtils.isEmpty(json.getString(key))) {
            json.put(key, value);
        }
    }

    /**
     * An underscore upper-cases the next character, except before the first kept character. For
     * example, invoice_code becomes invoiceCode, _a_b becomes aB, and a trailing underscore is
     * dropped. Keys without an underscore, such as invoiceCode, come back unchanged.
     */
    private static String toCamel(String key) {
        if (key.indexOf('_') < 0) {
            return key;
        }
        StringBuilder sb = new StringBuilder(key.length());
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Date values pass through and blank text gives null. Exactly eight digits are parsed as
     * yyyyMMdd; any other text uses DateUtils.YYYY_MM_DD.
     */
    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            return DateUtils.stringToDate(str, str.matches("\\d{8}") ? "yyyyMMdd" : DateUtils.YYYY_MM_DD);
        } catch (IllegalArgumentException e) {
            return null; // not a date: the value stays as it is
        }
    }
}
