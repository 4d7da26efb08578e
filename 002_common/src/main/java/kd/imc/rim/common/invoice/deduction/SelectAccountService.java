/*
 * Builds and saves deduction selection records: one rim_select_account row per selected invoice
 * and rim_select_log summary rows. saveSelectLogAndAccount turns a JSON array of selection results
 * into account rows through getNewSelectAccount. It also adds up counts and amounts into one log,
 * then saves the log and the rows together. The async methods run the same work on a thread pool,
 * and saveSelectAccount saves account rows one at a time with no log. insertSelectLog saves a log
 * built from a SelectLog model and returns its id. Invoice values are read from rim_invoice by
 * serial number within the current tenant, with the incoming JSON as fallback.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.sdk.annotation.SdkDeprecated;

public class SelectAccountService {

    private static Log LOGGER = LogFactory.getLog(SelectAccountService.class);

    /**
     * Length cap applied only by insertSelectLog; getNewSelectAccount cuts account descriptions at
     * 100 characters instead.
     */
    private static final int DESCRIPTION_LENGTH = 120;
    /**
     * Columns read from rim_invoice when an invoice is found by serial number; getNewSelectAccount
     * takes its invoice-side values from these columns.
     */
    private static final String MAIN_FILEDS = "id,invoice_code,invoice_no,total_amount,"
        + "invoice_amount,total_tax_amount,saler_tax_no,saler_name,manage_status,"
        + "invoice_type,org,authenticate_flag,invoice_date";

    /**
     * Queues saveSelectAccount once on the thread pool under the given task name and returns at
     * once. The request context goes with the task, so the RequestContext.get() calls inside can
     * still resolve the user and org. Errors in the task do not reach this caller.
     */
    @SdkDeprecated
    public void asyncSaveSelectAccount(JSONArray selectAccountList, Date taxPeriod) {
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectAccountRun", () -> {
            saveSelectAccount(selectAccountList, taxPeriod);
        });

    }

    /**
     * Same hand-off as the deprecated variant, but for saveSelectLogAndAccount; the caller gets no
     * result and sees no failure.
     */
    public void asyncSaveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectLogAndAccountRun", () -> {
            saveSelectLogAndAccount(logParam, selectAccountList);
        });
    }

    /**
     * Expects logParam keys such as taxPeriod (yyyyMM), taskNo, batchNo, orgId and taxNo. A null
     * or empty array returns before anything is built, so no log is written for an empty
     * selection.
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        if (CollectionUtils.isEmpty(selectAccountList))
            return;

        // User and tenant are read once and stamped on the log and on every account row.
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        String taxPeriod = logParam.getString("taxPeriod");
        Date taxPeriodDate = null;
        // A blank taxPeriod leaves tax_period null on the log and on every account row built in
        // this call.
        if (StringUtils.isNotEmpty(taxPeriod)) {
            taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        }
        List<DynamicObject> accountObjectList = new ArrayList<>(selectAccountList.size());

        DynamicObject selectLog = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        String taskNo = logParam.getString("taskNo");
        // With no caller-supplied task number, a random UUID is used so each log still has one.
        if (StringUtils.isEmpty(taskNo))
            taskNo = UUID.randomUUID();
        selectLog.set("task_no", taskNo);
        selectLog.set("batch_no", logParam.getString("batchNo"));
        selectLog.set("async_flag", logParam.getString("asyncFlag"));
        selectLog.set("select_type", logParam.getString("selectType"));
        selectLog.set("operate_type", logParam.getString("deductibleMode"));
        selectLog.set("select_opera_type", logParam.getString("selectOperaType"));
        selectLog.set("org", logParam.get("orgId"));
        selectLog.set("tax_no", logParam.get("taxNo"));
        selectLog.set("creater", userId);
        selectLog.set("handle_status", logParam.get("handleStatus"));
        selectLog.set("bill_type", logParam.get("billType"));
        selectLog.set("account", logParam.get("account"));
        // Counts every element of the array, including results that fall into neither success_num
        // nor fail_num.
        selectLog.set("total_num", selectAccountList.size());
        selectLog.set("tenant_no", tenantNo);
        selectLog.set("tax_period", taxPeriodDate);
        selectLog.set("create_time", new Date());
        selectLog.set("update_time", new Date());

        int successNum = 0;
        int failNum = 0;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceAmountLog = BigDecimal.ZERO;
        for (int i = 0; i < selectAccountList.size(); i++) {
            JSONObject account = selectAccountList.getJSONObject(i);
            String serialNo = account.getString("serial_no");
            DynamicObject queryObject;
            // With a serial number, the tenant's invoice row supplies total tax and amount for the
            // log totals. A zero effective tax from the request falls back to the invoice's total
            // tax: total tax 13.00 with effective 0 adds 13.00 to both sums.
            if (StringUtils.isNotEmpty(serialNo)) {

                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                queryObject = QueryServiceHelper.queryOne("rim_invoice",
                        MAIN_FILEDS, new QFilter[] {serialFilter, tenantFilter});

                BigDecimal singleTotalTaxAmount = BigDecimalUtil.transDecimal(queryObject.get("total_tax_amount"));
                totalTaxAmount = totalTaxAmount.add(singleTotalTaxAmount);
                invoiceAmountLog = invoiceAmountLog.add(BigDecimalUtil.transDecimal(queryObject.get("invoice_amount")));
                BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
                if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0)
                    singleEffectiveTaxAmount = singleTotalTaxAmount;
                effectiveTaxAmount = effectiveTaxAmount.add(singleEffectiveTaxAmount);

                DynamicObject accountObject =
                    getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriodDate, logParam.getLong("orgId"));
                accountObjectList.add(accountObject);
            } else {
                // Without a serial number, totals come straight from the JSON, and
                // effectiveTaxAmount is not added to in this branch.
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(account.get("total_tax_amount")));
                invoiceAmountLog = invoiceAmountLog.add(BigDecimalUtil.transDecimal(account.get("invoice_amount")));

                // A blank rim_invoice object carrying only invoice_type stands in for the query
                // result, so getNewSelectAccount falls back to the JSON for the other fields.
                DynamicObject newQueryObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                newQueryObject.set("invoice_type", account.getLong("invoice_type"));
                DynamicObject accountObject =
                    getNewSelectAccount(account, newQueryObject, userId, tenantNo, taxPeriodDate, logParam.getLong("orgId"));
                accountObjectList.add(accountObject);
            }

            // Results "1" and "19" count as success, "35" counts as neither, and any other value,
            // null included, counts as failure. For example, results 1, 35 and 7 give success 1,
            // fail 1 and total_num 3.
            String selectResult = account.getString("select_result");
            if ("1".equals(selectResult) || "19".equals(selectResult)) {
                successNum++;
            } else if (!"35".equals(selectResult)) {
                failNum++;
            }
        }
        selectLog.set("success_num", successNum);
        selectLog.set("fail_num", failNum);
        selectLog.set("total_tax_amount", totalTaxAmount);
        selectLog.set("effective_tax_amount", effectiveTaxAmount);
        selectLog.set("invoice_amount", invoiceAmountLog);

        // 日志与台账在同一事务中保存，失败则回滚
        try (TXHandle h = TX.required()) {
            // The log is saved before the account rows. Any Throwable marks the handle for
            // rollback and is rethrown, so the caller sees the failure and neither save is kept.
            try {
                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                SaveServiceHelper.save(accountObjectList.toArray(new DynamicObject[accountObjectList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Each element is looked up and saved on its own through save, with the current request org as
     * the org fallback. No transaction spans the loop, so rows saved before a failure stay saved.
     */
    public void saveSelectAccount(JSONArray selectAccountArray, Date taxPeriod) {
        if (CollectionUtils.isEmpty(selectAccountArray))
            return;
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        for (int i = 0; i < selectAccountArray.size(); i++) {
            JSONObject account = selectAccountArray.getJSONObject(i);
            save(account, userId, tenantNo, taxPeriod, RequestContext.get().getOrgId());
        }
    }

    /**
     * Finds the invoice by serial number within the tenant, builds one account row and saves it
     * straight away.
     */
    private void save(JSONObject account, String userId, String tenantNo, Date taxPeriod, Long orgId) {
        String serialNo = account.getString("serial_no");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject queryObject = QueryServiceHelper.queryOne("rim_invoice",
                MAIN_FILEDS, new QFilter[] {serialFilter, tenantFilter});

        DynamicObject accountObject = getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriod, orgId);
        SaveServiceHelper.save(new DynamicObject[] {accountObject});
    }

    /**
     * Merges one JSON selection result with an invoice row into a new unsaved rim_select_account
     * object. The invoice side wins for code, number, amounts and date, while the JSON side wins
     * for seller tax number and name. Callers decide whether and how to save the object.
     */
    private DynamicObject getNewSelectAccount(JSONObject account, DynamicObject mainObject, String userId,
                                              String tenantNo, Date taxPeriod, Long orgId) {
        DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
        accountObject.set("serial_no", account.getString("serial_no"));
        accountObject.set("batch_no", account.get("batch_no"));
        accountObject.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type")));

        // The org falls back in order: the invoice's org, then the orgId argument, then the
        // request context org. For example, an invoice org of 0 with an argument of 0 ends up with
        // the request org.
        long orgIdMain = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
        if (orgIdMain == 0) {
            orgIdMain = orgId;
        }
        if (orgIdMain == 0) {
            orgIdMain = RequestContext.get().getOrgId();
        }
        accountObject.set("org", orgIdMain);

        String deductibleMode = account.getString("deduction_purpose");
        accountObject.set("deduction_purpose", deductibleMode);
        // The invoice's total tax is used unless it is zero, in which case the JSON
        // total_tax_amount is taken. The result then serves as the fallback for effective tax, so
        // 0 on the invoice, 9.00 in the JSON and no effective tax give 9.00 for both.
        BigDecimal totalTaxAmount = mainObject.getBigDecimal("total_tax_amount");
        if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0)
            totalTaxAmount = BigDecimalUtil.transDecimal(account.get("total_tax_amount"));
        BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
        if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0)
            singleEffectiveTaxAmount = totalTaxAmount;
        accountObject.set("effective_tax_amount", singleEffectiveTaxAmount);
        accountObject.set("agric_partial_amount", account.get("agric_partial_amount"));
        accountObject.set("agric_partial_taxamount", account.get("agric_partial_taxamount"));
        accountObject.set("effective_tax_amount", singleEffectiveTaxAmount);
        accountObject.set("select_result", account.get("select_result"));
        accountObject.set("handle_status", account.get("handle_status"));
        // An invoice code or number that is null or empty on the invoice side is taken from the
        // JSON instead.
        accountObject.set("invoice_code", Optional.ofNullable(mainObject.getString("invoice_code"))
            .filter(StringUtils::isNotEmpty).orElseGet(() -> account.getString("invoice_code")));
        accountObject.set("invoice_no", Optional.ofNullable(mainObject.getString("invoice_no"))
            .filter(StringUtils::isNotEmpty).orElseGet(() -> account.getString("invoice_no")));

        BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount"));
        // Only a positive invoice amount is kept; zero or negative falls back to the JSON value,
        // so -100 on the invoice uses the JSON amount.
        if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            accountObject.set("invoice_amount", invoiceAmount);
        } else {
            accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(account.get("invoice_amount")));
        }

        Date invoiceDate = mainObject.getDate("invoice_date");
        if (invoiceDate == null)
            invoiceDate = account.getDate("invoice_date");
        accountObject.set("invoice_date", invoiceDate);

        accountObject.set("total_tax_amount", totalTaxAmount);

        // Seller fields prefer the non-blank JSON value over the invoice, the reverse of the
        // fields above.
        String salerTaxNo = StringUtils.isNotBlank(account.getString("saler_tax_no")) ? account.getString("saler_tax_no") :
                mainObject.getString("saler_tax_no");
        String salerName = StringUtils.isNotBlank(account.getString("saler_name")) ? account.getString("saler_name") :
                mainObject.getString("saler_name");
        accountObject.set("saler_tax_no", salerTaxNo);
        accountObject.set("saler_name", salerName);
        accountObject.set("manage_status", mainObject.get("manage_status"));

        accountObject.set("select_status", account.getString("select_status"));

        accountObject.set("electronic_no", account.getString("electronic_no"));
        accountObject.set("select_time", account.getDate("select_time"));
        accountObject.set("creater", userId);
        accountObject.set("tax_period", taxPeriod);
        accountObject.set("pre_authenticate_flag", account.get("pre_authenticate_flag"));
        accountObject.set("select_opera_type", account.get("select_opera_type"));

        // The non-deductible type is copied only when deduction_purpose is "4"; otherwise it stays
        // unset.
        if ("4".equals(deductibleMode)) {
            accountObject.set("not_deductible_type", account.get("not_deductible_type"));
        }
        String description = account.getString("description");
        // Descriptions longer than 100 characters keep only their first 100.
        if (StringUtils.isNotEmpty(description) && description.length() > 100)
            description = description.substring(0, 100);
        accountObject.set("description", description);
        accountObject.set("tenant_no", tenantNo);
        accountObject.set("create_time", new Date());
        accountObject.set("update_time", new Date());
        return accountObject;
    }

    /**
     * Saves a log built from the model in its own save call and returns the new row's id, or 0
     * when the save returns no objects. A null or non-positive org falls back to the request org,
     * and an empty user id falls back to the request user.
     */
    public static long insertSelectLog(SelectLog selectLog) {
        DynamicObject selectLogObj = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        selectLogObj.set("task_no", selectLog.getTaskNo());
        selectLogObj.set("batch_no", selectLog.getBatchNo());
        selectLogObj.set("select_type", selectLog.getSelectType());
        selectLogObj.set("operate_type", selectLog.getOperateType());
        selectLogObj.set("select_opera_type", selectLog.getSelectOperaType());
        Long orgId = selectLog.getOrgId();
        if (null == orgId || orgId < 1)
            orgId = RequestContext.get().getOrgId();
        String userId = selectLog.getUserId();
        if (StringUtils.isEmpty(userId))
            userId = RequestContext.get().getUserId();
        selectLogObj.set("org", orgId);
        selectLogObj.set("tax_no", selectLog.getTaxNo());
        selectLogObj.set("creater", userId);
        selectLogObj.set("handle_status", selectLog.getHandleStatus());
        String description = selectLog.getDescription();
        if (StringUtils.isNotEmpty(description) && description.length() > DESCRIPTION_LENGTH)
            description = description.substring(0, DESCRIPTION_LENGTH);
        selectLogObj.set("description", description);
        selectLogObj.set("total_num", selectLog.getTotalNum());
        selectLogObj.set("success_num", selectLog.getSuccessNum());
        selectLogObj.set("fail_num", selectLog.getFailNum());
        selectLogObj.set("total_tax_amount", selectLog.getTotalTaxAmount());
        selectLogObj.set("invoice_amount", selectLog.getInvoiceAmount());
        selectLogObj.set("effective_tax_amount", selectLog.getEffectiveTaxAmount());
        selectLogObj.set("tenant_no", TenantUtils.getTenantNo());
        selectLogObj.set("tax_period", selectLog.getTaxPeriod());
        selectLogObj.set("bill_type", selectLog.getBillType());
        selectLogObj.set("async_flag", selectLog.getAsyncFlag());
        selectLogObj.set("account", selectLog.getAccount());
        selectLogObj.set("create_time", new Date());
        selectLogObj.set("update_time", new Date());
        JSONObject statisticData = selectLog.getResultJson();
        // result_json_tag is set only for a non-empty statistics object, while result_json is
        // always copied from the text getter.
        if (!ObjectUtils.isEmpty(statisticData))
            selectLogObj.set("result_json_tag", statisticData.toJSONString());
        selectLogObj.set("statistics_status", selectLog.getStatisticsStatus());
        selectLogObj.set("result_json", selectLog.getResultJsonText());

        DynamicObject[] dynamicObjects = SaveServiceHelper.save(new DynamicObject[] {selectLogObj});
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            return dynamicObjects[0].getLong("id");
        } else {
            return 0L;
        }
    }
}
