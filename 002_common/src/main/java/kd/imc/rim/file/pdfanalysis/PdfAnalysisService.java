package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.utils.analysis.digital.VatInvoice;
import kd.imc.rim.file.pdfanalysis.utils.analysis.digital.VatInvoiceTextParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 解析 PDF 文本中的增值税发票。
 * 结果 type：1 解析到发票；2 PDF 没有文字(扫描件等图片)；0 有文字但不是可解析的发票。
 * invoice：单张解析时为 VatInvoice，多张(more)时为逐页解析出的 List&lt;VatInvoice&gt;(同一发票跨页时合并)，解析不到时为空。
 */
public class PdfAnalysisService {

    private static Log logger = LogFactory.getLog(PdfAnalysisService.class);

    public static final String TYPE_INVOICE = "1";

    public static final String TYPE_NO_TEXT = "2";

    public static final String TYPE_NOT_INVOICE = "0";

    private static final Pattern CN_DATE = Pattern.compile("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日");

    private static final Pattern DASH_DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    private static final Pattern COMPACT_DATE = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

    private static final String[] AMOUNT_FIELDS = {"invoiceAmount", "totalTaxAmount", "totalAmount"};

    private static final String[] ITEM_NUMBER_FIELDS = {"num", "unitPrice", "detailAmount", "taxAmount"};

    private PdfAnalysisService() {
    }

    /**
     * @param pdf  PDF 内容
     * @param more 是否按页解析多张发票
     * @return type 与 invoice；PDF 无法读取时为 null
     */
    public static JSONObject analysis(byte[] pdf, boolean more) {
        if (pdf == null || pdf.length == 0) {
            return null;
        }
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            JSONObject result = new JSONObject();
            if (more) {
                List<VatInvoice> invoices = new ArrayList<>();
                boolean hasText = false;
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    String text = stripper.getText(document);
                    hasText = hasText || StringUtils.isNotBlank(text);
                    VatInvoice invoice = VatInvoiceTextParser.parse(text);
                    if (invoice == null) {
                        continue;
                    }
                    VatInvoice previous = invoices.isEmpty() ? null : invoices.get(invoices.size() - 1);
                    if (previous != null && Objects.equals(previous.getInvoiceNo(), invoice.getInvoiceNo())
                        && Objects.equals(previous.getInvoiceCode(), invoice.getInvoiceCode())) {
                        VatInvoiceTextParser.merge(previous, invoice);
                    } else {
                        invoices.add(invoice);
                    }
                }
                result.put("type", !invoices.isEmpty() ? TYPE_INVOICE : (hasText ? TYPE_NOT_INVOICE : TYPE_NO_TEXT));
                result.put("invoice", invoices.isEmpty() ? null : invoices);
            } else {
                String text = stripper.getText(document);
                VatInvoice invoice = VatInvoiceTextParser.parse(text);
                result.put("type", invoice != null ? TYPE_INVOICE : (StringUtils.isBlank(text) ? TYPE_NO_TEXT : TYPE_NOT_INVOICE));
                result.put("invoice", invoice);
            }
            return result;
        } catch (IOException | RuntimeException e) {
            logger.error("pdf解析发票失败", e);
            return null;
        }
    }

    /**
     * 规整解析出的发票：日期为 yyyy-MM-dd，金额去掉货币符号与千分位(税额为 *** 时为 0)，
     * 缺少的合计由另两项算出，代码号码与校验码去掉空白，税号转大写，明细税率转为小数(6% 为 0.06，免税为 0)
     */
    public static JSONObject fixInvoiceInfo(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }
        invoice.put("invoiceDate", fixDate(invoice.getString("invoiceDate")));
        for (String field : new String[] {"invoiceCode", "invoiceNo", "checkCode", "machineNo"}) {
            String value = invoice.getString(field);
            if (value != null) {
                invoice.put(field, value.replaceAll("\\s", ""));
            }
        }
        for (String field : new String[] {"buyerTaxNo", "salerTaxNo"}) {
            String value = invoice.getString(field);
            if (value != null) {
                invoice.put(field, value.replaceAll("\\s", "").toUpperCase());
            }
        }
        for (String field : AMOUNT_FIELDS) {
            invoice.put(field, fixAmount(invoice.getString(field), "totalTaxAmount".equals(field)));
        }
        BigDecimal amount = toDecimal(invoice.getString("invoiceAmount"));
        BigDecimal tax = toDecimal(invoice.getString("totalTaxAmount"));
        BigDecimal total = toDecimal(invoice.getString("totalAmount"));
        if (total == null && amount != null && tax != null) {
            invoice.put("totalAmount", amount.add(tax).setScale(2, RoundingMode.HALF_UP).toPlainString());
        } else if (amount == null && total != null && tax != null) {
            invoice.put("invoiceAmount", total.subtract(tax).setScale(2, RoundingMode.HALF_UP).toPlainString());
        } else if (tax == null && total != null && amount != null) {
            invoice.put("totalTaxAmount", total.subtract(amount).setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
        JSONArray items = invoice.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                for (String field : ITEM_NUMBER_FIELDS) {
                    item.put(field, fixAmount(item.getString(field), "taxAmount".equals(field)));
                }
                item.put("taxRate", fixTaxRate(item.getString("taxRate")));
            }
        }
        return invoice;
    }

    private static String fixDate(String date) {
        if (StringUtils.isBlank(date)) {
            return date;
        }
        for (Pattern pattern : new Pattern[] {CN_DATE, DASH_DATE, COMPACT_DATE}) {
            Matcher matcher = pattern.matcher(date.trim());
            if (matcher.find()) {
                return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)));
            }
        }
        return date.trim();
    }

    private static String fixAmount(String value, boolean starIsZero) {
        if (value == null) {
            return null;
        }
        String text = value.replaceAll("[¥￥,\\s]", "");
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("\\*+")) {
            return starIsZero ? "0.00" : null;
        }
        return toDecimal(text) == null ? null : text;
    }

    private static String fixTaxRate(String rate) {
        if (rate == null) {
            return null;
        }
        String text = rate.trim();
        if ("免税".equals(text) || "不征税".equals(text) || text.matches("\\*+")) {
            return "0";
        }
        if (text.endsWith("%")) {
            BigDecimal percent = toDecimal(text.substring(0, text.length() - 1));
            return percent == null ? null : percent.divide(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString();
        }
        BigDecimal value = toDecimal(text);
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal toDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
