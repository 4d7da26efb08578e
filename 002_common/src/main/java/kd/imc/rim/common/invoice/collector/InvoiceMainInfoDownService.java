/*
 * Builds an invoice query from a caller's JSON request and sends it to a tax-service
 * implementation chosen by the subclass. downInvoice fills in the tax number, adds fixed sync
 * fields and a nested searchOpt object, then hands the same mutated param to doDown. doDown asks
 * getDeductServiceImpl for a DeductService by orgId and returns its queryInvoices result.
 * invokeDownInvoice, reached through doDownNew, does not query at all: it returns a success result
 * carrying a batch number and writes a download log. orgId must be set before these calls, because
 * the tax-number fallback and the service lookup both read it.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * <p>
 * 发票查询接口
 * </p>
 */
@SuppressWarnings("unused")
public abstract class InvoiceMainInfoDownService {
	
	private static Log LOGGER = LogFactory.getLog(InvoiceMainInfoDownService.class);
	
	public static final String UN_SELECT_DOWM = "8";
	
	public static final String CURRENT_PERIOD_DOWM = "9";
	
	public static final String HIS_PERIOD_DOWM = "10";
	
	protected AbstractFormPlugin plugin;

	protected Long orgId;
	
	
	public JSONObject downInvoice(JSONObject param) { 
        String taxNo = param.getString("taxNo");
        // A taxNo supplied by the caller wins; only an empty one falls back to the number
        // registered for orgId.
        if (StringUtils.isEmpty(taxNo)) {
	        taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
		String invoiceType =  param.getString("invoiceType");

		String manageStatus =  param.getString("manageStatus");

		String invoiceStatus =  param.getString("invoiceStatus");

		String deductFlag = param.getString("deductFlag");

		Date startDate = param.getDate("startDate");

		Date endDate = param.getDate("endDate");

		Date taxPeriod = param.getDate("taxPeriod");

		String invoiceCode = param.getString("invoiceCode");

		String invoiceNo = param.getString("invoiceNo");
		String startDateStr = DateUtils.format(startDate);
		String endDateStr = DateUtils.format(endDate);
		param.put("taxNo", taxNo);
		param.put("synctype", "04");
		param.put("versionNo", "");
        // The condition is the two formatted dates joined by a comma, for example
        // "startText,endText".
        param.put("synccondition", startDateStr + "," + endDateStr);
        param.put("currentOrgId", 0);

		JSONObject searchOpt = new JSONObject();
		searchOpt.put("startTime", startDateStr);
		searchOpt.put("endTime", endDateStr);
		// A missing code or number becomes an empty string, so searchOpt always carries both keys.
		searchOpt.put("invoiceNo", Optional.ofNullable(invoiceNo).orElse(""));
		searchOpt.put("invoiceCode", Optional.ofNullable(invoiceCode).orElse(""));
		searchOpt.put("authenticateFlags", "");
		searchOpt.put("deductFlag", deductFlag);
        if (taxPeriod != null) {
            searchOpt.put("taxPeriod", taxPeriod);
        }
		String defaultAll = "-1";

		// "-1" means all, but it is handled in two ways: invoiceType is then sent as an empty
		// string, while invoiceStatus and manageStatus are left out of searchOpt entirely.
		if (!defaultAll.equals(invoiceType)) {
			searchOpt.put("invoiceType", invoiceType);
		}else{
			searchOpt.put("invoiceType","");
		}

		if (!defaultAll.equals(invoiceStatus)) {
			searchOpt.put("invoiceStatus", invoiceStatus);
		}
		
		if (!defaultAll.equals(manageStatus)) {
			searchOpt.put("manageStatus", manageStatus);
		}
		param.put("searchOpt", searchOpt);
        // The caller's param object has been changed in place and is the object passed on, so the
        // caller also sees the added keys.
        JSONObject result = this.doDown(param);
        return result;
	}

	
	/**
	 * 获取税控托管公共接口
	 * @param orgId
	 * @return
	 */
	public abstract DeductService getDeductServiceImpl(Long orgId);
		
	/**
	 * 查询发票
	 * @param paramJson
	 * @return
	 */
	public JSONObject doDown(JSONObject paramJson) {
	    DeductService deductService = this.getDeductServiceImpl(this.orgId);
		// When no implementation exists for the org, error code 0002 is returned and no query is
		// made.
		if(deductService == null) {
			return ResultContant.createJSONObject("0002", ResManager.loadKDString("税局接口配置错误", "InvoiceMainInfoDownService_0", "imc-rim-common", new Object[0]));
		}
		return deductService.queryInvoices(paramJson);
	}
	
	public JSONObject invokeDownInvoice(JSONObject param) {
		String taxNo = param.getString("taxNo");
		JSONObject result = ResultContant.createSuccessJSONObject();
		String batchNo = UUID.getBatchNoByTaxNo(taxNo);
		// Two batch numbers are computed, one from the tax number and one with the "DOWN" prefix;
		// DeductionUtils receives both together with asyncFlag and writes the batch number into
		// result.
		DeductionUtils.setBatchNo2Result(result, param.getString("asyncFlag"), batchNo, UUID.getBatchNo("DOWN"));
		InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // The log entry is built from the request and the result that now holds the batch number.
        invoiceHeaderDownService.insertDownLog(param, result);

		return result;
	}

    public JSONObject doDownNew(JSONObject param) {
        return this.invokeDownInvoice(param);
    }

	
}
