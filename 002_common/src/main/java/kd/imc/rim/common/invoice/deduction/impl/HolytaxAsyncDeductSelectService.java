/*
 * Polls the Holytax service for the outcome of an asynchronous invoice selection batch and writes
 * that outcome back. querySelectResult takes one select log row and locks on its tax number. It
 * loads the batch's selection ledger rows, sends them through doSelect, and marks the matching
 * rows from the returned success and fail arrays. Success data also goes to the invoice store, and
 * fail rows are collected with the authenticate flag to restore. A missing response or an
 * exception goes to saveFailResult, which sets status 3 until handle_num passes a configured limit
 * and then sets status 2. The log, the ledger rows and the restore map are persisted together by
 * the inherited save.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 合力查询勾选结果
 */
public class HolytaxAsyncDeductSelectService extends AsyncDeductSelectService {
    private static Log LOGGER = LogFactory.getLog(HolytaxAsyncDeductSelectService.class);

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        String taxNo = selectLog.getString("tax_no");
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果:{}-{}", taxNo, batchNo);
        Date taxPeriod = selectLog.getDate("tax_period");
        // The org id is used only to build the Holytax service inside doSelect.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);
        param.put("taxNo", taxNo);
        // 处理次数
        int handleNum = selectLog.getInt("handle_num");
        String billType = selectLog.getString("bill_type");
        // A null or empty bill_type is sent as "0".
        billType = Optional.ofNullable(billType).filter(StringUtils::isNotEmpty).orElse("0");
        param.put("billType", billType);

        // dlock一次请求锁一个纳税号
        String key = "rim.holytaxasyncdeduct-" + taxNo;
        // The lock key holds one tax number, so two batches of the same taxpayer are never queried
        // at the same time. A run that misses the lock changes nothing and saves nothing, and the
        // log waits for the next run.
        try (DLock lock = DLock.create(key, "holytaxasyncdeduct.lock")) {
            if (lock.tryLock()) {
                // 增加处理次数
                handleNum++;
                selectLog.set("handle_num", handleNum);
                // 获取同批次的勾选台账
                Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo);
                // Map keys come from CommonUtils.getInvoiceCodeNoGroup(code, number), the same
                // function used below to match response entries. With no ledger rows, the log is
                // set to status 2 and saved at once, and no request is sent.
                if (CollectionUtils.isEmpty(selectAccountMap)) {
                    LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                    selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据",
                            "HolytaxAsyncDeductSelectService_0", "imc-rim-common"));
                    selectLog.set("update_time", new Date());
                    selectLog.set("handle_status", "2");
                    // 更新查询日志
                    SaveServiceHelper.save(new DynamicObject[]{selectLog});
                    return;
                }
                try {
                    // 组装查询的发票
                    JSONArray invoices = new JSONArray();
                    String deductibleMode = null;
                    Pair<String, String> deductionPurposePair = null;
                    for (DynamicObject account : selectAccountMap.values()) {
                        // deductibleMode becomes the first non-null deduction_purpose among the
                        // rows and is never replaced after that, so the whole batch is sent under
                        // one mode.
                        deductibleMode = Optional.ofNullable(deductibleMode).orElseGet(() -> account.getString("deduction_purpose"));
                        // The pair is resolved once, from the mode as it stood in the first
                        // iteration. Its right side is the purpose written into every invoice
                        // JSON, and its left side later becomes authenticate_flag in the invoice
                        // store.
                        if (deductionPurposePair == null) {
                            deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
                        }
                        invoices.add(DeductionConstant.createSelectJson(account, deductionPurposePair.getRight()));
                    }
                    // The ("1","1") default applies only when the loop left the pair null.
                    if (deductionPurposePair == null) {
                        deductionPurposePair = Pair.of("1", "1");
                    }
                    param.put("invoices", invoices);
                    param.put("deductibleMode", deductibleMode);

                    // doSelect may return an error object, for example for a small-scale taxpayer.
                    // Like a null result from a timeout, a result without data goes to
                    // saveFailResult in the else branch.
                    JSONObject queryResult = doSelect(orgId, param);
                    if (queryResult != null && queryResult.get("data") != null) {
                        JSONObject data = queryResult.getJSONObject("data");
                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        // The counts are the array sizes. Status 1 and the cleared description
                        // mark the query as answered.
                        selectLog.set("success_num", successArray.size());
                        selectLog.set("fail_num", failArray.size());
                        selectLog.set("handle_status", "1");
                        selectLog.set("update_time", new Date());
                        selectLog.set("description", null);
                        // When both arrays are empty, the method returns before save, so the
                        // in-memory changes to the log, handle_num included, are not persisted by
                        // this method.
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            // 跳过此次处理
                            return;
                        }
                        // 要更新到勾选台账里的数据
                        List<DynamicObject> updateAccountList = new ArrayList<>(8);
                        // 要更新到发票存单的勾选相关的数据
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject success = null;
                        JSONObject example = null;
                        // 勾选成功的发票
                        if (!CollectionUtils.isEmpty(successArray)) {
                            for (int i = 0; i < successArray.size(); i++) {
                                success = successArray.getJSONObject(i);
                                // Each success entry that carries taxPeriod overwrites the shared
                                // taxPeriod, and an entry without one takes the last parsed value.
                                // For example, entries with 202405, blank and 202406 store 202405,
                                // 202405 and 202406, and the log ends with 202406.
                                if (StringUtils.isNotEmpty(success.getString("taxPeriod"))) {
                                    taxPeriod = DateUtils.stringToDate(success.getString("taxPeriod"), "yyyyMM");
                                }
                                String mapKey = CommonUtils.getInvoiceCodeNoGroup(success.getString("invoiceCode"), success.getString("invoiceNo"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                // Response entries with no matching ledger row are skipped.
                                if (updateAccount != null) {
                                    updateAccount.set("handle_status", "1");
                                    updateAccount.set("select_result", success.getString("selectResult"));
                                    updateAccount.set("select_time", success.getDate("selectDate"));
                                    updateAccount.set("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                                    updateAccount.set("invoice_date", success.getDate("invoiceDate"));
                                    updateAccount.set("description", ResManager.loadKDString("成功", "HolytaxAsyncDeductSelectService_1", "imc-rim-common"));
                                    // 不允许抵扣原因
                                    String notDeductibleType = success.getString("notDeductibleType");
                                    if (StringUtils.isNotEmpty(notDeductibleType)) {
                                        updateAccount.set("not_deductible_type", notDeductibleType);
                                    }
                                    // 总税额
                                    if (StringUtils.isNotEmpty(success.getString("taxAmount"))) {
                                        updateAccount.set("total_tax_amount", success.getBigDecimal("taxAmount"));
                                    } else if (StringUtils.isNotEmpty(success.getString("totalTaxAmount"))) {
                                        updateAccount.set("total_tax_amount", success.getBigDecimal("totalTaxAmount"));
                                    }
                                    updateAccount.set("tax_period", taxPeriod);
                                    updateAccount.set("update_time", new Date());
                                    updateAccountList.add(updateAccount);

                                    // 更新发票存单勾选相关数据
                                    if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                        example = new JSONObject();
                                        example.put("serial_no", updateAccount.getString("serial_no"));
                                        example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));
                                        // 接口返回抵扣用途时以返回值为准，否则取台账的抵扣用途
                                        if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                            example.put("deduction_purpose", success.getString("deductionPurpose"));
                                        } else {
                                            example.put("deduction_purpose", deductionPurposePair.getRight());
                                        }
                                        example.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                                        example.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
                                        example.put("select_time", success.getString("selectDate"));
                                        example.put("operate_time", success.getString("operateTime"));
                                        // 设置认证标识
                                        example.put("authenticate_flag", deductionPurposePair.getLeft());
                                        // The returned notDeductibleType takes precedence.
                                        // Otherwise the ledger's current value, possibly set just
                                        // above, is passed on.
                                        if (StringUtils.isNotEmpty(success.getString("notDeductibleType"))) {
                                            example.put("not_deductible_type", success.getString("notDeductibleType"));
                                        } else {
                                            example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));
                                        }
                                        updateSelectInvoiceArray.add(example);
                                    }
                                }
                            }
                            // 更新发票存单数据
                            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                            // This is called once after the loop, even when no matched row had a
                            // serial_no and the array is empty. The ledger rows themselves are
                            // written later by save.
                            deductInvoiceOperateService.updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, taxNo);
                        }

                        // Maps each failed invoice's serial_no to the authenticate flag that save
                        // should restore.
                        Map<String, String> serialNoStatusMap = new HashMap<>(8);
                        // 勾选失败发票
                        if (!CollectionUtils.isEmpty(failArray)) {
                            for (int i = 0; i < failArray.size(); i++) {
                                success = failArray.getJSONObject(i);
                                String mapKey = CommonUtils.getInvoiceCodeNoGroup(success.getString("invoiceCode"), success.getString("invoiceNo"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                if (updateAccount != null) {
                                    updateAccount.set("handle_status", "1");
                                    // 根据返回信息取勾选结果
                                    String selectResult = success.getString("selectResult");
                                    // A result of the form 8-<detail> is stored as just "8". Any
                                    // other value is stored unchanged.
                                    if (StringUtils.isNotEmpty(selectResult) && selectResult.startsWith("8-")) {
                                        selectResult = "8";
                                    }
                                    updateAccount.set("select_result", selectResult);
                                    updateAccount.set("update_time", new Date());
                                    updateAccount.set("invoice_date", success.getDate("invoiceDate"));
                                    updateAccount.set("description", subDescription(success.getString("description")));
                                    updateAccountList.add(updateAccount);

                                    // 设置发票状态.
                                    String preAuthenticateFlag = updateAccount.getString("pre_authenticate_flag");
                                    if (StringUtils.isEmpty(preAuthenticateFlag)) {
                                        // When no earlier flag was recorded, select_status "1"
                                        // gives "0", and any other value, empty included, gives
                                        // "1".
                                        preAuthenticateFlag = "1".equals(updateAccount.getString("select_status")) ? "0" : "1";
                                    }
                                    // 记录需要恢复认证状态的发票
                                    if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                        serialNoStatusMap.put(updateAccount.getString("serial_no"), preAuthenticateFlag);
                                    }
                                }
                            }
                        }
                        // 更新所属期
                        if (taxPeriod != null) {
                            selectLog.set("tax_period", taxPeriod);
                        }
                        save(selectLog, updateAccountList, serialNoStatusMap);
                    } else {
                        // The description comes from the response when there is one. A null
                        // response is reported with the timeout text.
                        saveFailResult(handleNum, selectLog, selectAccountMap, queryResult != null ? queryResult.getString("description") : ResManager.loadKDString("请求超时", "HolytaxAsyncDeductSelectService_2", "imc-rim-common"));
                    }
                } catch (Exception e) {
                    LOGGER.error("合力勾选失败:" + batchNo, e);
                    // This also catches failures thrown while reading the response arrays. The
                    // exception message becomes the stored description.
                    saveFailResult(handleNum, selectLog, selectAccountMap, e.getMessage());
                } finally {
                    //业务处理完成以后主动释放锁
                    lock.unlock();
                }
            } else {
                // Nothing is saved on this path, so handle_num stays unchanged.
                LOGGER.info("查询异步勾选结果:{}-{},未获取到taxNo锁,等待下一次执行", taxNo, batchNo);
            }
        }
    }

    /***
     * 处理失败后保存结果
     */
    protected void saveFailResult(int handleNum, DynamicObject selectLog, Map<String, DynamicObject> selectAccountMap, String description) {
        // With a limit of 5, handleNum 5 keeps status "3" and handleNum 6 gives "2". The
        // comparison is strict.
        int num = InvoiceDownloadConstant.getPageSizeFromConfig(5, "async_handle_num");
        String handleStatus = "3";
        if (handleNum > num) {
            handleStatus = "2";
        }
        // Descriptions longer than 100 characters are cut to their first 100 so that the same text
        // fits both the log and the ledger rows.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        selectLog.set("handle_status", handleStatus);
        selectLog.set("description", description);
        // 全部置为失败
        List<DynamicObject> updateAccountList = new ArrayList<>(selectAccountMap.size());
        // 记录需要恢复认证状态的发票
        Map<String, String> serialNoStatusMap = new HashMap<>(8);

        // Every row gets result "34" and the description. Only when the status is "2" does a row
        // also get handle_status 2 and a flag to restore. Under status "3", handle_status is left
        // alone and nothing is restored.
        for (DynamicObject account : selectAccountMap.values()) {
            account.set("select_result", "34");
            account.set("update_time", new Date());
            account.set("description", description);
            if ("2".equals(handleStatus)) {
                account.set("handle_status", "2");
                String preAuthenticateFlag = account.getString("pre_authenticate_flag");
                if (StringUtils.isEmpty(preAuthenticateFlag)) {
                    preAuthenticateFlag = "1".equals(account.getString("select_status")) ? "0" : "1";
                }
                if (StringUtils.isNotEmpty(account.getString("serial_no"))) {
                    serialNoStatusMap.put(account.getString("serial_no"), preAuthenticateFlag);
                }
            }
            updateAccountList.add(account);
        }
        save(selectLog, updateAccountList, serialNoStatusMap);
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Small-scale taxpayers get an error object without any call to the service.
        // querySelectResult then treats it as a response without data.
        if (TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        // A new service bound to the org is built for every call.
        DeductService deductService = new HolytaxDeductService(orgId);
        return deductService.gxInvoices(param);
    }
}
