/*
 * Replacement of outside code (the tax authority behind the base data app's Leqi gateway): the
 * invoices that the tax authority has on record. Each is a row of the entity tax_invoice in the
 * data store whose field "content" holds the invoice as JSON in the tax authority's field names
 * (fplx, fpdm, fphm, zzfpDm, zzfphm, kprq, jym, gfsbh, gfmc, xfsbh, xfmc, je/hjje, se/hjse, jshj,
 * fpzt, hzsdbs, fpyt, rzzt, gxzt, skssq, gjrq, hwxx; customs payments: hgjkshm, jkdwrnsrsbh,
 * tfrq; withholding certificates: dkdjwspzh, kjywrsbh, bkjnsrsbh, tfrq). Also keeps the download
 * batches that the gateway hands out.
 */
package stubs.app.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

final class TaxRecords {

    static final String SUCCESS = "0000";
    static final int PACKAGE_SIZE = 100;

    private static final Map<String, List<JSONObject>> BATCHES = new ConcurrentHashMap<>();

    private TaxRecords() {
    }

    /** Every record of the tax authority that passes the test. */
    static List<JSONObject> find(Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tax_invoice", "id, content", new QFilter[0])) {
            String content = row.getString("content");
            if (content.isEmpty()) {
                continue;
            }
            JSONObject record = JSON.parseObject(content);
            if (test.test(record)) {
                found.add(record);
            }
        }
        return found;
    }

    static boolean isCustoms(JSONObject record) {
        return has(record, "hgjkshm");
    }

    static boolean isWithholding(JSONObject record) {
        return has(record, "dkdjwspzh");
    }

    static boolean has(JSONObject json, String key) {
        String value = json.getString(key);
        return value != null && !value.trim().isEmpty();
    }

    /** The first eight digits of a date written as yyyy-MM-dd..., yyyyMMdd... or similar. */
    static String day(Object date) {
        if (date == null) {
            return "";
        }
        String digits = date.toString().replaceAll("[^0-9]", "");
        return digits.length() >= 8 ? digits.substring(0, 8) : digits;
    }

    /** The record's collection date (gjrq), which is its issue date (kprq or tfrq) if it has none. */
    static String collectDay(JSONObject record) {
        if (has(record, "gjrq")) {
            return day(record.getString("gjrq"));
        }
        return day(has(record, "kprq") ? record.getString("kprq") : record.getString("tfrq"));
    }

    static boolean inRange(String day, String from, String to) {
        return !day.isEmpty() && day.compareTo(day(from)) >= 0 && day.compareTo(day(to)) <= 0;
    }

    /** Gzip, then Base64, of the JSON text: the way the gateway ships data. */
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
     * data with packagecount, packageno and sjl (empty when there are no records).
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
