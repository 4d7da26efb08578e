/*
 * Retries failed invoice operations recorded in operation logs, for the select (勾选) and tax-bureau
 * recording (入账) channels. reapply matches each log to the ledger rows in rim_select_account whose
 * select_result is not "1", grouped by batch_no. startReapplyAccount then locks that batch and
 * dispatches on select_type to reapplySelect or reapplyRecorded. Both methods look up invoices by
 * the ledger serial numbers, drop those that cannot be retried, and send the rest through a
 * channel service chosen by DeductionConstant.getDkType(taxNo). Every outcome is reported through
 * the inherited setCacheTip: 1 with an empty message on success, 0 with a message and the failing
 * log otherwise.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 操作日志重试 - 勾选与登录渠道
 */
public class ReapplySelectLoginOperateService extends ReapplyDownLoginOperateService {

    /**
     * Shared logger; exceptions caught in startReapplyAccount are written here together with their
     * batch number.
     */
    private static Log LOGGER = LogFactory.getLog(ReapplySelectLoginOperateService.class);

    public ReapplySelectLoginOperateService(String cacheKey, Long currentOrgId, AbstractFormPlugin plugin) {
        super(cacheKey, currentOrgId, plugin);
    }

    public ReapplySelectLoginOperateService(String cacheKey, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> fieldFlushFun) {
        super(cacheKey, currentOrgId, plugin, fieldFlushFun);
    }

    /**
     * 勾选与登录渠道发票操作日志重试发起入口
     */
    @Override
    public void reapply(String taxNo, JSONArray selectLogArr) {
        // An empty or null log array stops the whole retry with a single tip.
        if (CollectionUtils.isEmpty(selectLogArr)) {
            LOGGER.info("同步日志信息为空");
            setCacheTip(taxNo, ResManager.loadKDString("同步日志信息为空", "ReapplySelectLoginOperateService_0", "imc-rim-formplugin"), selectLogArr, 0);
            return;
        }

        // Gathers the distinct batch numbers of every log so that one query covers all ledgers,
        // rather than one query per log.
        Set<String> batchNOSet = selectLogArr.toJavaList(JSONObject.class).stream().map(t -> t.getString("batch_no")).collect(Collectors.toSet());
        QFilter filter = new QFilter("batch_no", "in", batchNOSet);

        // 非成功状态的台账
        QFilter sselectResultfilter = new QFilter("select_result", "not in", "1");

        // Ascending create_time matters later: when two ledger rows share a serial_no, the toMap
        // merge functions keep the first, which is the oldest row.
        DynamicObjectCollection selectAccountList = QueryServiceHelper.query("rim_select_account",
                "id,batch_no,serial_no,invoice_type,deduction_purpose,handle_status,select_result,select_time,pre_authenticate_flag,not_deductible_type,electronic_no",
                new QFilter[]{filter, sselectResultfilter}, "create_time asc");

        if (CollectionUtils.isEmpty(selectAccountList)) {
            LOGGER.info("台账信息为空");
            setCacheTip(taxNo, ResManager.loadKDString("台账信息为空", "ReapplySelectLoginOperateService_1", "imc-rim-formplugin"), selectLogArr, 0);
            return;
        }

        // Rows with an empty batch_no are left out of the groups, so they can never match a log.
        Map<String, List<DynamicObject>> accountGroupMap = selectAccountList.stream()
                .filter(s -> !StringUtils.isEmpty(s.getString("batch_no"))).collect(Collectors.groupingBy(s -> s.getString("batch_no")));

        // Each log is handled on its own. A batch without non-successful ledger rows only gets its
        // own tip, and the remaining logs still run.
        for (int i = 0; i < selectLogArr.size(); i++) {
            JSONObject selectLog = selectLogArr.getJSONObject(i);
            String batchNo = selectLog.getString("batch_no");
            selectLog.getString("select_type");
            selectLog.getString("operate_type");

            if (!accountGroupMap.containsKey(batchNo)) {
                JSONArray selectLogArrNew = new JSONArray(1);
                selectLogArrNew.add(selectLog);
                setCacheTip(taxNo, ResManager.loadKDString("该批次号不存在非成功状态的台账数据", "ReapplySelectLoginOperateService_2", "imc-rim-formplugin"), selectLogArrNew, 0);
                continue;
            }
            startReapplyAccount(selectLog, accountGroupMap.get(batchNo));
        }
    }

    /**
     * Runs one log's retry under a distributed lock named after its batch number, so the same
     * batch cannot be retried twice at once.
     */
    private void startReapplyAccount(JSONObject selectLog, List<DynamicObject> dynamicObjects) {
        // Covers a null log or an empty group, which reapply does not pass. The tip then carries
        // no tax number and no log.
        if (selectLog == null || CollectionUtils.isEmpty(dynamicObjects)) {
            LOGGER.info("操作日志或台账信息为空");
            setCacheTip("", ResManager.loadKDString("操作日志或台账信息为空", "ReapplySelectLoginOperateService_3", "imc-rim-formplugin"), null, 0);
            return;
        }
        String batchNo = selectLog.getString("batch_no");
        String swtichLock = "rim.ReapplySelectLoginOperateService-" + batchNo;
        try (DLock lock = DLock.create(swtichLock, "ReapplySelectLoginOperateService.lock")) {
            // If another holder has the lock, tryLock fails and the log is skipped with no tip at
            // all.
            if (lock.tryLock()) {
                try {
                    String taxNo = selectLog.getString("tax_no");
                    String selectType = selectLog.getString("select_type");
                    String deductibleMode = selectLog.getString("operate_type");
                    String billType = selectLog.getString("bill_type");
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(selectLog);
                    // Select types listed in InvoiceDownHelper.ALLOW_REAPPLY_SELECT_TYPE_GX resend
                    // a selection, "7" resends tax-bureau recording, and any other type does
                    // nothing.
                    if (InvoiceDownHelper.ALLOW_REAPPLY_SELECT_TYPE_GX.contains(selectType)) {
                        reapplySelect(selectLog, dynamicObjects);
                    } else if ("7".equals(selectType)) {
                        // 税局入账
                        reapplyRecorded(selectLog, dynamicObjects);
                    }
                } catch (Exception e) {
                    // Any runtime failure, for example an unparsable amount, ends up here. Its
                    // message is cached as the failure tip for this one log.
                    LOGGER.error("操作日志重试失败:" + batchNo, e);
                    JSONArray selectLogArrNew = new JSONArray(1);
                    selectLogArrNew.add(selectLog);
                    setCacheTip("", e.getMessage(), selectLogArrNew, 0);
                } finally {
                    // Unlocking sits in finally so the batch lock is freed even when the retry
                    // throws. The try-with-resources then closes the lock.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 根据勾选信息,重新发起勾选
     */
    private void reapplySelect(JSONObject selectLog, List<DynamicObject> dynamicObjects) {
        String taxNo = selectLog.getString("tax_no");
        String deductibleMode = selectLog.getString("operate_type");
        // operate_type maps to a pair: the left side is the target authenticate flag ("1" select,
        // "0" revoke, as the filters below use it), and the right side is the deduction purpose
        // sent with each invoice.
        Pair<String, String> pair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String authenticateFlagParam = pair.getLeft();
        String deductionPurposeParam = pair.getRight();
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        String billType = selectLog.getString("bill_type");

        JSONArray jsonArray = new JSONArray(1);
        jsonArray.add(selectLog);

        // Indexes ledger rows by serial_no, skipping blank ones; on duplicates the oldest row
        // wins. Its key set is the filter for the invoice query.
        Map<String, DynamicObject> accountMap = dynamicObjects.stream()
                .filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.getString("serial_no")))
                .collect(Collectors.toMap(t -> t.getString("serial_no"),
                        element -> element, (oldValue, newValue) -> oldValue));

        // 按台账发票流水号查询发票,查询最新生成
        QFilter serialNoFilter = new QFilter("serial_no", "in", accountMap.keySet());
        // Matching on buyer_tax_no keeps the lookup within the log's tax number, even when another
        // taxpayer has the same serial number.
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        // Sorted by id descending; each matching invoice row is examined, none is dropped for
        // being older.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org," +
                        "isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket," +
                        "agric_handle_status,invoice_risk_level", new QFilter[]{serialNoFilter, taxNoFilter}, "id desc");
        // No invoice found means nothing can be resent, so the log is marked failed.
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            setCacheTip(taxNo, ResManager.loadKDString("根据台账信息的流水号无法查找到对应的发票信息", "ReapplySelectLoginOperateService_4", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }

        // 获取符合条件还可再次勾选的发票
        JSONArray invoices = new JSONArray();
        // newInvoice is never filled; the request is built from the invoices JSON array.
        DynamicObjectCollection newInvoice = new DynamicObjectCollection();
        for (DynamicObject object : invoiceCollection) {
            // The skip test below groups as (A) || (B), because && binds tighter. With param "1",
            // an invoice with flag "2" is skipped under A, while flags null, "", "0" or "4" pass.
            // With param "0", the invoice is kept only if its flag is "1" and isvoucher is not
            // "1".
            String authenticateFlag = object.getString("authenticate_flag");
            String isVoucher = object.getString("isvoucher");

            // 勾选时跳过已认证的发票，撤销时跳过未认证或已生成凭证的发票
            if ("1".equals(authenticateFlagParam) && !kd.bos.dataentity.utils.StringUtils.isEmpty(authenticateFlag)
                    && !"0".equals(authenticateFlag) && !"4".equals(authenticateFlag)
                    || "0".equals(authenticateFlagParam) && (!"1".equals(authenticateFlag) || "1".equals(isVoucher))) {
                continue;
            }
            // Only deductible mode "2" carries these extra exclusions, for an existing output type
            // or a remark that mentions 代办退税.
            if ("2".equals(deductibleMode)) {
                // 有转出类型或备注含代办退税的发票不重试
                String outputType = object.getString("output_type");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(outputType)) {
                    continue;
                }
                String remark = object.getString("remark");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
                    continue;
                }
            }
            // invoice_type is read as a Long so it can be compared with the Long codes of
            // InputInvoiceTypeEnum.
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            String invoiceStatus = object.getString("invoice_status");
            // 勾选时，海关缴款书和代扣代缴以外的发票只允许指定的发票状态
            if ("1".equals(authenticateFlagParam) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                continue;
            }
            String invoiceRiskLevel = object.getString("invoice_risk_level");
            // Risk levels "2" and "3" and the two text labels all count as risky, but only when
            // selecting. Because the branch is else-if, the withholding date check runs only for
            // invoices not already skipped for risk.
            if ("1".equals(authenticateFlagParam) && ("2".equals(invoiceRiskLevel) || "3".equals(invoiceRiskLevel) || "疑点发票".equals(invoiceRiskLevel) || "异常凭证".equals(invoiceRiskLevel))) {
                // 勾选时跳过有风险的发票
                continue;
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && (object.getDate("invoice_date") == null)) {
                // 无开票日期的代扣代缴缴款书跳过
                continue;
            }
            // 正数发票才能重新勾选
            if ("1".equals(authenticateFlagParam)) {
                // total_tax_amount is parsed as a BigDecimal. For example, "-13.00" compares below
                // zero, so the red invoice is skipped, while "0" or "13.00" continue.
                String totalTaxAmount = object.getString("total_tax_amount");
                if (new BigDecimal(totalTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                    // 发票为负数红票不需要重试
                    continue;
                }
                // Always found, since the invoice query was filtered on this map's own keys.
                DynamicObject account = accountMap.get(object.getString("serial_no"));
                // 不可抵扣类型以台账中的值为准
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(account.getString("not_deductible_type"))) {
                    // This overwrites the queried row in memory only, so the value sent comes from
                    // the ledger. For example, ledger "3" replaces the invoice's "0".
                    object.set("not_deductible_type", account.getString("not_deductible_type"));
                }
                String notDeductibleType = object.getString("not_deductible_type");
                // 不抵扣勾选时，没有不可抵扣类型的发票禁止重新发起勾选
                if ("2".equals(deductionPurposeParam) && (kd.bos.dataentity.utils.StringUtils.isEmpty(notDeductibleType) || "0".equals(notDeductibleType))) {
                    continue;
                }
            }
            // Each surviving invoice becomes one entry of the selection request, built by
            // DeductionConstant.createSelectJson with the target deduction purpose.
            invoices.add(DeductionConstant.createSelectJson(object, deductionPurposeParam));
        }
        if (CollectionUtils.isEmpty(invoices)) {
            // Every invoice being filtered out is reported as one failure for the log, pointing
            // the user to the select page for details.
            setCacheTip(taxNo, ResManager.loadKDString("勾选信息不满足重试要求，请尝试从勾选页面发起请求，获取全面的提示信息", "ReapplySelectLoginOperateService_9", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }

        // 组装入参，发起勾选
        JSONObject param = new JSONObject();
        param.put("billType", billType);
        param.put("deductibleMode", deductibleMode);
        param.put("taxNo", taxNo);
        param.put("invoices", invoices);
        // A fresh random task number is used for each retry request.
        String taskNo = UUID.randomUUID();
        param.put("taskNo", taskNo);
        param.put("orgId", orgId);
        param.put("selectOperationType", "1");
        // rpa_select_syn is "1" when DeductSelectService.isSyncDown reports synchronous download
        // for this tax number, and "0" otherwise.
        param.put("rpa_select_syn", DeductSelectService.isSyncDown(taxNo) ? "1" : "0");
        String dkType = DeductionConstant.getDkType(taxNo);
        // The channel type from getDkType picks which DeductSelectService implementation sends the
        // batch.
        DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        JSONObject result = invoiceDeductService.batchSelectInvoices(param);
        if (result == null) {
            setCacheTip(taxNo, ResManager.loadKDString("调用勾选异常", "ReapplySelectLoginOperateService_10", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }
        // A single success counts as success for the whole log. For example, successNum 1 out of 5
        // caches state 1.
        int successNum = result.getIntValue("successNum");
        if (successNum > 0) {
            setCacheTip(taxNo, "", null, 1);
        } else {
            String description = result.getString("description");
            // A non-blank message takes precedence over description as the failure text.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(result.getString("message"))) {
                description = result.getString("message");
            }
            setCacheTip(taxNo, description, jsonArray, 0);
        }
    }

    /**
     * 根据台账信息,重新发起税局入账
     */
    private void reapplyRecorded(JSONObject selectLog, List<DynamicObject> dynamicObjects) {
        String taxNo = selectLog.getString("tax_no");
        String operateType = selectLog.getString("operate_type");
        String billType = selectLog.getString("bill_type");
        JSONArray jsonArray = new JSONArray(1);
        jsonArray.add(selectLog);
        // 获取对应渠道的服务类
        String dktype = DeductionConstant.getDkType(taxNo);
        // A null service means the channel has no recording support, and the log fails with that
        // tip.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            setCacheTip(taxNo, ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "TaxRecordedOperateService_4", "imc-rim-formplugin"),
                    jsonArray, 0);
            return;
        }
        // 根据台账信息，查询关联发票信息
        Map<String, DynamicObject> accountMap = dynamicObjects.stream()
                .filter(t -> kd.bos.dataentity.utils.StringUtils.isNotBlank(t.getString("serial_no")))
                .collect(Collectors.toMap(t -> t.getString("serial_no"),
                        element -> element, (oldValue, newValue) -> oldValue));

        // 按台账发票流水号查询发票,查询最新生成
        QFilter serialNoFilter = new QFilter("serial_no", "in", accountMap.keySet());
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        // The query includes the tax_recorded_* and account fields that
        // RecordedConstant.createRecordedParamNew needs to build the recording request.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount," +
                        "effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status," +
                        "tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                new QFilter[]{serialNoFilter, taxNoFilter}, "id desc");
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            setCacheTip(taxNo,
                    ResManager.loadKDString("根据台账信息的流水号无法查找到对应的发票信息", "ReapplySelectLoginOperateService_4", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }
        // 根据操作类型确定入账操作：02-入账，03-入账更新，06-撤销入账，其他类型不重试
        String recordedopereateType = "";
        // Operate types map to actions: "02" to recorded_commit, "03" to recorded_update, "06" to
        // recorded_revoke. Anything else fails the log before any invoice is checked.
        if (("02").equals(operateType)) {
            recordedopereateType = "recorded_commit";
        } else if (("03").equals(operateType)) {
            recordedopereateType = "recorded_update";
        } else if (("06").equals(operateType)) {
            recordedopereateType = "recorded_revoke";
        } else {
            setCacheTip(taxNo, ResManager.loadKDString("操作类型非入帐操作", "ReapplySelectLoginOperateService_6", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }
        // 入参发票集合
        DynamicObjectCollection successCollection = new DynamicObjectCollection();
        for (DynamicObject object : invoiceCollection) {
            // Found for every invoice, because the query was limited to this map's serial numbers.
            DynamicObject account = accountMap.get(object.getString("serial_no"));
            Date selectTime = account.getDate("select_time");
            // Both the recording time and the recording period are taken from the ledger's
            // select_time. The purpose comes from the ledger's deduction_purpose and replaces the
            // invoice's value in memory.
            object.set("tax_recorded_time", selectTime);
            object.set("tax_recorded_period", selectTime);
            String deductionPurpose = account.getString("deduction_purpose");
            object.set("tax_recorded_purpose", deductionPurpose);
            String recordedStatus = object.getString("tax_recorded_status");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            // 只处理有发票类型的发票
            if (invoiceType != null && invoiceType > 0) {
                // Commit accepts a blank status or "01". For example, status "02" skips the
                // invoice, while null passes.
                if ("recorded_commit".equals(recordedopereateType) && kd.imc.rim.common.utils.StringUtils.isNotBlank(recordedStatus)
                        && !"01".equals(recordedStatus)) {
                    // 发票不满足未入账，跳过
                    continue;
                } else if ("recorded_update".equals(recordedopereateType)
                        && !"02".equals(recordedStatus)
                        && !"03".equals(recordedStatus)
                        && !"06".equals(recordedStatus)) {
                    // 发票入账状态不满足入账更新，跳过
                    continue;
                } else if ("recorded_revoke".equals(recordedopereateType)
                        && !"02".equals(recordedStatus)
                        && !"03".equals(recordedStatus)) {
                    // 发票入账状态不满足撤销入账，跳过
                    continue;
                }

                // Reached only when the invoice's status fits the chosen action.
                successCollection.add(object);
            }
        }
        if (CollectionUtils.isEmpty(successCollection)) {
            setCacheTip(taxNo,
                    ResManager.loadKDString("入账状态不满足重试要求，请检查失败台账对应的税局入账状态", "ReapplySelectLoginOperateService_7", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }

        // 组装入账发票列表
        JSONObject recordedParam = RecordedConstant.createRecordedParamNew(successCollection, recordedopereateType, billType, null);
        if (recordedParam == null) {
            setCacheTip(taxNo, ResManager.loadKDString("组装入账数据失败", "ReapplySelectLoginOperateService_5", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }
        // 按当前业务类型，区分必填字段后，重新组装发票
        JSONObject configObj = recordedParam.getJSONObject(taxNo);
        JSONArray invoices = configObj.getJSONArray("invoices");
        // 重新暂存发票入参
        final List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject jsonObject = invoices.getJSONObject(i);
            // Each invoice is checked against the fields its action requires. Only passing
            // invoices are sent; the failing ones are dropped without their own tip.
            JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, recordedopereateType);
            if (ResultContant.isSuccess(checkResult)) {
                invoiceSuccessList.add(jsonObject);
            }
        }
        // 校验通过的发票为空，则不请求，返回页面
        if (CollectionUtils.isEmpty(invoiceSuccessList)) {
            setCacheTip(taxNo, ResManager.loadKDString("入账信息必填性校验失败，请尝试从入账页面发起请求，获取全面的提示信息", "ReapplySelectLoginOperateService_8", "imc-rim-formplugin"), jsonArray, 0);
            return;
        }
        // 重新组装入参
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("operateType", recordedopereateType);
        // Channel "5" sends all passing invoices together. Channel "4" first groups them by
        // nextEntryMarkStatus. Any other channel sends nothing and caches no tip.
        if ("5".equals(dktype)) {
            param.put("dktype", "5");
            param.put("invoiceSuccessList", invoiceSuccessList);
            this.invokeRecordSplitNew(param, jsonArray);
        } else if ("4".equals(dktype)) {
            // 按 nextEntryMarkStatus 对入账发票分组，分别发起入账
            Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
            for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                JSONObject paramNewEtax = new JSONObject();
                // The base parameters are copied into a new object for each group, so the groups
                // do not overwrite one another's invoice list or status.
                paramNewEtax.putAll(param);
                paramNewEtax.put("dktype", "4");
                paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                this.invokeRecordSplitNew(paramNewEtax, jsonArray);
            }
        }
    }

    /**
     * 根据最大发票张数，实时发起请求,实时反馈缓存结果
     *
     * @param param     入参
     * @param jsonArray 重试的操作日志信息
     */
    public void invokeRecordSplitNew(JSONObject param, JSONArray jsonArray) {
        // Sends a list of recording invoices in one or more requests. Each request caches its own
        // success or failure tip, so one log can end up with both.
        String taxNo = param.getString("taxNo");
        String operateType = param.getString("operateType");
        // The channel is looked up again from the tax number, not read from the dktype entry the
        // caller put in param.
        String dktype = DeductionConstant.getDkType(taxNo);

        RecordedConstant recordedConstant = new RecordedConstant();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        // invoiceSuccessList must hold a List of JSONObject, as reapplyRecorded puts it there.
        List<JSONObject> invoiceList = (List<JSONObject>) param.get("invoiceSuccessList");
        // Lists larger than the service's maxSizeRecorded are sent in chunks of at most that size.
        // For example, a limit of 100 and 250 invoices means three requests.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            // 超过最大入账张数，按最大入账张数分批入账
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            // 逐一发起入账
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put("invoices", list);

                // Each chunk is committed separately; a failure in one chunk does not stop the
                // later chunks.
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null reply is replaced by error code "2002" with the parameter-error text, so
                // it takes the failure branch and caches that text.
                if (result == null) {
                    result = new JSONObject();
                    result.put("errcode", "2002");
                    result.put("description", ErrorType.PARAM_ERROR.getName());
                }
                if (ResultContant.isSuccess(result)) {
                    // The reply is attached to the request so that dealInvoiceSuccess can process
                    // the committed invoices for this action.
                    paramSplit.put("result", result);
                    recordedConstant.dealInvoiceSuccess(paramSplit, operateType);
                    setCacheTip(taxNo, "", null, 1);
                } else {
                    setCacheTip(taxNo, result.getString("description"), jsonArray, 0);
                }
            }
        } else {
            // 入账进行处理, 成功、失败发票区分
            param.put("invoices", invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                result = new JSONObject();
                result.put("errcode", "2002");
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)) {
                param.put("result", result);
                recordedConstant.dealInvoiceSuccess(param, operateType);
                setCacheTip(taxNo, "", null, 1);
            } else {
                setCacheTip(taxNo, result.getString("description"), jsonArray, 0);
            }
        }
    }

}
