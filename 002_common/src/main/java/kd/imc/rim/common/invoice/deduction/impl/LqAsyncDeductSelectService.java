/*
 * Polls the result of an asynchronous invoice-selection batch and of a recorded-commit batch, then
 * writes that result back to the batch's log record, the batch's ledger rows and the linked
 * invoices. Each public query method takes a non-blocking distributed lock for its batch and loads
 * the ledger rows for that batch and bill type. It then calls a remote deduct service and branches
 * on the reply. A pending error code still inside its time window only refreshes the log, and any
 * other failure marks every ledger row failed. A success payload updates each matched row and
 * queues invoice updates. A transaction in save or saveAccountRecorded writes the log and ledger
 * changes together.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Overrides querySelectResult, queryRecordedCommitResult and doSelect. The helpers it calls, such
 * as getSelectAccount, getBillNo, getAccountByElectronicNo and getSelectMsg, are not declared here
 * and come from the parent type.
 */
public class LqAsyncDeductSelectService extends AsyncDeductSelectService {
    private static Log LOGGER = LogFactory.getLog(LqAsyncDeductSelectService.class);

    /**
     * Reads batch number, tax number, bill type and operate type from the log and sends them as
     * batchNo, taxNo, billType and deductibleMode. It then applies the reply to the batch's ledger
     * rows and to invoices that have a serial number. It does nothing when another caller holds
     * the batch lock.
     */
    @Override
    public void querySelectResult(DynamicObject selectLog) {
        // 查询勾选日志信息
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果-乐企:{}", batchNo);
        // 账期
        String taxPeriod = "";
        // The log's period, formatted as yyyyMM, is the fallback tax period for success entries
        // that carry none. It stays empty when the log has no period.
        if (selectLog.getDate("tax_period") != null) {
            taxPeriod = DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM");
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);
        String taxNo = selectLog.getString("tax_no");
        param.put("taxNo", taxNo);
        String billType = selectLog.getString("bill_type");
        param.put("billType", billType);
        String deductibleMode = selectLog.getString("operate_type");
        param.put("deductibleMode", deductibleMode);
        // The lock is keyed by batch number alone, so pollers of one batch cannot overlap, while
        // different batches run in parallel.
        String key = "rim.lqasyncdeduct-" + batchNo;
        DLock lock = DLock.create(key, "LqAsyncDeductSelectService.lock");
        // 一个批次同时只能查询一次，不能并发
        try (DLock ignored = lock) {
            // tryLock does not wait. When another holder has the batch, the whole method is
            // skipped and the try-with-resources just closes the lock.
            if (lock.tryLock()) {
                try {
                    // doSelect may answer with a small-scale-taxpayer error without any remote
                    // call. That reply is not a success, so it reaches the failure branch below.
                    JSONObject queryResult = doSelect(orgId, param);
                    // The time is stamped before any branch, so every path that saves the log
                    // carries the time of this poll.
                    selectLog.set("update_time", new Date());
                    // 查询该批次对应的勾选台账
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);

                    // Without ledger rows there is nothing to match, so the log is closed with
                    // status "2" and the remote reply is ignored.
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("handle_status", "2");
                        selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据",
                                "LqAsyncDeductSelectService_0", "imc-rim-common"));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }

                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    if (queryResult == null || !ResultContant.isSuccess(queryResult)) {
                        // These four error codes mean the batch may still finish. Any other
                        // non-success reply falls straight through to the all-failed path.
                        if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                                ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(),
                                ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                            Date createTime = selectLog.getDate("create_time");
                            // Only STATUS_HANDLING can time out in checkHandleTimeOut. The other
                            // three codes always take this branch, so only the description and
                            // update time are saved.
                            if (!checkHandleTimeOut(queryResult, createTime)) {
                                // 未超时，等待下一次查询
                                selectLog.set("description", queryResult.getString("description"));
                                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                                return;
                            }
                            // Once the window has passed, the reply is replaced with a
                            // HANDLE_TIMEOUT result, and its description is written onto every
                            // ledger row.
                            queryResult = ResultContant.createJSONObject(ErrorType.HANDLE_TIMEOUT);
                        }
                        // A null reply reaches this point unchanged, and then nothing is saved in
                        // this call.
                        if (queryResult != null) {
                            saveAllFailResult(selectLog, billType, queryResult, selectAccountMap, updateAccountList);
                        }
                        return;
                    }
                    // Without data the log keeps its previous handle_status. Only the description
                    // is saved.
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("没有返回data数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有返回data数据",
                                "LqAsyncDeductSelectService_1", "imc-rim-common"));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }

                    // The three lists split the batch by outcome. Each entry identifies one
                    // invoice by code, number and date.
                    JSONArray successArray = data.getJSONArray("success");
                    JSONArray failArray = data.getJSONArray("fail");
                    JSONArray handlingArray = data.getJSONArray("handling");

                    selectLog.set("success_num", successArray == null ? 0 : successArray.size());
                    // Failed count is derived, not read from the fail array: anything neither
                    // succeeded nor still handling counts as failed. For example, total 10,
                    // success 6 and handling 1 give fail_num 3. A missing success or handling
                    // array counts as zero.
                    selectLog.set("fail_num", selectLog.getInt("total_num") - (successArray == null ? 0 : successArray.size())
                            - (handlingArray == null ? 0 : handlingArray.size()));
                    // 无处理中数据，状态改为成功
                    if (CollectionUtils.isEmpty(handlingArray)) {
                        // While any entry is still handling, the status stays as it was so the
                        // batch can be queried again.
                        selectLog.set("handle_status", "1");
                    }
                    // Neither list holds an entry to apply to ledger rows, so the method stops
                    // here.
                    if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                        return;
                    }

                    // These variables are shared across loop turns. deductionPurpose ends up
                    // holding the value of the last matched row, and that value is passed to
                    // updateInvoiceData.
                    JSONArray updateSelectInvoiceArray = new JSONArray();
                    JSONObject success = null;
                    JSONObject example = null;
                    String deductionPurpose = "";
                    if (!CollectionUtils.isEmpty(successArray)) {
                        // 处理成功的数据,更新勾选台账,更新勾选日志
                        for (int i = 0; i < successArray.size(); i++) {
                            success = successArray.getJSONObject(i);
                            // 1. 更新勾选台账号数据
                            String invoiceCode = StringUtils.trimToEmpty(success.getString("invoiceCode"));
                            // A null invoice code becomes "" and is trimmed before the key is
                            // built. Electronic invoices without a code still produce a key from
                            // number, bill type and date.
                            String mapKey = getBillNo(invoiceCode, success.getString("invoiceNo"), billType,
                                    success.getDate("invoiceDate"));
                            DynamicObject updateAccount = selectAccountMap.get(mapKey);
                            if (updateAccount == null) {
                                // 如果根据发票号码+发票代码，没有找到，则根据发票号码或者电子发票号码查询
                                updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                            }
                            if (updateAccount == null) {
                                //云税台账没有数据不更新
                                continue;
                            }
                            // 2. 记录勾选成功数据到云税台账和勾选日志
                            deductionPurpose = updateAccount.getString("deduction_purpose");
                            // The left side of the pair becomes authenticate_flag. The right side
                            // is the deduction_purpose fallback when the reply has none.
                            Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductionPurpose);
                            // Status "1" marks the row as processed. Whether selection succeeded
                            // is carried separately in select_result, which comes from the reply.
                            updateAccount.set("handle_status", "1");
                            updateAccount.set("select_result", success.getString("selectResult"));
                            updateAccount.set("description", getSelectMsg(success));
                            updateAccount.set("update_time", new Date());
                            updateAccount.set("select_time", success.getDate("selectDate"));
                            updateAccountList.add(updateAccount);
                            // 3. 需要更新发票锁勾选成功，勾选取消成功的
                            if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                example = new JSONObject();
                                example.put("serial_no", updateAccount.getString("serial_no"));
                                example.put("invoice_type",
                                        DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));
                                if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                    // 如果接口返回了抵扣用途，取接口返回值
                                    example.put("deduction_purpose", success.getString("deductionPurpose"));
                                } else {
                                    // 未返回时取台账记录值
                                    example.put("deduction_purpose", deductionPurposeMap.getRight());
                                }

                                // Only bill types "1" and "2" send an effective tax amount. It is
                                // the row's total_tax_amount when that is above zero, and it is
                                // left out when null or zero.
                                if ("1".equals(billType) || "2".equals(billType)) {
                                    BigDecimal effectiveTaxAmount = updateAccount.getBigDecimal("total_tax_amount");
                                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                        example.put("effective_tax_amount", effectiveTaxAmount);
                                    }
                                }
                                // The period returned for the invoice wins. Otherwise the log's
                                // yyyyMM period is used, which may be empty.
                                String skssq = success.getString("taxPeriod");
                                if(StringUtils.isNotEmpty(skssq)){
                                    example.put("tax_period", skssq);
                                }else{
                                    example.put("tax_period", taxPeriod);
                                }
                                // 查询结果出参 没有返回勾选时间，此时不更新勾选时间和税款所属期
                                if (StringUtils.isEmpty(success.getString("selectDate"))) {
                                    example.remove("tax_period");
                                }
                                example.put("authenticate_flag", deductionPurposeMap.getLeft());
                                example.put("select_time", success.getString("selectDate"));
                                example.put("cancel_select_type", updateAccount.getString("select_opera_type"));
                                example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));
                                // setUpdateInvoiceData adds fields taken from the row and the
                                // reply before the entry is queued for updateInvoiceData.
                                setUpdateInvoiceData(example, updateAccount, success, deductionPurpose);
                                updateSelectInvoiceArray.add(example);
                            }
                        }
                        // 更新发票云勾选状态
                        updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
                    }
                    // 4. 更新勾选失败台账和发票数据
                    Map<String, String> serialNoStatusMap = getStatusMap(failArray, selectAccountMap, updateAccountList, "", billType);
                    // The description is cleared so that no text from an earlier pending poll
                    // remains on a processed batch.
                    selectLog.set("description", null);
                    // The invoice-status recovery, the log and the ledger rows are committed
                    // together.
                    save(serialNoStatusMap, selectLog, updateAccountList);
                } catch (Exception ex) {
                    // The exception is logged and not rethrown. Changes made in memory before the
                    // failure are not saved by this method.
                    LOGGER.error("乐企异步查询勾选结果失败:" + batchNo, ex);
                } finally {
                    // unlock runs only after a successful tryLock, and the try-with-resources then
                    // closes the lock.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 检查处理状态是否超时
     */
    private boolean checkHandleTimeOut(JSONObject queryResult, Date createTime) {
        // Only a STATUS_HANDLING reply can time out. A null reply or any other code returns false,
        // which keeps the caller waiting.
        if (queryResult == null || !ErrorType.STATUS_HANDLING.getCode().equals(queryResult.getString("errcode"))) {
            return false;
        }
        // The window in days comes from the leqi_async_handle_days setting, with a default of 10.
        int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(10, "leqi_async_handle_days");
        Date date = DateUtils.addDay(createTime, maxDays);
        // The check is strictly after. For example, a batch created at 09:00 on the 1st with 10
        // days times out only after 09:00 on the 11st.
        return new Date().compareTo(date) > 0;
    }

    /**
     * Called with a fresh, empty update list. getStatusMap therefore takes its all-rows branch and
     * sets every ledger row to select_result "31" with the reply's description. fail_num becomes
     * the row count, so three rows give fail_num 3.
     */
    private void saveAllFailResult(DynamicObject selectLog, String billType, JSONObject queryResult,
            Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList) {
        Map<String, String> serialNoStatusMap = getStatusMap(null, selectAccountMap, updateAccountList,
                queryResult.getString("description"), billType);
        selectLog.set("success_num", 0);
        selectLog.set("fail_num", selectAccountMap.size());
        selectLog.set("description", queryResult.getString("description"));
        selectLog.set("handle_status", "2");
        save(serialNoStatusMap, selectLog, updateAccountList);
    }

    /**
     * 日志，台账保存成一个事务
     */
    public void save(Map<String, String> serialNoStatusMap, DynamicObject selectLog,
            List<DynamicObject> updateAccountList) {
        // Runs inside the TX.required handle. recoverMainInvoiceStatus runs first, then the log
        // and the ledger rows are saved. Any Throwable marks the handle for rollback and is
        // rethrown, so none of the three writes commit alone.
        try (TXHandle h = TX.required()) {
            try {
                recoverMainInvoiceStatus(serialNoStatusMap);
                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Applies recorded-commit results with the same lock, pending and failure handling as
     * querySelectResult. It uses the service that DeductServiceFactory gives for the tax number's
     * dktype, and it returns before locking when no such service exists.
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        String batchNo = selectLog.getString("batch_no");
        String taxNo = selectLog.getString("tax_no");
        String billType = selectLog.getString("bill_type");
        String operateType = selectLog.getString("operate_type");
        String key = "rim.lq-recorded-commit-" + batchNo;
        // dktype depends on the tax number. It picks the service and is also stamped on each
        // invoice update queued below.
        String dktype = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            LOGGER.info("该组织的收票通道不支持入账提交结果查询, 税号：{}", taxNo);
            return;
        }
        // The key prefix differs from the selection query's, so a selection poll and a recorded
        // poll on the same batch do not block each other.
        DLock lock = DLock.create(key, "lq-recorded-query");
        try (DLock ignored = lock) {
            if (lock.tryLock()) {
                try {

                    DynamicObjectUtil.dynamicObject2Map(selectLog);

                    // 查询该批次对应的勾选台账
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);

                    // Unlike the selection query, handle_status is not changed here. Only the
                    // description is saved.
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("乐企-没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据",
                                "LqAsyncDeductSelectService_0", "imc-rim-common"));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }

                    // The operate type is sent as operateType here, whereas the selection query
                    // sends it as deductibleMode.
                    JSONObject param = new JSONObject();
                    param.put("batchNo", batchNo);
                    param.put("taxNo", taxNo);
                    param.put("billType", billType);
                    param.put("operateType", operateType);

                    JSONObject queryResult = deductService.queryRecordedCommitResult(param);
                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    List<JSONObject> updateInvoiceList = new ArrayList<>(8);

                    LOGGER.info("乐企-返回结果:{}-{}", taxNo, queryResult);

                    if (queryResult == null || !ResultContant.isSuccess(queryResult)) {
                        if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                                ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(),
                                ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                            Date createTime = selectLog.getDate("create_time");
                            // Here, too, only STATUS_HANDLING can expire. The time is stamped in
                            // this branch because this method does not stamp it up front.
                            if (!checkHandleTimeOut(queryResult, createTime)) {
                                // 未超时，等待下一次查询
                                selectLog.set("description", queryResult.getString("description"));
                                selectLog.set("update_time", new Date());
                                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                                return;
                            }
                            queryResult = ResultContant.createJSONObject(ErrorType.HANDLE_TIMEOUT);
                        }
                        if (queryResult != null) {
                            // saveAllFailRecorded marks every ledger row failed through
                            // getFailRecordedAccount and saves the log and the rows together.
                            saveAllFailRecorded(selectLog, billType, selectAccountMap, queryResult, updateAccountList);
                        }
                        return;
                    }
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("乐企-没有返回data数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有返回data数据",
                                "LqAsyncDeductSelectService_1", "imc-rim-common"));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }
                    JSONArray successArray = data.getJSONArray("success");
                    JSONArray failArray = data.getJSONArray("fail");

                    // Unlike the selection query, both counts are read directly from the list
                    // sizes, and there is no handling list to subtract.
                    selectLog.set("success_num", !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                    selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : "0");

                    if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                        return;
                    }
                    JSONArray updateSelectInvoiceArray = new JSONArray();
                    JSONObject success = null;
                    String deductionPurpose = "";
                    if (!CollectionUtils.isEmpty(successArray)) {
                        LOGGER.info("乐企-税局入账，存在成功数据，size: {}", successArray.size());
                        // 处理成功的数据,更新勾选台账,更新勾选日志
                        for (int i = 0; i < successArray.size(); i++) {
                            success = successArray.getJSONObject(i);
                            // 1. 更新勾选台账号数据
                            String invoiceCode = success.getString("invoiceCode");
                            // A null code is replaced with "" so that trim and getBillNo receive a
                            // value.
                            if (invoiceCode == null) {
                                invoiceCode = "";
                            }
                            String mapKey = getBillNo(invoiceCode.trim(), success.getString("invoiceNo"), billType,
                                    success.getDate("invoiceDate"));
                            DynamicObject updateAccount = selectAccountMap.get(mapKey);
                            if (updateAccount == null) {
                                // 如果根据发票号码+发票代码，没有找到，则根据发票号码或者电子发票号码查询
                                updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                            }
                            if (updateAccount == null) {
                                //云税台账没有数据不更新
                                continue;
                            }
                            // 2. 记录勾选成功数据到云税台账和勾选日志
                            deductionPurpose = updateAccount.getString("deduction_purpose");
                            // select_result is always "1" for a success entry, whatever the reply
                            // says. The row's select_time is kept and reused below.
                            updateAccount.set("handle_status", "1");
                            updateAccount.set("select_result", "1");
                            updateAccount.set("description", success.getString("description"));
                            updateAccount.set("update_time", new Date());
                            updateAccountList.add(updateAccount);
                            // 3. 需要更新发票锁勾选成功，勾选取消成功的
                            if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                // tax_recorded_status is set to the row's deduction_purpose, and
                                // select_time comes from the ledger row, not from the reply.
                                JSONObject example = new JSONObject();
                                example.put("dktype", dktype);
                                example.put("serial_no", updateAccount.getString("serial_no"));
                                example.put("select_time", updateAccount.getDate("select_time"));
                                example.put("tax_recorded_status", deductionPurpose);
                                // The recorded time is passed on only when it is non-blank.
                                // Otherwise the key is left out.
                                if (org.apache.commons.lang.StringUtils.isNotBlank(success.getString("lqTaxRecordedTime"))) {
                                    example.put("lqTaxRecordedTime", success.getString("lqTaxRecordedTime"));
                                }
                                updateInvoiceList.add(example);
                            }
                        }
                        // 更新发票云勾选状态
                        updateSuccessRecordedInfo(updateInvoiceList);
                    }
                    // It stays null when there are no fail entries, and saveAccountRecorded then
                    // receives null.
                    Map<String, String> failRecordedAccount = null;
                    // getFailRecordedAccount adds the matched failed rows to updateAccountList and
                    // returns the map that saveAccountRecorded uses for the invoices.
                    if (!CollectionUtils.isEmpty(failArray)) {
                        LOGGER.info("乐企-税局入账，存在失败数据，size: {}", failArray.size());

                        // 4. 更新勾选失败台账和发票数据
                        failRecordedAccount = getFailRecordedAccount(failArray, selectAccountMap, updateAccountList, "", billType);
                    }
                    // 更新日志
                    selectLog.set("description", null);
                    selectLog.set("update_time", new Date());
                    // The status is "1" when the reply has any success entry, even one that
                    // matched no ledger row. Otherwise it is "2".
                    selectLog.set("handle_status",
                            !CollectionUtils.isEmpty(successArray) ? "1" : "2");
                    LOGGER.info("handle_status {}", selectLog.getString("handle_status"));
                    saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
                } catch (Exception ex) {
                    // The error is logged and swallowed, so the caller sees a normal return.
                    LOGGER.error("查询发票入账提交结果,结果失败:" + batchNo, ex);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Mirrors saveAllFailResult. The update list is empty here, so getFailRecordedAccount receives
     * a null array together with the reply's description. The log is set to status "2" with
     * fail_num equal to the number of ledger rows.
     */
    private void saveAllFailRecorded(DynamicObject selectLog, String billType, Map<String, DynamicObject> selectAccountMap,
                                JSONObject queryResult, List<DynamicObject> updateAccountList) {
        Map<String, String> failRecordedAccount = getFailRecordedAccount(null, selectAccountMap, updateAccountList,
                queryResult.getString("description"), billType);
        selectLog.set("success_num", 0);
        selectLog.set("fail_num", selectAccountMap.size());
        selectLog.set("description", queryResult.getString("description"));
        selectLog.set("handle_status", "2");
        selectLog.set("update_time", new Date());
        saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
    }

    /**
     * 更新失败的勾选台账，并收集需要更新发票锁状态的流水号
     */
    public Map<String, String> getStatusMap(JSONArray failArray, Map<String, DynamicObject> selectAccountMap,
            List<DynamicObject> updateAccountList, String description, String billType) {
        // Has two modes. With fail entries, each matched row is updated from its entry. Without
        // fail entries, every ledger row is marked "31", but only when no row has been queued yet.
        // If rows are already queued and there are no fail entries, an empty map is returned. Each
        // affected row's serial number is recorded through setFailInvoiceStatus.
        Map<String, String> serialNoStatusMap = Maps.newHashMap();
        // 失败的数据
        if (!CollectionUtils.isEmpty(failArray)) {
            // 更新勾选台账为失败
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                // Unlike the success loop, the invoice code goes to getBillNo as received, with no
                // null replacement and no trim.
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType,
                        fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (updateAccount == null) {
                    // 如果根据发票号码+发票代码，没有找到，则根据发票号码或者电子发票号码查询
                    updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                }
                if (updateAccount == null) {
                    //云税台账没有数据不更新
                    continue;
                }
                // Status "1" means processed here as well. The failure itself is carried in
                // select_result and in the message built by getSelectMsg.
                updateAccount.set("handle_status", "1");
                updateAccount.set("select_result", fail.getString("selectResult"));
                updateAccount.set("description", getSelectMsg(fail));
                updateAccount.set("update_time", new Date());
                updateAccountList.add(updateAccount);
                // 需要更新发票锁勾选失败的
                setFailInvoiceStatus(serialNoStatusMap, updateAccount);
            }
        } else if (updateAccountList.isEmpty()) {
            // 台账全部置为失败
            for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                // The same description is written to every row. With three rows in the map, all
                // three are updated and queued, and setFailInvoiceStatus is called three times.
                DynamicObject failAccount = entry.getValue();
                failAccount.set("handle_status", "1");
                failAccount.set("select_result", "31"); // 31-税局失败
                failAccount.set("description", description);
                failAccount.set("update_time", new Date());
                updateAccountList.add(failAccount);
                setFailInvoiceStatus(serialNoStatusMap, failAccount);
            }
        }
        return serialNoStatusMap;
    }

    /**
     * A small-scale taxpayer gets an error reply without any remote query. Otherwise a new
     * LqDeductService is built for the organisation on each call and asked for the batch result
     * through gxInvoicesQuery.
     */
    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        if (TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        DeductService deductService = new LqDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }

}
