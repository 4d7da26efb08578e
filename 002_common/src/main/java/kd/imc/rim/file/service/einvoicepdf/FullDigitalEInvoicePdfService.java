/*
 * Builds a ledger PDF for one digital invoice by drawing its fields in a fixed order through
 * InvoicePdfDocument: title, number and date, special business, buyer and seller, an item table,
 * totals, remark and drawer. Lines whose value is null or empty are left out, and the document is
 * closed even when drawing fails.
 */
package kd.imc.rim.file.service.einvoicepdf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.file.service.InvoicePdfDocument;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoice;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoiceItem;

/**
 * Draws the ledger file of a digital invoice (普通发票 or 增值税专用发票) from its data: the
 * invoice's header, buyer and seller, items and totals.
 */
public class FullDigitalEInvoicePdfService {

    private static final String[] ITEM_HEADER = {"项目名称", "规格型号", "单位", "数量", "单价", "金额", "税率/征收率", "税额"};

    public byte[] createPdf(FullDigitalEInvoice invoice) {
        try (InvoicePdfDocument pdf = new InvoicePdfDocument()) {
            // Type "27", or the code of ELECTRIC_SPECIAL as a string, picks the special-invoice
            // title; any other value, null included, gets the general title.
            boolean special = "27".equals(invoice.getInvoiceType())
                || String.valueOf(kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode())
                    .equals(invoice.getInvoiceType());
            pdf.title(special ? "电子发票（增值税专用发票）" : "电子发票（普通发票）");
            pdf.line("发票号码", invoice.getInvoiceNo());
            // Month and day are zero-padded, and any time of day is not shown.
            pdf.line("开票日期", DateUtils.format(invoice.getIssueTime(), "yyyy年MM月dd日"));
            pdf.line("特定业务", invoice.getSpecialType());
            pdf.line("购买方名称", invoice.getBuyerName());
            pdf.line("购买方统一社会信用代码/纳税人识别号", invoice.getBuyerTaxNo());
            pdf.line("销售方名称", invoice.getSalerName());
            pdf.line("销售方统一社会信用代码/纳税人识别号", invoice.getSalerTaxNo());
            List<FullDigitalEInvoiceItem> items = invoice.getItemList();
            // A null or empty list leaves out the whole table, header included.
            if (items != null && !items.isEmpty()) {
                List<Object[]> rows = new ArrayList<>(items.size());
                for (FullDigitalEInvoiceItem item : items) {
                    rows.add(new Object[] {item.getGoodsName(), item.getSpecModel(), item.getUnit(), item.getNum(),
                        item.getUnitPrice(), amount(item.getDetailAmount()), item.getTaxRate(), amount(item.getTaxAmount())});
                }
                pdf.table(ITEM_HEADER, rows);
            }
            pdf.line("合计金额", amount(invoice.getInvoiceAmount()));
            pdf.line("合计税额", amount(invoice.getTotalTaxAmount()));
            pdf.line("价税合计（小写）", amount(invoice.getTotalAmount()));
            pdf.line("备注", invoice.getRemark());
            pdf.line("开票人", invoice.getDrawer());
            return pdf.toBytes();
        }
    }

    /**
     * Rounds half up to two places and avoids exponent form: 12.345 gives "12.35" and 5 gives
     * "5.00"; null stays null so the line is left out.
     */
    private static String amount(BigDecimal value) {
        return value == null ? null : value.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
