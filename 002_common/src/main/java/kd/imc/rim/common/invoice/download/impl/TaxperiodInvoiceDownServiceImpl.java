/*
 * Downloads the invoices of the current tax period into the header ledger. down resolves the
 * organization and asks the channel's deduction service for the tax period. It then queries the
 * invoices for that period and, on success, writes a header sync log that spans the period's first
 * to last day. Subclasses change only dkType and the service returned by getDeductService.
 * Failures come back as result JSON rather than as thrown exceptions.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 按属期下载：取当前税款所属期，下载该属期已勾选的发票到表头台账(航信托管通道)
 */
public class TaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(TaxperiodInvoiceDownServiceImpl.class);

    public TaxperiodInvoiceDownServiceImpl() {
        this.dkType = "2";
    }

    /**
     * 本通道的抵扣服务
     */
    protected DeductService getDeductService(Long orgId) {
        return new HolytaxDeductService(orgId);
    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // A null or zero orgId falls back to the organization of the given request context, so the
        // deduction service and the sync log both receive a real organization.
        if (orgId == null || orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        DeductService deductService = getDeductService(orgId);
        JSONObject resultJson;
        try {
            String taxPeriod = deductService.syncGetTaxperiod(taxNo);
            // An empty period ends the call with code "0002" before any invoice query is made.
            if (StringUtils.isEmpty(taxPeriod)) {
                return ResultContant.createJSONObject("0002",
                        ResManager.loadKDString("获取税期失败", "TaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
            }
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("synctype", "03");
            JSONObject searchOpt = new JSONObject();
            // invoiceType is left blank, and the period and the flags list are passed as given;
            // how they are interpreted is up to the deduction service.
            searchOpt.put("invoiceType", "");
            searchOpt.put("taxPeriod", taxPeriod);
            searchOpt.put("authenticateFlags", "1,2,3");
            param.put("searchOpt", searchOpt);
            resultJson = deductService.queryInvoices(param);
            if (!ResultContant.isSuccess(resultJson)) {
                LOGGER.info("按属期下载失败:{},{}", taxNo, resultJson);
                return resultJson;
            }
            // The period string is parsed as yyyyMM into the first day of that month, and
            // getLastDateOfMonth gives its last day; these two dates bound the sync log entry,
            // which is written only after a successful query.
            Date begin = DateUtils.stringToDate(taxPeriod, "yyyyMM");
            Date end = DateUtils.getLastDateOfMonth(begin);
            insertHeaderSyncLog(orgId, taxNo, startDate, getDownBatchNo(), SYNC_TYPE_TAXPERIOD, resultJson, begin, end);
        } catch (MsgException msgException) {
            resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
            LOGGER.info("按属期下载失败:{},{}", taxNo, resultJson);
        } catch (Exception e) {
            LOGGER.error("按属期下载失败:" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("按属期下载发票失败", "TaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
        }
        return resultJson;
    }
}
