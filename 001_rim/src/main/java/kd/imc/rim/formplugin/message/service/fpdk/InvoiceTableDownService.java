/*
 * Records a deduction-table download task for a taxpayer and tax period, then either returns the
 * task number at once or runs the download and returns the invoices it found. Small-scale
 * taxpayers and bad asyncFlag values are stopped first. The log row is saved before any download,
 * so its task number can be followed later. In the synchronous path the download fills
 * rim_down_account rows, which are then read back by the log's batch number.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文一键导出勾选发票(抵扣表下载)：为税款所属期(taxPeriod)登记一条抵扣表下载日志(inout为3)。
 * asyncFlag为1时返回任务号，由一键导出结果查询按任务号下载并返回发票；否则立即下载并返回下载到的发票
 */
public class InvoiceTableDownService extends AbstractFpdkService {

    /**
     * These are the columns read back from the downloaded account rows; they become each invoice's
     * fields in the response.
     */
    private static final String ACCOUNT_FIELDS = "serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,tax_amount,"
            + "invoice_status,authenticate_flag,deduction_purpose,select_time,tax_period,effective_tax_amount";

    public InvoiceTableDownService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        String asyncFlag = reqObject.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqObject.getString("taxPeriod"));
        // 0 means no invoice-type filter; it stays 0 when the request has no invoiceType.
        Long invoiceType = 0L;
        String awsInvoiceType = reqObject.getString("invoiceType");
        if (StringUtils.isNotEmpty(awsInvoiceType)) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        }
        String taskNo = UUID.randomUUID();
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", UUID.getBatchNo(InvoiceDownloadConstant.DOWN_BATCH_PREFIX));
        downLog.set("taskno", taskNo);
        downLog.set("tax_no", taxNo);
        downLog.set("org", reqObject.getLong("orgId"));
        downLog.set("inout", InvoiceDownloadConstant.DATA_TYPE_INPUTTABLE);
        downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
        // The whole tax period is downloaded, from its first to its last day.
        downLog.set("invoice_startdate", DateUtils.getFirstDateOfMonth(taxPeriod));
        downLog.set("invoice_enddate", DateUtils.getLastDateOfMonth(taxPeriod));
        // The null check covers a type that the mapping does not find. Only a positive id sets the
        // filter; otherwise the download covers every invoice type.
        if (invoiceType != null && invoiceType > 0) {
            downLog.set("invoice_type", invoiceType);
            downLog.set("aws_invoice_type", awsInvoiceType);
        }
        Date now = new Date();
        downLog.set("createtime", now);
        downLog.set("modifytime", now);
        // The row is saved before the asynchronous branch returns, so the task number handed to
        // the caller already has a stored log behind it.
        SaveServiceHelper.save(new DynamicObject[]{downLog});

        JSONObject data = new JSONObject();
        data.put("taskNo", taskNo);
        data.put("asyncFlag", asyncFlag);
        if ("1".equals(asyncFlag)) {
            return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
        }
        // In synchronous mode the download runs inside this request, using the log just saved and
        // the current request context.
        JSONObject result = InvoiceDownHelper.downInvoice(downLog, RequestContext.get());
        if (!ResultContant.isSuccess(result)) {
            return RimApiHelper.convertApiResult(result,
                    ResManager.loadKDString("导出勾选发票", "InvoiceTableDownService_0", "imc-rim-formplugin", new Object[0]));
        }
        // Only rows carrying this log's batch number are read, so invoices from earlier downloads
        // of the same period are not returned.
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_down_account", ACCOUNT_FIELDS,
                new QFilter[]{new QFilter("batch_no", "=", downLog.getString("batch_no"))});
        data.put("invoices", DynamicObjectUtil.dynamicObjectColletction2ListMap(accounts));
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }
}
