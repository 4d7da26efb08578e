/*
 * Runs the invoice warning task against small stores and checks the warning totals and per-invoice
 * details it saves. Warnings run only when the rim_config invoice_warn switch is stored as '1'.
 * The cached config is removed before each test, so a test's switch and rules are read from its
 * own store. Tests cover large amounts, age at collection and reimbursement past the next-year
 * month rule.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;

class InvoiceWarningTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
        // Without this removal a cached switch from an earlier test could turn warnings on or off
        // regardless of this test's store.
        CacheHelper.remove("rim_imc_config_rim_config");
    }

    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    @Test
    void countsLargeInvoicesPerOrg() throws Exception {
        // Two invoices of org 9110 sit on either side of the large-amount line: 150000 counts,
        // 99999 does not.
        JSONObject out = run("{store:{invsm_param_configuration:[{id:9101,config_type:'rim_config',config_key:'invoice_warn',config_value:'1'}],"
                + "rim_invoice:[{id:9111,org:9110,serial_no:'W1',total_amount:150000,delete:'1',invoice_type:961640097369875456,check_status:'1'},"
                + "{id:9112,org:9110,serial_no:'W2',total_amount:99999,delete:'1',invoice_type:961640097369875456,check_status:'1'}]},"
                + "task:'InvoiceWarningTask'}");
        JSONObject saved = out.getJSONObject("saved");
        // Keys join data_type and data_period, e.g. big_amount_num with period 1 gives
        // big_amount_num1; a duplicate key keeps the later row.
        Map<String, JSONObject> data = saved.getJSONArray("rim_inv_warning_data").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(r -> r.getString("data_type") + r.getString("data_period"), Function.identity(), (a, b) -> b));
        // One large invoice gives a count of 1 and a sum of 150000, and only W1 gets a detail row,
        // with warning type 21.
        assertEquals(1, data.get("big_amount_num1").getIntValue("data_value"));
        assertEquals(150000, data.get("big_amount_sum1").getIntValue("data_value"));
        JSONArray details = saved.getJSONArray("rim_inv_warning_detail");
        assertEquals(1, details.size());
        assertEquals("W1", details.getJSONObject(0).getString("serial_no"));
        assertEquals("21", details.getJSONObject(0).getString("warning_type"));
    }

    @Test
    void doesNothingWhenWarningIsOff() throws Exception {
        // No config row is stored, so the switch is off; the task still reports executed but saves
        // nothing.
        JSONObject out = run("{store:{rim_invoice:[{id:9121,org:9110,serial_no:'W3',total_amount:150000,delete:'1',check_status:'1'}]},"
                + "task:'InvoiceWarningTask'}");
        assertEquals("executed", out.getJSONArray("steps").getJSONObject(0).getString("result"));
        assertEquals(0, out.getJSONObject("saved").size());
    }

    /** An invoice collected more than 60 (90) days after its date is aged: warning types 6 and 7. */
    @Test
    void agesInvoicesByTheDaysFromInvoiceDateToCollection() throws Exception {
        // Every aged invoice shares one invoice date and differs only in collection time and
        // expense status, so the day gap alone decides the warning.
        String aged = "{id:%s,serial_no:'WA%<s',org:9130,invoice_date:'2026-01-01',createtime:'%s',delete:'1',expense_status:'%s',check_status:'1'}";
        JSONObject saved = run("{store:{invsm_param_configuration:[{id:9101,config_type:'rim_config',config_key:'invoice_warn',config_value:'1'}],"
                + "rim_invoice:[" + String.format(aged, 9131, "2026-03-05", "1") + "," + String.format(aged, 9132, "2026-04-15", "30") + ","
                + String.format(aged, 9133, "2026-02-20", "1") + "," + String.format(aged, 9134, "2026-06-01", "65") + "]},"
                + "task:'InvoiceWarningTask'}").getJSONObject("saved");
        // Details are keyed as serial/warning type and filtered to the WA91 serials so rows from
        // other warning kinds are ignored.
        Map<String, String> details = saved.getJSONArray("rim_inv_warning_detail").stream().map(JSONObject.class::cast)
                .filter(r -> r.getString("serial_no").startsWith("WA91"))
                .collect(Collectors.toMap(r -> r.getString("serial_no") + "/" + r.getString("warning_type"), r -> r.getString("detail_period")));
        // Gaps of 63 and 104 days exceed 60, and only 104 also exceeds 90; the 50-day invoice gets
        // none, and the 151-day one with expense status 65 gets none either.
        assertEquals(Map.of("WA9131/6", "1", "WA9132/6", "1", "WA9132/7", "1"), details);
    }

    /** With the next-year month rule, an invoice reimbursed after that month of the year after its date is overdue. */
    @Test
    void countsInvoicesReimbursedPastTheNextYearMonth() throws Exception {
        // The verify rule sets a 400-day deadline plus the next-year month rule with month 3; the
        // invoice is reimbursed 212 days after its date, well inside 400 days, so only the month
        // rule can make it overdue.
        JSONObject saved = run("{store:{invsm_param_configuration:[{id:9101,config_type:'rim_config',config_key:'invoice_warn',config_value:'1'}],"
                + "rim_verify:[{id:9151,scope:'1',status:'1',base_config:'{\\'deadline_date\\':\\'400\\',\\'expense_next_year\\':\\'1\\',\\'next_year_month\\':\\'3\\'}'}],"
                + "rim_invoice:[{id:9152,serial_no:'WY9152',org:9150,invoice_date:'2024-11-01',expense_time:'2025-06-01',createtime:'2024-11-02',"
                + "total_amount:100,delete:'1',expense_status:'30',check_status:'1'}]},task:'InvoiceWarningTask'}").getJSONObject("saved");
        // Reimbursed in June of the year after its date, past month 3, the invoice counts once in
        // beyond_expense_date for period 1.
        assertEquals(1, saved.getJSONArray("rim_inv_warning_data").stream().map(JSONObject.class::cast)
                .filter(r -> "beyond_expense_date".equals(r.getString("data_type")) && "1".equals(r.getString("data_period")))
                .findFirst().get().getIntValue("data_value"));
    }
}
