/*
 * Polls the remote tax service for the outcome of asynchronous batch tasks recorded in a select
 * log, writes each outcome back onto the ledger rows of that batch and on to invoice data, and
 * cancels such tasks in bulk. querySelectResult and queryRecordedCommitResult share one pattern:
 * take a non-blocking distributed lock on the batch number, load the batch's ledger rows, call the
 * service, then match each returned item to a ledger row by the key from getBillNo or else by
 * electronic number. A result whose error code is in a configured retry set only updates the log
 * description so that a later poll tries again. Other failures mark the whole batch failed through
 * dealDataSelectFail or dealDateRecordFail. discardTask sends batch numbers per tax number, sorts
 * per-batch outcomes in delaResult, resets select or download logs by operation type and reports
 * to the form.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Overrides querySelectResult, queryRecordedCommitResult and doSelect of AsyncDeductSelectService
 * and adds the task discard flow; it holds no instance state, so every method works only on the
 * records and maps passed in or loaded inside it.
 */
public class NewEtaxAsyncDeductSelectService extends AsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxAsyncDeductSelectService.class);

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        // The batch number drives the delegation test, the lock key and the ledger lookup below.
        // The tax number goes both into the request and into that delegation test.
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果-rpa:{}", batchNo);
        // Empty string is the last fallback for an invoice's tax_period. When the log has a period
        // it is formatted as a six-digit year-month string, the same yyyyMM form the item periods
        // are parsed with.
        String taxPeriod = "";
        if (selectLog.getDate("tax_period") != null) {
            taxPeriod = DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM");
        }
        // The org id is used only by doSelect, which binds a new NewEtaxDeductService to it.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);
        String taxNo = selectLog.getString("tax_no");
        param.put("taxNo", taxNo);

        // 批次号以税号开头的任务交由平台通道查询
        if (StringUtils.isNotBlank(taxNo) && StringUtils.isNotBlank(batchNo) && batchNo.startsWith(taxNo)) {
            // Delegation happens before any lock is taken, so for such batches this class neither
            // locks nor changes the log itself. A blank tax number or blank batch number never
            // delegates.
            HolytaxAsyncDeductSelectService holytaxAsyncDeductSelectService = new NewHolytaxAsyncDeductSelectService();
            holytaxAsyncDeductSelectService.querySelectResult(selectLog);
            return;
        }

        String billType = selectLog.getString("bill_type");
        // 发票类型
        param.put("billType", billType);


        // The key contains only the batch number, so two polls of the same batch exclude each
        // other while different batches run in parallel.
        String key = "rim.rpaasyncdeduct-" + batchNo;
        // A response whose errcode is in this configured set is treated as not final; see the
        // branch that only saves the description.
        Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes("etax_deduct_asyn_retrycode");
        // 加锁查询结果
        try (DLock lock = DLock.create(key, "rpaasyncdeduct.lock")) {
            // When the lock is held elsewhere, tryLock fails and the method ends without touching
            // the log, leaving the batch for a later poll.
            if (lock.tryLock()) {
                try {
                    // This stamp is only in memory; it is persisted only by whichever branch below
                    // saves the log.
                    selectLog.set("update_time", new Date());
                    // The rows are looked up below by the getBillNo key. With no rows the log is
                    // closed with handle_status "2" and saved, and the service is never called.
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("handle_status", "2");
                        selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));

                        SaveServiceHelper.save(new DynamicObject[]{selectLog});
                        return;
                    }

                    // For a small-scale taxpayer doSelect returns an error object without calling
                    // the service; that object is then handled by the same branches as any other
                    // result.
                    JSONObject queryResult = doSelect(orgId, param);
                    // Collects every ledger row changed in this poll, whether from success items,
                    // fail items or whole-batch failure, so that one save call can persist them
                    // together.
                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    // The branch is chosen by the presence of a data key, not by errcode, so any
                    // response carrying data is treated as item-level results.
                    if (queryResult != null && queryResult.get("data") != null) {
                        JSONObject data = queryResult.getJSONObject("data");
                        if (data == null) {
                            LOGGER.info("没有返回data数据:{}-{}", taxNo, batchNo);
                            selectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));
                            SaveServiceHelper.save(new DynamicObject[]{selectLog});
                            return;
                        }

                        // Batch-level period from the response, used for an invoice only when its
                        // own item carries no period.
                        String taxPeriodResult = data.getString("taxPeriod");
                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        // The counts are array sizes, not matched rows, so an item that matches no
                        // ledger row is still counted as a success or failure.
                        selectLog.set("success_num", !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                        selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : 0);
                        // A response with data but neither successes nor failures is treated as a
                        // whole-batch failure; dealDataSelectFail then overwrites both counts set
                        // just above.
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            dealDataSelectFail(selectLog, billType, selectAccountMap, queryResult, updateAccountList);
                        } else {
                            selectLog.set("handle_status", "1");
                            JSONArray updateSelectInvoiceArray = new JSONArray();
                            JSONObject success = null;
                            JSONObject example = null;
                            // Holds the purpose of the most recently matched row; after the loop
                            // only that last value is handed to updateInvoiceData.
                            String deductionPurpose = "";
                            if (!CollectionUtils.isEmpty(successArray)) {
                                for (int i = 0; i < successArray.size(); ++i) {
                                    success = successArray.getJSONObject(i);
                                    String invoiceCode = success.getString("invoiceCode");
                                    // A missing code becomes an empty string so that trim below
                                    // cannot throw on null.
                                    if (invoiceCode == null) {
                                        invoiceCode = "";
                                    }

                                    // The key uses the trimmed code, the number, the bill type and
                                    // the date; if it differs from the key the ledger map was
                                    // built with, the fallback lookup by number below is tried.
                                    String mapKey = this.getBillNo(invoiceCode.trim(), success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));
                                    DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                    // 根据发票代码号码和电子发票号码匹配
                                    if (updateAccount != null || (updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"))) != null) {
                                        deductionPurpose = updateAccount.getString("deduction_purpose");
                                        // The pair's left value becomes authenticate_flag and its
                                        // right value is the fallback deduction_purpose when the
                                        // item carries none.
                                        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductionPurpose);
                                        updateAccount.set("handle_status", "1");
                                        updateAccount.set("select_result", success.getString("selectResult"));
                                        updateAccount.set("description", this.getSelectMsg(success));
                                        updateAccount.set("update_time", new Date());
                                        // The ledger period changes only when the item carries a
                                        // non-blank period; otherwise the row keeps its previous
                                        // value.
                                        if (StringUtils.isNotBlank(success.getString("taxPeriod"))) {
                                            updateAccount.set("tax_period", DateUtils.stringToDate(success.getString("taxPeriod"), "yyyyMM"));
                                        }

                                        // 勾选日期
                                        updateAccount.set("select_time", success.getDate("selectDate"));
                                        updateAccountList.add(updateAccount);
                                        // Only rows with a serial number produce an invoice
                                        // update; rows without one still get their ledger fields
                                        // saved through updateAccountList.
                                        if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                            example = new JSONObject();
                                            example.put("serial_no", updateAccount.getString("serial_no"));
                                            example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));
                                            // 优先使用返回的用途确认结果
                                            if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                                example.put("deduction_purpose", success.getString("deductionPurpose"));
                                            } else {
                                                example.put("deduction_purpose", deductionPurposeMap.getRight());
                                            }

                                            // 票据类型为1或2时，带上台账的税额
                                            if ("1".equals(billType) || "2".equals(billType)) {
                                                // The tax amount is added only when it is above
                                                // zero; a null, zero or negative amount leaves the
                                                // key absent rather than sending zero.
                                                BigDecimal effectiveTaxAmount = updateAccount.getBigDecimal("total_tax_amount");
                                                if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                                    example.put("effective_tax_amount", effectiveTaxAmount);
                                                }
                                            }
                                            // Period priority: the item's own value, then the
                                            // batch period from data, then the log's period
                                            // formatted at the start, which is an empty string
                                            // when the log had none.
                                            if (StringUtils.isNotBlank(success.getString("taxPeriod"))) {
                                                example.put("tax_period", success.getString("taxPeriod"));
                                            } else {
                                                example.put("tax_period", StringUtils.isNotBlank(taxPeriodResult) ? taxPeriodResult : taxPeriod);
                                            }


                                            example.put("authenticate_flag", deductionPurposeMap.getLeft());
                                            example.put("select_time", success.getString("selectDate"));
                                            example.put("operate_time", success.getString("operateTime"));
                                            // The ledger row's select_opera_type is passed on
                                            // under the name cancel_select_type.
                                            example.put("cancel_select_type", updateAccount.getString("select_opera_type"));

                                            example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));

                                            // Receives the partly built example together with the
                                            // ledger row, the raw item and the row's purpose,
                                            // after all standard fields above are set.
                                            this.setUpdateInvoiceData(example, updateAccount, success, deductionPurpose);
                                            updateSelectInvoiceArray.add(example);
                                        }
                                    }
                                }

                                // Called once per poll with all collected updates, even when the
                                // array is empty because no item matched or no matched row had a
                                // serial number.
                                this.updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
                            }

                            // Fail items are reconciled with an empty description; the map it
                            // returns is handed to updateMainSaveLog along with the collected
                            // ledger rows.
                            Map<String, String> serialNoStatusMap = getFailStatusMap(failArray, selectAccountMap, updateAccountList, "", billType);

                            // Cleared because the batch produced item-level results, so an earlier
                            // retry description does not linger on the log.
                            selectLog.set("description", null);
                            // This is the four-argument form that also passes the log's
                            // select_opera_type; the whole-batch failure path uses the
                            // three-argument form.
                            updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList, selectLog.getString("select_opera_type"));
                        }
                    } else if (queryResult != null && etaxAsynErrcodes.contains(queryResult.getString("errcode"))) {
                        // Retry path: only description and the earlier update_time are saved;
                        // handle_status and the ledger rows stay as they were, so the next poll
                        // processes the batch again.
                        String description = this.subDescription(queryResult.getString("description"));
                        selectLog.set("description", description);
                        SaveServiceHelper.save(new DynamicObject[]{selectLog});
                    } else if (queryResult != null) {
                        // Any other non-null result is final. A null result falls through every
                        // branch, so nothing is saved and the log stays as it was.
                        dealDataSelectFail(selectLog, billType, selectAccountMap, queryResult, updateAccountList);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed so the caller's loop continues; changes
                    // made only in memory are lost, and the finally block still releases the lock.
                    LOGGER.error("rpa异步查询勾选结果失败:" + batchNo, e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }


    /**
     * Marks the whole batch failed: a null fail array is passed so that getFailStatusMap works
     * from the response description. fail_num becomes the number of ledger rows, not what the
     * service reported; for example, a batch of 5 rows gives success_num 0 and fail_num 5.
     */
    private void dealDataSelectFail(DynamicObject selectLog, String billType, Map<String, DynamicObject> selectAccountMap, JSONObject queryResult, List<DynamicObject> updateAccountList) {
        String description = this.subDescription(queryResult.getString("description"));

        Map<String, String> serialNoStatusMap = getFailStatusMap(null, selectAccountMap, updateAccountList, description, billType);
        selectLog.set("success_num", 0);
        selectLog.set("fail_num", selectAccountMap.size());
        selectLog.set("description", description);
        selectLog.set("update_time", new Date());
        selectLog.set("handle_status", "2");
        updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
    }

    /**
     * Same lock, load, query and match flow as querySelectResult but for recorded-commit results,
     * with no delegation by batch prefix and with the service chosen by the dk type derived from
     * the tax number.
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        String batchNo = selectLog.getString("batch_no");
        String taxNo = selectLog.getString("tax_no");
        String billType = selectLog.getString("bill_type");
        String operateType = selectLog.getString("operate_type");


        // A different key prefix from the select poll, so a recorded-commit poll and a select poll
        // on the same batch number do not block each other.
        String key = "rim.etax-recorded-commit-" + batchNo;

        String dktype = DeductionConstant.getDkType(taxNo);
        // When the factory returns null for this dk type, the method returns before locking and
        // nothing is saved.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            LOGGER.info("该组织的收票通道不支持入账提交结果查询, 税号：{}", taxNo);
            return;
        }

        // A separate configured retry set from the select poll.
        Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes("etax_recorded_asyn_retrycode");

        try (DLock lock = DLock.create(key, "queryRecordedCommitResult.lock")) {
            if (lock.tryLock()) {
                try {
                    JSONObject queryResult;
                    // Unlike the select poll, an empty ledger map only saves the description here
                    // and leaves handle_status unchanged.
                    Map<String, DynamicObject> selectAccountMap = this.getSelectAccount(batchNo, billType);
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("rpa-没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[]{selectLog});
                        return;
                    }

                    JSONObject param = new JSONObject();
                    param.put("batchNo", batchNo);
                    param.put("taxNo", taxNo);
                    // 发票类型
                    param.put("billType", billType);
                    // 操作类型
                    param.put("operateType", operateType);
                    // The request carries the operation type in addition to the fields the select
                    // poll sends.
                    queryResult = deductService.queryRecordedCommitResult(param);
                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    List<JSONObject> updateInvoiceList = new ArrayList<>(8);
                    // Success is decided by ResultContant.isSuccess here, not by the presence of a
                    // data key as in the select poll.
                    if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                        JSONObject data = queryResult.getJSONObject("data");
                        if (data == null) {
                            LOGGER.info("rpa-没有返回data数据:{}-{}", taxNo, batchNo);
                            selectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));

                            SaveServiceHelper.save(new DynamicObject[]{selectLog});
                            return;
                        }

                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        selectLog.set("success_num", !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                        selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : "0");

                        // 没有返回发票明细
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            dealDateRecordFail(selectLog, billType, selectAccountMap, queryResult, updateAccountList);
                        } else {
                            JSONArray updateSelectInvoiceArray = new JSONArray();
                            JSONObject success = null;
                            String deductionPurpose = "";
                            if (!CollectionUtils.isEmpty(successArray)) {

                                LOGGER.info("rpa-税局入账，存在成功数据，size: {}", successArray.size());
                                for (int i = 0; i < successArray.size(); ++i) {
                                    success = successArray.getJSONObject(i);
                                    String invoiceCode = success.getString("invoiceCode");
                                    if (invoiceCode == null) {
                                        invoiceCode = "";
                                    }

                                    // Same matching rule as the select poll: the getBillNo key
                                    // first, then the electronic number.
                                    String mapKey = getBillNo(invoiceCode.trim(), success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));

                                    DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                    if (updateAccount != null || (updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"))) != null) {
                                        deductionPurpose = updateAccount.getString("deduction_purpose");

                                        // 税局入账提交结果
                                        updateAccount.set("handle_status", "1");
                                        // Every matched success item gets select_result "1"
                                        // whatever the item says, with the item's description cut
                                        // by subDescription.
                                        updateAccount.set("select_result", "1");
                                        updateAccount.set("description", this.subDescription(success.getString("description")));
                                        updateAccount.set("update_time", new Date());
                                        updateAccountList.add(updateAccount);

                                        // Both ids are carried into the invoice update; rows
                                        // without a serial number keep them only in the response.
                                        String mxuuid = success.getString("mxuuid");
                                        String rzuuid = success.getString("rzuuid");
                                        if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                            JSONObject example = new JSONObject();
                                            example.put("dktype", dktype);
                                            example.put("serial_no", updateAccount.getString("serial_no"));
                                            // For success items select_time comes from the ledger
                                            // row, whereas for reclassified fail items it is
                                            // parsed from entryMarkDate.
                                            example.put("select_time", updateAccount.getDate("select_time"));
                                            // The invoice's recorded status is taken from the
                                            // ledger row's deduction purpose.
                                            example.put("tax_recorded_status", deductionPurpose);
                                            example.put("mxuuid", mxuuid);
                                            example.put("rzuuid", rzuuid);
                                            updateInvoiceList.add(example);
                                        }


                                    }
                                }

                            }

                            // 处理失败的发票
                            Map<String, String> failRecordedAccount = null;
                            if (!CollectionUtils.isEmpty(failArray)) {
                                // dealFailData handles items with entryResult "1" or "32" like
                                // successes and returns only the rest; when none remain,
                                // failRecordedAccount stays null.
                                JSONArray newFailArr = dealFailData(failArray, selectAccountMap, updateAccountList, updateInvoiceList, billType, dktype);
                                LOGGER.info("rpa-税局入账，存在失败数据，size: {}", newFailArr.size());
                                if (!CollectionUtils.isEmpty(newFailArr)) {
                                    failRecordedAccount = this.getFailRecordedAccount(newFailArr, selectAccountMap, updateAccountList, "", billType);
                                }
                            }
                            // Runs with both the success updates and the reclassified fail updates
                            // before the ledger and log are saved.
                            updateSuccessRecordedInfo(updateInvoiceList);

                            selectLog.set("description", null);
                            selectLog.set("update_time", new Date());
                            // The status depends only on the success array: a batch whose items
                            // all came back as fail entries with entryResult "1" or "32" still
                            // gets "2", even though those rows were updated above.
                            selectLog.set("handle_status", !CollectionUtils.isEmpty(successArray) ? "1" : "2");
                            LOGGER.info("handle_status {}", selectLog.getString("handle_status"));
                            // Passes the log's select_opera_type, as the select poll does in its
                            // own item-level path.
                            saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList, selectLog.getString("select_opera_type"));
                        }
                        // 可重试的错误码只记录描述，等待下次查询
                    } else if (queryResult != null && etaxAsynErrcodes.contains(queryResult.getString("errcode"))) {
                        String description = this.subDescription(queryResult.getString("description"));
                        selectLog.set("description", description);
                        selectLog.set("update_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{selectLog});
                    } else if (queryResult != null) {
                        // Any other non-null result marks the whole batch failed; a null result
                        // saves nothing.
                        dealDateRecordFail(selectLog, billType, selectAccountMap, queryResult, updateAccountList);
                    }
                } catch (Exception e) {
                    LOGGER.error("查询发票入账提交结果,结果失败:" + batchNo, e);
                } finally {
                    lock.unlock();
                }
            }
        }


    }

    /**
     * Splits fail items in two. Those with entryResult "1" or "32" update their ledger row and add
     * an invoice update; the others are returned. Example: items A with "32" and B with "5" give A
     * select_result "44" and an entry in updateInvoiceList, while B is returned for failure
     * marking.
     */
    private JSONArray dealFailData(JSONArray failArray, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList, List<JSONObject> updateInvoiceList, String billType, String dktype) {
        JSONArray newFailArr = new JSONArray();
        if (!CollectionUtils.isEmpty(failArray)) {
            LOGGER.info("rpa-税局入账，存在税局已入账数据，size: {}", failArray.size());
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                if (fail != null) {
                    String entryResult = fail.getString("entryResult");
                    // Only these two values take the success-like path; a missing entryResult goes
                    // to the returned array.
                    if (StringUtils.equals("1", entryResult) || StringUtils.equals("32", entryResult)) {
                        String invoiceCode = fail.getString("invoiceCode");
                        if (invoiceCode == null) {
                            invoiceCode = "";
                        }
                        String mapKey = getBillNo(invoiceCode.trim(), fail.getString("invoiceNo"), billType,
                                fail.getDate("invoiceDate"));

                        DynamicObject updateAccount = selectAccountMap.get(mapKey);
                        // An unmatched item is skipped with continue, so it is neither updated nor
                        // returned for failure marking.
                        if (updateAccount == null) {
                            updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                            if (updateAccount == null) {
                                continue;
                            }
                        }

                        updateAccount.set("handle_status", "1");
                        updateAccount.set("select_result", "44");
                        updateAccount.set("description", this.subDescription(fail.getString("description")));
                        updateAccount.set("update_time", new Date());
                        updateAccountList.add(updateAccount);

                        String mxuuid = fail.getString("mxuuid");
                        String rzuuid = fail.getString("rzuuid");
                        if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                            JSONObject example = new JSONObject();
                            example.put("dktype", dktype);
                            example.put("serial_no", updateAccount.getString("serial_no"));
                            // Parsed with the yyyy-MM-dd pattern; a parse failure is only logged
                            // and leaves select_time out of the example instead of aborting the
                            // batch.
                            if (StringUtils.isNotBlank(fail.getString("entryMarkDate"))) {
                                try {
                                    example.put("select_time", DateUtils.stringToDate(fail.getString("entryMarkDate"), "yyyy-MM-dd"));
                                } catch (Exception e) {
                                    LOGGER.info("日期格式有误，{}-{}", mapKey, fail.getString("entryMarkDate"));
                                }

                            }
                            // Unlike the success path, the recorded status comes from the item's
                            // entryMarkStatus.
                            example.put("tax_recorded_status", fail.getString("entryMarkStatus"));
                            example.put("mxuuid", mxuuid);
                            example.put("rzuuid", rzuuid);
                            updateInvoiceList.add(example);
                        }
                    } else {
                        // Null elements of the fail array are dropped on both paths.
                        newFailArr.add(fail);
                    }
                }

            }
        }
        return newFailArr;
    }

    /**
     * Whole-batch failure for recorded commits: every ledger row is passed to
     * getFailRecordedAccount with the response description, counts become 0 and the row count, and
     * the log is closed with handle_status "2".
     */
    private void dealDateRecordFail(DynamicObject selectLog, String billType, Map<String, DynamicObject> selectAccountMap, JSONObject queryResult, List<DynamicObject> updateAccountList) {
        String description;
        description = this.subDescription(queryResult.getString("description"));

        Map<String, String> failRecordedAccount = this.getFailRecordedAccount(null, selectAccountMap, updateAccountList, description, billType);
        selectLog.set("success_num", 0);
        selectLog.set("fail_num", selectAccountMap.size());
        selectLog.set("description", description);
        selectLog.set("handle_status", "2");
        selectLog.set("update_time", new Date());
        this.saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
    }


    /**
     * 处理接口层面失败数据
     */
    private void getFailSelectAccount(JSONArray failArray, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList, String description, String billType) {
        if (!CollectionUtils.isEmpty(failArray)) {
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (updateAccount != null || (updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"))) != null) {
                    updateAccount.set("handle_status", "1");
                    updateAccount.set("description", this.subDescription(fail.getString("description")));
                    updateAccount.set("update_time", new Date());
                    updateAccountList.add(updateAccount);
                }
            }
        } else if (updateAccountList.isEmpty()) {
            for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                DynamicObject failAccount = entry.getValue();
                failAccount.set("handle_status", "1");
                failAccount.set("description", this.subDescription(description));
                failAccount.set("update_time", new Date());
                updateAccountList.add(failAccount);
            }
        }
    }

    /**
     * Inside one transaction: updates each invoice found by serial number and its per-type
     * sub-entity record, then saves the log and ledger rows. On any Throwable the transaction is
     * marked for rollback and the error is rethrown. With no invoice updates, only the log and
     * ledger rows are saved.
     */
    private void save(List<JSONObject> updateInvoiceList, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
        try (TXHandle h = TX.required()) {
            try {
                if (null != updateInvoiceList && updateInvoiceList.size() > 0) {
                    Map<String, JSONObject> serialNoMap = updateInvoiceList.stream()
                            .collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (k1, k2) -> k1));
                    QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoMap.keySet());

                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{invoiceFilter});
                    Map<Long, List<DynamicObject>> invoiceDynamicObjectMap = new HashMap<>(8);
                    if (dynamicObjects != null && dynamicObjects.length > 0) {
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            // Each loaded invoice was selected by a key of serialNoMap, so this
                            // lookup finds the update built for it.
                            JSONObject jsonObject = serialNoMap.get(dynamicObject.getString("serial_no"));
                            String taxRecordedStatus = jsonObject.getString("tax_recorded_status");
                            dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                            // 入账状态为06时，清空入账用途和入账时间
                            if ("06".equals(taxRecordedStatus)) {
                                dynamicObject.set("tax_recorded_purpose", "");
                                dynamicObject.set("tax_recorded_time", null);
                            }
                            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                            String serialNo = dynamicObject.getString("serial_no");

                            // The sub-entity is chosen by invoice type and found with queryOne
                            // before being loaded, so each invoice costs two extra reads.
                            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
                            QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{serialNOFilter});
                            if (idObject == null) {
                                LOGGER.info(String.format(ResManager.loadKDString("发票号码：%1$s，对应的业务子表不存在数据",
                                        "TaxRecordedEditPlugin_10", "imc-rim-formplugin", new Object[0]), dynamicObject.getString("invoice_no")));
                            } else {
                                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                                invoiceDynamicObject.set("tax_recorded_status", taxRecordedStatus);
                                // 入账状态为06时，清空入账用途和入账时间
                                if ("06".equals(taxRecordedStatus)) {
                                    invoiceDynamicObject.set("tax_recorded_purpose", "");
                                    invoiceDynamicObject.set("tax_recorded_time", null);
                                }

                                String recordedMxUuid = invoiceDynamicObject.getString("recorded_mxuuid");
                                String recordedRzUuid = invoiceDynamicObject.getString("recorded_rzuuid");
                                // Both ids are written together, and only when either is blank, so
                                // an existing complete pair is never overwritten.
                                if (StringUtils.isBlank(recordedMxUuid) || StringUtils.isBlank(recordedRzUuid)) {
                                    invoiceDynamicObject.set("recorded_mxuuid", jsonObject.getString("mxuuid"));
                                    invoiceDynamicObject.set("recorded_rzuuid", jsonObject.getString("rzuuid"));
                                }
                                // Grouping by invoice type lets each sub-entity type be saved in a
                                // single call.
                                if (invoiceDynamicObjectMap.containsKey(invoiceType)) {
                                    List<DynamicObject> dynamicObjects1 = invoiceDynamicObjectMap.get(invoiceType);
                                    dynamicObjects1.add(invoiceDynamicObject);
                                } else {
                                    List<DynamicObject> dynamicObjects1 = new ArrayList<>(1);
                                    dynamicObjects1.add(invoiceDynamicObject);
                                    invoiceDynamicObjectMap.put(invoiceType, dynamicObjects1);
                                }
                            }
                        }

                        for (List<DynamicObject> dynamicObjectList : invoiceDynamicObjectMap.values()) {
                            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
                        }
                        // Main invoice records are saved after their sub-entity records, inside
                        // the same transaction.
                        SaveServiceHelper.save(dynamicObjects);
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                h.markRollback();
                throw e;
            }
        }

    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Small-scale taxpayers get an error object at once and the remote query is never made.
        if (TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        // A fresh service bound to the org is created on each call; nothing is cached between
        // polls.
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }

    /**
     * 作废任务
     */
    public void discardTask(Map<String, List<String>> param, AbstractFormPlugin plugin, String operateType, Map<String, String> failMap) {
        if (param == null) {
            LOGGER.info("作废任务-参数为空");
            return;
        }
        // This instance is used only for discardTasks calls and its maxSizeRecorded limit.
        NewEtaxDeductService deductService = new NewEtaxDeductService(0L);
        Collection<List<String>> values = param.values();
        Map<String, String> successBatchNoMap = new HashMap<>(values.size());
        if (MapUtils.isEmpty(failMap)) {
            failMap = new HashMap<>(values.size());
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : param.entrySet()) {
            String taxNo = entry.getKey();
            JSONObject requestParam = new JSONObject();
            requestParam.put("taxNo", taxNo);
            List<String> batchNoList = entry.getValue();
            // Lists longer than maxSizeRecorded are cut into sublists by ListUtils.splitList, and
            // each sublist is sent in its own call whose outcome is merged by delaResult.
            if (batchNoList.size() > deductService.maxSizeRecorded) {
                List<List<String>> lists = ListUtils.splitList(batchNoList, deductService.maxSizeRecorded);
                // 分批处理
                for (List<String> list : lists) {
                    JSONObject paramSplit = new JSONObject();
                    paramSplit.put("taxNo", taxNo);
                    paramSplit.put("batchNos", list);
                    JSONObject result = deductService.discardTasks(paramSplit);
                    delaResult(successBatchNoMap, failMap, list, result);
                }
            } else {
                requestParam.put("batchNos", batchNoList);
                JSONObject result = deductService.discardTasks(requestParam);
                delaResult(successBatchNoMap, failMap, batchNoList, result);
            }
        }
        // operateType "1" resets select logs by batch number and "2" resets download logs by task
        // number; any other value updates no log but still shows the message.
        if (!MapUtils.isEmpty(successBatchNoMap)) {
            // 勾选任务
            if ("1".equals(operateType)) {
                dealDataSelect(successBatchNoMap);
            }
            // 下载任务
            if ("2".equals(operateType)) {
                dealDataDown(successBatchNoMap);
            }
        }

        Map<String, String> newFailMap = new HashMap<>(values.size());
        // 如果是下载任务，失败信息按批次号展示
        if ("2".equals(operateType) && MapUtils.isNotEmpty(failMap)) {
            QFilter filter = new QFilter("taskno", "in", failMap.keySet());
            DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log",
                    "id,taskno,batch_no",
                    new QFilter[]{filter});
            if ((!CollectionUtils.isEmpty(initCollection))) {
                Map<String, String> map = initCollection.stream()
                        .collect(Collectors.toMap(t -> t.getString("taskno"), t -> t.getString("batch_no"),
                                (k1, k2) -> k1));
                for (Map.Entry<String, String> entry : failMap.entrySet()) {
                    String taskNo = entry.getKey();
                    if (map.containsKey(taskNo)) {
                        newFailMap.put(map.get(taskNo), entry.getValue());
                    }
                }
            }
        }
        //  提示信息
        showTipMessage(successBatchNoMap.size(),
                MapUtils.isNotEmpty(newFailMap) ? newFailMap : failMap, plugin);
    }

    /**
     * 发票下载
     */
    private void dealDataDown(Map<String, String> successBatchNoMap) {
        // Only download logs with gov_status "6" are reset; a successful task number whose log has
        // another status is left unchanged.
        QFilter batchNoFilter = new QFilter("taskno", "in", successBatchNoMap.keySet());
        QFilter govStatusFilter = new QFilter("gov_status", "=", "6");
        DynamicObject[] downLogList = BusinessDataServiceHelper.load("rim_down_log",
                "gov_status, total_num, success_num, description, batch_no, taskno",
                new QFilter[]{batchNoFilter, govStatusFilter});
        // 修改下载日志的状态
        String description = ResManager.loadKDString("任务作废成功", "NewEtaxAsyncDeductSelectService_1", "imc-rim-common", new Object[0]);
        Date date = new Date();
        // Each reset log gets gov_status "5", zero counts and the service's own description when
        // it is non-blank, otherwise the default discard text.
        for (DynamicObject dynamicObject : downLogList) {
            dynamicObject.set("gov_status", "5");
            String taskno = dynamicObject.getString("taskno");

            String descriptionReturn = successBatchNoMap.get(taskno);
            String logDescription = description;
            if (StringUtils.isNotBlank(descriptionReturn)) {
                logDescription = descriptionReturn;
            }
            dynamicObject.set("description", logDescription);
            dynamicObject.set("total_num", 0);
            dynamicObject.set("success_num", 0);
        }

        SaveServiceHelper.save(downLogList);
    }

    /**
     * 发票勾选
     */
    private void dealDataSelect(Map<String, String> successBatchNoMap) {
        if (MapUtils.isEmpty(successBatchNoMap)) {
            return;
        }
        QFilter batchNoFilter = new QFilter("batch_no", "in", successBatchNoMap.keySet());
        DynamicObject[] logsArr = AsyncDeductSelectService.getSelectLogObjects(new QFilter[]{batchNoFilter});
        if (!ObjectUtils.isEmpty(logsArr)) {
            long start = System.currentTimeMillis();
            Map<String, List<DynamicObject>> map = Arrays.stream(logsArr)
                    .collect(Collectors.groupingBy(t -> t.getString("select_type")));
            for (Map.Entry<String, List<DynamicObject>> enty : map.entrySet()) {
                String key = enty.getKey();
                List<DynamicObject> logs = enty.getValue();
                AsyncDeductHelper.abandonTask(logs, key, successBatchNoMap);
            }
            LOGGER.info("废弃任务--数据库耗时：{}", (System.currentTimeMillis() - start));
        }

    }

    /**
     * With no failures it shows a success notice and refreshes. Otherwise it builds one line per
     * failed batch and titles the dialog as partial success when any task succeeded. For example,
     * 3 successes and 2 failures give the partial title, counts 3 and 2, and a refresh; 0
     * successes give the failure title and no refresh.
     */
    private void showTipMessage(int successSize, Map<String, String> failMap, AbstractFormPlugin plugin) {
        // 任务全部处理成功
        if (MapUtils.isEmpty(failMap)) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("任务作废成功", "SelectLogListPlugin_22", "imc-rim-formplugin", new Object[0]));
            plugin.getView().invokeOperation("refresh");
        } else {
            int failSize = failMap.size();
            int totalSize = successSize + failSize;
            StringBuilder message = new StringBuilder();

            // 封装返回前端的错误描述
            for (Map.Entry<String, String> entry : failMap.entrySet()) {
                String batchNo = entry.getKey();
                String description = entry.getValue();
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，失败原因：%2$s",
                        "SelectLogListPlugin_20", "imc-rim-formplugin", new Object[0]), batchNo, description);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            String allFail = ResManager.loadKDString("任务作废失败，", "SelectLogListPlugin_21", "imc-rim-formplugin", new Object[0]);
            String partSuccess = String.format(ResManager.loadKDString("任务作废部分成功，", "SelectLogListPlugin_25", "imc-rim-formplugin", new Object[0]));
            boolean partSuccessFlag = successSize > 0;
            String title = partSuccessFlag ? partSuccess : allFail;
            ViewUtil.showMessage(plugin, title, message.toString(), successSize, failSize);
            if (partSuccessFlag) {
                plugin.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 处理返回的结果
     */
    private void delaResult(Map<String, String> successBatchNoMap, Map<String, String> failMap, List<String> list, JSONObject result) {
        String description = result.getString("description");
        // 返回成功
        if (ResultContant.isSuccess(result)) {
            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String batchNo = jsonObject.getString("batchNo");
                String descriptionNew = jsonObject.getString("description");
                String status = jsonObject.getString("status");
                // 状态为02、04、05时视为作废成功
                if ("02".equals(status)
                        || "04".equals(status)
                        || "05".equals(status)) {
                    if (StringUtils.isNotBlank(batchNo)) {
                        successBatchNoMap.put(batchNo, this.subDescription(descriptionNew));
                    }
                } else {
                    failMap.put(batchNo, this.convert(status));
                }
            }
        } else {
            for (String batchNo : list) {
                failMap.put(batchNo, this.subDescription(description));
            }
        }
    }

    /**
     * 错误码转换
     */
    private String convert(String status) {
        if (StringUtils.isBlank(status)) {
            return ResManager.loadKDString("当前任务不支持废弃操作", "SelectLogListPlugin_18", "imc-rim-formplugin", new Object[0]);
        }
        // 任务已经处理完成，不能废弃
        if ("00".equals(status)) {
            return ResManager.loadKDString("任务已经处理完成，不能废弃", "SelectLogListPlugin_13", "imc-rim-formplugin", new Object[0]);
        }
        // 任务正在处理中，不能废弃
        if ("01".equals(status)) {
            return ResManager.loadKDString("任务正在处理中，不能废弃", "SelectLogListPlugin_14", "imc-rim-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("当前任务不支持废弃操作", "SelectLogListPlugin_18", "imc-rim-formplugin", new Object[0]);
    }

    /**
     * 废弃任务
     */
    public void handleRecordedAbandon(List<DynamicObject> logs, Map<String, String> successBatchNoMap) {
        String description = ResManager.loadKDString("任务作废成功", "NewEtaxAsyncDeductSelectService_1", "imc-rim-common", new Object[0]);
        for (DynamicObject selectLog : logs) {
            String billType = selectLog.getString("bill_type");
            String batchNo = selectLog.getString("batch_no");
            // 获取勾选台账
            Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
            List<DynamicObject> updateAccountList = new ArrayList<>(8);
            String descriptionReturn = successBatchNoMap.get(batchNo);
            String logDescription = description;
            // The per-batch description returned by the service takes precedence; the default
            // discard text is used only when that is blank.
            if (StringUtils.isNotBlank(descriptionReturn)) {
                logDescription = descriptionReturn;
            }
            Map<String, String> failRecordedAccount = this.getRecordAccountDiscardTask(selectAccountMap, updateAccountList, logDescription);
            selectLog.set("success_num", 0);
            selectLog.set("fail_num", selectAccountMap.size());
            selectLog.set("description", logDescription);
            selectLog.set("handle_status", "2");
            selectLog.set("update_time", new Date());
            saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
        }
    }

    /**
     * Same per-log reset as handleRecordedAbandon but for select logs: ledger rows go through
     * getSelectAccountDiscardTask and updateMainSaveLog, and update_time is not set on the log
     * here.
     */
    public void handleSelectAgricAbandon(List<DynamicObject> logs, Map<String, String> successBatchNoMap) {
        String description = ResManager.loadKDString("任务作废成功", "NewEtaxAsyncDeductSelectService_1", "imc-rim-common", new Object[0]);
        for (DynamicObject selectLog : logs) {
            String billType = selectLog.getString("bill_type");
            String batchNo = selectLog.getString("batch_no");
            List<DynamicObject> updateAccountList = new ArrayList<>(8);
            Map<String, DynamicObject> selectAccountMap = this.getSelectAccount(batchNo, billType);
            String descriptionReturn = successBatchNoMap.get(batchNo);
            String logDescription = description;
            if (StringUtils.isNotBlank(descriptionReturn)) {
                logDescription = descriptionReturn;
            }
            // The returned status map and the rows collected into updateAccountList are both
            // handed to updateMainSaveLog, so the ledger rows are saved in that call along with
            // the log.
            Map<String, String> serialNoStatusMap = getSelectAccountDiscardTask(selectAccountMap, updateAccountList, logDescription);
            selectLog.set("success_num", 0);
            selectLog.set("fail_num", selectAccountMap.size());
            selectLog.set("description", logDescription);
            selectLog.set("handle_status", "2");
            updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
        }
    }
}
