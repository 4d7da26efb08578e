/*
 * Replacement of outside code (the base data app's invoice check service on the Leqi channel):
 * checks an invoice against the invoices on record at the tax authority (TaxRecords). Request:
 * fplx, fpdm, fphm, jym, kpje, kprq, nsrsbh. Answer errcode 0000 with data.returncode 00 and
 * data.cyjgxx (the invoice on record, gzip + Base64 JSON) when date, amount and check code agree
 * with the record; returncode 01 when a required field is missing, 02 when the record differs
 * (both with errcode 1005, the code the check readers pair with a malformed invoice),
 * 04 when the tax authority has no such invoice.
 */
package stubs.app.bdm;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

public class CheckApiService {

    public JSONObject send(JSONObject param) {
        if (!TaxRecords.has(param, "fphm") || !TaxRecords.has(param, "kprq") || !TaxRecords.has(param, "kpje")) {
            return result("01", "发票号码、开票日期、金额不能为空", null);
        }
        JSONObject record = TaxRecords.find(param.getString("fpdm"), param.getString("fphm"));
        if (record == null) {
            return result("04", "查无此票", null);
        }
        if (!TaxRecords.day(param.get("kprq")).equals(TaxRecords.day(record.getString("kprq")))) {
            return result("02", "开票日期不一致", null);
        }
        if (!sameAmount(param, record)) {
            return result("02", "金额不一致", null);
        }
        if (TaxRecords.has(param, "jym") && TaxRecords.has(record, "jym")
                && !last6(param.getString("jym")).equals(last6(record.getString("jym")))) {
            return result("02", "校验码不一致", null);
        }
        return result("00", "查验成功", TaxRecords.pack(record));
    }

    /** Twenty-digit numbers are checked on the total with tax, others on the amount without tax. */
    private static boolean sameAmount(JSONObject param, JSONObject record) {
        String onRecord = record.getString(param.getString("fphm").trim().length() == 20 ? "jshj" : "je");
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
        String errcode = "01".equals(returnCode) || "02".equals(returnCode) ? "1005" : TaxRecords.SUCCESS;
        return TaxRecords.answer(errcode, message, data);
    }
}
