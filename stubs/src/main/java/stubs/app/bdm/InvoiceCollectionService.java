/*
 * Replacement of outside code (the base data app's Leqi invoice collection gateway): answers the
 * gateway's calls (field api_type) from the invoices that the tax authority has on record
 * (TaxRecords):
 * FPZTXXCX the state of one invoice; PLFPXZSQ, PLHGJKSXZSQ, PLZZSDKDJWSPZXZSQ apply for the
 * invoices, customs payments or withholding certificates of a taxpayer in a date range and give
 * the batch serial number; the same names with FK give one package of a batch; CXZLXZFPXX,
 * CXZLXZHGJKSXX, CXZLXZZZSDKDJWSPZXX give one package of what was collected on a day (gjrq).
 * sjlx 1 reads the taxpayer as buyer, 2 as seller.
 */
package stubs.app.bdm;

import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

public class InvoiceCollectionService {

    private static final String[] STATE_FIELDS = {"fpdm", "fphm", "fpzt", "hzsdbs", "fpyt", "rzzt", "gxzt", "gxrq", "skssq", "yxdkse"};

    public JSONObject send(JSONObject param) {
        String apiType = String.valueOf(param.getString("api_type"));
        switch (apiType) {
            case "FPZTXXCX":
                return invoiceState(param);
            case "PLFPXZSQ":
                return apply(param, invoicesOf(param), "lsh", "kprqq", "kprqz");
            case "PLHGJKSXZSQ":
                return apply(param, customsOf(param), "pclsh", "tfrqq", "tfrqz");
            case "PLZZSDKDJWSPZXZSQ":
                return apply(param, withholdingOf(param), "pclsh", "tfrqq", "tfrqz");
            case "PLFPXZSQFK":
                return feedback(param.getString("lsh"), param.get("packageno"));
            case "PLHGJKSXZSQFK":
            case "PLZZSDKDJWSPZXZSQFK":
                return feedback(param.getString("pclsh"), param.get("packageno"));
            case "CXZLXZFPXX":
                return collected(param, invoicesOf(param));
            case "CXZLXZHGJKSXX":
                return collected(param, customsOf(param));
            case "CXZLXZZZSDKDJWSPZXX":
                return collected(param, withholdingOf(param));
            default:
                return TaxRecords.answer("9999", "不支持的接口类型:" + apiType, null);
        }
    }

    /** Invoices (not customs payments or withholding) of the taxpayer as buyer (sjlx 1) or seller, of the type fplx. */
    static Predicate<JSONObject> invoicesOf(JSONObject param) {
        String taxNo = param.getString("nsrsbh");
        String party = "2".equals(param.getString("sjlx")) ? "xfsbh" : "gfsbh";
        String type = param.getString("fplx");
        return record -> !TaxRecords.isCustoms(record) && !TaxRecords.isWithholding(record)
                && taxNo != null && taxNo.equals(record.getString(party))
                && (type == null || type.isEmpty() || type.equals(record.getString("fplx")));
    }

    static Predicate<JSONObject> customsOf(JSONObject param) {
        String taxNo = param.getString("nsrsbh");
        return record -> TaxRecords.isCustoms(record) && taxNo != null && taxNo.equals(record.getString("jkdwrnsrsbh"));
    }

    static Predicate<JSONObject> withholdingOf(JSONObject param) {
        String agent = TaxRecords.has(param, "kjywrsbh") ? param.getString("kjywrsbh") : param.getString("nsrsbh");
        return record -> TaxRecords.isWithholding(record) && agent != null && agent.equals(record.getString("kjywrsbh"));
    }

    private JSONObject invoiceState(JSONObject param) {
        String fphm = param.getString("fphm");
        String fpdm = param.getString("fpdm");
        if (!TaxRecords.has(param, "fphm")) {
            return TaxRecords.answer("2001", "发票号码不能为空", null);
        }
        List<JSONObject> found = TaxRecords.find(record -> (fphm.equals(record.getString("fphm")) || fphm.equals(record.getString("zzfphm")))
                && (!TaxRecords.has(param, "fpdm") || fpdm.equals(record.getString("fpdm")) || fpdm.equals(record.getString("zzfpDm"))));
        if (found.isEmpty()) {
            return TaxRecords.answer("9999", "未查询到发票信息", null);
        }
        JSONObject record = found.get(0);
        JSONObject data = new JSONObject();
        for (String field : STATE_FIELDS) {
            if (record.containsKey(field)) {
                data.put(field, record.get(field));
            }
        }
        data.putIfAbsent("fpzt", "0");
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", data);
    }

    private JSONObject apply(JSONObject param, Predicate<JSONObject> records, String serialKey, String fromKey, String toKey) {
        if (!TaxRecords.has(param, "nsrsbh") || !TaxRecords.has(param, fromKey) || !TaxRecords.has(param, toKey)) {
            return TaxRecords.answer("2001", "纳税人识别号和日期范围不能为空", null);
        }
        String from = param.getString(fromKey);
        String to = param.getString(toKey);
        List<JSONObject> batch = TaxRecords.find(records.and(record ->
                TaxRecords.inRange(TaxRecords.day(TaxRecords.has(record, "kprq") ? record.getString("kprq") : record.getString("tfrq")), from, to)));
        JSONObject data = new JSONObject();
        data.put(serialKey, TaxRecords.newBatch(batch));
        return TaxRecords.answer(TaxRecords.SUCCESS, "申请成功", data);
    }

    private JSONObject feedback(String serialNo, Object packageNo) {
        List<JSONObject> batch = TaxRecords.batch(serialNo);
        if (batch == null) {
            return TaxRecords.answer("9999", "批次流水号不存在", null);
        }
        JSONObject data = TaxRecords.packageData(batch, packageNo);
        data.put("cljg", "1");
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", data);
    }

    private JSONObject collected(JSONObject param, Predicate<JSONObject> records) {
        if (!TaxRecords.has(param, "nsrsbh") || !TaxRecords.has(param, "gjrq")) {
            return TaxRecords.answer("2001", "纳税人识别号和归集日期不能为空", null);
        }
        String day = TaxRecords.day(param.getString("gjrq"));
        List<JSONObject> found = TaxRecords.find(records.and(record -> day.equals(TaxRecords.collectDay(record))));
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", TaxRecords.packageData(found, param.get("packageno")));
    }
}
