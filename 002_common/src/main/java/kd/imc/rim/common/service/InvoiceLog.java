/*
 * Writes operation log rows for invoices to the rim_invoice_log entity, and log rows for expense
 * bills to rim_expense_log. Each insert overload reads the current user and organization from
 * RequestContext and stamps one shared creation time. It builds rows through createDynamicObject
 * and saves them in a single SaveServiceHelper call. No exception reaches the caller: any failure
 * is caught and only an info message is logged, so callers cannot tell whether a log row was
 * written.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceLog {
    private static Log logger = LogFactory.getLog(InvoiceLog.class);

    public static final String LOG_TYPE_SAVE = "save";
    public static final String LOG_TYPE_SIGN = "sign";
    public static final String LOG_TYPE_UNSIGN = "unsign";
    public static final String LOG_TYPE_DELETE = "delete";
    // 日志操作费用标识
    public static final String LOG_TYPE_EXPENSE = "expense";
    // 日志操作凭证标识
    public static final String LOG_TYPE_VOUCHER = "voucher";
    // 同步历史数据
    public static final String LOG_TYPE_SYNC_HIS_DATA = "sync_his_data";
    // 组织变更操作日志
    public static final String LOG_TYPE_CHANGEORG = "changeorg";
    // 电票税组织变更操作日志
    public static final String LOG_TYPE_CHANGETAXORG = "changtaxorg";
    // 货物抵扣认证
    public static final String LOG_TYPE_DEDUCT_AUTHENTICATE = "deduct_authenticate";
    // 已抵扣报税
    public static final String LOG_TYPE_TAX_RECORDED = "tax_recorded";
    // 运输发票抵扣
    public static final String LOG_TYPE_TRANSPORT_DEDUCTION = "transport_deduction";
    // 农产品销项
    public static final String LOG_TYPE_AGRIC_HANDLE = "agric_handle";

    
    /**
     * Passes 0 as the organization, which the six-argument overload treats as absent and replaces
     * with the request's organization; resource and collect type are stored as null.
     */
    public static void insert(String logType, String serialNo, String logInfo) {
        insert(logType, serialNo, logInfo, 0l, null, null);
    }
    
    /**
     * Writes one row per serial number, all sharing the same logInfo, context organization, user
     * and timestamp, in one batch save. An empty list leads to a save of an empty array. A null
     * list throws inside the try and is only logged.
     */
    public static void insert(String logType, List<String> serialNoList, String logInfo) {
        try {
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            Long userId = Long.valueOf(context.getUserId());
            // One Date is created before the loop, so every row in the batch gets the same
            // create_time.
            Date date = new Date();
            List<DynamicObject> logList = new ArrayList<>(serialNoList.size());
            for (String serialNo : serialNoList) {
                logList.add(createDynamicObject(logType, serialNo, logInfo, orgId, null, null, userId, date));
            }
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }catch (Exception e) {
            logger.info("保存日志失败");
        }
    }
    
    /**
     * Each map key becomes a row's serial number and its value that row's log text; the
     * organization always comes from the request context here.
     */
    public static void insert(String logType, Map<String,String> serialNoAndInfoMap) {
        try {
            List<DynamicObject> logList = new ArrayList<>(serialNoAndInfoMap.size());
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            Long userId = Long.valueOf(context.getUserId());
            Date date = new Date();
            for (Map.Entry<String, String> no : serialNoAndInfoMap.entrySet()) {
                logList.add(createDynamicObject(logType, no.getKey(), no.getValue(), orgId, null, null, userId, date));
            }
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }catch (Exception e) {
            logger.info("保存日志失败");
        }
    }
    
    public static void insert(String logType, String serialNo, String logInfo, Long orgId, String resource,
                              String collectType) {
        try {
            RequestContext context = RequestContext.get();
            // A null or non-positive organization falls back to the context organization; for
            // example, 0 or -5 both become context.getOrgId().
            if (orgId == null || orgId < 1) {
                orgId = context.getOrgId();
            }
            // The user id arrives as a String; a non-numeric value throws NumberFormatException,
            // which the catch below swallows.
            Long userId = Long.valueOf(context.getUserId());
            Date date = new Date();
            DynamicObject dynamicObject = createDynamicObject(logType, serialNo, logInfo, orgId, resource, collectType, userId, date);
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }catch (Exception e) {
            logger.info("保存日志失败");
        }
    }

    /**
     * Only builds the row without saving it, so the insert overloads can batch several rows into
     * one save.
     */
    private static DynamicObject createDynamicObject(String logType, String serialNo, String logInfo, Long orgId, String resource,
                                                     String collectType, Long userId, Date date) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
        dynamicObject.set("log_type", logType);
        dynamicObject.set("serial_no", serialNo);
        dynamicObject.set("log_info", logInfo);
        dynamicObject.set("org", orgId);
        dynamicObject.set("resource", resource);
        dynamicObject.set("collect_type", collectType);
        dynamicObject.set("creater", userId);
        dynamicObject.set("create_time", date);
        return dynamicObject;
    }

    /**
     * Expense bill log: unlike the invoice rows, creater is set to the raw user id string, and the
     * request trace id is stored so an entry can be tied back to the request that made it.
     */
    public static void insertExpenseLog(String logType, String billId, String billNo, String content) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_log");
            RequestContext context = RequestContext.get();
            dynamicObject.set("billid", billId);
            dynamicObject.set("billno", billNo);
            dynamicObject.set("log_type", logType);
            dynamicObject.set("content_tag", content);
            dynamicObject.set("creater", context.getUserId());
            dynamicObject.set("create_time", new Date());
            dynamicObject.set("traceid", context.getTraceId());
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        }catch (Exception e) {
            logger.info("保存日志失败");
        }
    }

}
