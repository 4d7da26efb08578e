/*
 * Holds the constants, status codes and helpers for the invoice tick-and-certify flow.
 * createRecordedParamNew turns invoice records into request parameters, one JSON invoice per
 * record via createRecordedSingle, grouped by buyer tax number. After a response arrives,
 * dealInvoiceSuccess or saveRecordedLog writes a select log and one ledger row per returned
 * invoice. In the same transaction, saveRecordedLog calls batchUpateInvoiceMain to move successful
 * invoices to status 11 on both the rim_invoice header and the type-specific invoice entity.
 * checkEleNo validates the length of electronic invoice numbers before entry.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 勾选认证常量类
 **/
public class RecordedConstant {

    /**
     * Entity or form key for the tick-and-certify page.
     */
    public static final String RIM_RECORDED = "rim_recorded";

    /**
     * Page-cache keys for the login loop; removeLoopLoginCache clears the first four, but not
     * RECORDED_ETAX_CALLBACK.
     */
    public static final String CACHE_RECORDED_KEY_TAX_NO = "recorded_taxno";

    public static final String CACHE_RECORDED_LOGIN_TAX_NO = "recorded_login_taxno";

    public static final String CACHE_OPERATION_RESULT = "operation_result";

    public static final String CACHE_RECORDED_TITLE = "recorded_title";

    public static final String RECORDED_ETAX_CALLBACK = "recorded_etax_callback";

    /**
     * Logs the NumberFormatException caught in createRecordedSingle and failures while saving logs
     * or ledger rows in saveRecordedLog.
     */
    private static Log logger = LogFactory.getLog(RecordedConstant.class);

    /** 操作类型 */
    public static final String OPERATE_TYPE = "operateType";

    /** 报销报账用途 */
    public static final String NEXT_ENTRY_MARK_STATUS = "nextEntryMarkStatus";

    /** 勾选状态 */
    public static final String TAX_RECORDED_STATUS = "tax_recorded_status";
    
    /** 空 */
    public static final String TAX_RECORDED_STATUS_empty = " ";
    
    /** 未勾选 */
    public static final String TAX_RECORDED_STATUS_01 = "01";
    
    /** 待认证 */
    public static final String TAX_RECORDED_STATUS_11 = "11";

    /** 已勾选 */
    public static final String TAX_RECORDED_STATUS_02 = "02";

    /** 已变更 */
    public static final String TAX_RECORDED_STATUS_03 = "03";

    /** 勾选取消 */
    public static final String TAX_RECORDED_STATUS_06 = "06";
    
    
    /** 已勾选的状态 */
    public static String[] getRecordedStatus() {
        // Returns a new array on each call, so a caller may change it without affecting others.
        // Status 11 counts as ticked here, even though its label is pending certification.
        return new String[]{TAX_RECORDED_STATUS_11, TAX_RECORDED_STATUS_02, TAX_RECORDED_STATUS_03, TAX_RECORDED_STATUS_06};
    } 
    
    /** 未勾选的状态 */
    public static String[] getNotRecordedStatus() {
        // The single-space value is included so that records whose status is stored as a blank
        // still match a "not ticked" filter.
        return new String[]{TAX_RECORDED_STATUS_empty, TAX_RECORDED_STATUS_01};
    } 
    
    /** 勾选用途 */
    public static final String TAX_RECORDED_PURPOSE = "tax_recorded_purpose";

    /** 抵扣用途 */
    public static final String TAX_RECORDED_PURPOSE_02 = "02";

    /** 报销用途 */
    public static final String TAX_RECORDED_PURPOSE_03 = "03";

    /** 勾选所属期 */
    public static final String TAX_RECORDED_TIME = "tax_recorded_time";

    /** 实际所属期 */
    public static final String TAX_RECORDED_PERIOD = "tax_recorded_period";

    /** 修改类型 */
    public static final String TAX_OPERATE_UPDATE_TYPE = "update_type";

    /** 修改所属期 */
    public static final String UPDATE_TYPE_TIME = "update_time";

    /** 修改用途 */
    public static final String UPDATE_TYPE_PURPOSE = "update_purpose";

    /** 同时修改所属期和用途 */
    public static final String UPDATE_TYPE_TIME_PURPOSE = "update_time_purpose";

    /** 自动勾选所属期1：跟随入账日。2：跟随系统日期 */
    public static final String AUTO_RECORD_TIME_TYPE_1 = "1";

    /**
     * Any value other than "1" leads createRecordedSingle to use the current system date.
     */
    public static final String AUTO_RECORD_TIME_TYPE_2 = "2";
   
    /** 所属期正则  */    
    private static final String DATE_FORMAT_REGEX_PERIOD="^\\d{4}(0[1-9]|1[0-2])$";
    
    /** 勾选日期正则  */ 
    private static final String DATE_FORMAT_REGEX_TIME="^\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])$";

    /**
     * Comma-separated select list that covers every column createRecordedSingle reads from an
     * invoice record.
     */
    public static final String RECORDED_QUERY_FEILDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date";
    
    /**
     * Clears the four login-loop cache entries so that a new login starts without the tax number,
     * title or result of the previous one.
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        pageCache.remove(RecordedConstant.CACHE_RECORDED_KEY_TAX_NO);
        pageCache.remove(RecordedConstant.CACHE_RECORDED_LOGIN_TAX_NO);
        pageCache.remove(RecordedConstant.CACHE_OPERATION_RESULT);
        pageCache.remove(RecordedConstant.CACHE_RECORDED_TITLE);
    }
    
    /**
     * Wraps a single response in a one-element list and indexes its "invoices" array by code plus
     * number, so saveRecordedLog can find the request data behind each returned invoice.
     */
    public void dealInvoiceSuccess(JSONObject result, String type) {
        if (result == null) {
            return;
        }
        List<JSONObject> resultList = new ArrayList<>(1);
        resultList.add(result);
        // The response must carry an "invoices" list, because the stream below is built on it
        // directly.
        List<JSONObject> list = (List<JSONObject>) result.get("invoices");
        // Key: 发票代码 + 发票号码
        Map<String, JSONObject> map = list.stream()
                .collect(Collectors.toMap(k -> {
                    String invoiceCode = k.getString("invoiceCode");
                    String invoiceNo = k.getString("invoiceNo");
                    return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                }, v -> v, (k1, k2) -> k2));
        // 保存日志
        saveRecordedLog(resultList, map, type);
    }
    
    /**
     * 组装勾选请求参数，按购方税号分组
     */
    public static JSONObject createRecordedParamNew(DynamicObjectCollection invoiceCollection, String opereateType, String billType, DynamicObject autoRecordedConfig) {
        // An empty or null collection yields null rather than an empty object, so callers must
        // null-check.
        if (null == invoiceCollection || invoiceCollection.size() <= 0) {
            return null;
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject dynamicObject : invoiceCollection) {
            // Records that fail number parsing come back as null from createRecordedSingle and are
            // dropped here.
            JSONObject recordedParam = createRecordedSingle(dynamicObject, opereateType, null, autoRecordedConfig);
            if (recordedParam != null) {
                invoices.add(recordedParam);
            }
        }
        // The result maps each buyer tax number to an object with billType, opereateType and an
        // "invoices" array. For example, three invoices from two buyers give two keys, one holding
        // two invoices and the other holding one.
        if (CollectionUtils.isNotEmpty(invoices)) {
            JSONObject cache = new JSONObject();
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    // key：购方税号
                    String taxNo = invoice.getString("buyerTaxNo");
                    if (null == taxNo) {
                        invoice.put("buyerTaxNo", "");
                    }
                    // Reuses the group already started for this tax number, so invoices from the
                    // same buyer collect in one request.
                    JSONObject recordedConfig = (JSONObject) cache.getOrDefault(taxNo, new JSONObject());
                    // The first invoice of a group fixes billType; later ones only append to the
                    // array.
                    if (StringUtils.isBlank(recordedConfig.getString("billType"))) {
                        recordedConfig.put("billType", billType);
                    }
                    JSONArray invoicesArray = (JSONArray) recordedConfig.getOrDefault("invoices", new JSONArray());
                    invoicesArray.add(invoice);
                    recordedConfig.put("invoices", invoicesArray);
                    recordedConfig.put("opereateType", opereateType);
                    cache.put(taxNo, recordedConfig);
                }
            }
            return cache;
        }
        return null;
    }
    
    /**
     * Builds the request JSON for one invoice. Values from requestParam (recordedTime,
     * recordedPeriod, nextEntryMarkStatus) are taken only when requestParam is given. If
     * autoRecordedConfig is present, it overrides the purpose and decides the date handling. A
     * NumberFormatException anywhere in the block is logged and turns the result into null.
     */
    public static JSONObject createRecordedSingle(DynamicObject invoice, String opereateType, JSONObject requestParam, DynamicObject autoRecordedConfig) {
        String recordedTime = requestParam != null ? requestParam.getString("recordedTime") : null;
        String recordedPeriod = requestParam != null ? requestParam.getString("recordedPeriod") : null;
        String nextEntryMarkStatusApi = requestParam != null ? requestParam.getString("nextEntryMarkStatus") : null;
        String autoRecordTimeType = null;
        // In automatic mode, the purpose defaults to "02" (deduction) and the date rule defaults
        // to "1" (account date) when the config fields are blank. This replaces any purpose passed
        // in requestParam.
        if (autoRecordedConfig != null) {
            String taxRecordedPurposeAuto = autoRecordedConfig.getString(TAX_RECORDED_PURPOSE);
            nextEntryMarkStatusApi= StringUtils.isNotBlank(taxRecordedPurposeAuto) ? taxRecordedPurposeAuto : TAX_RECORDED_PURPOSE_02;
            String taxRecordedTimeAuto = autoRecordedConfig.getString("tax_recorded_time");
            autoRecordTimeType = StringUtils.isNotBlank(taxRecordedTimeAuto) ? taxRecordedTimeAuto : AUTO_RECORD_TIME_TYPE_1;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("id",invoice.get("id"));
            param.put("serialNo",invoice.getString("serial_no"));
            // The org is sent as a long id, not as the referenced object.
            param.put("org", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
            // buyer_tax_no 为空时传空串
            if (StringUtils.isBlank(invoice.getString("buyer_tax_no"))) {
                param.put("buyerTaxNo","");
            } else {
                param.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
            }
            param.put("salerName", invoice.getString("saler_name"));
            param.put("salerTaxNo", invoice.getString("saler_tax_no"));
            
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            // The invoice type id is converted to the numeric type code of the external interface.
            // saveRecordedLog later converts it back with getInvoiceTypeByAwsType.
            param.put("invoiceType",InputInvoiceTypeEnum.getAwsType(invoiceType));
            param.put("invoiceCode",invoice.getString("invoice_code"));
            param.put("etaxInvoiceNo",invoice.getString("electronic_no"));
            param.put("invoiceNo",invoice.getString("invoice_no"));
            param.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"),"yyyy-MM-dd HH:mm:ss"));
            String invoiceAmount = "0.00";
            String totalTaxAmount = "0.00";
            // Null or zero amounts stay "0.00". Other amounts are rounded half-up to two places,
            // so 12.345 becomes "12.35" and 7 becomes "7.00".
            if (null != invoice.get("invoice_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("invoice_amount"))) != 0) {
                invoiceAmount = String.valueOf(BigDecimalUtil.transDecimal(invoice.get("invoice_amount")).setScale(2, RoundingMode.HALF_UP));
            }
            if (null != invoice.get("total_tax_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"))) != 0) {
                totalTaxAmount = String.valueOf(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount")).setScale(2, RoundingMode.HALF_UP));
            }
            param.put("invoiceAmount", invoiceAmount);
            param.put("totalTaxAmount", totalTaxAmount);
                    
            // A blank invoice status is sent as 0. A non-numeric one throws NumberFormatException,
            // which makes the whole method return null.
            param.put("invoiceStatus", StringUtils.isNotBlank(invoice.getString("invoice_status")) ?  
                    Integer.parseInt(invoice.getString("invoice_status")) : 0);
            
                    
            // 1:-正常、2:疑点发票、3:异常凭证
            param.put("invoiceRiskLevel", convertInvoiceRiskLevel(invoice.getString("invoice_risk_level")));  // aw接口需要文本，不是数字
           
            // 发票已经被勾选过
            if (invoice.getDate("tax_recorded_time") != null) {
                // Existing tick date and period are copied first, so that later branches may
                // overwrite them.
                param.put("taxRecordedTime", DateUtils.format(invoice.getDate("tax_recorded_time"), "yyyy-MM-dd"));
            }
            
            // 发票已经被勾选过
            if (invoice.getDate("tax_recorded_period") != null) {
                param.put("taxRecordedPeriod", DateUtils.format(invoice.getDate("tax_recorded_period"), "yyyyMM"));
            }
            // A blank stored status counts as "01" (not ticked). This drives both hasRecorded and
            // whether page-entered dates are allowed.
            String preTaxRecordedStatus = invoice.getString(RecordedConstant.TAX_RECORDED_STATUS);
            if (StringUtils.isBlank(invoice.getString(RecordedConstant.TAX_RECORDED_STATUS))) {
                preTaxRecordedStatus = TAX_RECORDED_STATUS_01;
            }
            // hasRecorded is "0" only for not-ticked invoices; any other status, including 11 and
            // 06, gives "1".
            param.put("hasRecorded", TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus) ? "0" : "1");
            if (StringUtils.isNotBlank(recordedTime)) {
                try {
                    // recordedTime must have the yyyyMMdd shape with month 01–12 and day 01–31. It
                    // is reformatted to yyyy-MM-dd, but only for invoices that are not ticked or
                    // were cancelled; for other statuses, the stored date is kept.
                    if (Pattern.matches(DATE_FORMAT_REGEX_TIME, recordedTime)) {
                        // 页面修改勾选所属期
                        if (TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus)
                                || TAX_RECORDED_STATUS_06.equals(preTaxRecordedStatus)) {
                            param.put("taxRecordedTime", DateUtils.format(DateUtils
                                    .stringToDate(recordedTime, "yyyyMMdd"), "yyyy-MM-dd"));
                        }
                    } else {
                        // A bad format does not stop the build; dateRegError is set to "1" so the
                        // caller can reject the invoice.
                        param.put("dateRegError", "1");
                    }
                } catch (Exception e) {
                    // A parse failure from stringToDate is treated in the same way as a regex
                    // mismatch.
                    param.put("dateRegError", "1");
                }
            } 
            if (StringUtils.isNotBlank(recordedPeriod)) {
                // recordedPeriod must be six digits as yyyyMM with month 01–12. It is sent
                // unchanged, under the same status condition as recordedTime.
                if (Pattern.matches(DATE_FORMAT_REGEX_PERIOD, recordedPeriod)) {
                    // 页面修改勾选所属期
                    if (TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus)
                            || TAX_RECORDED_STATUS_06.equals(preTaxRecordedStatus)) {
                        param.put("taxRecordedPeriod", recordedPeriod);
                    }
                } else {
                    param.put("dateRegError", "1");
                }
            }
            // 自动勾选：按配置确定勾选日期和所属期
            if (StringUtils.isNotBlank(autoRecordTimeType)) {
                // Defaults to now. With rule "1", the account time replaces it when present; with
                // rule "2", it stays now.
                Date timeAutoRecord = new Date();
                if (AUTO_RECORD_TIME_TYPE_1.equals(autoRecordTimeType)) {
                    Date accountTime = invoice.getDate("account_time");
                    if (accountTime != null) {
                        timeAutoRecord = accountTime;
                    }
                }
                // 自动勾选日期
                param.put("taxRecordedTime", DateUtils.format(timeAutoRecord, "yyyy-MM-dd"));
                // 自动勾选所属期
                param.put("taxRecordedPeriod", DateUtils.format(timeAutoRecord, "yyyyMM"));
            }
            param.put("preTaxRecordedStatus", preTaxRecordedStatus);
            
            // 增值税发票的勾选变更、勾选撤销需要传原勾选状态及mxuuid、rzuuid
            if (InputInvoiceTypeEnum.isVatType(invoiceType)) {
                // 勾选变更、勾选撤销
                if ("recorded_update".equals(opereateType) || "recorded_revoke".equals(opereateType) ) {
                    param.put("entryMarkStatus", preTaxRecordedStatus);
                    String serialNo = invoice.getString("serial_no");
                    String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
                    QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                    // Finds the record by serial number in the entity for this invoice type, then
                    // loads the full object to read the uuid fields. If either lookup finds
                    // nothing, the uuids are left out.
                    DynamicObject idObject = QueryServiceHelper.queryOne(entityId,  "id", new QFilter[] {serialNOFilter});
                    if (idObject != null) {
                        DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                        if (invoiceDynamicObject != null) {
                            if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_mxuuid"))) {
                                param.put("mxuuid", invoiceDynamicObject.getString("recorded_mxuuid"));
                            }
                            if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_rzuuid"))) {
                                param.put("rzuuid", invoiceDynamicObject.getString("recorded_rzuuid"));
                            }
                        }
                    }
                }
            }
            // The purpose starts from the stored value (or an empty string when blank). It is
            // replaced by the API or automatic value when one is given, and a revoke always sends
            // "06".
            String nextEntryMarkStatus = invoice.getString(RecordedConstant.TAX_RECORDED_PURPOSE);
            if (StringUtils.isBlank(invoice.getString(RecordedConstant.TAX_RECORDED_PURPOSE))) {
                nextEntryMarkStatus = "";
            }
            
            // 指定了用途时以指定的为准
            if (StringUtils.isNotBlank(nextEntryMarkStatusApi)) {
                nextEntryMarkStatus = nextEntryMarkStatusApi;
            }
            // 取消勾选时用途传06
            param.put("nextEntryMarkStatus", "recorded_revoke".equals(opereateType) ? RecordedConstant.TAX_RECORDED_STATUS_06
                    : nextEntryMarkStatus);
            return param;
        } catch (NumberFormatException e) {
            logger.error("类型转换异常",e);
            return null;
        }
    }
    
    /**
     * Maps risk code "2" and "3" to their labels. Blank, "1" and any unknown code all give the
     * normal label.
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        if (StringUtils.isBlank(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return "正常";
        }
    }
    
    /**
     * Applies the tick fields to the rim_invoice header records with the given ids and to the
     * matching records in each type-specific invoice entity. A blank purpose or status leaves that
     * field unchanged. Time and period are written only when updateType is "update_time". When
     * updateType is "recorded_commit", records that already have a status are skipped.
     */
    public static void batchUpateInvoiceMain(List<Object> ids, String taxRecordedPurpose, Date taxRecordedTime, Date taxRecordedPeriod, String taxRecordedStatus, String updateType) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        String tenantNo = TenantUtils.getTenantNo();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        // Ids with no matching header are dropped by the load; if none match, nothing is written.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return;
        }
        List<DynamicObject> addDynamicObjects = new ArrayList<>(dynamicObjects.length);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Serial numbers are grouped by invoice type id, so each type entity is loaded with
            // one query.
            Map<Long, List<String>> typeMap = new HashMap<>(12);
            for (DynamicObject mainDynamicObject : dynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                
                // 勾选状态
                String taxRecordedStatusDB = mainDynamicObject.getString(RecordedConstant.TAX_RECORDED_STATUS);
                // 提交勾选时跳过已有勾选状态的发票
                if (StringUtils.isNotBlank(taxRecordedStatusDB) && "recorded_commit".equals(updateType)) {
                    continue;
                } else { // 勾选相关数据才修改
                   if (StringUtils.isNotBlank(taxRecordedPurpose)) {
                       mainDynamicObject.set("tax_recorded_purpose", taxRecordedPurpose);
                   }
                   if (StringUtils.isNotBlank(taxRecordedStatus)) {
                       mainDynamicObject.set("tax_recorded_status", taxRecordedStatus);
                   }
                   if (RecordedConstant.UPDATE_TYPE_TIME.equals(updateType)) {
                       mainDynamicObject.set("tax_recorded_time", taxRecordedTime);
                       mainDynamicObject.set("tax_recorded_period", taxRecordedPeriod);
                   }
                   addDynamicObjects.add(mainDynamicObject);
                }
            }
            // 事务
            try (TXHandle h = TX.required()){
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        // Body records are loaded by tenant and serial number, not by id.
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            if (bodyDynamicObject != null) {
                                // 勾选状态
                                String taxRecordedStatusDB = bodyDynamicObject.getString(RecordedConstant.TAX_RECORDED_STATUS);
                                // 提交勾选时跳过已有勾选状态的发票
                                if (StringUtils.isNotBlank(taxRecordedStatusDB) && "recorded_commit".equals(updateType)) {
                                    continue;
                                }
                                // 勾选相关数据才修改
                                if (StringUtils.isNotBlank(taxRecordedPurpose)) {
                                    bodyDynamicObject.set("tax_recorded_purpose", taxRecordedPurpose);
                                }
                                if (StringUtils.isNotBlank(taxRecordedStatus)) {
                                    bodyDynamicObject.set("tax_recorded_status", taxRecordedStatus);
                                }
                                if (RecordedConstant.UPDATE_TYPE_TIME.equals(updateType)) {
                                    bodyDynamicObject.set("tax_recorded_time", taxRecordedTime);
                                    bodyDynamicObject.set("tax_recorded_period", taxRecordedPeriod);
                                }
                            }
                        }
                        // Each type group is saved after its records are changed; the headers are
                        // saved last, after all groups.
                        SaveServiceHelper.save(invoiceList);
                    }
                    SaveServiceHelper.save(addDynamicObjects.toArray(new DynamicObject[addDynamicObjects.size()]));
                } catch (Throwable e1) {
                    h.markRollback();
                    throw e1;
                }
            }
        }
    }

    
    /**
     * 保存 selectLog 和 selectAccount
     * 
     * @param resultList
     */
    public void saveRecordedLog(List<JSONObject> resultList, Map<String, JSONObject> originalInvoiceMap, String operateType) {
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        
        List<JSONObject> successInvoiceList = new ArrayList<>(1);
        
        // 默认勾选
        String operateTypedb = RecordedConstant.TAX_RECORDED_STATUS_02;
        if ("recorded_update".equals(operateType)) {
            operateTypedb = RecordedConstant.TAX_RECORDED_STATUS_03;
        } else if ("recorded_revoke".equals(operateType)) {
            operateTypedb = RecordedConstant.TAX_RECORDED_STATUS_06;
        }
        
        String userId = RequestContext.get().getUserId();
        long orgId = RequestContext.get().getOrgId();
        String tenantNo = TenantUtils.getTenantNo();
        
        for (JSONObject jsonObject : resultList) {
            
            if (jsonObject.containsKey("orgId")) {
                // 自动勾选时传入的组织
                Long orgIdAutoRecord = jsonObject.getLong("orgId");
                
                // The org from an automatic run is used only when the request context has no org.
                // Once set, it also applies to later response objects in this call.
                if (orgIdAutoRecord != null && orgIdAutoRecord > 0L &&  orgId <= 0L) {
                    orgId = orgIdAutoRecord;
                }
            }
            
            // 传入的勾选方式优先
            String selectOperaTypeAuto = jsonObject.getString("selectOperaTypeAuto");
            String api = jsonObject.getString("api");
            // api "1" gives method "3"; otherwise "1". A non-blank selectOperaTypeAuto replaces
            // either.
            String selectOperaType = "1".equals(api) ? "3" : "1";
            if (StringUtils.isNotBlank(selectOperaTypeAuto)) {
                selectOperaType = selectOperaTypeAuto;
            }
            
            // 任务号
            String taskNo = jsonObject.getString("taskNo");
            // 税号
            String taxNo = jsonObject.getString("taxNo");
            // 勾选类型：4 按勾选日期，5 按所属期
            String dktype = jsonObject.getString("dktype");
            JSONObject result = jsonObject.getJSONObject("result");
            String errcode = result.getString("errcode");
            String description = result.getString("description");
            // The description is cut to its first 100 characters to fit the column.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(description) && description.length() > 100) {
                description = description.substring(0, 100);
            }
            JSONObject data = result.getJSONObject("data");
            String batchNo = "";
            // 返回结果带批次号时使用，否则生成新批次号
            if (data != null && data.containsKey("batchNo")) {
                Object batchNoObj = data.get("batchNo");
                if (!ObjectUtils.isEmpty(batchNoObj)) {
                    batchNo = batchNoObj.toString();
                }
            } else {
                batchNo = UUID.getBatchNo();
            }
            List<JSONObject> invoices = (List<JSONObject>) jsonObject.get("invoices");
            // A response with no invoices writes neither log nor ledger.
            if (CollectionUtils.isEmpty(invoices)) {
                continue;
            }
            // 勾选台账
            List<DynamicObject> selectAccountList = new ArrayList<>(invoices.size());
            // 本次调用勾选是否失败
            boolean fail = !"0000".equals(errcode);
            if (!fail) {
                // 记录本次调用成功的发票，批量更新主表状态
                successInvoiceList.addAll(invoices);
                
            }
            
            // 保存日志：勾选台账
            for (JSONObject jsonObject1 : invoices) {
                
                String invoiceCode = jsonObject1.getString("invoiceCode");
                String invoiceNo = jsonObject1.getString("invoiceNo");
                
                // The ledger row is built from the request data, matched by code plus number.
                // Returned invoices with no matching request entry get no row.
                JSONObject invoice = originalInvoiceMap
                        .get(CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo));
                if (invoice == null) {
                    continue;
                }
                
                DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
                // 单据编号
                accountObject.set("serial_no", invoice.getString("serialNo"));

                // 发票勾选批次号
                accountObject.set("batch_no", batchNo);
                // 发票类型
                accountObject.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(String.valueOf(invoice.getInteger("invoiceType"))));
                // 组织
                accountObject.set("org", invoice.getLongValue("org") != 0L ? invoice.getLongValue("org") : orgId);
                
                // 报销报账用途  nextEntryMarkStatus 
                accountObject.set("deduction_purpose", invoice.getString("nextEntryMarkStatus"));
                
                // 预认证标志
                accountObject.set("pre_authenticate_flag", invoice.getString("preTaxRecordedStatus"));

                // 状态 3 成功  2失败
                accountObject.set("handle_status", fail ? "2" : "3");
                // 发票代码
                accountObject.set("invoice_code", invoice.get("invoiceCode"));
                // 发票号码
                accountObject.set("invoice_no", invoice.get("invoiceNo"));
                // 电子发票号码
                accountObject.set("electronic_no", invoice.getString("etaxInvoiceNo"));

                accountObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
                accountObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
                
                // 发票日期
                if (StringUtils.isNotBlank(invoice.getString("invoiceDate"))) {
                    accountObject.set("invoice_date", DateUtils.stringToDate(invoice.getString("invoiceDate"),
                            "yyyy-MM-dd HH:mm:ss"));
                }
                
                accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
                accountObject.set("saler_name", invoice.getString("salerName"));
                // 会计抵扣操作标志
                accountObject.set("manage_status", "0");
                // 勾选所属期
                Date selectTime  = null;
                // 4 取勾选日期
                if ("4".equals(dktype) && StringUtils.isNotBlank(invoice.getString("taxRecordedTime"))) {
                    selectTime = DateUtils.stringToDate(invoice.getString("taxRecordedTime"), "yyyy-MM-dd");
                }
                // 5 取所属期
                if ("5".equals(dktype) && StringUtils.isNotBlank(invoice.getString("taxRecordedPeriod"))) {
                    selectTime = DateUtils.stringToDate(invoice.getString("taxRecordedPeriod"), "yyyyMM");
                }
                accountObject.set("select_time",selectTime);
                
                accountObject.set("creater", userId);

                // 勾选方式
                accountObject.set("select_opera_type", selectOperaType);
                
                // A failure text is recorded only on failed rows. The invoice's own description,
                // cut to 100 characters, is preferred over the response-level one.
                if (fail) {
                    // 取发票描述 默认取全局描述
                    String invoiceDescription = invoice.getString("description");
                    if (StringUtils.isNotBlank(invoiceDescription) && invoiceDescription.length() > 100) {
                        invoiceDescription = invoiceDescription.substring(0, 100);
                    }
                    accountObject.set("description", StringUtils.isNotBlank(invoiceDescription) ? invoiceDescription : description);
                }
                accountObject.set("create_time", new Date());
                accountObject.set("update_time", new Date());
                
                accountObject.set("tenant_no", tenantNo);
                
                selectAccountList.add(accountObject);
            }
            
            // 保存日志： 勾选日志
            SelectLog selectLog = new SelectLog();
            
            selectLog.setBatchNo(batchNo);
            selectLog.setAccount(result.getString("account"));
            
            // Uses the task number from the response, or a random id when none is given.
            selectLog.setTaskNo(StringUtils.isNotBlank(taskNo) ? taskNo : UUID.randomUUID());
            // Success count stays 0 and fail count equals the total only on failure; the total is
            // always the number of returned invoices.
            selectLog.setFailNum(0);
            selectLog.setSuccessNum(0);
            if (fail) {
                selectLog.setDescription(description);
                selectLog.setFailNum(invoices.size());
            }
            selectLog.setTotalNum(invoices.size());
            selectLog.setSelectType("7");
            selectLog.setOperateType(operateTypedb);
            // 勾选方式
            selectLog.setSelectOperaType(selectOperaType);
            selectLog.setOrgId(orgId);
            selectLog.setUserId(userId);
            selectLog.setTaxNo(taxNo);
            // 同步异步标识： 1-同步调用；2-异步调用
            selectLog.setAsyncFlag("1");
            // 状态 3 成功 2 失败
            selectLog.setHandleStatus(fail ? "2" : "3");

            String billType = jsonObject.getString("billType");
            // A blank bill type is stored as "0".
            selectLog.setBillType(org.apache.commons.lang3.StringUtils.isNotBlank(billType) ?  billType : "0");
            
            
            // 事务
            try (TXHandle h = TX.required()){
                try {
                    // 勾选成功的全部更新状态 （表头发票数据和发票明细）
                    if (!kd.bos.orm.util.CollectionUtils.isEmpty(successInvoiceList)) {
                        // batchUpateInvoiceMain receives "tax_recorded_status" as updateType. That
                        // matches neither "recorded_commit" nor "update_time", so the only change
                        // is status 11, with no skip and no date change.
                        batchUpateInvoiceMain(successInvoiceList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()),
                                null, null, null, RecordedConstant.TAX_RECORDED_STATUS_11, RecordedConstant.TAX_RECORDED_STATUS);
                    }
                    SelectAccountService.insertSelectLog(selectLog);
                    // Status update, log and ledger rows share one transaction; an error is
                    // logged, rolled back and rethrown.
                    SaveServiceHelper.save(selectAccountList.toArray(new DynamicObject[selectAccountList.size()]));
                } catch (Throwable e1) {
                    logger.error("勾选日志/台账失败", e1);
                    h.markRollback();
                    throw e1;
                }
            }
        }
    }
    
    /**
     * True only for a non-blank number of exactly 20 characters; the characters themselves are not
     * checked.
     */
    public static boolean checkEleNoLength(String invoiceNo){
        if (StringUtils.isBlank(invoiceNo)) {
            return false;
        }
        if (invoiceNo.length() == 20){
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Returns an error object with code "0202" and a message naming codeGroup when the number
     * check fails, or null when the invoice passes or is of another type. Fully electronic types
     * check invoiceNo. Electronic paper types check etaxInvoiceNo only when it is present, so a
     * blank one passes.
     */
    public static JSONObject checkEleNo(String invoiceNo, String etaxInvoiceNo, Integer awsInvoiceType, String codeGroup){
        // 电子发票
        if (InputInvoiceTypeEnum.isEleByAwsType(String.valueOf(awsInvoiceType))) {
            if(!checkEleNoLength(invoiceNo)){
                // 发票： %1$s 数电号码错误，请从税局下载发票后再入账
                return ResultContant.createJSONObject("0202",String.format(ResManager.loadKDString("发票：%1$s数电号码错误，请从税局下载发票后再入账","RecordedConstant_14",
                        "imc-rim-common", new Object[0]), codeGroup));
            }
        }
        if (InputInvoiceTypeEnum.isElePaperByAwsType(String.valueOf(awsInvoiceType))) {
            // 数电纸票 的电子发票号码
            if(kd.bos.dataentity.utils.StringUtils.isNotBlank(etaxInvoiceNo)){
                if(!checkEleNoLength(etaxInvoiceNo)){
                    // 发票： %1$s 数电号码错误，请从税局下载发票后再入账
                    return ResultContant.createJSONObject("0202",String.format(ResManager.loadKDString("发票：%1$s数电号码错误，请从税局下载发票后再入账","RecordedConstant_14",
                            "imc-rim-common", new Object[0]), codeGroup));
                }
            }
        }
        return null;
    }
}
