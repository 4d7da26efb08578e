/*
 * Converts a stored electronic railway ticket record into the JSON query result, extending the
 * base InvoiceConvertService. Many source columns are written under several keys at once, such as
 * departure_station under both departureStation and stationGetOn. Readers using either the
 * paper-ticket key names or the electronic ones therefore find the value. setMainField also maps
 * the purchaser and seller columns onto the generic buyer and saler keys, then calls the inherited
 * setDeductionData. setDetailField ends by building trip from keys it set earlier, so its steps
 * depend on order.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class TrainEleConvertService extends InvoiceConvertService {

	@Override
	public void setMainField(JSONObject result, Map<String, Object> fileObject) {
		super.setMainField(result, fileObject);
		// check_status is put as the raw stored object, unlike the other keys, so its JSON type
		// follows the stored value rather than always being a string.
		result.put("checkStatus", fileObject.get("check_status"));
		result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
		result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
		result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
		result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
		result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
		result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
		result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
		result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
		result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

		// An empty or null deduction flag is written as "0".
		String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
		if (StringUtils.isEmpty(deduction_flag))
			deduction_flag = "0";
		result.put("deductionFlag", deduction_flag);
		// The electronic ticket names its parties purchaser and seller; they are copied under the
		// generic buyer and saler keys as well, with the credit codes serving as tax numbers.
		result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
		result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
		result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
		result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
		// Called last, after every key above is already in result.
		setDeductionData(result, fileObject);
	}

	/**
	 * Fills the detail keys, copying most ticket columns under both electronic-ticket and generic
	 * names and applying fallbacks for tax and invoice amount.
	 */
	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
		super.setDetailField(result, fileObject);
		result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
		result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
		result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
		result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
		result.put("typeOfBusiness", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
		result.put("departureStation", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
		result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
		result.put("destinationStation", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));
		result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));
		result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
		// trainTime and carrierDate both come from travel_date; there is no separate train time
		// column in this mapping.
		result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
		result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
		result.put("seatLevel", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
		// seat_level is written under three keys, seatLevel, seat and seatgrade, while the seat
		// column itself goes to seatNo below.
		result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
		result.put("seatgrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
		result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
		result.put("eleTicketNumber", DynamicObjectUtil.fieldToString(fileObject.get("ele_ticket_number")));
		result.put("idNumber", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
		result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
		result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
		result.put("detailAmount", DynamicObjectUtil.fieldToString(fileObject.get("detail_amount")));
		result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
		// Falls back to total_tax_amount only when tax_amount is null; an empty string in
		// tax_amount is kept and not replaced.
		Object taxAmount = fileObject.get("tax_amount");
		if (taxAmount == null) {
			taxAmount = fileObject.get("total_tax_amount");
		}
		result.put("taxAmount", DynamicObjectUtil.fieldToString(taxAmount));
		result.put("originalInvoiceNo",
				DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
		result.put("departureStationPhonics",
				DynamicObjectUtil.fieldToString(fileObject.get("departure_station_phonics")));
		result.put("destinationStationPhonics",
				DynamicObjectUtil.fieldToString(fileObject.get("destin_station_phonics")));
		result.put("departureTime", DynamicObjectUtil.fieldToString(fileObject.get("departure_time")));
		result.put("carriage", DynamicObjectUtil.fieldToString(fileObject.get("carriage")));
		result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat")));
		result.put("airConditCharacteristics",
				DynamicObjectUtil.fieldToString(fileObject.get("air_condi_characteristics")));
		result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
		result.put("purchaserUnifiedSocialCreditCode",
				DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
		result.put("purchaserAddressPhoneNum",
				DynamicObjectUtil.fieldToString(fileObject.get("purchaser_addr_phone_num")));
		result.put("purchaserDepositBankAccNum",
				DynamicObjectUtil.fieldToString(fileObject.get("purc_deposit_bank_acc")));
		result.put("sellerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
		result.put("sellerUnifiedSocialCreditCode",
				DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
		result.put("sellerAddressPhoneNum",
				DynamicObjectUtil.fieldToString(fileObject.get("seller_addr_phone_num")));

		result.put("sellerDepositBankAndAccountNum",
				DynamicObjectUtil.fieldToString(fileObject.get("seller_deposit_bank_acc")));
		result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
		// When the helper reports the invoice amount empty, the detail amount is used instead, so
		// invoiceAmount carries one of the two.
		String invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"));
		if (kd.imc.rim.common.utils.StringUtils.isEmpty(invoiceAmount)) {
			invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("detail_amount"));
		}
		result.put("invoiceAmount", invoiceAmount);

		result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
		result.put("remitter", DynamicObjectUtil.fieldToString(fileObject.get("remitter")));
		result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));

		// Uses stationGetOn and stationGetOff, filled from the departure and destination columns
		// above, for example "A - B". It must stay after those puts.
		result.put("trip", result.getString("stationGetOn") + " - " + result.getString("stationGetOff"));

	}
}
