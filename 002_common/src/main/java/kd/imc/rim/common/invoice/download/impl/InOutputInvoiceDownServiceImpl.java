/*
 * Downloads in/out invoices for dkType 2 on top of NewEtaxInOutInvoiceDownServiceImpl, fetching
 * through HolytaxDeductService.downFullInvoice. Two hooks run after input downloads.
 * applyInputTable saves a new download log with gov_status 6 for the same date range, unless
 * existTask finds a matching one. applyTaxperiod queries the selected invoices of the start date's
 * tax period and stores them as a header sync log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 航信托管进销项下载：按申请返回的任务号分页取下载结果
 */
public class InOutputInvoiceDownServiceImpl extends NewEtaxInOutInvoiceDownServiceImpl {

    public InOutputInvoiceDownServiceImpl() {
        super(false);
        this.dkType = "2";
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        if (StringUtils.isBlank(bodyParam.getString("taxNo"))) {
            // A blank tax number returns errcode 0201 before any channel call.
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确",
                    "InOutputInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return new HolytaxDeductService(orgId).downFullInvoice(bodyParam);
    }

    /**
     * 可抵扣的进项发票下载后，登记同日期范围的抵扣表下载任务以取回勾选状态
     */
    @Override
    protected void applyInputTable(RequestContext requestContext, Long orgId, String taxNo, Date startDate, Date endDate,
            boolean isCanDeduction, String syncType) {
        // This runs only for deductible input with syncType 2 or 3; syncType 1, for example,
        // returns at once.
        if (!isCanDeduction || (!"2".equals(syncType) && !"3".equals(syncType))) {
            return;
        }
        // The check uses the same invoice type 0 and inout "1" as the log built below, so the same
        // range is not registered twice.
        if (existTask(taxNo, startDate, endDate, 0L, "1", false)) {
            return;
        }
        DynamicObject downLog = getDownLogDynamicObject(getDownBatchNo(), null, orgId, taxNo, 0, "1");
        downLog.set("invoice_startdate", startDate);
        downLog.set("invoice_enddate", endDate);
        downLog.set("gov_status", "6");
        ImcSaveServiceHelper.save(downLog);
    }

    /**
     * 历史属期的进项下载完成后，下载该属期已勾选的发票
     */
    @Override
    protected void applyTaxperiod(RequestContext requestContext, Long orgId, String taxNo, Long invoiceType, Date startDate,
            String syncType, boolean isCanDeduction) {
        if (isCanDeduction && "3".equals(syncType) && startDate != null) {
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("synctype", "03");
            JSONObject searchOpt = new JSONObject();
            // Any day of a month selects that whole month as the tax period.
            searchOpt.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            searchOpt.put("authenticateFlags", "1,2,3");
            param.put("searchOpt", searchOpt);
            JSONObject result = new HolytaxDeductService(orgId).queryInvoices(param);
            if (ResultContant.isSuccess(result)) {
                // The sync range always covers the full calendar month of startDate, from its
                // first day to its last, whatever day startDate falls on.
                Date begin = DateUtils.getFirstDateOfMonth(startDate);
                // A new TaxperiodInvoiceDownServiceImpl is built only to reach
                // insertHeaderSyncLog, and the current time is passed as its start date. If the
                // query fails, nothing is recorded.
                new TaxperiodInvoiceDownServiceImpl().insertHeaderSyncLog(orgId, taxNo, new Date(), getDownBatchNo(),
                        HeaderInvoiceDownServiceImpl.SYNC_TYPE_TAXPERIOD, result, begin, DateUtils.getLastDateOfMonth(begin));
            }
        }
    }
}
