/*
 * Replacement of outside code (the base data app's Leqi deduction gateway): WGXSJCSHQDXZSQDKGX
 * applies for the not yet selected input records of a taxpayer in an invoice month (kpyf,
 * yyyyMM) of one kind (pzzl 01 invoices, 03 customs payments, 05 withholding certificates) from
 * the tax authority's records (TaxRecords) and gives the batch serial number (pclsh); the batch is
 * then read through the collection gateway's feedback calls.
 */
package stubs.app.bdm;

import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;

public class DeductApiService {

    public JSONObject send(JSONObject param) {
        String apiType = String.valueOf(param.getString("api_type"));
        if (!"WGXSJCSHQDXZSQDKGX".equals(apiType)) {
            return TaxRecords.answer("9999", "不支持的接口类型:" + apiType, null);
        }
        if (!TaxRecords.has(param, "nsrsbh") || !TaxRecords.has(param, "kpyf")) {
            return TaxRecords.answer("2001", "纳税人识别号和开票月份不能为空", null);
        }
        Predicate<JSONObject> kind;
        String pzzl = param.getString("pzzl");
        if ("03".equals(pzzl)) {
            kind = InvoiceCollectionService.customsOf(param);
        } else if ("05".equals(pzzl)) {
            kind = InvoiceCollectionService.withholdingOf(param);
        } else {
            JSONObject buyer = new JSONObject();
            buyer.put("nsrsbh", param.getString("nsrsbh"));
            buyer.put("sjlx", "1");
            kind = InvoiceCollectionService.invoicesOf(buyer);
        }
        String month = param.getString("kpyf").replaceAll("[^0-9]", "");
        List<JSONObject> batch = TaxRecords.find(kind.and(record -> !"1".equals(record.getString("gxzt"))
                && TaxRecords.day(TaxRecords.has(record, "kprq") ? record.getString("kprq") : record.getString("tfrq")).startsWith(month)));
        JSONObject data = new JSONObject();
        data.put("pclsh", TaxRecords.newBatch(batch));
        return TaxRecords.answer(TaxRecords.SUCCESS, "申请成功", data);
    }
}
