/*
 * Answers a status poll for a one-click download task, found in rim_down_log by tax number and
 * task number. The task's gov_status decides the reply. Finished states return one page of the
 * batch's rim_down_account rows, and failure states return the stored description. Any other state
 * returns "handling", and first starts one background download unless the batch is already
 * downloaded and waiting. So an unfinished task is pushed forward by the polling itself, and every
 * poll after completion re-queries the account table for the requested page.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 一键下载(抵扣表下载，下载日志 inout 为3)按任务号查询：未完成时触发一次下载，完成后分页返回下载的发票
 */
public class AsyncInvoiceDownQueryServiceImpl extends AsyncDeductQueryService {

    private static Log LOGGER = LogFactory.getLog(AsyncInvoiceDownQueryServiceImpl.class);

    /**
     * Of these fields the class itself reads only inout, gov_status, description, batch_no and
     * taskno; the others stay on the loaded object that is handed to InvoiceDownHelper.
     */
    private static final String LOG_FIELDS = "id,batch_no,taskno,org,tax_no,inout,gov_status,download_errcode,description,"
            + "invoice_type,aws_invoice_type,invoice_startdate,invoice_enddate,total_num,success_num,sync_type,apply_step,"
            + "json_tag,requestid,modifytime";

    @Override
    public JSONObject queryAsyncResult(JSONObject param) {
        // The inherited checks run before any lookup, so page values are validated even when the
        // task later turns out to be still handling.
        checkParam(param);
        checkPageNo(param);
        checkPageSize(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        QFilter filter = new QFilter("taskno", "=", taskNo).and("tax_no", "=", taxNo);
        // The tax number is part of the filter, so a correct task number paired with another tax
        // number finds nothing and gets the not-found reply. Only the first row drives the status
        // below, though the whole array goes to updateSuccessStatus.
        DynamicObject[] downLogs = BusinessDataServiceHelper.load("rim_down_log", LOG_FIELDS, filter.toArray());
        if (ObjectUtils.isEmpty(downLogs)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确",
                            "AsyncInvoiceDownQueryServiceImpl_0", "imc-rim-common"));
        }
        DynamicObject downLog = downLogs[0];
        // A task whose inout is not 3 raises MsgException rather than returning an error object.
        checkOperateType(downLog.getString("inout"));
        String govStatus = downLog.getString("gov_status");
        if ("8".equals(govStatus)) {
            // 发票已下载待处理：明细都处理完时批次改为完成
            InvoiceDownHelper.updateSuccessStatus(downLogs);
            // Re-read after the helper so the branches below see any status it set on this object;
            // once all details are done, the same poll goes straight to the paged result.
            govStatus = downLog.getString("gov_status");
        }
        if ("1".equals(govStatus) || "9".equals(govStatus)) {
            return getDownResult(downLog, param.getIntValue("pageNo"), param.getIntValue("pageSize"));
        }
        if ("5".equals(govStatus) || "7".equals(govStatus)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), downLog.getString("description"));
        }
        // A status still at 8 means details are pending, so no new download is started. Any other
        // unfinished status, including a missing one, starts one background download on each poll.
        if (!"8".equals(govStatus)) {
            // 未下载的任务在后台下载一次
            ThreadPools.executeOnceIncludeRequestContext("AsyncInvoiceDownQueryRun", () -> getResult(downLog));
        }
        return getHandlingResult(downLog.getString("description"));
    }

    @Override
    public void checkOperateType(String operateType) {
        if (!"3".equals(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未查询到一键下载相关任务，请确认请求任务号或接口类型是否正确",
                            "AsyncInvoiceDownQueryServiceImpl_1", "imc-rim-common"));
        }
    }

    /**
     * 下载一个任务
     */
    @Override
    public JSONObject getResult(DynamicObject downLog) {
        JSONObject result = InvoiceDownHelper.downInvoice(downLog, RequestContext.get());
        LOGGER.info("一键下载任务下载结果:{}-{}", downLog.get("taskno"), result);
        return result;
    }

    /**
     * Builds one page ordered by id by fetching the first pageNo*pageSize rows and skipping those
     * before the page. For pageNo 3 and pageSize 20 the query takes up to 60 rows and the loop
     * reads indexes 40 to 59. With only 45 rows it reads 40 to 44, and a page past the end comes
     * back empty.
     */
    private JSONObject getDownResult(DynamicObject downLog, int pageNo, int pageSize) {
        QFilter batchFilter = new QFilter("batch_no", "=", downLog.getString("batch_no"));
        // The total counts every row of the batch through a separate id-only query, independent of
        // the page.
        int totalElement = QueryServiceHelper.query("rim_down_account", "id", batchFilter.toArray()).size();
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_down_account",
                "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,tax_amount,invoice_status,"
                        + "authenticate_flag,deduction_purpose,select_time,tax_period,effective_tax_amount,status",
                batchFilter.toArray(), "id", (pageNo - 1) * pageSize + pageSize);
        JSONArray invoices = new JSONArray();
        int from = (pageNo - 1) * pageSize;
        for (int i = from; i < accounts.size(); i++) {
            DynamicObject account = accounts.get(i);
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", account.getString("serial_no"));
            // invoice_type holds a reference; its long id is mapped to the external type code.
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(
                    DynamicObjectUtil.getDynamicObjectLongValue(account.get("invoice_type"))));
            invoice.put("invoiceCode", account.getString("invoice_code"));
            invoice.put("invoiceNo", account.getString("invoice_no"));
            invoice.put("invoiceDate", DynamicObjectUtil.fieldToString(account.get("invoice_date")));
            invoice.put("invoiceAmount", account.getBigDecimal("invoice_amount"));
            invoice.put("totalTaxAmount", account.getBigDecimal("tax_amount"));
            invoice.put("effectiveTaxAmount", account.getBigDecimal("effective_tax_amount"));
            invoice.put("invoiceStatus", account.getString("invoice_status"));
            invoice.put("authenticateFlag", account.getString("authenticate_flag"));
            invoice.put("deductionPurpose", account.getString("deduction_purpose"));
            invoice.put("selectTime", DynamicObjectUtil.fieldToString(account.get("select_time")));
            invoice.put("taxPeriod", DynamicObjectUtil.fieldToString(account.get("tax_period"), "yyyyMM"));
            invoices.add(invoice);
        }
        JSONObject data = new JSONObject();
        // Only finished statuses reach this method, so isFinish is always true here.
        data.put("isFinish", Boolean.TRUE);
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("totalElement", totalElement);
        // Ceiling division: 45 rows at 20 per page are 2 full pages plus a remainder, so 3.
        data.put("totalPage", totalElement % pageSize == 0 ? totalElement / pageSize : totalElement / pageSize + 1);
        data.put("currentElement", invoices.size());
        data.put("invoices", invoices);
        return ResultContant.createSuccessJSONObject(data);
    }
}
