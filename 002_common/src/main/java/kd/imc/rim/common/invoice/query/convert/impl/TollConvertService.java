/*
 * Maps a stored toll invoice, held as a map of snake_case column values, onto the camelCase keys
 * of a JSON query result. The caller's result object passes through setMainField and
 * setDetailField. Each method first lets the base InvoiceConvertService fill its keys, then adds
 * or overwrites toll keys, so a key written here replaces the base value. Nearly every value goes
 * through DynamicObjectUtil.fieldToString, with a few defaults, code conversions and a sign check
 * on the total layered on top. The record's items list becomes a list of string maps under
 * "items".
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 *  过路费转换类
 */
public class TollConvertService extends InvoiceConvertService {

	/**
	 * Fills the summary keys: check, authentication, deduction, tax period, file and status
	 * fields. The tax period is formatted with the "yyyy-MM" pattern, so only year and month reach
	 * the result.
	 */
	@Override
	public void setMainField(JSONObject result, Map<String, Object> fileObject) {
		super.setMainField(result, fileObject);
		result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
		result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
		result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
		result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
		result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
		result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
		result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
		result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
		result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
		result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

		// An empty or null deduction flag is written as "0", so the deductionFlag key never holds
		// an empty value.
		String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
		if (StringUtils.isEmpty(deduction_flag))
			deduction_flag = "0";
		result.put("deductionFlag", deduction_flag);

		// The invoice_source code is not copied as is but passed through
		// DeductionUtils.convertInvoiceSource, and the output holds whatever that mapping returns;
		// the risk level below is handled the same way.
		String invoiceSource = DeductionUtils
				.convertInvoiceSource(DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
		result.put("invoiceSource", invoiceSource);

		// 转换风险等级
		String invoiceRiskLevel = DeductionUtils
				.convertInvoiceRiskLevel(DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
		result.put("invoiceRiskLevel", invoiceRiskLevel);

		// Reads deductionPurpose back from result, so it must stay after that key is put above.
		// notDeductibleType is added only when the purpose is "2"; for any other purpose this
		// method leaves the key out.
		if ("2".equals(result.getString("deductionPurpose"))) {
			result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
		}
	}

	/**
	 * Fills the detail keys: invoice identity, seller and buyer, amounts, status, staff names,
	 * original invoice references and the item list.
	 */
	@Override
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
		super.setDetailField(result, fileObject);
		result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
		result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
		result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
		result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
		// invoiceAmount, invoiceMoney and amount are all read from the same invoice_amount column,
		// so the three keys carry one value.
		result.put("invoiceMoney", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
		result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
		result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
		result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
		result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
		result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
		result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
		result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
		result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
		result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
		result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
		result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
		result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
		// totalAmountCn is set to an empty string here, replacing anything the base class wrote
		// under that key.
		result.put("totalAmountCn", "");
		String total_amount = DynamicObjectUtil.fieldToString(fileObject.get("total_amount"));
		// A total that parses to a negative number marks the invoice type "1"; an empty or
		// non-negative total gives "0" for now. A non-numeric total makes the BigDecimal
		// constructor throw NumberFormatException.
		if(StringUtils.isNotEmpty(total_amount)&&(new BigDecimal(total_amount).compareTo(BigDecimal.ZERO)<0)){
			result.put("type", "1");
		}else {
			result.put("type", "0");
		}
		result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
		result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
		result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
		// Runs after proxyMark is put, so anything it reads from result under that key is the
		// value just written.
		setProxyMark(result);
		result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
		result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
		result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
		result.put("invalidDate", DynamicObjectUtil.fieldToString(fileObject.get("invalid_date")));
		result.put("machineNo", DynamicObjectUtil.fieldToString(fileObject.get("machine_no")));
		result.put("originalInvoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_code")));
		result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
		// Only a "0" from the sign check lets the stored type column replace it; a negative total
		// keeps "1". For example, a total of "-12.50" ends with type "1", while "30.00" ends with
		// the record's own type value.
		if (!"1".equals(result.getString("type"))) {
			result.put("type", DynamicObjectUtil.fieldToString(fileObject.get("type")));
		}

		// Starts empty so that result always gets an items list, even when the record's items
		// value is null or empty.
		List<Map<String, String>> items = new ArrayList<>(8);
		// The items value is assumed to be a list of column maps; a value of another type makes
		// the cast throw ClassCastException.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
		if (!CollectionUtils.isEmpty(list)) {
			for (Map<String, Object> map : list) {
				Map<String, String> item = new HashMap<>(16);
				item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
				// Unit price and quantity use a pattern with up to sixteen optional fraction
				// digits. The tax rate below allows up to three.
				item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price"), "#0.################"));
				item.put("num", DynamicObjectUtil.fieldToString(map.get("num"), "#0.################"));
				item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
				item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate"), "#0.###"));
				item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
				item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
				item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
				item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
				item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
				item.put("startDate", DynamicObjectUtil.fieldToString(map.get("start_date")));
				item.put("endDate", DynamicObjectUtil.fieldToString(map.get("end_date")));
				item.put("vehPlate", DynamicObjectUtil.fieldToString(map.get("veh_plate")));
				item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
				// An empty or missing discount type is written as "0", as with the deduction flag.
				String discountType = DynamicObjectUtil.fieldToString(map.get("discount_type"));
				if (StringUtils.isEmpty(discountType)) {
					discountType = "0";
				}
				item.put("discountType", discountType);
				item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
				item.put("vatException", DynamicObjectUtil.fieldToString(map.get("vat_exception")));
				item.put("versionNo", DynamicObjectUtil.fieldToString(map.get("version_no")));
				items.add(item);
			}
		}
		result.put("items", items);
		if ("4".equals(getResource())) {
		}
	}
}
