/*
 * Adapts the Baiwang HTTP interface to the DeductService contract. Each public operation validates
 * the tax number, maps the caller's camel-case fields to a snake-case body, sends it through the
 * single post helper, and maps the reply back into the shape the deduction code reads. post adds a
 * request id and app key, resolves the endpoint from the rim_bw settings, and turns transport
 * failures and non-zero codes into error results. Selection takes two steps: gxInvoices submits
 * and gets one task number per invoice, and gxInvoicesQuery turns a task number into success, fail
 * and handling lists; forChannel chains the two. Tax periods seen in replies are cached per tax
 * number.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 百望通道：按配置 rim_bw 的 url 以 HTTP 调用百望抵扣接口。勾选按发票受理，每张发票返回一个任务号(task_no)，
 * 再按任务号查询勾选结果
 */
public class BwDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(BwDeductService.class);

    /**
     * Settings group holding the url, appkey and proxy read on each call.
     */
    private static final String CONFIG_TYPE = "rim_bw";

    public BwDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 按通道取得的抵扣服务(如 fpdk 勾选接口)：勾选答复 data 为 success/fail，受理后按每张发票的任务号取回结果。
     * 百望勾选服务(BwDeductSelectService)直接创建本类，读取受理的任务号列表
     */
    public static DeductService forChannel(Long orgId) {
        // The anonymous subclass changes only gxInvoices; every other operation, including the
        // gxInvoicesQuery it calls, is the plain Baiwang one.
        return new BwDeductService(orgId) {
            @Override
            public JSONObject gxInvoices(JSONObject bodyJson) {
                // The whole batch is submitted once; a failed submission is returned unchanged.
                JSONObject result = super.gxInvoices(bodyJson);
                if (!ResultContant.isSuccess(result)) {
                    return result;
                }
                JSONArray tasks = result.getJSONArray("data");
                JSONObject data = new JSONObject();
                data.put("success", new JSONArray());
                data.put("fail", new JSONArray());
                // Each returned task is queried right away, one HTTP call per task, and the
                // success and fail lists are merged into one reply: three invoices mean one apply
                // call followed by three query calls.
                for (int i = 0; i < tasks.size(); i++) {
                    JSONObject query = new JSONObject();
                    query.put("taxNo", bodyJson.getString("taxNo"));
                    query.put("batchNo", tasks.getJSONObject(i).getString("task_no"));
                    // The null check skips replies that carry no data object. Handling lists are
                    // never merged, so only settled invoices reach the caller of this variant.
                    JSONObject taskData = gxInvoicesQuery(query).getJSONObject("data");
                    if (taskData != null) {
                        data.getJSONArray("success").addAll(taskData.getJSONArray("success"));
                        data.getJSONArray("fail").addAll(taskData.getJSONArray("fail"));
                    }
                }
                // The task list is replaced, so callers of this variant see the success/fail shape
                // instead of task numbers.
                result.put("data", data);
                return result;
            }
        };
    }

    /**
     * 调用百望接口，答复 code 为0时成功
     */
    private JSONObject post(String method, JSONObject body) {
        String baseUrl = ImcConfigUtil.getValue(CONFIG_TYPE, "url");
        // A blank url stops the call before the body is touched.
        if (StringUtils.isBlank(baseUrl)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未配置百望接口地址", "BwDeductService_0", "imc-rim-common"));
        }
        // Joins with exactly one slash whether or not the configured base already ends with one;
        // method names are given without a leading slash.
        String url = baseUrl.endsWith("/") ? baseUrl + method : baseUrl + "/" + method;
        // Both keys are written into the body object passed in, so the call changes the caller's
        // object; each call gets a fresh request_id.
        body.put("request_id", UUID.randomUUID());
        body.put("app_key", ImcConfigUtil.getValue(CONFIG_TYPE, "appkey"));
        String response;
        try {
            response = HttpUtil.doPostJson(url, ImcConfigUtil.getValue(CONFIG_TYPE, "proxy"), null, body.toJSONString());
        } catch (Exception e) {
            LOGGER.error("百望接口调用失败:" + method, e);
            return ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
        }
        LOGGER.info("百望接口{}返回:{}", method, response);
        JSONObject bwResult = StringUtils.isBlank(response) ? null : JSONObject.parseObject(response);
        if (bwResult == null) {
            return ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
        }
        // getString turns a numeric code into text, so 0 as a number or as a string both count as
        // success. Only the data part is kept, and any other code makes Baiwang's message the
        // error text.
        if ("0".equals(bwResult.getString("code"))) {
            return ResultContant.createSuccessJSONObject(bwResult.get("data"));
        }
        return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), bwResult.getString("message"));
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject body = new JSONObject();
        body.put("tax_no", taxNo);
        // Maps tax_period to skssq and declare_status to zt. Success without data gives both as
        // null, and only a non-empty period is cached.
        JSONObject result = post("period/query", body);
        if (ResultContant.isSuccess(result)) {
            JSONObject bwData = result.getJSONObject("data");
            JSONObject data = new JSONObject();
            data.put("skssq", bwData == null ? null : bwData.getString("tax_period"));
            data.put("zt", bwData == null ? null : bwData.getString("declare_status"));
            result.put("data", data);
            if (StringUtils.isNotEmpty(data.getString("skssq"))) {
                DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
            }
        }
        return result;
    }

    /**
     * 按属期、发票类型查询已勾选的发票
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        // Both checks return before any HTTP call; the searchOpt values are sent as given, null
        // ones included.
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject body = new JSONObject();
        body.put("tax_no", taxNo);
        body.put("tax_period", searchOpt.getString("taxPeriod"));
        body.put("invoice_type", searchOpt.getString("invoiceType"));
        body.put("start_date", searchOpt.getString("startTime"));
        body.put("end_date", searchOpt.getString("endTime"));
        JSONObject result = post("invoice/query", body);
        if (ResultContant.isSuccess(result)) {
            JSONArray invoices = new JSONArray();
            // A missing or empty data array yields an empty list, never null.
            JSONArray bwInvoices = result.getJSONArray("data");
            if (!CollectionUtils.isEmpty(bwInvoices)) {
                for (int i = 0; i < bwInvoices.size(); i++) {
                    invoices.add(convertInvoice(bwInvoices.getJSONObject(i)));
                }
            }
            result.put("data", invoices);
        }
        return result;
    }

    /**
     * Amounts are copied as raw JSON values without conversion. The renamed keys are the ones to
     * watch: invoice_number becomes invoiceNo, purpose becomes deductionPurpose, and select_status
     * becomes authenticateFlag.
     */
    private JSONObject convertInvoice(JSONObject bwInvoice) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", bwInvoice.getString("invoice_type"));
        invoice.put("invoiceCode", bwInvoice.getString("invoice_code"));
        invoice.put("invoiceNo", bwInvoice.getString("invoice_number"));
        invoice.put("invoiceDate", bwInvoice.getString("invoice_date"));
        invoice.put("invoiceAmount", bwInvoice.get("amount"));
        invoice.put("totalTaxAmount", bwInvoice.get("tax_amount"));
        invoice.put("effectiveTaxAmount", bwInvoice.get("effective_tax_amount"));
        invoice.put("salerTaxNo", bwInvoice.getString("seller_tax_no"));
        invoice.put("salerName", bwInvoice.getString("seller_name"));
        invoice.put("taxPeriod", bwInvoice.getString("tax_period"));
        invoice.put("selectTime", bwInvoice.getString("select_time"));
        invoice.put("deductionPurpose", bwInvoice.getString("purpose"));
        invoice.put("authenticateFlag", bwInvoice.getString("select_status"));
        invoice.put("invoiceStatus", bwInvoice.getString("invoice_status"));
        return invoice;
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        // The four statistic operations differ only in the path sent to Baiwang.
        return statistic("statistic/query", bodyJson);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return statistic("statistic/create", bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return statistic("statistic/cancel", bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        return statistic("statistic/confirm", paramJson);
    }

    /**
     * 统计表操作，答复转为统计表格式：tjxx 每种发票的份数、金额、有效税额。
     * 异步(asyncFlag 为1)的生成、撤销、确认只返回批次号和任务号，由结果查询时再调用百望
     */
    private JSONObject statistic(String method, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // Query always calls Baiwang. Create, cancel and confirm with asyncFlag 1 return at once
        // with a generated batch number and send nothing.
        if (!"statistic/query".equals(method) && "1".equals(bodyJson.getString("asyncFlag"))) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), "1", UUID.getBatchNoByTaxNo(taxNo));
        }
        JSONObject body = new JSONObject();
        body.put("tax_no", taxNo);
        body.put("tax_period", bodyJson.getString("taxPeriod"));
        body.put("password", bodyJson.getString("password"));
        JSONObject result = post(method, body);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject bwData = result.getJSONObject("data");
        JSONObject data = new JSONObject();
        // If Baiwang returns no data, the reply is still a success with an empty data object and
        // no tjxx list.
        if (bwData != null) {
            // Period and status each fill two keys, so readers of either name get the same value.
            data.put("skssq", bwData.getString("tax_period"));
            data.put("taxPeriod", bwData.getString("tax_period"));
            data.put("createTjbbStatus", bwData.getString("status"));
            data.put("tjbbStatus", bwData.getString("status"));
            data.put("updateTime", bwData.getString("update_time"));
            data.put("isAllowGxInvoice", bwData.getBoolean("allow_select"));
            data.put("isAllowQxTj", bwData.getBoolean("allow_cancel"));
            data.put("isAllowQrtj", bwData.getBoolean("allow_confirm"));
            data.put("operateTime", bwData.getString("operate_time"));
            JSONArray tjxx = new JSONArray();
            JSONArray items = bwData.getJSONArray("items");
            if (!CollectionUtils.isEmpty(items)) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject row = new JSONObject();
                    row.put("invoiceType", item.getString("invoice_type"));
                    // getIntValue gives 0 for a missing count, while amounts and taxes stay as
                    // sent or null.
                    row.put("deductibleNum", item.getIntValue("deductible_count"));
                    row.put("deductibleAmount", item.get("deductible_amount"));
                    row.put("deductibleTax", item.get("deductible_tax"));
                    row.put("unDeductibleNum", item.getIntValue("undeductible_count"));
                    row.put("unDeductibleAmount", item.get("undeductible_amount"));
                    row.put("unDeductibleTax", item.get("undeductible_tax"));
                    tjxx.add(row);
                }
            }
            data.put("tjxx", tjxx);
            if (StringUtils.isNotEmpty(data.getString("skssq"))) {
                DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
            }
        }
        result.put("data", data);
        // A new batch number is generated on every call; it is not the one handed out by an
        // earlier asynchronous request.
        return DeductionUtils.setBatchNo2Result(result, bodyJson.getString("asyncFlag"), UUID.getBatchNoByTaxNo(taxNo));
    }

    /**
     * 提交勾选：每张发票返回 task_no 和 invoice_number
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        // Bill type 2 is rejected before any call is made.
        if ("2".equals(bodyJson.getString("billType"))) {
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }
        // The deductible mode sets one select flag and one purpose for the whole request, so every
        // invoice in it shares them.
        Pair<String, String> purposePair = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        JSONObject body = new JSONObject();
        body.put("tax_no", taxNo);
        body.put("select_flag", purposePair.getLeft());
        body.put("purpose", purposePair.getRight());
        JSONArray items = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("invoice_type", invoice.getString("invoiceType"));
            item.put("invoice_code", invoice.getString("invoiceCode"));
            item.put("invoice_number", invoice.getString("invoiceNo"));
            item.put("invoice_date", invoice.getString("invoiceDate"));
            item.put("amount", invoice.get("invoiceAmount"));
            item.put("tax_amount", invoice.get("totalTaxAmount"));
            item.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
            item.put("undeductible_reason", invoice.getString("notDeductibleType"));
            items.add(item);
        }
        body.put("invoices", items);
        // The raw task list is returned; the plain class leaves the task numbers to the caller,
        // while forChannel resolves them.
        return post("select/apply", body);
    }

    /**
     * 按任务号查询勾选结果，转为 success/fail/handling
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        // The caller's batchNo is sent as Baiwang's task_no.
        String batchNo = bodyJson.getString("batchNo");
        if (StringUtils.isBlank(taxNo) || StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject body = new JSONObject();
        body.put("tax_no", taxNo);
        body.put("task_no", batchNo);
        JSONObject result = post("select/query", body);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONArray tasks = result.getJSONArray("data");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray handling = new JSONArray();
        if (!CollectionUtils.isEmpty(tasks)) {
            for (int i = 0; i < tasks.size(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                JSONObject invoice = new JSONObject();
                // A missing invoice code is returned as an empty string rather than null.
                invoice.put("invoiceCode", task.getString("invoice_code") == null ? "" : task.getString("invoice_code"));
                invoice.put("invoiceNo", task.getString("invoice_number"));
                invoice.put("invoiceDate", task.getString("invoice_date"));
                invoice.put("taxPeriod", task.getString("tax_period"));
                invoice.put("selectDate", task.getString("select_time"));
                invoice.put("deductionPurpose", task.getString("purpose"));
                invoice.put("effectiveTaxAmount", task.get("effective_tax_amount"));
                String status = task.getString("status");
                // Status 1 becomes selectResult 1, and status 2 becomes selectResult 34 with
                // Baiwang's message. Any other status, including a missing one, counts as still
                // handling.
                if ("1".equals(status)) {
                    invoice.put("selectResult", "1");
                    success.add(invoice);
                } else if ("2".equals(status)) {
                    invoice.put("selectResult", "34");
                    invoice.put("description", task.getString("message"));
                    fail.add(invoice);
                } else {
                    handling.add(invoice);
                }
            }
        }
        // STATUS_HANDLING comes back only when every task is unfinished. An empty task list gives
        // success with three empty lists, and two finished tasks plus one pending give success
        // with one entry in handling.
        if (success.isEmpty() && fail.isEmpty() && !handling.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        data.put("handling", handling);
        result.put("data", data);
        return result;
    }
}
