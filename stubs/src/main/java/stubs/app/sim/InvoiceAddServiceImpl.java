/*
 * Replacement of outside code (the sales invoice app's service that takes in output invoices
 * downloaded elsewhere). The app's data are rows of the data store: sim_vatinvoice (invoicecode,
 * invoiceno, salertaxno, org, content: the invoice JSON, file: the file JSON) and
 * sim_download_batch (batchno, totalnum, successnum, failreasons). Every answer is JSON text with
 * errorCode (0000 on success) and errorMsg.
 */
package stubs.app.sim;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceAddServiceImpl {

    private static final String INVOICE = "sim_vatinvoice";
    private static final String BATCH = "sim_download_batch";

    private static String answer(String errorCode, String errorMsg) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        return answer.toJSONString();
    }

    private static String text(JSONObject json, String key) {
        String value = json.getString(key);
        return value == null ? "" : value.trim();
    }

    private static DynamicObject findInvoice(String invoiceCode, String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle(INVOICE, "invoicecode, invoiceno, salertaxno, org, content, file",
                new QFilter[] {new QFilter("invoicecode", "=", invoiceCode), new QFilter("invoiceno", "=", invoiceNo)});
    }

    /** Records an output invoice (or replaces the one with the same code and number). */
    public String addInvoice(JSONObject invoice) {
        String invoiceNo = text(invoice, "invoiceNo");
        if (invoiceNo.isEmpty()) {
            return answer("2001", "发票号码不能为空");
        }
        String invoiceCode = text(invoice, "invoiceCode");
        DynamicObject row = findInvoice(invoiceCode, invoiceNo);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(INVOICE);
            row.set("invoicecode", invoiceCode);
            row.set("invoiceno", invoiceNo);
        }
        row.set("salertaxno", text(invoice, "salerTaxNo"));
        row.set("org", invoice.getLong("orgid"));
        row.set("content", invoice.toJSONString());
        SaveServiceHelper.save(row);
        return answer("0000", "保存成功");
    }

    /** Records the file of an output invoice that was taken in before. */
    public String addInvoiceFile(JSONObject file) {
        DynamicObject row = findInvoice(text(file, "invoiceCode"), text(file, "invoiceNo"));
        if (row == null) {
            return answer("1002", "发票不存在");
        }
        row.set("file", file.toJSONString());
        SaveServiceHelper.save(row);
        return answer("0000", "保存成功");
    }

    private static DynamicObject batch(String batchNo) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(BATCH, "batchno, totalnum, successnum, failreasons",
                new QFilter[] {new QFilter("batchno", "=", batchNo)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(BATCH);
            row.set("batchno", batchNo);
        }
        return row;
    }

    /** Records how many invoices of an issuing batch were downloaded. */
    public String updateBatchSuccessSize(JSONObject param) {
        String batchNo = text(param, "batchNo");
        if (batchNo.isEmpty()) {
            return answer("2001", "批次号不能为空");
        }
        DynamicObject row = batch(batchNo);
        row.set("totalnum", param.getInteger("totalNum"));
        row.set("successnum", param.getInteger("successNum"));
        SaveServiceHelper.save(row);
        return answer("0000", "更新成功");
    }

    /** Records why the download of an issuing batch failed. */
    public String updateRpaFailReason(JSONObject param) {
        String batchNo = text(param, "batchNo");
        if (batchNo.isEmpty()) {
            return answer("2001", "批次号不能为空");
        }
        DynamicObject row = batch(batchNo);
        row.set("failreasons", param.getJSONArray("failReasons") == null ? null : param.getJSONArray("failReasons").toJSONString());
        SaveServiceHelper.save(row);
        return answer("0000", "更新成功");
    }
}
