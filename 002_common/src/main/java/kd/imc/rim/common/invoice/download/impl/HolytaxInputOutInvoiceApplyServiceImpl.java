/*
 * Sends an input/output invoice application for one invoice type, data type and invoicing date
 * range through a deduct service bound to the organization. Exceptions are turned into result
 * objects. Failures whose description matches one of three phrases are thrown as MsgException
 * instead of being recorded. Every other result goes to dealResult. checkDownCustom excludes
 * several types before deferring to the inherited rules.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Holytax进销项申请服务实现
 *
 */
public class HolytaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

	private static final Log LOGGER = LogFactory.getLog(HolytaxInputOutInvoiceApplyServiceImpl.class);

	@Override
	public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
			String dataType, Long orgId, String taxNo, Date begin, Date end) {
	    
        // Types pass through as given, and both dates are formatted with DateUtils.format for the
        // start and end fields.
        JSONObject requestMap = new JSONObject();
        requestMap.put("taxNo", taxNo);
        requestMap.put("fplxs", invoiceType);// 发票类型
        requestMap.put("sjlxs", dataType);// 数据类型
        requestMap.put("kprqq", DateUtils.format(begin));
        requestMap.put("kprqz", DateUtils.format(end));
		
	    // A new deduct service is created on every call for the given organization.
	    DeductService deductService = new HolytaxDeductService(orgId);
	    JSONObject resultJson = null;
		try {
		    resultJson = deductService.applyFullInvoice(requestMap);
		} catch (MsgException msgException) {
			resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
			LOGGER.info("进销项申请失败:{},{}", taxNo, resultJson);
		} catch (Exception e) {
			resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("进销项申请失败", "HolytaxInputOutInvoiceApplyServiceImpl_0", "imc-rim-common", new Object[0]));
			LOGGER.error("进销项申请失败:" + taxNo, e);
		}
		// Null is possible only when applyFullInvoice itself returned null; dealResult is then
		// skipped.
		if (resultJson == null) {
		    return null;
		}
		String description = resultJson.getString("description");
		// 这些失败原因无法继续申请，直接抛出
		boolean isEndApply = !ResultContant.isSuccess(resultJson) && (StringUtils.contains(description, "全电试点企业")
		        || StringUtils.contains(description, "证书状态标记有误") || StringUtils.contains(description, "未配置软证书"));
    	if (isEndApply) {
    		throw new MsgException(resultJson.getString("errcode"), description);
    	}
		// Successes and failures without a matching phrase are both recorded, together with the
		// invoice type.
		dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
		return resultJson;
	}

	@Override
	public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
		// Codes "87" and "88" are excluded as literal values, together with the withholding type.
		if ("87".equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType) || "88".equals(invoiceType)) {
			return false;
		}
		if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
			// 航空电子发票不进行进项申请
			return false;
		} else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)) { // 火车电子发票
			// 火车电子发票不进行进项申请
			return false;
		} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType)) { // 二手车电子发票
			// 二手车电子发票不进行进项申请
			return false;
		}
		// Every type not rejected above is decided by the inherited rules, which also receive the
		// direction and tax number.
		return super.checkDownCustom(inout, invoiceType, taxNo);
	}

}
