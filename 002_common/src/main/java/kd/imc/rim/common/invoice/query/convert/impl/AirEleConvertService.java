/*
 * Converts a stored air-ticket e-itinerary record (a map of snake_case fields) into the camelCase
 * JSON result used for invoice queries. Both overrides call the inherited version first and then
 * add or overwrite keys on the same result object. setMainField fills header, authentication and
 * deduction fields and ends by calling the inherited setDeductionData. setDetailField fills
 * passenger, flight and fare fields, turns the record's "items" list into itinerary segments, and
 * may drop them again depending on the result source and a configuration value.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 机票发票行程单转换类
 */
public class AirEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The inherited fields are written first, so any key put below replaces the value the base
        // class set for it.
        super.setMainField(result, fileObject);
        //公用字段
        //基础信息相关字段
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        // buyerTaxNo and purchaserUnifiedSocialCreditCode both come from pur_unified_cre_code, so
        // the two keys always hold the same value.
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));
        result.put("purchaserUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));
        Object salerName = fileObject.get("saler_name");
        // The fallback runs only when saler_name is absent or null. An empty string stored under
        // saler_name is kept and seller_name is not read.
        if (salerName == null) {
            salerName = fileObject.get("seller_name");
        }
        result.put("salerName", DynamicObjectUtil.fieldToString(salerName));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        // issue_date and check_status are passed through as the raw objects, without the string
        // conversion used for the other fields.
        result.put("invoiceDate", fileObject.get("issue_date"));
        result.put("checkStatus", fileObject.get("check_status"));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // The "yyyy-MM" pattern limits the tax period to year and month.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
        String deductionFlag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        // A missing or empty deduction flag is reported as "0" rather than left blank.
        if (StringUtils.isEmpty(deductionFlag)) {
            deductionFlag = "0";
        }
        result.put("deductionFlag", deductionFlag);
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));
        // This runs after every put above, so any key it writes to result takes precedence over
        // the values set in this method.
        setDeductionData(result, fileObject);

    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The base detail fields come first. Keys written below, such as invoiceNo and taxAmount,
        // override them.
        super.setDetailField(result, fileObject);

        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("remitter", DynamicObjectUtil.fieldToString(fileObject.get("remitter")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));
        result.put("gpOrderNo", DynamicObjectUtil.fieldToString(fileObject.get("gp_order_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // customerName and passengerName are both taken from customer_name.
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_identity_num")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        // The trip is built from the two values just stored in result. For example, departure
        // "PEK" and destination "SHA" give "PEK - SHA".
        result.put("trip", result.getString("placeOfDeparture") + " - " + result.getString("destination"));
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));

        String gradeName = DynamicObjectUtil.fieldToString(fileObject.get("seat_grade_name"));
        // When the stored seat grade name is empty, it is derived from the seat grade code through
        // AirConvertService.
        if (kd.bos.entity.plugin.support.util.StringUtils.isEmpty(gradeName)) {
            gradeName = AirConvertService.convertSeatName(DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        }
        result.put("seatGradeName", gradeName);
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("carrier_date")));
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));
        result.put("fareBasis", DynamicObjectUtil.fieldToString(fileObject.get("fare_basis")));
        result.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(fileObject.get("free_bag_allowance")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("ticketPrice", DynamicObjectUtil.fieldToString(fileObject.get("ticket_price")));
        // invoiceAmount and amount both come from invoice_amount.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_total_tax_amount")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        //电子客票号码
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("electronic_ticket_num")));
        // 保险费
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));

        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("issue_date")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        // setMainField stores issue_date under invoiceDate, while this line uses invoice_date.
        // When both methods fill the same result, whichever runs last decides the value.
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("totalTaxInclAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_incl_amount")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        //校验码字段
        result.put("verificationCode", DynamicObjectUtil.fieldToString(fileObject.get("verification_code")));
        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purUnifiedCreCode", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));

        //行程单详细信息
        List<Map<String, String>> items = new ArrayList<>(8);
        // The cast assumes "items" holds a list of maps. A different type stored under that key
        // fails here with a ClassCastException.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        // For a null or empty list no "items" key is added at all, so callers cannot rely on it
        // being present.
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("placeOfDeparture", DynamicObjectUtil.fieldToString(map.get("entry_place_of_departure")));
                item.put("destination", DynamicObjectUtil.fieldToString(map.get("entry_destination")));
                item.put("flightSegment", DynamicObjectUtil.fieldToString(map.get("entry_flight_segment")));
                item.put("carrier", DynamicObjectUtil.fieldToString(map.get("entry_carrier")));
                item.put("flightNum", DynamicObjectUtil.fieldToString(map.get("entry_flight_num")));
                item.put("seatGrade", DynamicObjectUtil.fieldToString(map.get("entry_seat_grade")));
                // invoiceDate and carrierDate of each segment both come from entry_carrier_date,
                // formatted as a day.
                item.put("invoiceDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                item.put("carrierDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                item.put("takePlaneTime", DynamicObjectUtil.fieldToString(map.get("entry_air_time")));
                item.put("fareBasis", DynamicObjectUtil.fieldToString(map.get("entry_fare_basis")));
                item.put("effectiveDate", DynamicObjectUtil.fieldToString(map.get("entry_effective_date"), "yyyy-MM-dd"));
                item.put("expirationDate", DynamicObjectUtil.fieldToString(map.get("entry_expiration_date"), "yyyy-MM-dd"));
                item.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(map.get("entry_free_bag_allowance")));
                // The seq value is copied through so segment order can be restored. The list keeps
                // the order of the stored entries.
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
            // 行程单项目数据
            result.put("items", items);
        }
        //来源为4且参数fb_air_ele_items不为1时不返回项目
        String removeItems = RimConfigUtils.getConfig("rim_fpzs", "fb_air_ele_items");
        // The removal is checked after items are built, so the configuration is read on every
        // call, even when no items were added. Items survive only if the source is not "4" or the
        // fb_air_ele_items setting equals "1".
        if ("4".equals(this.getResource()) && !"1".equals(removeItems)) {
            result.remove("items");
        }
    }
}
