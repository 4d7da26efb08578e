/*
 * Decides whether an invoice is shown as a sales list and fills the sales list panel with its
 * items and totals. An invoice qualifies only when its type needs items and its detail entity
 * holds more than SALESLIST_MIN_ITEMS rows. Callers first run one of the initSaleslist or initShow
 * entry points, which set up the toggle buttons and fill the panel. Later clicks go through
 * clickChange, which swaps the panel and the invoice image and flips the buttons. The instance
 * holds no state, so a single shared instance serves every page.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票的销货清单展示：明细较多（销货清单发票）的发票可在发票影像和销货清单之间切换，
 * 销货清单面板（saleslist_flex）列出全部明细、合计金额（含大写）、开票日期和购销双方。
 */
public class InvoiceSalesListService {

    /**
     * Control key of the button that switches to the sales list; an optional prefix tells apart
     * the buttons of different layouts.
     */
    private static final String SHOW_SALESLIST = "show_saleslist";

    /**
     * Control key of the button that switches back to the invoice image.
     */
    private static final String SHOW_IMAGE = "show_image";

    private static final String SALESLIST_FLEX = "saleslist_flex";

    private static final String INVOICE_FLEX = "invoice_flex_show";

    private static final String SALESLIST_ENTRY = "saleslist_entry";

    /**
     * 明细超过此行数的发票按销货清单展示
     */
    private static final int SALESLIST_MIN_ITEMS = 8;

    /**
     * Shared instance; the class keeps no fields per page, so sharing it is possible.
     */
    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    /**
     * 发票编辑页：发票取页面缓存 invoice
     */
    public void initSaleslist(IFormView view) {
        // The cache holds the invoice as JSON; a missing entry gives a null serial number, and
        // both buttons are then hidden.
        String invoice = view.getPageCache().get("invoice");
        String serialNo = StringUtils.isEmpty(invoice) ? null : JSONObject.parseObject(invoice).getString("serialNo");
        initSaleslist(serialNo, view, "");
    }

    /**
     * 单张发票查看：发票取页面缓存 list_serial_no，按钮带前缀
     */
    public void initSaleslist(IFormView view, String prefix) {
        initSaleslist(view.getPageCache().get("list_serial_no"), view, prefix);
    }

    /**
     * 多张发票查看：只填充销货清单面板，按钮由卡片行控制
     */
    public void initSaleslist(String serialNo, IFormView view) {
        // Leaves the buttons alone and fills the panel only when the invoice qualifies; otherwise
        // the view is not touched.
        DynamicObject invoice = loadSalesListInvoice(serialNo);
        if (invoice != null) {
            fillSalesList(view, invoice);
        }
    }

    private void initSaleslist(String serialNo, IFormView view, String prefix) {
        // The panel starts hidden on every path, so the page opens on the invoice image.
        view.setVisible(Boolean.FALSE, SALESLIST_FLEX);
        DynamicObject invoice = loadSalesListInvoice(serialNo);
        if (invoice == null) {
            // Invoice not found, wrong type or too few items: neither toggle button is shown.
            view.setVisible(Boolean.FALSE, prefix + SHOW_SALESLIST, prefix + SHOW_IMAGE);
            return;
        }
        // Only the sales list button is shown, because the image is what is visible at this point.
        view.setVisible(Boolean.TRUE, prefix + SHOW_SALESLIST);
        view.setVisible(Boolean.FALSE, prefix + SHOW_IMAGE);
        fillSalesList(view, invoice);
    }

    /**
     * 卡片行：有销货清单的发票显示"查看清单"
     */
    public void initShow(String serialNo, int row, IFormView view, CardEntry cardEntry) {
        // Each call runs the full look-up, including loading the detail entity, once per card row.
        boolean hasSalesList = loadSalesListInvoice(serialNo) != null;
        cardEntry.setChildVisible(hasSalesList, row, SHOW_SALESLIST);
        // The image button starts hidden, as in the single-invoice case.
        cardEntry.setChildVisible(false, row, SHOW_IMAGE);
    }

    /**
     * 在发票影像和销货清单之间切换
     */
    public static void clickChange(String key, IFormView view) {
        clickChange(key, view, "");
    }

    public static void clickChange(String key, IFormView view, String prefix) {
        // Any key other than SHOW_SALESLIST counts as a request to show the image.
        boolean showSalesList = SHOW_SALESLIST.equals(key);
        view.setVisible(showSalesList, SALESLIST_FLEX);
        view.setVisible(!showSalesList, INVOICE_FLEX);
        // The button for the view now on screen is hidden and the other is shown, so only the way
        // back is offered.
        view.setVisible(!showSalesList, prefix + SHOW_SALESLIST);
        view.setVisible(showSalesList, prefix + SHOW_IMAGE);
    }

    /**
     * Card-entry variant: the panels are view-wide, but the buttons belong to the clicked row.
     */
    public static void clickChange(String key, int row, CardEntry cardEntry, IFormView view) {
        boolean showSalesList = SHOW_SALESLIST.equals(key);
        view.setVisible(showSalesList, SALESLIST_FLEX);
        view.setVisible(!showSalesList, INVOICE_FLEX);
        cardEntry.setChildVisible(!showSalesList, row, SHOW_SALESLIST);
        cardEntry.setChildVisible(showSalesList, row, SHOW_IMAGE);
    }

    /**
     * 有销货清单的发票分表对象（含明细），没有时返回null
     */
    private DynamicObject loadSalesListInvoice(String serialNo) {
        // Several queries are made in turn, and each returns null as soon as one step fails.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // This first query only reads the invoice type, which picks both the rule and the detail
        // entity.
        DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "invoice_type",
                new QFilter[]{tenantFilter, serialFilter});
        if (main == null) {
            return null;
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
        // Invoice types without item rows never get a sales list.
        if (!InputInvoiceTypeEnum.needItems(invoiceType)) {
            return null;
        }
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // The detail row is found with the same tenant and serial number filters, then loaded in
        // full so its items collection is available.
        DynamicObject bodyId = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{tenantFilter, serialFilter});
        if (bodyId == null) {
            return null;
        }
        DynamicObject body = BusinessDataServiceHelper.loadSingle(bodyId.get("id"), entity);
        DynamicObjectCollection items = body.getDynamicObjectCollection("items");
        // Exactly SALESLIST_MIN_ITEMS items still count as an ordinary invoice; for example, 8
        // items give null and 9 give the body.
        if (items.size() <= SALESLIST_MIN_ITEMS) {
            return null;
        }
        return body;
    }

    private void fillSalesList(IFormView view, DynamicObject invoice) {
        IDataModel model = view.getModel();
        // Clears earlier rows first, so filling the panel again for another invoice or a second
        // call does not duplicate items.
        model.deleteEntryData(SALESLIST_ENTRY);
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        BigDecimal detailTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            int row = model.createNewEntryRow(SALESLIST_ENTRY);
            model.setValue("s_goods_name", item.getString("goods_name"), row);
            model.setValue("s_spec_model", item.getString("spec_model"), row);
            model.setValue("s_unit", item.getString("unit"), row);
            model.setValue("s_num", item.get("num"), row);
            model.setValue("s_unit_price", item.get("unit_price"), row);
            model.setValue("s_detail_amount", item.get("detail_amount"), row);
            model.setValue("s_tax_rate", item.get("tax_rate"), row);
            model.setValue("s_tax_amount", item.get("tax_amount"), row);
            // A missing amount counts as zero in the totals, while the row itself shows the raw
            // value.
            detailTotal = detailTotal.add(nullToZero(item.getBigDecimal("detail_amount")));
            taxTotal = taxTotal.add(nullToZero(item.getBigDecimal("tax_amount")));
        }
        // The grand total is the item amounts plus the tax, both summed over all rows; for
        // example, 100 plus 13 gives 113.
        BigDecimal total = detailTotal.add(taxTotal);
        model.setValue("s_saler_name", invoice.getString("saler_name"));
        model.setValue("s_buyer_name", invoice.getString("buyer_name"));
        model.setValue("s_invoice_code", invoice.getString("invoice_code"));
        model.setValue("s_invoice_no", invoice.getString("invoice_no"));
        Date invoiceDate = invoice.getDate("invoice_date");
        // An invoice with no date shows an empty string instead of a formatted date.
        model.setValue("s_invoice_date", invoiceDate == null ? ""
                : new SimpleDateFormat(RimConstellationUntrans.InvoiceSalesListService_105).format(invoiceDate));
        model.setValue("s_detail_total", detailTotal);
        model.setValue("s_tax_total", taxTotal);
        model.setValue("s_total_amount", total);
        // Passes the computed total, never null, which digitUppercase needs because it calls
        // setScale on its argument.
        model.setValue("s_total_amount_cn", digitUppercase(total));
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 金额转为中文大写，如 1234.56 为"壹仟贰佰叁拾肆元伍角陆分"，100 为"壹佰元整"，负数前加"负"
     */
    public static String digitUppercase(BigDecimal amount) {
        // Rounds to fen first, so for example 1.005 becomes 1.01, and any amount below half a fen
        // counts as zero.
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        if (value.signum() == 0) {
            // A zero amount returns a fixed text and skips the digit loop.
            return RimConstellationUntrans.InvoiceSalesListService_104;
        }
        // Digit words are indexed by digit value, and unit words by place counted from fen.
        String[] digits = RimConstellationUntrans.InvoiceSalesListService_100;
        String[] units = RimConstellationUntrans.InvoiceSalesListService_101;
        // Digits of the amount in fen, e.g. 1234.56 -> "123456"; index 0 of units is fen.
        String fen = value.abs().movePointRight(2).toBigInteger().toString();
        StringBuilder sb = new StringBuilder();
        // Marks that zero digits were skipped since the last nonzero digit, so that one zero word
        // goes before the next nonzero digit.
        boolean zero = false;
        int length = fen.length();
        for (int i = 0; i < length; i++) {
            int digit = fen.charAt(i) - '0';
            // The place counts from the right, 0 being fen; for example, in "123456" the 1 is at
            // place 5.
            int place = length - 1 - i;
            if (digit == 0) {
                zero = true;
                // The yuan, wan and yi places keep their unit even when their digit is zero.
                if (place == 2 || place == 6 || place == 10 || place == 14) {
                    // Skips the unit of place 6 when places 9 through 6 are all zero, so the place
                    // 10 unit is not followed by another unit.
                    if (!(place == 6 && sb.toString().endsWith(units[10]))) {
                        sb.append(units[place]);
                    }
                    // The group unit ends the zero run, so no zero word goes right after a group
                    // unit.
                    zero = false;
                }
                continue;
            }
            // For example, 1005.00 gives "100500": digit 1 at place 5, zeros at places 4 and 3,
            // then digit 5 at place 2, so the output is digits[1] units[5] digits[0] digits[5]
            // units[2]. The trailing zeros then add the whole-amount suffix.
            if (zero && sb.length() > 0) {
                sb.append(digits[0]);
            }
            zero = false;
            sb.append(digits[digit]).append(units[place]);
        }
        String result = sb.toString();
        if (result.startsWith(units[2])) {
            result = result.substring(1);
        }
        // Zero jiao and zero fen get a closing suffix; an amount such as 0.50, whose fen string is
        // "50", does not.
        if (fen.endsWith("00")) {
            result = result + RimConstellationUntrans.InvoiceSalesListService_102;
        }
        // The sign is tested on the rounded value, so a negative amount that rounds to zero has
        // already returned the zero text.
        return value.signum() < 0 ? RimConstellationUntrans.InvoiceSalesListService_103 + result : result;
    }
}
