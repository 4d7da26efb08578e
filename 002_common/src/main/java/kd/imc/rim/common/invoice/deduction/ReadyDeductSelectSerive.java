/*
 * Marks invoices as pre-selected or pre-converted inside this system only, or removes that mark,
 * without contacting a tax channel. For selection it first updates the invoices through
 * DeductInvoiceOperateService. It then writes one select log and one account row per invoice
 * through SelectAccountService, using the current request's organisation and its tax number.
 * Transport marking is delegated entirely to DeductInvoiceOperateService.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 预勾选：只在本系统标记发票（认证状态4、预转型2），确认后再提交税局勾选
 */
public class ReadyDeductSelectSerive {

    private static final Log LOGGER = LogFactory.getLog(ReadyDeductSelectSerive.class);

    /**
     * 预勾选/撤销预勾选增值税发票
     *
     * @param examples         发票：serial_no、invoice_type、invoice_code、invoice_no、deduction_purpose、tax_period 等
     * @param authenticateFlag 4-预勾选，0-撤销预勾选
     * @param taxPeriod        税款所属期
     * @param batchNo          批次号
     */
    public void readyDeductSelect(JSONArray examples, String authenticateFlag, Date taxPeriod, String batchNo) {
        if (CollectionUtils.isEmpty(examples)) {
            return;
        }
        // The mode sent downstream is "-5" when the flag is "0" (cancel) and "5" otherwise, so any
        // flag other than "0" is treated as pre-selection.
        String deductibleMode = "0".equals(authenticateFlag) ? "-5" : "5";
        // The caller's JSON objects are changed in place, so the flag set here is also visible to
        // the caller after return.
        for (int i = 0; i < examples.size(); i++) {
            JSONObject example = examples.getJSONObject(i);
            example.put("authenticate_flag", authenticateFlag);
        }
        // Invoices are updated before any log is written, so a failure while saving logs leaves
        // the invoices already marked.
        new DeductInvoiceOperateService().updateBatchSelectedInvoice(examples, deductibleMode, null);

        JSONArray accounts = new JSONArray();
        for (int i = 0; i < examples.size(); i++) {
            JSONObject example = examples.getJSONObject(i);
            JSONObject account = new JSONObject();
            account.put("serial_no", example.getString("serial_no"));
            account.put("batch_no", batchNo);
            account.put("invoice_code", example.getString("invoice_code"));
            account.put("invoice_no", example.getString("invoice_no"));
            account.put("effective_tax_amount", example.get("effective_tax_amount"));
            // The account rows take the mode value ("5" or "-5") as deduction_purpose rather than
            // the invoice's own purpose.
            account.put("deduction_purpose", deductibleMode);
            account.put("not_deductible_type", example.getString("not_deductible_type"));
            // select_status is "0" on cancel and "1" on pre-selection, while select_result and
            // handle_status are always "1".
            account.put("select_status", "0".equals(authenticateFlag) ? "0" : "1");
            account.put("select_result", "1");
            account.put("handle_status", "1");
            account.put("select_opera_type", "1");
            account.put("select_time", new Date());
            accounts.add(account);
        }
        new SelectAccountService().saveSelectLogAndAccount(createLogParam(batchNo, deductibleMode, taxPeriod), accounts);
        LOGGER.info("预勾选处理完成:{}-{}", batchNo, authenticateFlag);
    }

    /**
     * 旅客运输发票预转型/撤销预转型
     *
     * @param serialNos          发票流水号
     * @param transportDeduction 2-预转型，0-撤销
     * @param taxPeriod          税款所属期
     * @param batchNo            批次号
     */
    public void readyDeductTransport(List<String> serialNos, String transportDeduction, Date taxPeriod, String batchNo) {
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        // The mode follows the same rule as readyDeductSelect: "-5" for "0" and "5" for any other
        // value. A null taxPeriod is replaced by the current date.
        String deductibleMode = "0".equals(transportDeduction) ? "-5" : "5";
        new DeductInvoiceOperateService().transportDeductBySerialNo(serialNos, transportDeduction,
                taxPeriod == null ? new Date() : taxPeriod, deductibleMode, batchNo, "1", true);
        LOGGER.info("预转型处理完成:{}-{}", batchNo, transportDeduction);
    }

    private JSONObject createLogParam(String batchNo, String deductibleMode, Date taxPeriod) {
        // The organisation, and through it the tax number, comes from the current request, not
        // from the invoices, so all rows are logged under the caller's organisation.
        Long orgId = RequestContext.get().getOrgId();
        JSONObject logParam = new JSONObject();
        logParam.put("batchNo", batchNo);
        logParam.put("asyncFlag", "0");
        logParam.put("selectType", "1");
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("selectOperaType", "1");
        logParam.put("orgId", orgId);
        logParam.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
        logParam.put("handleStatus", "1");
        // The period is stored as a year-month string in yyyyMM form. A null period leaves the key
        // out of the log parameters.
        if (taxPeriod != null) {
            logParam.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
        }
        return logParam;
    }
}
