package kd.imc.rim.file.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Draws the ledger file (底账文件) of an invoice the tax authority has on record but whose own
 * file is missing: a PDF of the invoice's data (the fields the check services give) and its items.
 */
public class PdfHandleService {

    /**
     * This order must match the cell order built for each row below.
     */
    private static final String[] ITEM_HEADER = {"项目名称", "规格型号", "单位", "数量", "单价", "金额", "税率", "税额"};

    /**
     * The PDF of the invoice data.
     */
    public byte[] generate(JSONObject invoice) {
        // The document is closed even when drawing throws.
        try (InvoicePdfDocument pdf = new InvoicePdfDocument()) {
            // get rather than getString because the type may be a number or a string.
            pdf.title(typeName(invoice.get("invoiceType")));
            pdf.line("发票代码", invoice.getString("invoiceCode"));
            pdf.line("发票号码", invoice.getString("invoiceNo"));
            pdf.line("开票日期", invoice.getString("invoiceDate"));
            pdf.line("校验码", invoice.getString("checkCode"));
            pdf.line("购买方名称", invoice.getString("buyerName"));
            pdf.line("购买方纳税人识别号", invoice.getString("buyerTaxNo"));
            pdf.line("销售方名称", invoice.getString("salerName"));
            pdf.line("销售方纳税人识别号", invoice.getString("salerTaxNo"));
            JSONArray items = invoice.getJSONArray("items");
            // A table is drawn only when items are present.
            if (items != null && !items.isEmpty()) {
                List<Object[]> rows = new ArrayList<>(items.size());
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    rows.add(new Object[] {item.get("goodsName"), item.get("specModel"), item.get("unit"), item.get("num"),
                        item.get("unitPrice"), item.get("detailAmount"), item.get("taxRate"), item.get("taxAmount")});
                }
                pdf.table(ITEM_HEADER, rows);
            }
            pdf.line("合计金额", invoice.getString("invoiceAmount"));
            pdf.line("合计税额", invoice.getString("totalTaxAmount"));
            pdf.line("价税合计", invoice.getString("totalAmount"));
            pdf.line("备注", invoice.getString("remark"));
            pdf.line("开票人", invoice.getString("drawer"));
            return pdf.toBytes();
        }
    }

    /**
     * The name of the invoice type, given as the type id or the cloud's code.
     */
    static String typeName(Object invoiceType) {
        InputInvoiceTypeEnum type = null;
        if (invoiceType instanceof Number) {
            type = InputInvoiceTypeEnum.getInvoiceType(((Number) invoiceType).longValue());
        } else if (invoiceType != null) {
            String text = invoiceType.toString();
            // Digit strings longer than 4 characters are looked up as ids, anything else as a
            // code. "12345" is an id and "26" is a code.
            type = text.length() > 4 && text.chars().allMatch(Character::isDigit)
                ? InputInvoiceTypeEnum.getInvoiceType(Long.valueOf(text)) : InputInvoiceTypeEnum.getInvoiceType(text);
        }
        // An unknown type or ALL_INVOICE gives the generic title 发票.
        return type == null || type == InputInvoiceTypeEnum.ALL_INVOICE ? "发票" : type.getName();
    }
}
