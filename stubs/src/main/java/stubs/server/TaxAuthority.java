/*
 * Replacement of outside servers (the tax authority behind the tax platforms): the books that the
 * platform replacements of this package share. It keeps the invoices put on record (issued
 * invoices), each buyer's current tax period, the invoices' selection (勾选) state and the
 * deduction statistics, and changes them only as the requests it gets ask. Nothing here is a
 * canned answer: every reply is worked out from what was recorded before.
 */
package stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class TaxAuthority {

    /** Statistics states, as the platforms report them (createTjbbStatus). */
    public static final String STAT_NONE = "01";
    public static final String STAT_CREATED = "02";
    public static final String STAT_CONFIRMED = "05";
    public static final String STAT_NO_INVOICE = "22";

    private static final TaxAuthority INSTANCE = new TaxAuthority();

    /** Invoices on record by key (code-number, or number alone). */
    private final Map<String, JSONObject> invoices = new LinkedHashMap<>();

    /** Per buyer tax number: period, statistics state, update time. */
    private final Map<String, JSONObject> taxpayers = new LinkedHashMap<>();

    /** Incremental head downloads handed out and not yet acknowledged: task number to invoice keys. */
    private final Map<String, List<String>> pendingHeadTasks = new LinkedHashMap<>();

    /** Invoice keys already delivered by the incremental head download, per buyer. */
    private final Map<String, List<String>> deliveredHeads = new LinkedHashMap<>();

    /** Download applications: task number to its criteria. */
    private final Map<String, JSONObject> downloadTasks = new LinkedHashMap<>();

    /** Asynchronous requests: batch number to its stored result. */
    private final Map<String, JSONObject> batches = new LinkedHashMap<>();

    /** Buyers whose e-tax account must log in by hand (on the bureau's login page) at its next login. */
    private final Set<String> manualLogins = new HashSet<>();

    private TaxAuthority() {
    }

    public static TaxAuthority get() {
        return INSTANCE;
    }

    public static String key(String invoiceCode, String invoiceNo) {
        if (invoiceCode == null || invoiceCode.trim().isEmpty()) {
            return invoiceNo == null ? "" : invoiceNo.trim();
        }
        return invoiceCode.trim() + "-" + (invoiceNo == null ? "" : invoiceNo.trim());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String currentMonth() {
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }

    private static BigDecimal amount(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Puts an issued invoice on record (fields as the platforms report them: invoiceCode,
     * invoiceNo, invoiceType, invoiceDate yyyy-MM-dd, invoiceAmount, totalTaxAmount, buyerTaxNo,
     * buyerName, salerTaxNo, salerName, invoiceStatus). A later record of the same invoice
     * replaces the invoice's own fields and keeps its selection state.
     */
    public synchronized JSONObject recordInvoice(JSONObject invoice) {
        String key = key(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
        JSONObject stored = invoices.get(key);
        JSONObject copy = (JSONObject) invoice.clone();
        if (copy.getString("invoiceStatus") == null) {
            copy.put("invoiceStatus", "0");
        }
        if (copy.get("totalAmount") == null) {
            copy.put("totalAmount", amount(copy.get("invoiceAmount")).add(amount(copy.get("totalTaxAmount"))).toPlainString());
        }
        if (stored != null) {
            for (String field : new String[]{"authenticateFlag", "deductionPurpose", "taxPeriod", "selectTime",
                    "effectiveTaxAmount", "notDeductibleType"}) {
                copy.put(field, stored.get(field));
            }
        } else {
            copy.put("authenticateFlag", "0");
        }
        invoices.put(key, copy);
        return (JSONObject) copy.clone();
    }

    public synchronized JSONObject findInvoice(String invoiceCode, String invoiceNo) {
        JSONObject invoice = invoices.get(key(invoiceCode, invoiceNo));
        return invoice == null ? null : (JSONObject) invoice.clone();
    }

    private JSONObject taxpayer(String taxNo) {
        return taxpayers.computeIfAbsent(taxNo, k -> {
            JSONObject taxpayer = new JSONObject();
            taxpayer.put("taxPeriod", currentMonth());
            taxpayer.put("status", STAT_NONE);
            return taxpayer;
        });
    }

    public synchronized String getTaxPeriod(String taxNo) {
        return taxpayer(taxNo).getString("taxPeriod");
    }

    /**
     * Declaration state of the period: "0" no statistics, "1" created, "2" confirmed.
     */
    public synchronized String getDeclareState(String taxNo) {
        String status = taxpayer(taxNo).getString("status");
        if (STAT_CONFIRMED.equals(status)) {
            return "2";
        }
        return STAT_CREATED.equals(status) ? "1" : "0";
    }

    /**
     * Moves the buyer to another period; refused while statistics of the current period exist.
     */
    public synchronized String changeTaxPeriod(String taxNo, String taxPeriod) {
        JSONObject taxpayer = taxpayer(taxNo);
        if (STAT_CREATED.equals(taxpayer.getString("status"))) {
            return "当前属期已生成统计表，请先撤销统计表";
        }
        if (taxPeriod == null || !taxPeriod.matches("\\d{6}")) {
            return "所属期格式错误";
        }
        taxpayer.put("taxPeriod", taxPeriod);
        taxpayer.put("status", STAT_NONE);
        return null;
    }

    /**
     * Selects (selectFlag "1") or cancels ("0") one invoice for the buyer in its current period.
     * The reply holds the invoice as it now stands plus selectResult ("1" success, "34" refused)
     * and description.
     */
    public synchronized JSONObject select(String taxNo, JSONObject request, String selectFlag, String purpose) {
        String invoiceNo = request.getString("invoiceNo");
        if (invoiceNo == null || invoiceNo.isEmpty()) {
            invoiceNo = request.getString("customDeclarationNo");
        }
        JSONObject invoice = invoices.get(key(request.getString("invoiceCode"), invoiceNo));
        String refused = null;
        JSONObject taxpayer = taxpayer(taxNo);
        if (invoice == null) {
            refused = "税局无此发票";
        } else if (!taxNo.equals(invoice.getString("buyerTaxNo"))) {
            refused = "发票购方不是本纳税人";
        } else if (!"0".equals(invoice.getString("invoiceStatus")) && !"7".equals(invoice.getString("invoiceStatus"))) {
            refused = "发票状态不正常";
        } else if (!"3".equals(purpose) && STAT_CREATED.equals(taxpayer.getString("status"))) {
            refused = "当前税款所属期统计表已生成，请撤销统计后再勾选";
        } else if ("1".equals(selectFlag)) {
            if (!"0".equals(invoice.getString("authenticateFlag"))) {
                refused = "发票已勾选";
            } else if ("2".equals(purpose) && empty(request.getString("notDeductibleType"))) {
                refused = "不抵扣勾选须填写不抵扣原因";
            }
        } else {
            if ("0".equals(invoice.getString("authenticateFlag"))) {
                refused = "发票未勾选";
            } else if ("2".equals(invoice.getString("authenticateFlag"))) {
                refused = "发票已确认抵扣，不能撤销勾选";
            } else if (!taxpayer.getString("taxPeriod").equals(invoice.getString("taxPeriod"))) {
                refused = "发票不是本期勾选的发票";
            }
        }
        JSONObject reply = invoice == null ? (JSONObject) request.clone() : (JSONObject) invoice.clone();
        if (refused != null) {
            reply.put("selectResult", "34");
            reply.put("description", refused);
            return reply;
        }
        if ("1".equals(selectFlag)) {
            invoice.put("authenticateFlag", "1");
            invoice.put("deductionPurpose", purpose);
            invoice.put("taxPeriod", taxpayer.getString("taxPeriod"));
            invoice.put("selectTime", now());
            Object effective = request.get("effectiveTaxAmount");
            invoice.put("effectiveTaxAmount", amount(effective).signum() != 0 ? amount(effective).toPlainString()
                    : amount(invoice.get("totalTaxAmount")).toPlainString());
            invoice.put("notDeductibleType", "2".equals(purpose) ? request.getString("notDeductibleType") : null);
            if (request.getString("lqType") != null) {
                invoice.put("lqType", request.getString("lqType"));
            }
        } else {
            invoice.put("authenticateFlag", "0");
            invoice.put("deductionPurpose", null);
            invoice.put("taxPeriod", null);
            invoice.put("selectTime", now());
            invoice.put("notDeductibleType", null);
        }
        reply = (JSONObject) invoice.clone();
        reply.put("selectResult", "1");
        reply.put("description", "成功");
        return reply;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Invoices of the buyer (dataType "1", default) or the seller ("2") that match the criteria:
     * taxPeriod (selected in that period), invoiceType, startTime/endTime (invoice date range),
     * authenticateFlags (comma list), selected ("1" only selected, "0" only unselected).
     */
    public synchronized JSONArray queryInvoices(String taxNo, JSONObject criteria) {
        JSONObject c = criteria == null ? new JSONObject() : criteria;
        String dataType = c.getString("dataType");
        String taxPeriod = c.getString("taxPeriod");
        String invoiceType = c.getString("invoiceType");
        String start = c.getString("startTime");
        String end = c.getString("endTime");
        String flags = c.getString("authenticateFlags");
        String selected = c.getString("selected");
        JSONArray result = new JSONArray();
        for (JSONObject invoice : invoices.values()) {
            String party = "2".equals(dataType) ? invoice.getString("salerTaxNo") : invoice.getString("buyerTaxNo");
            if (!taxNo.equals(party)) {
                continue;
            }
            if (!empty(taxPeriod) && !taxPeriod.replace("-", "").equals(invoice.getString("taxPeriod"))) {
                continue;
            }
            if (!empty(invoiceType) && !"-1".equals(invoiceType) && !invoiceType.equals(invoice.getString("invoiceType"))) {
                continue;
            }
            String date = invoice.getString("invoiceDate");
            date = date == null ? "" : date.substring(0, Math.min(10, date.length()));
            if (!empty(start) && date.compareTo(start.substring(0, Math.min(10, start.length()))) < 0) {
                continue;
            }
            if (!empty(end) && date.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) {
                continue;
            }
            String flag = invoice.getString("authenticateFlag");
            if (!empty(flags) && !("," + flags + ",").contains("," + flag + ",")) {
                continue;
            }
            if ("1".equals(selected) && "0".equals(flag) || "0".equals(selected) && !"0".equals(flag)) {
                continue;
            }
            result.add(invoice.clone());
        }
        return result;
    }

    /**
     * Statistics of the buyer's period (the current one when taxPeriod is empty): one row per
     * invoice type of the invoices selected in it, plus the totals row "99".
     */
    public synchronized JSONObject statistics(String taxNo, String taxPeriod) {
        JSONObject taxpayer = taxpayer(taxNo);
        String current = taxpayer.getString("taxPeriod");
        String period = empty(taxPeriod) ? current : taxPeriod.replace("-", "");
        Map<String, JSONObject> rows = new TreeMap<>();
        JSONObject total = newRow("99");
        for (JSONObject invoice : invoices.values()) {
            if (!taxNo.equals(invoice.getString("buyerTaxNo")) || !period.equals(invoice.getString("taxPeriod"))
                    || "0".equals(invoice.getString("authenticateFlag"))) {
                continue;
            }
            JSONObject row = rows.computeIfAbsent(invoice.getString("invoiceType"), TaxAuthority::newRow);
            String prefix = "2".equals(invoice.getString("deductionPurpose")) ? "unDeductible" : "deductible";
            for (JSONObject target : new JSONObject[]{row, total}) {
                target.put(prefix + "Num", target.getIntValue(prefix + "Num") + 1);
                target.put(prefix + "Amount", amount(target.get(prefix + "Amount")).add(amount(invoice.get("invoiceAmount"))));
                target.put(prefix + "Tax", amount(target.get(prefix + "Tax")).add(amount(invoice.get("effectiveTaxAmount"))));
            }
        }
        JSONArray tjxx = new JSONArray();
        tjxx.addAll(rows.values());
        tjxx.add(total);
        String status = period.equals(current) ? taxpayer.getString("status") : STAT_CONFIRMED;
        JSONObject data = new JSONObject();
        data.put("taxPeriod", period);
        data.put("skssq", current);
        data.put("createTjbbStatus", status);
        // the same state under the name the statistics log reads (AbstractFpdkService.getTjbbStatus)
        data.put("tjbbStatus", status);
        data.put("updateTime", taxpayer.getString("updateTime"));
        data.put("isAllowGxInvoice", STAT_NONE.equals(status) || STAT_NO_INVOICE.equals(status));
        data.put("isAllowQxTj", STAT_CREATED.equals(status) || STAT_CONFIRMED.equals(status) && period.equals(current));
        data.put("isAllowQrtj", STAT_CREATED.equals(status));
        data.put("tjxx", tjxx);
        data.put("tjInfoArr", tjxx.clone());
        data.put("zt", getDeclareState(taxNo));
        return data;
    }

    private static JSONObject newRow(String invoiceType) {
        JSONObject row = new JSONObject();
        row.put("invoiceType", invoiceType);
        row.put("deductibleNum", 0);
        row.put("deductibleAmount", BigDecimal.ZERO);
        row.put("deductibleTax", BigDecimal.ZERO);
        row.put("unDeductibleNum", 0);
        row.put("unDeductibleAmount", BigDecimal.ZERO);
        row.put("unDeductibleTax", BigDecimal.ZERO);
        return row;
    }

    /**
     * Creates the statistics of the current period; "22" when nothing is selected in it.
     */
    public synchronized JSONObject createStatistics(String taxNo) {
        JSONObject taxpayer = taxpayer(taxNo);
        String status = taxpayer.getString("status");
        if (STAT_CREATED.equals(status) || STAT_CONFIRMED.equals(status)) {
            return null;
        }
        boolean anySelected = !queryInvoicesOfPeriod(taxNo, taxpayer.getString("taxPeriod")).isEmpty();
        taxpayer.put("status", anySelected ? STAT_CREATED : STAT_NO_INVOICE);
        taxpayer.put("updateTime", now());
        return statistics(taxNo, null);
    }

    private List<JSONObject> queryInvoicesOfPeriod(String taxNo, String period) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject invoice : invoices.values()) {
            if (taxNo.equals(invoice.getString("buyerTaxNo")) && period.equals(invoice.getString("taxPeriod"))
                    && !"0".equals(invoice.getString("authenticateFlag"))) {
                list.add(invoice);
            }
        }
        return list;
    }

    /**
     * Cancels the statistics of the current period; confirmed invoices go back to selected.
     */
    public synchronized JSONObject cancelStatistics(String taxNo) {
        JSONObject taxpayer = taxpayer(taxNo);
        String status = taxpayer.getString("status");
        if (!STAT_CREATED.equals(status) && !STAT_CONFIRMED.equals(status) && !STAT_NO_INVOICE.equals(status)) {
            return null;
        }
        for (JSONObject invoice : queryInvoicesOfPeriod(taxNo, taxpayer.getString("taxPeriod"))) {
            if ("2".equals(invoice.getString("authenticateFlag"))) {
                invoice.put("authenticateFlag", "1");
            }
        }
        taxpayer.put("status", STAT_NONE);
        taxpayer.put("updateTime", now());
        return statistics(taxNo, null);
    }

    /**
     * Confirms the created statistics: the period's invoices become certified ("2") and the buyer
     * moves on to the next period. The reply is the confirmed period's statistics.
     */
    public synchronized JSONObject confirmStatistics(String taxNo) {
        JSONObject taxpayer = taxpayer(taxNo);
        if (!STAT_CREATED.equals(taxpayer.getString("status"))) {
            return null;
        }
        String period = taxpayer.getString("taxPeriod");
        for (JSONObject invoice : queryInvoicesOfPeriod(taxNo, period)) {
            invoice.put("authenticateFlag", "2");
        }
        taxpayer.put("status", STAT_CONFIRMED);
        taxpayer.put("updateTime", now());
        JSONObject data = statistics(taxNo, null);
        data.put("operateTime", now());
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyyMM").parse(period));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        calendar.add(Calendar.MONTH, 1);
        taxpayer.put("taxPeriod", new SimpleDateFormat("yyyyMM").format(calendar.getTime()));
        taxpayer.put("status", STAT_NONE);
        return data;
    }

    /**
     * Incremental head download: the buyer's invoices not yet delivered, at most max of them,
     * under a new task number that must be acknowledged.
     */
    public synchronized JSONObject takeNewHeads(String taxNo, int max) {
        List<String> delivered = deliveredHeads.computeIfAbsent(taxNo, k -> new ArrayList<>());
        List<String> pending = new ArrayList<>();
        for (List<String> keys : pendingHeadTasks.values()) {
            pending.addAll(keys);
        }
        JSONArray data = new JSONArray();
        List<String> keys = new ArrayList<>();
        int remaining = 0;
        for (Map.Entry<String, JSONObject> entry : invoices.entrySet()) {
            if (!taxNo.equals(entry.getValue().getString("buyerTaxNo")) || delivered.contains(entry.getKey())
                    || pending.contains(entry.getKey())) {
                continue;
            }
            if (data.size() < max) {
                data.add(entry.getValue().clone());
                keys.add(entry.getKey());
            } else {
                remaining++;
            }
        }
        String taskNo = UUID.randomUUID().toString().replace("-", "");
        if (!keys.isEmpty()) {
            pendingHeadTasks.put(taskNo, keys);
        }
        JSONObject result = new JSONObject();
        result.put("taskNo", taskNo);
        result.put("data", data);
        result.put("continueFlag", remaining > 0 ? "Y" : "N");
        return result;
    }

    /**
     * Acknowledges an incremental head task; false when the task is unknown.
     */
    public synchronized boolean acknowledgeHeads(String taxNo, String taskNo) {
        List<String> keys = pendingHeadTasks.remove(taskNo);
        if (keys == null) {
            return false;
        }
        deliveredHeads.computeIfAbsent(taxNo, k -> new ArrayList<>()).addAll(keys);
        return true;
    }

    /**
     * Registers a download application and gives its task number.
     */
    public synchronized String applyDownload(String taxNo, JSONObject criteria) {
        String taskNo = "DL" + UUID.randomUUID().toString().replace("-", "");
        JSONObject task = (JSONObject) criteria.clone();
        task.put("taxNo", taxNo);
        downloadTasks.put(taskNo, task);
        return taskNo;
    }

    /**
     * The criteria of a download application, or null when the task is unknown.
     */
    public synchronized JSONObject getDownloadTask(String taskNo) {
        JSONObject task = downloadTasks.get(taskNo);
        return task == null ? null : (JSONObject) task.clone();
    }

    /**
     * Marks the entry (入账) state of one of the buyer's invoices (invoiceCode/invoiceNo or
     * etaxInvoiceNo, entryMarkDate). The reply holds the invoice's number, its entry state and
     * result ("1" marked, "0" refused) with description.
     */
    public synchronized JSONObject markEntry(String taxNo, JSONObject request, String entryMarkStatus) {
        String invoiceNo = empty(request.getString("invoiceNo")) ? request.getString("etaxInvoiceNo") : request.getString("invoiceNo");
        JSONObject invoice = invoices.get(key(request.getString("invoiceCode"), invoiceNo));
        if (invoice == null && !empty(request.getString("etaxInvoiceNo"))) {
            invoice = invoices.get(key(null, request.getString("etaxInvoiceNo")));
        }
        String refused = null;
        if (invoice == null) {
            refused = "税局无此发票";
        } else if (!taxNo.equals(invoice.getString("buyerTaxNo"))) {
            refused = "发票购方不是本纳税人";
        } else if (empty(entryMarkStatus)) {
            refused = "入账状态不能为空";
        }
        JSONObject reply = new JSONObject();
        reply.put("invoiceCode", request.getString("invoiceCode"));
        reply.put("invoiceNo", invoiceNo);
        if (refused != null) {
            reply.put("result", "0");
            reply.put("description", refused);
            return reply;
        }
        invoice.put("entryMarkStatus", entryMarkStatus);
        invoice.put("entryMarkDate", request.getString("entryMarkDate"));
        reply.put("entryMarkStatus", entryMarkStatus);
        reply.put("result", "1");
        reply.put("description", "成功");
        return reply;
    }

    /** The buyer's e-tax account must log in by hand at its next login. */
    public synchronized void requireLogin(String taxNo) {
        manualLogins.add(taxNo);
    }

    /** Whether the buyer's login must go through the bureau's login page; the page then logs it in. */
    public synchronized boolean takeManualLogin(String taxNo) {
        return manualLogins.remove(taxNo);
    }

    /**
     * Keeps the result of an asynchronous request under a new batch number.
     */
    public synchronized String saveBatch(JSONObject result) {
        String batchNo = "B" + UUID.randomUUID().toString().replace("-", "");
        batches.put(batchNo, (JSONObject) result.clone());
        return batchNo;
    }

    public synchronized JSONObject getBatch(String batchNo) {
        JSONObject batch = batches.get(batchNo);
        return batch == null ? null : (JSONObject) batch.clone();
    }

    /**
     * The slice of the list for the page (pages start at 1).
     */
    public static JSONArray page(JSONArray list, int pageNo, int pageSize) {
        JSONArray page = new JSONArray();
        if (pageSize <= 0) {
            page.addAll(list);
            return page;
        }
        int from = Math.max(0, (Math.max(pageNo, 1) - 1) * pageSize);
        for (int i = from; i < list.size() && i < from + pageSize; i++) {
            page.add(list.get(i));
        }
        return page;
    }
}
