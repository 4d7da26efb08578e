/*
 * Replacement of outside code (the base data app's invoice check service on the Leqi channel):
 * checks an invoice against the invoices that the tax authority has on record (TaxRecords).
 * Request: fplx, fpdm, fphm, jym, kpje, kprq, nsrsbh. Answer: errcode 0000 with data.returncode
 * 00 and data.cyjgxx (the invoice on record, gzip + Base64 JSON) when number, code, date, amount
 * and check code agree; returncode 01 when a required field is missing, 02 when the invoice on
 * record differs, 04 when the tax authority has no such invoice.
 */
package stubs.app.bdm;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class CheckApiService {

    public JSONObject send(JSONObject param) {
        String fphm = param.getString("fphm");
        String fpdm = param.getString("fpdm");
        if (!TaxRecords.has(param, "fphm") || !TaxRecords.has(param, "kprq") || param.get("kpje") == null) {
            return result("01", "发票号码、开票日期、金额不能为空", null);
        }
        List<JSONObject> found = TaxRecords.find(record -> !TaxRecords.isCustoms(record) && !TaxRecords.isWithholding(record)
                && (fphm.equals(record.getString("fphm")) || fphm.equals(record.getString("zzfphm")))
                && (!TaxRecords.has(param, "fpdm") || fpdm.equals(record.getString("fpdm")) || fpdm.equals(record.getString("zzfpDm"))));
        if (found.isEmpty()) {
            return result("04", "查无此票", null);
        }
        JSONObject record = found.get(0);
        if (!TaxRecords.day(param.get("kprq")).equals(TaxRecords.day(record.getString("kprq")))) {
            return result("02", "开票日期不一致", null);
        }
        if (!sameAmount(param, record)) {
            return result("02", "金额不一致", null);
        }
        if (TaxRecords.has(param, "jym") && TaxRecords.has(record, "jym") && !last6(param.getString("jym")).equals(last6(record.getString("jym")))) {
            return result("02", "校验码不一致", null);
        }
        return result("00", "查验成功", TaxRecords.pack(record));
    }

    /** Twenty-digit numbers are checked on the total with tax, others on the amount without tax. */
    private static boolean sameAmount(JSONObject param, JSONObject record) {
        String key = param.getString("fphm").length() == 20 ? "jshj" : (TaxRecords.has(record, "hjje") ? "hjje" : "je");
        String onRecord = record.getString(key);
        if (onRecord == null || onRecord.trim().isEmpty()) {
            return false;
        }
        return new BigDecimal(param.getString("kpje").trim()).compareTo(new BigDecimal(onRecord.trim())) == 0;
    }

    private static String last6(String checkCode) {
        String code = checkCode.trim();
        return code.length() > 6 ? code.substring(code.length() - 6) : code;
    }

    private static JSONObject result(String returnCode, String message, String invoice) {
        JSONObject data = new JSONObject();
        data.put("returncode", returnCode);
        data.put("returnmsg", message);
        if (invoice != null) {
            data.put("cyjgxx", invoice);
        }
        return TaxRecords.answer(TaxRecords.SUCCESS, message, data);
    }
}
