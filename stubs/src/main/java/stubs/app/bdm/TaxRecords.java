/*
 * Replacement of outside code (the Leqi channel's view of the tax authority, used by the base data
 * app's gateway services): reads the invoices on record in the tax authority's books
 * (stubs.server.TaxAuthority: invoiceCode, invoiceNo, invoiceType, lqType, invoiceDate,
 * invoiceAmount, totalTaxAmount, totalAmount, checkCode, buyerTaxNo, buyerName, salerTaxNo,
 * salerName, invoiceStatus, taxPeriod, authenticateFlag, deductionPurpose, selectTime,
 * effectiveTaxAmount, voucherNo, items) and gives them in the Leqi channel's fields. Also keeps the
 * download batches that the gateway hands out and packs data as the channel ships it.
 */
package stubs.app.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.server.TaxAuthority;

final class TaxRecords {

    static final String SUCCESS = "0000";
    static final int PACKAGE_SIZE = 100;

    /** The books' invoice types (the invoice platforms' codes) and the Leqi channel's codes. */
    private static final Map<String, String> LQ_TYPES = new HashMap<>();

    static {
        String[][] pairs = {{"4", "01"}, {"12", "03"}, {"3", "04"}, {"2", "08"}, {"1", "10"}, {"5", "11"}, {"15", "14"},
            {"13", "15"}, {"29", "51"}, {"28", "61"}, {"27", "81"}, {"26", "82"}, {"83", "83"}, {"84", "84"}};
        for (String[] pair : pairs) {
            LQ_TYPES.put(pair[0], pair[1]);
        }
    }

    private static final Map<String, List<JSONObject>> BATCHES = new ConcurrentHashMap<>();

    private TaxRecords() {
    }

    static boolean has(JSONObject json, String key) {
        String value = json.getString(key);
        return value != null && !value.trim().isEmpty();
    }

    /** The invoice on record under the code and number (no code for numbers that have none), in Leqi fields. */
    static JSONObject find(String fpdm, String fphm) {
        JSONObject invoice = TaxAuthority.get().findInvoice(fpdm, fphm);
        return invoice == null ? null : toLeqi(invoice);
    }

    /**
     * The records of the taxpayer as buyer (sjlx other than 2) or seller (2), issued between the
     * two days (yyyyMMdd, both included), in Leqi fields.
     */
    static List<JSONObject> ofTaxpayer(String taxNo, String sjlx, String fromDay, String toDay) {
        JSONObject criteria = new JSONObject();
        criteria.put("dataType", "2".equals(sjlx) ? "2" : "1");
        criteria.put("startTime", dashed(fromDay));
        criteria.put("endTime", dashed(toDay));
        JSONArray invoices = TaxAuthority.get().queryInvoices(taxNo, criteria);
        List<JSONObject> records = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            records.add(toLeqi(invoices.getJSONObject(i)));
        }
        return records;
    }

    static boolean isCustoms(JSONObject record) {
        return has(record, "hgjkshm");
    }

    static boolean isWithholding(JSONObject record) {
        return has(record, "dkdjwspzh");
    }

    private static JSONObject toLeqi(JSONObject invoice) {
        JSONObject record = new JSONObject(true);
        String invoiceType = invoice.getString("invoiceType");
        record.put("fplx", has(invoice, "lqType") ? invoice.getString("lqType") : LQ_TYPES.getOrDefault(invoiceType, invoiceType));
        record.put("fpdm", invoice.getString("invoiceCode"));
        record.put("fphm", invoice.getString("invoiceNo"));
        record.put("kprq", invoice.getString("invoiceDate"));
        record.put("jym", invoice.getString("checkCode"));
        record.put("gfsbh", invoice.getString("buyerTaxNo"));
        record.put("gfmc", invoice.getString("buyerName"));
        record.put("xfsbh", invoice.getString("salerTaxNo"));
        record.put("xfmc", invoice.getString("salerName"));
        record.put("je", invoice.get("invoiceAmount"));
        record.put("hjje", invoice.get("invoiceAmount"));
        record.put("se", invoice.get("totalTaxAmount"));
        record.put("hjse", invoice.get("totalTaxAmount"));
        record.put("jshj", invoice.get("totalAmount"));
        record.put("fpzt", invoice.getString("invoiceStatus"));
        record.put("skssq", invoice.getString("taxPeriod"));
        record.put("gxzt", "0".equals(invoice.getString("authenticateFlag")) ? "0" : "1");
        record.put("gxsj", invoice.getString("selectTime"));
        record.put("yxdkse", invoice.get("effectiveTaxAmount"));
        record.put("fpyt", usage(invoice));
        if ("21".equals(invoiceType)) {
            record.put("hgjkshm", invoice.getString("invoiceNo"));
            record.put("jkdwrnsrsbh", invoice.getString("buyerTaxNo"));
            record.put("tfrq", invoice.getString("invoiceDate"));
        }
        if (has(invoice, "voucherNo")) {
            record.put("dkdjwspzh", invoice.getString("voucherNo"));
            record.put("kjywrsbh", invoice.getString("buyerTaxNo"));
            record.put("bkjnsrsbh", invoice.getString("salerTaxNo"));
            record.put("tfrq", invoice.getString("invoiceDate"));
        }
        if (invoice.get("items") != null) {
            record.put("hwxx", invoice.get("items"));
        }
        return record;
    }

    /** The Leqi usage of a selected invoice: 1 deduct, 2 tax refund, 6 not deduct (4 once confirmed). */
    private static String usage(JSONObject invoice) {
        String flag = invoice.getString("authenticateFlag");
        if (flag == null || "0".equals(flag)) {
            return null;
        }
        String purpose = invoice.getString("deductionPurpose");
        if ("3".equals(purpose)) {
            return "2";
        }
        if ("2".equals(purpose)) {
            return "2".equals(flag) ? "4" : "6";
        }
        return "1";
    }

    /** The first eight digits of a date written as yyyy-MM-dd..., yyyyMMdd... or similar. */
    static String day(Object date) {
        if (date == null) {
            return "";
        }
        String digits = date.toString().replaceAll("[^0-9]", "");
        return digits.length() >= 8 ? digits.substring(0, 8) : digits;
    }

    private static String dashed(String day) {
        String digits = day(day);
        return digits.length() == 8 ? digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6) : digits;
    }

    /** Gzip, then Base64, of the JSON text: the way the channel ships data. */
    static String pack(Object json) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    /** Keeps the records as a new download batch and gives its serial number. */
    static String newBatch(List<JSONObject> records) {
        String serialNo = UUID.randomUUID().toString().replace("-", "");
        BATCHES.put(serialNo, records);
        return serialNo;
    }

    static List<JSONObject> batch(String serialNo) {
        return serialNo == null ? null : BATCHES.get(serialNo);
    }

    /**
     * One package (1-based, PACKAGE_SIZE records each; no number means the first) of the records:
     * data with packagecount, packageno and sjl (empty when the package holds no records).
     */
    static JSONObject packageData(List<JSONObject> records, Object packageNo) {
        int count = (records.size() + PACKAGE_SIZE - 1) / PACKAGE_SIZE;
        String text = packageNo == null ? "" : packageNo.toString().trim();
        int number = text.isEmpty() ? 1 : Integer.parseInt(text);
        JSONObject data = new JSONObject();
        data.put("packagecount", count);
        data.put("packageno", number);
        if (number >= 1 && number <= count) {
            JSONArray page = new JSONArray();
            page.addAll(records.subList((number - 1) * PACKAGE_SIZE, Math.min(number * PACKAGE_SIZE, records.size())));
            data.put("sjl", pack(page));
        } else {
            data.put("sjl", "");
        }
        return data;
    }
}
