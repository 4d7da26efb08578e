/*
 * Adapts the used-car conversion from UsedCarConvertService for the electronic form. It keeps the
 * parent's detail output but drops invoiceCode, then reads type and the original invoice code and
 * number straight from the record.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

public class UsedCarEleConvertService extends UsedCarConvertService {

	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
			super.setDetailField(result, fileObject);
			// Must follow the super call, whose output this removal trims.
			result.remove("invoiceCode");
			result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));
			result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
			result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
	}
}
