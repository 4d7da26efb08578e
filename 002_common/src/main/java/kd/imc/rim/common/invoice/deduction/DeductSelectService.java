/*
 * Splits a selection request into batches, sends each batch to a channel's gxInvoices, and turns
 * the reply into account rows, a select log and invoice status updates. batchSelectInvoices fills
 * in request defaults. It groups invoices by invoiceDate month unless notDateSplit is "1", slices
 * each group to selectSize, and calls selectedResult for each slice, summing counts and messages.
 * selectedResult handles three kinds of reply. Per-invoice success/fail lists are applied at once
 * through updateInvoiceStatus. An accepted reply without details is recorded as handling, with its
 * batch number collected. Any other reply marks all invoices failed. The collected batch numbers
 * go to the subclass's queryAsyncSelectResult once every slice has run.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票勾选：按月份和单次勾选数量分批，调用通道的勾选接口，记录勾选日志与台账并更新发票的勾选状态。
 * 同步返回结果的通道在这里直接处理结果；异步通道由子类提交后，按批次号查询结果。
 */
public abstract class DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(DeductSelectService.class);

    /**
     * 单次勾选的默认数量
     */
    private static final int DEFAULT_SELECT_SIZE = 100;

    /**
     * 单次勾选的发票数量
     */
    protected int selectSize = DEFAULT_SELECT_SIZE;

    /**
     * Chooses the channel for the organisation. It is called once per batchSelectInvoices, after a
     * missing or zero orgId has been replaced by the context's org.
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * 按批次号查询异步勾选的结果
     */
    public abstract void queryAsyncSelectResult(List<String> batchNoList);

    /**
     * 税号是否按同步方式勾选（配置 rim_etax_select_syn）
     */
    public static boolean isSyncDown(String taxNo) {
        // Returns true when the config's taxnos text contains the tax number, when all_taxno is
        // "1", or when an entry keyed by the tax number itself is "1". A missing config map or an
        // empty tax number gives false.
        Map<String, String> selectSyncMap = ImcConfigUtil.getValue("rim_etax_select_syn");
        if (ObjectUtils.isEmpty(selectSyncMap) || StringUtils.isEmpty(taxNo)) {
            return false;
        }
        String batchTaxNos = selectSyncMap.get("taxnos");
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(selectSyncMap.get("all_taxno"))
                || "1".equals(selectSyncMap.get(taxNo));
    }

    /**
     * 操作名称，用于失败提示
     */
    public String getTitle() {
        // Inserted into every failure message built in this class, so a subclass that overrides it
        // changes all of those texts.
        return ResManager.loadKDString("勾选", "DeductSelectService_0", "imc-rim-common");
    }

    /**
     * 批量勾选发票：按开票月份(notDateSplit为1时不分月)和单次勾选数量分批提交
     */
    public JSONObject batchSelectInvoices(JSONObject paramJson) {
        // Starts as success and is replaced only when no invoice in any batch succeeds.
        JSONObject result = ResultContant.createSuccessJSONObject();
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            result = ResultContant.createJSONObject(ErrorType.PARAM_NULL);
            result.put("successNum", 0);
            result.put("failNum", 0);
            result.put("message", ErrorType.PARAM_NULL.getName());
            return result;
        }
        String taxNo = paramJson.getString("taxNo");
        // With a blank tax number nothing is sent and every invoice is counted as failed.
        if (StringUtils.isBlank(taxNo)) {
            result = ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
            result.put("successNum", 0);
            result.put("failNum", invoices.size());
            result.put("message", ErrorType.TAX_NO_NULL.getName());
            return result;
        }
        Long orgId = paramJson.getLong("orgId");
        if (orgId == null || orgId == 0L) {
            orgId = RequestContext.get().getOrgId();
            // Written back into the request so that every batch copy, and the logs built from it,
            // carry the resolved org.
            paramJson.put("orgId", orgId);
        }
        if (StringUtils.isEmpty(paramJson.getString("taskNo"))) {
            // Generated once, so all batches and their logs share one task number; it is also
            // returned to the caller.
            paramJson.put("taskNo", UUID.randomUUID());
        }
        if (StringUtils.isEmpty(paramJson.getString("billType"))) {
            // Defaults to "0"; getInvoiceKey treats any bill type other than "2" the same way.
            paramJson.put("billType", "0");
        }
        DeductService deductService = getDeductServiceImpl(orgId);

        List<JSONObject> invoiceList = invoices.toJavaList(JSONObject.class);
        Collection<List<JSONObject>> groups;
        if ("1".equals(paramJson.getString("notDateSplit"))) {
            groups = Collections.singletonList(invoiceList);
        } else {
            groups = ListUtils.splitListToMonth(invoiceList, "invoiceDate").values();
        }
        // A subclass that sets selectSize to zero or less gets the default of 100.
        int size = selectSize > 0 ? selectSize : DEFAULT_SELECT_SIZE;
        int successNum = 0;
        int failNum = 0;
        // Only the last batch's errcode and description are kept, and they matter only when
        // nothing succeeded.
        String lastErrcode = null;
        String lastDescription = null;
        StringBuilder message = new StringBuilder();
        List<String> batchNoList = new ArrayList<>(8);
        for (List<JSONObject> group : groups) {
            for (List<JSONObject> batch : ListUtils.splitList(group, size)) {
                JSONObject batchParam = new JSONObject();
                // Each batch gets its own copy of the request's top-level keys with its own
                // invoice slice and requestId, so selectedResult can add batchNo without touching
                // the other batches. Nested values are still shared references.
                batchParam.putAll(paramJson);
                batchParam.put("invoices", new JSONArray(new ArrayList<>(batch)));
                batchParam.put("requestId", UUID.randomUUID());
                Map<String, Object> batchResult;
                try {
                    batchResult = selectedResult(deductService, batchParam);
                } catch (Exception e) {
                    LOGGER.error("勾选发票失败:" + taxNo, e);
                    batchResult = new HashMap<>(4);
                    batchResult.put("errcode", ErrorType.FAIL.getCode());
                    batchResult.put("successNum", 0);
                    batchResult.put("failNum", batch.size());
                    StringBuilder failMessage = new StringBuilder();
                    setFailMessage(batchParam, String.format(ResManager.loadKDString("%1$s失败:%2$s",
                            "DeductSelectService_1", "imc-rim-common"), getTitle(), e.getMessage()), failMessage);
                    batchResult.put("message", failMessage.toString());
                }
                successNum += toInt(batchResult.get("successNum"));
                failNum += toInt(batchResult.get("failNum"));
                Object batchMessage = batchResult.get("message");
                if (batchMessage != null) {
                    message.append(batchMessage);
                }
                lastErrcode = (String) batchResult.get("errcode");
                lastDescription = (String) batchResult.get("description");
                String batchNo = (String) batchResult.get("batchNo");
                // Only asynchronous replies ("sync" "0") contribute batch numbers. A
                // comma-separated batchNo is split, and empty parts are dropped.
                if ("0".equals(batchResult.get("sync")) && StringUtils.isNotEmpty(batchNo)) {
                    for (String no : batchNo.split(",")) {
                        if (StringUtils.isNotEmpty(no)) {
                            batchNoList.add(no);
                        }
                    }
                }
            }
        }
        if (!batchNoList.isEmpty()) {
            // Called once, after every batch, with all collected numbers, not once per batch.
            queryAsyncSelectResult(batchNoList);
        }
        if (successNum == 0) {
            // If the last batch replied "10006", the overall errcode is "10006". If it threw, or
            // its code was empty or the success code, the FAIL code is used instead. The
            // description prefers the last batch's description, else the joined messages.
            String errcode = StringUtils.isEmpty(lastErrcode) || ErrorType.SUCCESS.getCode().equals(lastErrcode)
                    ? ErrorType.FAIL.getCode() : lastErrcode;
            String description = StringUtils.isNotEmpty(lastDescription) ? lastDescription : message.toString();
            result = ResultContant.createJSONObject(errcode, description);
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("batchNoList", batchNoList);
        result.put("taskNo", paramJson.getString("taskNo"));
        LOGGER.info("批量勾选结果:{}-成功{},失败{}", taxNo, successNum, failNum);
        return result;
    }

    private static int toInt(Object value) {
        // Missing or non-numeric counts in a batch result add nothing to the totals.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return 0;
    }

    /**
     * 同步勾选一批发票：通道返回逐张的成功/失败结果时立即更新发票；只受理未给结果时记为处理中，
     * 由异步结果查询补全
     */
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        Map<String, Object> result = new HashMap<>(8);
        JSONArray invoices = paramJson.getJSONArray("invoices");
        int size = invoices.size();
        String taxNo = paramJson.getString("taxNo");
        StringBuilder message = new StringBuilder();
        // A fresh batch number is derived from the tax number on each call and put on the request,
        // so the channel call and all log rows use the same one.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        paramJson.put("batchNo", batchNo);
        JSONObject gxInvoicesRtn = service.gxInvoices(paramJson);
        // A null channel reply is treated as failure "0202", so the failure branch below handles
        // it.
        if (gxInvoicesRtn == null) {
            gxInvoicesRtn = ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("勾选发票失败", "DeductSelectService_2", "imc-rim-common"));
        }
        CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");
        Object dataObj = gxInvoicesRtn.get("data");
        // A data value that is not a JSON object counts as absent and sends the reply to the other
        // branches.
        JSONObject data = dataObj instanceof JSONObject ? (JSONObject) dataObj : null;
        int successNum = 0;
        int failNum;
        // Taken only when data has both success and fail keys, even if they are empty. The fail
        // count is the number of invoices sent minus the number of success entries. Example: 10
        // sent, 7 success entries and 2 fail entries give failNum 3, and the invoice with no entry
        // is recorded as failed by updateInvoiceStatus.
        if (data != null && data.get("success") != null && data.get("fail") != null) {
            updateInvoiceStatus(paramJson, data, batchNo, message, "1");
            successNum = data.getJSONArray("success").size();
            failNum = size - successNum;
            result.put("sync", "1");
        } else if (ResultContant.isSuccess(gxInvoicesRtn)) {
            // 通道已受理，结果待查询
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), null, batchNo, "1", "3", false);
            // Every invoice with a serial number is marked "5" until the asynchronous result
            // arrives. At this stage all invoices count as successful, and "sync" "0" makes
            // batchSelectInvoices queue the batch number.
            Map<String, String> serialNoStatusMap = new HashMap<>(8);
            for (int i = 0; i < size; i++) {
                String serialNo = invoices.getJSONObject(i).getString("serialNo");
                if (StringUtils.isNotEmpty(serialNo)) {
                    serialNoStatusMap.put(serialNo, "5");
                }
            }
            updateInvoiceSelecting(serialNoStatusMap);
            successNum = size;
            failNum = 0;
            result.put("batchNo", batchNo);
            result.put("sync", "0");
        } else {
            // All invoices fail with the channel's errcode, which insertSelectAccount maps to a
            // select result, and with handle status "2". The description is returned so the caller
            // can use it when nothing succeeds.
            failNum = size;
            String description = gxInvoicesRtn.getString("description");
            insertSelectAccount(paramJson, gxInvoicesRtn.getString("errcode"), description, batchNo, "1", "2", false);
            setFailMessage(paramJson, String.format(ResManager.loadKDString("%1$s失败:%2$s", "DeductSelectService_1",
                    "imc-rim-common"), getTitle(), description), message);
            result.put("sync", "1");
            result.put("description", description);
        }
        // In all three branches the errcode is the channel's, or "0202" for a null reply.
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        return result;
    }

    /**
     * 按通道逐张返回的勾选结果更新发票的勾选状态，并记录勾选日志和台账
     *
     * @param reqObject  勾选请求
     * @param resultData 通道返回的 success/fail
     * @param batchNo    批次号
     * @param message    失败提示
     * @param selectType 勾选方式：1-同步，2-异步
     */
    public void updateInvoiceStatus(JSONObject reqObject, JSONObject resultData, String batchNo, StringBuilder message,
            String selectType) {
        String taxNo = reqObject.getString("taxNo");
        String deductibleMode = reqObject.getString("deductibleMode");
        // The pair's left value becomes authenticate_flag. Its right value is the
        // deduction_purpose used when a success entry supplies none.
        Pair<String, String> purposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String billType = reqObject.getString("billType");
        JSONArray invoices = reqObject.getJSONArray("invoices");
        // Invoices that produce the same key overwrite each other, so only the last of them is
        // matched.
        Map<String, JSONObject> invoiceMap = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoiceMap.put(getInvoiceKey(invoice, billType), invoice);
        }
        JSONArray accounts = new JSONArray();
        JSONArray updateSelectInvoiceArray = new JSONArray();
        String taxPeriod = null;
        JSONArray successArray = resultData.getJSONArray("success");
        for (int i = 0; i < successArray.size(); i++) {
            JSONObject success = successArray.getJSONObject(i);
            // Removing the invoice means each one is matched at most once, and whatever is left
            // after both loops had no reply at all. A success entry that matches no sent invoice
            // produces no row.
            JSONObject invoice = invoiceMap.remove(getInvoiceKey(success, billType));
            if (invoice == null) {
                continue;
            }
            if (StringUtils.isNotEmpty(success.getString("taxPeriod"))) {
                // If entries carry different periods, the last non-empty one is the one written to
                // the log.
                taxPeriod = success.getString("taxPeriod");
            }
            JSONObject account = createAccount(reqObject, invoice, batchNo, "1", "1", success.getString("description"));
            account.put("select_time", success.getDate("selectDate"));
            if (StringUtils.isNotEmpty(success.getString("effectiveTaxAmount"))) {
                account.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
            }
            accounts.add(account);

            String serialNo = invoice.getString("serialNo");
            // Only invoices with a serial number update the invoice record; those without one
            // still get an account row.
            if (StringUtils.isNotEmpty(serialNo)) {
                JSONObject example = new JSONObject();
                example.put("serial_no", serialNo);
                example.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                String deductionPurpose = success.getString("deductionPurpose");
                example.put("deduction_purpose", StringUtils.isNotEmpty(deductionPurpose) ? deductionPurpose : purposePair.getRight());
                example.put("authenticate_flag", purposePair.getLeft());
                // Values from the reply win, and the request invoice's values fill in when the
                // reply leaves them empty.
                example.put("effective_tax_amount", StringUtils.isNotEmpty(success.getString("effectiveTaxAmount"))
                        ? success.getBigDecimal("effectiveTaxAmount") : invoice.getBigDecimal("effectiveTaxAmount"));
                example.put("tax_period", success.getString("taxPeriod"));
                example.put("select_time", success.getString("selectDate"));
                example.put("operate_time", success.getString("operateTime"));
                String notDeductibleType = success.getString("notDeductibleType");
                example.put("not_deductible_type", StringUtils.isNotEmpty(notDeductibleType) ? notDeductibleType
                        : invoice.getString("notDeductibleType"));
                updateSelectInvoiceArray.add(example);
            }
        }
        JSONArray failArray = resultData.getJSONArray("fail");
        for (int i = 0; i < failArray.size(); i++) {
            JSONObject fail = failArray.getJSONObject(i);
            JSONObject invoice = invoiceMap.remove(getInvoiceKey(fail, billType));
            if (invoice == null) {
                // A fail entry that matches no sent invoice becomes the row source itself, so the
                // row takes its invoice fields from the reply.
                invoice = fail;
            }
            String selectResult = fail.getString("selectResult");
            if (StringUtils.isEmpty(selectResult)) {
                // A fail entry without its own result is recorded as "34".
                selectResult = "34";
            }
            accounts.add(createAccount(reqObject, invoice, batchNo, selectResult, "1", fail.getString("description")));
            message.append(String.format(ResManager.loadKDString("发票%1$s %2$s失败:%3$s", "DeductSelectService_3",
                    "imc-rim-common"), getInvoiceDesc(invoice), getTitle(), fail.getString("description")))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        // 通道未返回结果的发票记为失败
        for (JSONObject invoice : invoiceMap.values()) {
            // Each unreturned invoice is recorded with select result "34" and handle status "1",
            // and also gets its own message line.
            String description = ResManager.loadKDString("未返回勾选结果", "DeductSelectService_4", "imc-rim-common");
            accounts.add(createAccount(reqObject, invoice, batchNo, "34", "1", description));
            message.append(String.format(ResManager.loadKDString("发票%1$s %2$s失败:%3$s", "DeductSelectService_3",
                    "imc-rim-common"), getInvoiceDesc(invoice), getTitle(), description)).append(ViewUtil.LINE_SEPARATOR);
        }
        if (!updateSelectInvoiceArray.isEmpty()) {
            updateInvoiceData(taxNo, updateSelectInvoiceArray, deductibleMode);
        }
        // The log always gets handle status "1" here, because every invoice has a final result,
        // whichever selectType is passed.
        JSONObject logParam = createLogParam(reqObject, batchNo, selectType, "1");
        if (StringUtils.isNotEmpty(taxPeriod)) {
            logParam.put("taxPeriod", taxPeriod);
        }
        // The log and all account rows are saved in one call.
        new SelectAccountService().saveSelectLogAndAccount(logParam, accounts);
    }

    /**
     * 勾选成功后更新发票
     */
    protected void updateInvoiceData(String taxNo, JSONArray updateSelectInvoiceArray, String deductibleMode) {
        // A protected hook, so a subclass can change how successful invoices are written without
        // touching the matching logic.
        new DeductInvoiceOperateService().updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, taxNo);
    }

    public void insertSelectAccount(JSONObject paramJson, String errcode, String batchNo, String selectType,
            String handleStatus) {
        // Saves synchronously, with the default description.
        insertSelectAccount(paramJson, errcode, null, batchNo, selectType, handleStatus, false);
    }

    /**
     * 按请求中的发票记录勾选日志和台账，勾选结果由错误码决定：成功1，处理中35，10006为33，其他失败34
     *
     * @param asyncSave 是否在线程中保存
     */
    public void insertSelectAccount(JSONObject paramJson, String errcode, String description, String batchNo,
            String selectType, String handleStatus, boolean asyncSave) {
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // With no invoices nothing is written, not even the log record.
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        String selectResult;
        if (ErrorType.SUCCESS.getCode().equals(errcode)) {
            selectResult = "1";
        } else if (ErrorType.STATUS_HANDLING.getCode().equals(errcode)) {
            selectResult = "35";
        } else if ("10006".equals(errcode)) {
            selectResult = "33";
        } else {
            selectResult = "34";
        }
        if (StringUtils.isEmpty(description) && ErrorType.STATUS_HANDLING.getCode().equals(errcode)) {
            // A handling status without a description gets the handling status's name, so rows are
            // not left blank.
            description = ErrorType.STATUS_HANDLING.getName();
        }
        JSONArray accounts = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            accounts.add(createAccount(paramJson, invoices.getJSONObject(i), batchNo, selectResult, handleStatus,
                    description));
        }
        JSONObject logParam = createLogParam(paramJson, batchNo, selectType, handleStatus);
        SelectAccountService selectAccountService = new SelectAccountService();
        if (asyncSave) {
            // asyncSave decides whether saving happens in a thread or before this method returns.
            selectAccountService.asyncSaveSelectLogAndAccount(logParam, accounts);
        } else {
            selectAccountService.saveSelectLogAndAccount(logParam, accounts);
        }
    }

    private JSONObject createLogParam(JSONObject paramJson, String batchNo, String selectType, String handleStatus) {
        JSONObject logParam = new JSONObject();
        logParam.put("taskNo", paramJson.getString("taskNo"));
        logParam.put("batchNo", batchNo);
        logParam.put("asyncFlag", paramJson.getString("asyncFlag"));
        logParam.put("selectType", selectType);
        logParam.put("deductibleMode", paramJson.getString("deductibleMode"));
        logParam.put("selectOperaType", paramJson.getString("selectOperationType"));
        logParam.put("orgId", paramJson.getLong("orgId"));
        logParam.put("taxNo", paramJson.getString("taxNo"));
        logParam.put("handleStatus", handleStatus);
        logParam.put("billType", paramJson.getString("billType"));
        logParam.put("account", paramJson.getString("account"));
        // The request's period wins; otherwise the cached period for the tax number is used. Only
        // the part before the first ";" is kept, with hyphens removed, so "yyyy-MM;…" is stored as
        // "yyyyMM".
        String taxPeriod = paramJson.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriod)) {
            taxPeriod = DeductionConstant.getSkssq(paramJson.getString("taxNo"));
        }
        if (StringUtils.isNotEmpty(taxPeriod)) {
            logParam.put("taxPeriod", taxPeriod.split(";")[0].replace("-", ""));
        }
        return logParam;
    }

    /**
     * 勾选台账的一行
     */
    private JSONObject createAccount(JSONObject paramJson, JSONObject invoice, String batchNo, String selectResult,
            String handleStatus, String description) {
        String deductibleMode = paramJson.getString("deductibleMode");
        JSONObject account = new JSONObject();
        account.put("serial_no", invoice.getString("serialNo"));
        account.put("batch_no", batchNo);
        account.put("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        account.put("invoice_code", invoice.getString("invoiceCode"));
        account.put("invoice_no", invoice.getString("invoiceNo"));
        account.put("invoice_date", invoice.getDate("invoiceDate"));
        account.put("invoice_amount", invoice.get("invoiceAmount"));
        account.put("total_tax_amount", invoice.get("totalTaxAmount"));
        account.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
        account.put("agric_partial_amount", invoice.get("agricPartialAmount"));
        account.put("agric_partial_taxamount", invoice.get("agricPartialTaxAmount"));
        account.put("saler_tax_no", invoice.getString("salerTaxNo"));
        account.put("saler_name", invoice.getString("salerName"));
        account.put("electronic_no", invoice.getString("etaxInvoiceNo"));
        // 台账的抵扣用途字段记录的是勾选方式
        account.put("deduction_purpose", deductibleMode);
        account.put("not_deductible_type", invoice.getString("notDeductibleType"));
        // Modes starting with "-" are stored as select status "0". Any other mode, including null,
        // is stored as "1", so "-1" gives "0".
        account.put("select_status", deductibleMode != null && deductibleMode.startsWith("-") ? "0" : "1");
        // Taken from the request invoice's authenticateFlag, so the row keeps the flag the invoice
        // had when the request was built.
        account.put("pre_authenticate_flag", invoice.getString("authenticateFlag"));
        // Taken from the request's selectOperationType, the same value createLogParam writes as
        // selectOperaType.
        account.put("select_opera_type", paramJson.getString("selectOperationType"));
        account.put("select_result", selectResult);
        account.put("handle_status", handleStatus);
        account.put("description", description);
        return account;
    }

    private String getInvoiceKey(JSONObject invoice, String billType) {
        // For bill type "2" the key is the code, or withholdingAgentIDNum, plus the number, or
        // voucherNo, plus the formatted invoiceDate. A reply entry must yield the same key, so one
        // missing invoiceDate will not match.
        if ("2".equals(billType)) {
            String invoiceCode = StringUtils.isNotEmpty(invoice.getString("invoiceCode")) ? invoice.getString("invoiceCode")
                    : invoice.getString("withholdingAgentIDNum");
            String invoiceNo = StringUtils.isNotEmpty(invoice.getString("invoiceNo")) ? invoice.getString("invoiceNo")
                    : invoice.getString("voucherNo");
            return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo) + DateUtils.format(invoice.getDate("invoiceDate"));
        }
        String invoiceNo = StringUtils.isNotEmpty(invoice.getString("invoiceNo")) ? invoice.getString("invoiceNo")
                : invoice.getString("customDeclarationNo");
        String invoiceCode = invoice.getString("invoiceCode");
        // A missing code becomes "", and customDeclarationNo stands in for an empty number, so
        // request and reply still produce equal keys.
        return CommonUtils.getInvoiceCodeNoGroup(StringUtils.isEmpty(invoiceCode) ? "" : invoiceCode, invoiceNo);
    }

    private String getInvoiceDesc(JSONObject invoice) {
        String invoiceNo = StringUtils.isNotEmpty(invoice.getString("invoiceNo")) ? invoice.getString("invoiceNo")
                : invoice.getString("customDeclarationNo");
        // Builds the text shown in messages. Unlike the key, it adds no date and passes the code
        // through as given.
        return CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoiceNo);
    }

    /**
     * 把勾选中(5)等状态写到发票
     */
    public void updateInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // The null key is removed from the caller's map before the empty check, so a map holding
        // only a null key does nothing.
        serialNoStatusMap.remove(null);
        if (CollectionUtils.isEmpty(serialNoStatusMap)) {
            return;
        }
        new DeductInvoiceOperateService().updateMainInvoiceSelecting(serialNoStatusMap, "1");
    }

    /**
     * 本批发票都以同一原因失败，逐张写入提示
     */
    public void setFailMessage(JSONObject paramJson, String failMessage, StringBuilder message) {
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            // With no invoices the shared reason is written once, with no invoice prefix.
            message.append(failMessage).append(ViewUtil.LINE_SEPARATOR);
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            message.append(String.format(ResManager.loadKDString("发票%1$s %2$s", "DeductSelectService_5", "imc-rim-common"),
                    getInvoiceDesc(invoice), failMessage)).append(ViewUtil.LINE_SEPARATOR);
        }
    }

    /**
     * 通道受理后部分发票失败：在请求的发票上记下失败结果（selectResult），并写入提示
     */
    public void handlePartialFail(JSONArray fail, JSONArray invoices, StringBuilder message, String title,
            String billType) {
        // Does nothing if either array is empty.
        if (CollectionUtils.isEmpty(fail) || CollectionUtils.isEmpty(invoices)) {
            return;
        }
        Map<String, JSONObject> invoiceMap = new HashMap<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            invoiceMap.put(getInvoiceKey(invoice, billType), invoice);
        }
        for (int i = 0; i < fail.size(); i++) {
            JSONObject failJson = fail.getJSONObject(i);
            JSONObject invoice = invoiceMap.get(getInvoiceKey(failJson, billType));
            String selectResult = failJson.getString("selectResult");
            if (StringUtils.isEmpty(selectResult)) {
                selectResult = "34";
            }
            String description = failJson.getString("description");
            if (invoice != null) {
                // Writes the result onto the caller's own invoice objects. Lookup uses get, so
                // repeated fail entries for one invoice overwrite it, and the last one wins.
                invoice.put("selectResult", selectResult);
                invoice.put("selectDescription", description);
            }
            // A fail entry that matches nothing still adds a message, built from the entry's own
            // code and number.
            message.append(String.format(ResManager.loadKDString("发票%1$s %2$s失败:%3$s", "DeductSelectService_3",
                    "imc-rim-common"), getInvoiceDesc(invoice != null ? invoice : failJson), title, description))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
    }
}
