/*
 * Turns the extracted text of a PDF page into a VatInvoice: parse requires a recognised title and
 * an invoice number, fills each field from the first regex match anywhere in the text, and
 * parseItems walks the lines between the item header and the totals line. Every value stays the
 * matched string. A multi-page invoice is parsed page by page and merge folds later pages into the
 * first, in page order. The class keeps no state.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis.digital;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析增值税发票(数电发票、增值税电子普通/专用发票、通行费电子发票)的 PDF 文本。
 * 标题决定发票类型；购销方按“购买方/销售方”标签取，无标签时按出现顺序(先购买方后销售方)取；
 * 明细为表头“项目名称”与“合计”之间以 金额 税率 税额 结尾的行，不以此结尾的行接到上一行的项目名称。
 */
public class VatInvoiceTextParser {

    /**
     * An amount needs a decimal point with one or two digits and may carry a minus sign and
     * thousands commas: "-1,234.50" matches, "100" does not, and commas stay in the captured
     * value.
     */
    private static final String AMOUNT = "-?[\\d,]+\\.\\d{1,2}";

    /**
     * A rate is a percentage such as "13%" or "1.5%", a fraction such as "0.13", 免税, 不征税, or a run
     * of asterisks.
     */
    private static final String RATE = "(?:\\d+(?:\\.\\d+)?%|0\\.\\d+|免税|不征税|\\*+)";

    /**
     * The \s* between label characters lets a label match when text extraction spaced them out, as
     * in "发 票 代 码："; either colon width is accepted.
     */
    private static final Pattern CODE = Pattern.compile("发\\s*票\\s*代\\s*码\\s*[:：]\\s*(\\d{10,12})");

    private static final Pattern NO = Pattern.compile("发\\s*票\\s*号\\s*码\\s*[:：]\\s*(\\d{8,20})");

    private static final Pattern DATE = Pattern.compile(
        "开\\s*票\\s*日\\s*期\\s*[:：]\\s*(\\d{4}\\s*年\\s*\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日|\\d{4}-\\d{1,2}-\\d{1,2})");

    private static final Pattern CHECK_CODE = Pattern.compile("校\\s*验\\s*码\\s*[:：]\\s*([\\d ]{20,})");

    private static final Pattern MACHINE_NO = Pattern.compile("机\\s*器\\s*编\\s*号\\s*[:：]\\s*(\\d+)");

    /**
     * Takes the rest of the line so a name with spaces stays whole; parse trims it.
     */
    private static final Pattern BUYER_NAME = Pattern.compile("(?:购买方|购方)\\s*名\\s*称\\s*[:：]\\s*([^\\r\\n]+)");

    private static final Pattern SALER_NAME = Pattern.compile("(?:销售方|销方)\\s*名\\s*称\\s*[:：]\\s*([^\\r\\n]+)");

    /**
     * Stops at the first whitespace and also matches labelled lines, since "购买方名称：" contains
     * "名称："; used only when a labelled pattern finds nothing.
     */
    private static final Pattern NAME = Pattern.compile("名\\s*称\\s*[:：]\\s*(\\S+)");

    private static final Pattern BUYER_TAX_NO = Pattern.compile("(?:购买方|购方)[^\\r\\n：:]*纳税人识别号\\s*[:：]\\s*([0-9A-Za-z]{15,20})");

    private static final Pattern SALER_TAX_NO = Pattern.compile("(?:销售方|销方)[^\\r\\n：:]*纳税人识别号\\s*[:：]\\s*([0-9A-Za-z]{15,20})");

    private static final Pattern TAX_NO = Pattern.compile("纳\\s*税\\s*人\\s*识\\s*别\\s*号\\s*[:：]\\s*([0-9A-Za-z]{15,20})");

    private static final Pattern INVOICE_AMOUNT = Pattern.compile("合\\s*计\\s*金\\s*额\\s*[:：]\\s*[¥￥]?\\s*(" + AMOUNT + ")");

    private static final Pattern TAX_AMOUNT = Pattern.compile("合\\s*计\\s*税\\s*额\\s*[:：]\\s*[¥￥]?\\s*(" + AMOUNT + "|\\*+)");

    /**
     * "合计 ¥100.00 ¥13.00" gives "100.00" and "13.00"; the whitespace required after 合计 keeps
     * "合计金额：" from matching here.
     */
    private static final Pattern SUM_LINE = Pattern.compile(
        "合\\s*计\\s+[¥￥]?\\s*(" + AMOUNT + ")\\s+[¥￥]?\\s*(" + AMOUNT + "|\\*+)");

    private static final Pattern TOTAL = Pattern.compile("小\\s*写\\s*[)）]?\\s*[:：]?\\s*[¥￥]?\\s*(" + AMOUNT + ")");

    /**
     * Only spaces and tabs are skipped, so the capture stays on the label's line; a bare label
     * gives an empty string.
     */
    private static final Pattern REMARK = Pattern.compile("备[ \\t]*注[ \\t]*[:：]?[ \\t]*([^\\r\\n]*)");

    private static final Pattern DRAWER = Pattern.compile("开\\s*票\\s*人\\s*[:：]\\s*(\\S+)");

    private static final Pattern PAYEE = Pattern.compile("收\\s*款\\s*人\\s*[:：]\\s*(\\S+)");

    private static final Pattern REVIEWER = Pattern.compile("复\\s*核\\s*[:：]\\s*(\\S+)");

    private static final Pattern ITEM_HEADER = Pattern.compile("项\\s*目\\s*名\\s*称|货物或应税劳务");

    /**
     * Anchored at the line start, so a 合计 inside an item line does not end the table.
     */
    private static final Pattern ITEM_END = Pattern.compile("^\\s*(?:合\\s*计|价\\s*税\\s*合\\s*计)");

    private static final Pattern ITEM_TAIL = Pattern.compile(
        "^(.*?)\\s*(" + AMOUNT + ")\\s+(" + RATE + ")\\s+(" + AMOUNT + "|\\*+)\\s*$");

    private static final Pattern NUMBER = Pattern.compile("-?[\\d,]*\\.?\\d+");

    private VatInvoiceTextParser() {
    }

    /**
     * 发票类型(发票云类型编码)，不是可解析的增值税发票时为 null
     */
    public static String invoiceType(String text) {
        // Whitespace is removed and half-width parentheses made full-width, so "电子发票 (普通发票)"
        // equals the title; the first title found wins.
        String compact = text.replaceAll("\\s", "").replace('(', '（').replace(')', '）');
        if (compact.contains("电子发票（增值税专用发票）")) {
            return "27";
        }
        if (compact.contains("电子发票（普通发票）")) {
            return "26";
        }
        if (compact.contains("增值税电子专用发票")) {
            return "2";
        }
        if (compact.contains("增值税电子普通发票")) {
            // A general electronic invoice whose text also contains 通行费 gets its own code.
            return compact.contains("通行费") ? "15" : "1";
        }
        return null;
    }

    /**
     * 解析一段发票文本；不是可解析的增值税发票或没有发票号码时为 null
     */
    public static VatInvoice parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String type = invoiceType(text);
        // Only the type and the number are required; every other field may stay null.
        String invoiceNo = first(NO, text);
        if (type == null || invoiceNo == null) {
            return null;
        }
        VatInvoice invoice = new VatInvoice();
        invoice.setInvoiceType(type);
        invoice.setInvoiceNo(invoiceNo);
        invoice.setInvoiceCode(first(CODE, text));
        invoice.setInvoiceDate(first(DATE, text));
        invoice.setCheckCode(first(CHECK_CODE, text));
        invoice.setMachineNo(first(MACHINE_NO, text));

        // Without a labelled name, the first 名称 match is the buyer and the second the seller; a
        // single match leaves the seller null.
        List<String> names = all(NAME, text);
        String buyerName = first(BUYER_NAME, text);
        String salerName = first(SALER_NAME, text);
        invoice.setBuyerName(buyerName != null ? buyerName.trim() : (names.isEmpty() ? null : names.get(0)));
        invoice.setSalerName(salerName != null ? salerName.trim() : (names.size() > 1 ? names.get(1) : null));
        // Tax numbers follow the same rule: labelled first, else the first and second bare
        // matches.
        List<String> taxNos = all(TAX_NO, text);
        String buyerTaxNo = first(BUYER_TAX_NO, text);
        String salerTaxNo = first(SALER_TAX_NO, text);
        invoice.setBuyerTaxNo(buyerTaxNo != null ? buyerTaxNo : (taxNos.isEmpty() ? null : taxNos.get(0)));
        invoice.setSalerTaxNo(salerTaxNo != null ? salerTaxNo : (taxNos.size() > 1 ? taxNos.get(1) : null));

        String invoiceAmount = first(INVOICE_AMOUNT, text);
        String taxAmount = first(TAX_AMOUNT, text);
        // The totals line fills only the amounts that have no labelled value.
        Matcher sum = SUM_LINE.matcher(text);
        if (sum.find()) {
            if (invoiceAmount == null) {
                invoiceAmount = sum.group(1);
            }
            if (taxAmount == null) {
                taxAmount = sum.group(2);
            }
        }
        invoice.setInvoiceAmount(invoiceAmount);
        invoice.setTotalTaxAmount(taxAmount);
        invoice.setTotalAmount(first(TOTAL, text));

        String remark = first(REMARK, text);
        // A bare 备注 label yields an empty string, not null.
        invoice.setRemark(remark == null ? null : remark.trim());
        invoice.setDrawer(first(DRAWER, text));
        invoice.setPayee(first(PAYEE, text));
        invoice.setReviewer(first(REVIEWER, text));
        invoice.setItems(parseItems(text));
        return invoice;
    }

    /**
     * 同一张发票跨页时，后一页的明细接到前一页，前一页没有的取值由后一页补上
     */
    public static void merge(VatInvoice target, VatInvoice page) {
        // Later pages' items are appended after the target's; the code, number, type, machine
        // number, payee and reviewer stay as the target has them.
        target.getItems().addAll(page.getItems());
        if (target.getInvoiceDate() == null) {
            target.setInvoiceDate(page.getInvoiceDate());
        }
        if (target.getBuyerName() == null) {
            target.setBuyerName(page.getBuyerName());
        }
        if (target.getBuyerTaxNo() == null) {
            target.setBuyerTaxNo(page.getBuyerTaxNo());
        }
        if (target.getSalerName() == null) {
            target.setSalerName(page.getSalerName());
        }
        if (target.getSalerTaxNo() == null) {
            target.setSalerTaxNo(page.getSalerTaxNo());
        }
        if (target.getCheckCode() == null) {
            target.setCheckCode(page.getCheckCode());
        }
        // A page's non-null amount replaces the target's, so after folding every page in order the
        // last page that states it wins.
        if (page.getInvoiceAmount() != null) {
            target.setInvoiceAmount(page.getInvoiceAmount());
        }
        if (page.getTotalTaxAmount() != null) {
            target.setTotalTaxAmount(page.getTotalTaxAmount());
        }
        if (page.getTotalAmount() != null) {
            target.setTotalAmount(page.getTotalAmount());
        }
        // An empty remark counts as missing, since parse yields an empty string for a bare label.
        if (target.getRemark() == null || target.getRemark().isEmpty()) {
            target.setRemark(page.getRemark());
        }
        if (target.getDrawer() == null) {
            target.setDrawer(page.getDrawer());
        }
    }

    private static List<VatInvoiceItem> parseItems(String text) {
        List<VatInvoiceItem> items = new ArrayList<>();
        String[] lines = text.split("\\r?\\n");
        boolean inItems = false;
        VatInvoiceItem last = null;
        for (String line : lines) {
            if (!inItems) {
                // The header line itself is skipped, as is every line before it; with no header
                // the result is empty.
                inItems = ITEM_HEADER.matcher(line).find();
                continue;
            }
            if (ITEM_END.matcher(line).find()) {
                break;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Matcher tail = ITEM_TAIL.matcher(trimmed);
            // A line ending in amount, rate and tax starts a new item; any other line is appended
            // to the previous item's name, and such lines before the first item are dropped.
            if (tail.matches()) {
                last = toItem(tail);
                items.add(last);
            } else if (last != null) {
                // a wrapped item name continues on the next line
                last.setGoodsName(last.getGoodsName() == null ? trimmed : last.getGoodsName() + trimmed);
            }
        }
        return items;
    }

    private static VatInvoiceItem toItem(Matcher tail) {
        VatInvoiceItem item = new VatInvoiceItem();
        item.setDetailAmount(tail.group(2));
        item.setTaxRate(tail.group(3));
        item.setTaxAmount(tail.group(4));
        List<String> tokens = new ArrayList<>();
        // "*服务*软件费 1 100.00 100.00 6% 6.00" leaves "*服务*软件费 1 100.00" in group 1, giving the
        // tokens name, "1" and "100.00".
        for (String token : tail.group(1).trim().split("\\s+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        // from the right: unit price and quantity are numbers, then unit and model, the rest is the name
        int end = tokens.size();
        // Each end > 1 guard keeps at least one token for the name; if the last token is not a
        // number, no field is taken and all tokens form the name. In the example, price "100.00"
        // and quantity "1" are taken, leaving end 1, so unit and model stay null.
        if (end > 1 && NUMBER.matcher(tokens.get(end - 1)).matches()) {
            item.setUnitPrice(tokens.get(end - 1));
            end--;
            if (end > 1 && NUMBER.matcher(tokens.get(end - 1)).matches()) {
                item.setNum(tokens.get(end - 1));
                end--;
            }
            if (end > 1) {
                item.setUnit(tokens.get(end - 1));
                end--;
            }
            if (end > 1) {
                item.setSpecModel(tokens.get(end - 1));
                end--;
            }
        }
        // end is 0 only when the text before the amount was blank.
        item.setGoodsName(end == 0 ? null : String.join(" ", tokens.subList(0, end)));
        return item;
    }

    /**
     * Group 1 of the first match in the whole text, or null; all collects group 1 of every match
     * in text order.
     */
    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static List<String> all(Pattern pattern, String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }
}
