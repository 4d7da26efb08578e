/*
 * Maps a stored air-ticket record, given as a map of column names to values, onto the JSON result
 * fields of the invoice query, extending the shared converter. setMainField adds status,
 * tax-period and file fields on top of the parent's main fields. setDetailField adds ticket,
 * route, fare and segment fields, and fills a missing seat-grade name through convertSeatName.
 * Several result keys are copies of other result keys written earlier in the same method, so the
 * order of the put calls matters. The segment list under "items" is always replaced by a fresh
 * list, which is empty when the record has no segments.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 航空运输电子客票行程单转换：电子客票号作为发票号码，印刷序号作为发票代码
 */
public class AirConvertService extends InvoiceConvertService {

    /**
     * 舱位等级代码转为舱位名称：F/A/P 头等舱，C/J/D/I/Z/R 公务舱，其余经济舱；已是名称的原样返回
     */
    public static String convertSeatName(String seatGrade) {
        // Blank input, including null or all-whitespace, returns an empty string; past this guard
        // the trimmed value has at least one character, so substring(0, 1) below cannot fail.
        if (StringUtils.isBlank(seatGrade)) {
            return "";
        }
        String grade = seatGrade.trim();
        // A value that already contains any of the three result constants is returned trimmed but
        // otherwise unchanged, so passing an earlier result back in gives the same result.
        if (grade.contains(RimConstellationUntrans.AirConvertService_100)
                || grade.contains(RimConstellationUntrans.AirConvertService_101)
                || grade.contains(RimConstellationUntrans.AirConvertService_102)) {
            return grade;
        }
        // Only the first character counts, upper-cased: "j2" gives "J" and so
        // AirConvertService_101, while "Y" falls to the default and gives AirConvertService_102.
        switch (grade.substring(0, 1).toUpperCase()) {
            case "F":
            case "A":
            case "P":
                return RimConstellationUntrans.AirConvertService_100;
            case "C":
            case "J":
            case "D":
            case "I":
            case "Z":
            case "R":
                return RimConstellationUntrans.AirConvertService_101;
            default:
                return RimConstellationUntrans.AirConvertService_102;
        }
    }

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // The parent fills its main fields first; the puts below add to them or overwrite any
        // same-named key.
        super.setMainField(result, fileObject);
        result.put("transportDeduction", DynamicObjectUtil.fieldToString(fileObject.get("transport_deduction")));
        // tax_period is rendered with the year-month pattern yyyy-MM, unlike the unformatted
        // fields around it.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        String deductionFlag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // An empty or null flag becomes "0", so the result always carries a deductionFlag value.
        result.put("deductionFlag", StringUtils.isEmpty(deductionFlag) ? "0" : deductionFlag);
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The page_no column is published under the key fileIndex.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Parent detail fields are written before this class's own, and later puts replace any key
        // they share.
        super.setDetailField(result, fileObject);
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("eticket_no")));
        result.put("printNum", DynamicObjectUtil.fieldToString(fileObject.get("print_num")));
        // invoiceNo and invoiceCode are read back from the two keys just written, so these lines
        // must stay after those puts.
        result.put("invoiceNo", result.getString("electronicTicketNum"));
        result.put("invoiceCode", result.getString("printNum"));
        result.put("airNum", DynamicObjectUtil.fieldToString(fileObject.get("air_num")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // Both customerName and passengerName come from the same customer_name column.
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        // The trip joins the two values above with a spaced hyphen, e.g. departure X and
        // destination Y give "X - Y".
        result.put("trip", result.getString("placeOfDeparture") + " - " + result.getString("destination"));
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        String gradeName = DynamicObjectUtil.fieldToString(fileObject.get("seatgrade_name"));
        // A missing seat name is derived from the seat grade code.
        if (StringUtils.isEmpty(gradeName)) {
            // The code is read back from seatGrade in result, so the seat_grade put above must
            // come first; a blank code yields an empty name.
            gradeName = convertSeatName(result.getString("seatGrade"));
        }
        result.put("seatGradeName", gradeName);
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        result.put("agentCode", DynamicObjectUtil.fieldToString(fileObject.get("agent_code")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));
        result.put("ticketChanges", DynamicObjectUtil.fieldToString(fileObject.get("ticket_changes")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        // The other_amount column is published under otherTotalTaxAmount.
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_amount")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        // taxAmount copies totalTaxAmount as it already stands in result; this class never writes
        // that key, so the value depends on what the parent call left there, and is null if the
        // key is missing.
        result.put("taxAmount", result.getString("totalTaxAmount"));

        List<Map<String, String>> items = new ArrayList<>(4);
        // The cast is unchecked: items is expected to be a list of column maps, one per segment
        // row.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        // A missing or empty list skips the loop, which leaves items as an empty list rather than
        // null.
        if (!CollectionUtils.isEmpty(list)) {
            for (Map<String, Object> map : list) {
                Map<String, String> item = new HashMap<>(16);
                item.put("placeOfDeparture", DynamicObjectUtil.fieldToString(map.get("entry_place_of_departure")));
                item.put("destination", DynamicObjectUtil.fieldToString(map.get("entry_destination")));
                item.put("carrier", DynamicObjectUtil.fieldToString(map.get("entry_carrier")));
                item.put("flightNum", DynamicObjectUtil.fieldToString(map.get("entry_flight_num")));
                item.put("seatGrade", DynamicObjectUtil.fieldToString(map.get("entry_seat_grade")));
                // The segment carrier date uses the full yyyy-MM-dd pattern, while the other
                // segment fields are unformatted.
                item.put("carrierDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                item.put("airTime", DynamicObjectUtil.fieldToString(map.get("entry_air_time")));
                item.put("fareBasis", DynamicObjectUtil.fieldToString(map.get("entry_fare_basis")));
                item.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(map.get("entry_free_bag_allowance")));
                items.add(item);
            }
        }
        // Replaces any items value the parent may have set.
        result.put("items", items);
    }
}
