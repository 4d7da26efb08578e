/*
 * Drives the recorded-related forms through Launcher requests: the async task status page, the
 * auto-recorded task edit page and the tax recorded commit page. run returns the first step
 * without checking for an error, so the assertions on the view catch failures. Each test starts
 * from an emptied DataStore and reads the model, actions, returnData and closed flag of the view,
 * and for the commit also the saved invoice.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class RecordedFormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json)).getJSONArray("steps").getJSONObject(0);
    }

    @Test
    void asyncStatusShowsTheBatchAndReturnsTheLogPage() throws Exception {
        // The select_account row failed, and the log row shares its batch number. The click asks
        // for the log list.
        JSONObject view = run("{store:{rim_select_account:[{id:9011,batch_no:'PC9011',handle_status:'3',deduction_purpose:'1',select_result:'fail'}],"
                + "rim_select_log:[{id:9012,batch_no:'PC9011',description:'tax refused',tax_no:'9132X'}]},"
                + "form:'rim_latest_task_status',params:{idList:[9011]},events:[{event:'click',key:'goto_log_list'}]}").getJSONObject("view");
        // The model shows the log's description, found through the batch number.
        assertEquals("tax refused", view.getJSONObject("model").getString("description"));
        // returnData names the log layout form and the log id, and the page closes.
        assertEquals("{\"formId\":\"rim_select_log_layout2\",\"logId\":\"9012\"}", view.getJSONObject("returnData").toJSONString());
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void autoRecordedTaskEditKeepsTheMultiSelectAndFillsTheTaxNo() throws Exception {
        // Task 9031 starts at -1, the "unlimited" choice, with one userorg row. Box 01 is ticked,
        // box 04 is ticked, box 01 is unticked again, and then taxpayer_org on row 0 is set to org
        // 9021.
        JSONObject view = run("{store:{bdm_org:[{id:9021,name:'Org',epinfo:{id:9022,name:'Ent 9022',number:'91320000AR9022'}}],"
                + "rim_auto_recorded_task:[{id:9031,invoicetype:'-1',userorg:[{id:9032}]}]},form:'rim_auto_recorded_task',pkId:9031,events:["
                + "{event:'setValue',key:'invoicetype01',value:true},{event:'setValue',key:'invoicetype04',value:true},"
                + "{event:'setValue',key:'invoicetype01',value:false},{event:'setValue',key:'taxpayer_org',value:9021,row:0}]}").getJSONObject("view");
        JSONObject model = view.getJSONObject("model");
        // Only 04 remains, and the unlimited box is unticked.
        assertEquals("04", model.getString("invoicetype"));
        assertFalse(model.getBooleanValue("invoicetype000"));
        // The tax number is taken from the org's enterprise number.
        assertEquals("91320000AR9022", model.getJSONArray("userorg").getJSONObject(0).getString("taxpayer_tax_no"));
        // ticking "unlimited" again clears the other options
        model = run("{store:{rim_auto_recorded_task:[{id:9033,invoicetype:'04'}]},form:'rim_auto_recorded_task',pkId:9033,events:["
                + "{event:'setValue',key:'invoicetype000',value:true}]}").getJSONObject("view").getJSONObject("model");
        // Ticking unlimited sets invoicetype back to -1.
        assertEquals("-1", model.getString("invoicetype"));
        assertFalse(model.getBooleanValue("invoicetype04"));
    }

    @Test
    void taxRecordedCommitDerivesTimeAndPeriodAndMarksTheInvoices() throws Exception {
        // account_time falls before the invoice date, and account_date lies in the month after the
        // invoice month.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:9041,serial_no:'R9041',invoice_no:'9041',invoice_date:'2026-10-08 00:00:00'}]},"
                + "form:'rim_tax_recorded_commit',params:{operateType:'recorded',invoices:[{id:9041,invoice_no:'9041',serial_no:'R9041',buyer_tax_no:'91320000RC9041',"
                + "invoice_type:961640097369875456,invoice_date:'2026-10-08',account_time:'2026-09-30 10:00:00',account_date:'2026-11-03'}]},"
                + "events:[{event:'click',key:'btnok'}]}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        JSONObject row = view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0);
        // the account time lies before the invoice date, so today counts; the account month is kept
        assertEquals(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()), row.getString("tax_recorded_time"));
        // The period is the first day of account_date's month.
        assertEquals("2026-11-01 00:00:00", row.getString("tax_recorded_period"));
        assertEquals("02", row.getString("tax_recorded_purpose"));
        // returnData is keyed by buyer tax number; each entry lists its invoices with the period
        // written as year and month.
        JSONObject invoice = view.getJSONObject("returnData").getJSONObject("91320000RC9041").getJSONArray("invoices").getJSONObject(0);
        assertEquals("202611", invoice.getString("taxRecordedPeriod"));
        // The stored invoice is marked with status 01.
        assertEquals("01", out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getString("tax_recorded_status"));
    }

    @Test
    void taxRecordedCommitRefusesAPeriodBeforeTheInvoiceMonth() throws Exception {
        // The row starts with a valid time and period, and the event sets a period one month
        // before the invoice month.
        JSONObject view = run("{store:{rim_invoice:[{id:9042,serial_no:'R9042',invoice_no:'9042',invoice_date:'2026-10-08 00:00:00'}]},"
                + "form:'rim_tax_recorded_commit',params:{operateType:'recorded',invoices:[{id:9042,invoice_no:'9042',invoice_date:'2026-10-08',"
                + "tax_recorded_time:'2026-10-09',tax_recorded_period:'2026-10-01'}]},"
                + "events:[{event:'setValue',key:'tax_recorded_period',value:'2026-09-01',row:0}]}").getJSONObject("view");
        // The first action is the tip that the tax recorded period is earlier than the invoice
        // month.
        assertEquals("当前设置的税局入账属期小于发票的开票月份", view.getJSONArray("actions").getJSONObject(0).getString("value"));
        // The rejected value is reverted to the row's previous period.
        assertEquals("2026-10-01 00:00:00", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("tax_recorded_period"));
        // nothing to commit: a tip, and the page stays open
        view = run("{form:'rim_tax_recorded_commit',params:{operateType:'recorded'},events:[{event:'click',key:'btnok'}]}").getJSONObject("view");
        // With no invoices passed in, the first action is the tip that there is no data to commit.
        assertEquals("没有需要提交入账的数据，请确认是否有勾选数据", view.getJSONArray("actions").getJSONObject(0).getString("value"));
        // The page is not closed, so the user can select rows and try again.
        assertFalse(view.getBooleanValue("closed"));
    }
}
