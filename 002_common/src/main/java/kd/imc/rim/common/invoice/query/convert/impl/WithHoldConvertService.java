/*
 * Maps a stored withholding record into the JSON query result. setMainField adds nothing beyond
 * the base class. setDetailField copies the number, date, party, amount and tax columns, then runs
 * the inherited setDeductionData.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class WithHoldConvertService extends InvoiceConvertService {

	@Override
	public void setMainField(JSONObject result, Map<String, Object> fileObject) {
		super.setMainField(result, fileObject);
	}

	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
		super.setDetailField(result, fileObject);
		result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
		result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
		result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
		result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
		result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
		// invoiceCode is filled from the buyer_tax_no column, the same source as buyerTaxNo on the
		// next put.
		result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
		result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
		result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
		result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
		// Runs last, once all detail keys are in result.
		setDeductionData(result, fileObject);
	}
}
