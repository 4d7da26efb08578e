/*
 * Converts a stored paper train ticket record into the JSON query result, on top of what the base
 * InvoiceConvertService writes. setMainField adds transport deduction, tax period and deduction
 * fields. setDetailField copies the ticket fields, then derives invoiceCode and invoiceNo from the
 * train number, date and print sequence. When getResource() returns "4", it also fills check
 * status, amount, tax, seat grade and trip from keys already in result, so those steps must come
 * after the copying.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class TrainConvertService extends InvoiceConvertService {

	@Override
	public void setMainField(JSONObject result, Map<String, Object> fileObject) {
		super.setMainField(result, fileObject);
		result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
		result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));

		// Empty or null deduction flags become "0", so deductionFlag is never empty.
		String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
		if (StringUtils.isEmpty(deduction_flag))
			deduction_flag = "0";
		result.put("deductionFlag", deduction_flag);
		result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
	}

	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
		super.setDetailField(result, fileObject);
		result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
		result.put("travelDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
		result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
		result.put("printingSequenceNo", DynamicObjectUtil.fieldToString(fileObject.get("sequence_no")));
		result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
		result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
		result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
		result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
		result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
		result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
		result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("train_time")));
		result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
		result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
		result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));

		// Without a train number, the invoice date with its hyphens removed becomes the code, so a
		// date shaped yyyy-MM-dd turns into yyyyMMdd. Otherwise the train number itself is the
		// code. This reads keys put above, so it must follow them.
		if (org.apache.commons.lang3.StringUtils.isEmpty(result.getString("trainNum"))) {
			result.put("invoiceCode", result.getString("invoiceDate").replaceAll("-", ""));
		} else {
			result.put("invoiceCode", result.getString("trainNum"));
		}

		// The invoice number is the print sequence, taken from the sequence_no column above.
		result.put("invoiceNo", result.getString("printingSequenceNo"));

		if ("4".equals(getResource())) {
			result.put("checkStatus", "3");
			result.put("totalAmountCn", "");
			String taxAmount = "0";
			// totalTaxAmount is not written in this method, so whether this branch runs depends on
			// what super.setDetailField left in result.
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalTaxAmount"))) {
				result.put("taxAmount", result.getString("totalTaxAmount"));
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(result.getString("totalAmount"))) {
					// Net amount is total minus tax, rounded half up to two places, for example
					// 100.00 minus 9.17 gives "90.83".
					result.put("amount",
							result.getBigDecimal("totalAmount").subtract(result.getBigDecimal("totalTaxAmount"))
									.setScale(2, RoundingMode.HALF_UP).toString());
				}
			} else {
				// With no tax recorded, the whole total is the amount and the tax is "0".
				result.put("amount", result.getString("totalAmount"));
				result.put("taxAmount", taxAmount);
			}
			result.put("seatGrade", result.getString("seat"));
			// Joins the boarding and alighting stations with " - ", for example "A - B".
			result.put("trip", result.getString("stationGetOn") + " - " + result.getString("stationGetOff"));
		}

	}
}
