/*
 * Replacement of outside code (the base data app's Leqi invoice collection gateway): answers the
 * gateway's calls (field api_type) from the invoices on record at the tax authority (TaxRecords):
 * FPZTXXCX the state of one invoice; PLFPXZSQ, PLHGJKSXZSQ, PLZZSDKDJWSPZXZSQ apply for the
 * invoices, customs payments or withholding certificates of a taxpayer issued in a date range and
 * give the batch serial number; the same names with FK give one package of a batch; CXZLXZFPXX,
 * CXZLXZHGJKSXX, CXZLXZZZSDKDJWSPZXX give one package of what was issued on a day (gjrq).
 * sjlx 2 reads the taxpayer as seller, otherwise as buyer.
 */
package stubs.app.bdm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

public class InvoiceCollectionService {

    private static final String[] STATE_FIELDS = {"fpdm", "fphm", "fpzt", "fpyt", "gxzt", "gxsj", "skssq", "yxdkse"};

    public JSONObject send(JSONObject param) {
        String apiType = String.valueOf(param.getString("api_type"));
        switch (apiType) {
            case "FPZTXXCX":
                return invoiceState(param);
            case "PLFPXZSQ":
                return apply(param, invoices(param), "lsh", "kprqq", "kprqz");
            case "PLHGJKSXZSQ":
                return apply(param, TaxRecords::isCustoms, "pclsh", "tfrqq", "tfrqz");
            case "PLZZSDKDJWSPZXZSQ":
                return apply(param, TaxRecords::isWithholding, "pclsh", "tfrqq", "tfrqz");
            case "PLFPXZSQFK":
                return feedback(param.getString("lsh"), param.get("packageno"));
            case "PLHGJKSXZSQFK":
            case "PLZZSDKDJWSPZXZSQFK":
                return feedback(param.getString("pclsh"), param.get("packageno"));
            case "CXZLXZFPXX":
                return collected(param, invoices(param));
            case "CXZLXZHGJKSXX":
                return collected(param, TaxRecords::isCustoms);
            case "CXZLXZZZSDKDJWSPZXX":
                return collected(param, TaxRecords::isWithholding);
            default:
                return TaxRecords.answer("9999", "不支持的接口类型:" + apiType, null);
        }
    }

    /** Invoices (not customs payments or withholding certificates) of the Leqi type fplx, when given. */
    private static Predicate<JSONObject> invoices(JSONObject param) {
        String type = param.getString("fplx");
        return record -> !TaxRecords.isCustoms(record) && !TaxRecords.isWithholding(record)
                && (type == null || type.isEmpty() || type.equals(record.getString("fplx")));
    }

    /** The taxpayer of the request: the withholding agent for withholding certificates, else nsrsbh. */
    private static String taxpayer(JSONObject param) {
        return TaxRecords.has(param, "kjywrsbh") ? param.getString("kjywrsbh") : param.getString("nsrsbh");
    }

    private static List<JSONObject> select(List<JSONObject> records, Predicate<JSONObject> kind) {
        List<JSONObject> selected = new ArrayList<>(records.size());
        for (JSONObject record : records) {
            if (kind.test(record)) {
                selected.add(record);
            }
        }
        return selected;
    }

    private JSONObject invoiceState(JSONObject param) {
        if (!TaxRecords.has(param, "fphm")) {
            return TaxRecords.answer("2001", "发票号码不能为空", null);
        }
        JSONObject record = TaxRecords.find(param.getString("fpdm"), param.getString("fphm"));
        if (record == null) {
            return TaxRecords.answer("9999", "未查询到发票信息", null);
        }
        JSONObject data = new JSONObject();
        for (String field : STATE_FIELDS) {
            data.put(field, record.get(field));
        }
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", data);
    }

    private JSONObject apply(JSONObject param, Predicate<JSONObject> kind, String serialKey, String fromKey, String toKey) {
        if (!TaxRecords.has(param, "nsrsbh") || !TaxRecords.has(param, fromKey) || !TaxRecords.has(param, toKey)) {
            return TaxRecords.answer("2001", "纳税人识别号和日期范围不能为空", null);
        }
        List<JSONObject> records = TaxRecords.ofTaxpayer(taxpayer(param), param.getString("sjlx"),
                param.getString(fromKey), param.getString(toKey));
        JSONObject data = new JSONObject();
        data.put(serialKey, TaxRecords.newBatch(select(records, kind)));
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

    private JSONObject collected(JSONObject param, Predicate<JSONObject> kind) {
        if (!TaxRecords.has(param, "nsrsbh") || !TaxRecords.has(param, "gjrq")) {
            return TaxRecords.answer("2001", "纳税人识别号和归集日期不能为空", null);
        }
        String day = param.getString("gjrq");
        List<JSONObject> records = TaxRecords.ofTaxpayer(taxpayer(param), param.getString("sjlx"), day, day);
        return TaxRecords.answer(TaxRecords.SUCCESS, "成功", TaxRecords.packageData(select(records, kind), param.get("packageno")));
    }
}
