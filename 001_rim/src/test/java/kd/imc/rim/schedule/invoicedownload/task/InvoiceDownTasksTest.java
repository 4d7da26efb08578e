/*
 * Exercises the invoice download scheduled tasks end to end through Launcher requests. Deal tasks
 * turn stored rim_down_input rows into purchase or sales invoices, and the schedule updater sets
 * plans. Download tasks fetch invoices from the TaxAuthority stub over several channels, and the
 * tests vary authtype ('5', '4', '3') along with the stub they run. Invoices are recorded in the
 * stub's book first; then a store built from DOWN_INIT seeds the enterprise and its download
 * config. A request runs either one task or a steps chain such as permit then download, in which a
 * later step sees the rows an earlier one saved.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import stubs.server.LqServer;
import stubs.server.TaxAuthority;

class InvoiceDownTasksTest {

    /**
     * Backslash-escaped JSON of one invoice, meant to sit inside a double-quoted value of a parsed
     * request. All three %s take the same id, so id 9201 gives invoice number '09201', buyer
     * 91320000TT9201 and seller 91110000SS9201; amount 100 plus tax 13 gives the total of 113.
     */
    private static final String INVOICE = "{\\\"invoiceCode\\\":\\\"3200191130\\\",\\\"invoiceNo\\\":\\\"0%s\\\",\\\"invoiceDate\\\":\\\"2026-11-02\\\","
            + "\\\"buyerTaxNo\\\":\\\"91320000TT%s\\\",\\\"buyerName\\\":\\\"Buyer\\\",\\\"salerTaxNo\\\":\\\"91110000SS%s\\\",\\\"salerName\\\":\\\"Seller\\\","
            + "\\\"invoiceAmount\\\":100,\\\"totalTaxAmount\\\":13,\\\"totalAmount\\\":113,\\\"invoiceStatus\\\":\\\"0\\\"}";

    @BeforeEach
    void clear() {
        DataStore.get().clear();
        // A cached config would outlive the cleared store, so it is removed together with it.
        CacheHelper.remove("rim_imc_config_sch");
    }

    /**
     * Both %s take the tax number. It seeds an enterprise with authtype '5' and an enabled
     * download config for invoice type '26' with a fixed begin time, assigned to taxpayer org 1.
     * Tests switch channels by string-replacing authtype, invoice type and output_download.
     */
    private static final String DOWN_INIT = "bdm_enterprise_baseinfo:[{id:9121,number:'%s',authtype:'5'}],"
            + "rim_down_init:[{id:9122,usestate:true,invoice_type:'26',output_download:'4',begin:'2026-11-01 00:00:00',"
            + "userorg:[{id:9123,taxpayer_org:1,taxpayer_tax_no:'%s'}]}]";

    /**
     * Records a type '26' invoice for the buyer at the stub authority, with amount 200 and tax 26,
     * so every download built from it totals 226.
     */
    private static void record(String invoiceNo, String buyerTaxNo, Date date) {
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'" + invoiceNo + "',invoiceType:'26',invoiceDate:'"
                + new SimpleDateFormat("yyyy-MM-dd").format(date) + "',invoiceAmount:'200',totalTaxAmount:'26',buyerTaxNo:'" + buyerTaxNo
                + "',buyerName:'Buyer',salerTaxNo:'91110000SS9131',salerName:'Seller'}"));
    }

    /**
     * Seeds one rim_down_input row with sync_status '2' and data_type '3', carrying INVOICE
     * formatted with the id, and runs the named deal task; the input test passes inout '1' and the
     * output test passes '2'.
     */
    private static JSONObject runDeal(String task, long id, String inout) throws Exception {
        String invoice = String.format(INVOICE, id, id, id);
        return Launcher.runRequest(JSON.parseObject("{store:{rim_down_input:[{id:" + id + ",serial_no:'D" + id + "',sync_status:'2',inout:'"
                + inout + "',data_type:'3',org:1,invoice_type:961640097369875456,invoice_json_tag:\"" + invoice + "\"}]},task:'" + task + "'}"));
    }

    @Test
    void inputDealSavesTheDownloadedInvoice() throws Exception {
        JSONObject saved = runDeal("InputInvoiceDownDealTask", 9201, "1").getJSONObject("saved");
        JSONObject invoice = saved.getJSONArray("rim_invoice").getJSONObject(0);
        assertEquals("09201", invoice.getString("invoice_no"));
        assertEquals(113, invoice.getIntValue("total_amount"));
        // One rim_inv_special row is saved alongside the invoice, and the download row moves from
        // sync_status '2' to '1'.
        assertEquals(1, saved.getJSONArray("rim_inv_special").size());
        assertEquals("1", saved.getJSONArray("rim_down_input").getJSONObject(0).getString("sync_status"));
    }

    @Test
    void outputDealHandsTheInvoiceToTheSalesApp() throws Exception {
        JSONObject saved = runDeal("OutputInvoiceDownDealTask", 9301, "2").getJSONObject("saved");
        JSONObject sales = saved.getJSONArray("sim_vatinvoice").getJSONObject(0);
        assertEquals("09301", sales.getString("invoiceno"));
        // The seller tax number is built from the id (91110000SS plus 9301), which ties the sales
        // row to this download.
        assertEquals("91110000SS9301", sales.getString("salertaxno"));
        assertEquals("1", saved.getJSONArray("rim_down_input").getJSONObject(0).getString("sync_status"));
    }

    @Test
    void updateDownSchSetsARandomPlanOnEnabledSchedules() throws Exception {
        // updatedown_task_ids lists extra schedule ids. Of the four schedules, only the three with
        // status '1' are saved, so the disabled SCH9803 is skipped even though it is listed.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "invsm_param_configuration:[{id:9801,config_type:'sch',config_key:'updatedown_task_ids',config_value:'SCH9802,SCH9803'}],"
                + "sch_schedule:[{id:'1S6G0Z10TJOW',status:'1',name:'down'},{id:'SCH9802',status:'1',name:'extra'},"
                + "{id:'SCH9803',status:'0',name:'off'},{id:'22Y3IQ+4Q01D',status:'1',name:'deduct'}]},task:'UpdateDownSchTask'}"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("sch_schedule");
        assertEquals(3, saved.size());
        for (Object row : saved) {
            JSONObject schedule = (JSONObject) row;
            // The schedule named deduct gets a step of 5 minutes and the others 10; the seconds
            // and the start minute vary, hence \d+ in the pattern.
            String minutes = "deduct".equals(schedule.getString("name")) ? "5" : "10";
            // The plan is passed as the failure message, so a mismatch shows the cron text.
            assertTrue(schedule.getString("plan").matches("\\d+ \\d+/" + minutes + " \\* \\* \\* \\?"), schedule.getString("plan"));
            assertEquals("def", schedule.getString("repeatmode"));
        }
    }

    @Test
    void permitApplicationThenDownloadFetchesTheUnselectedInvoices() throws Exception {
        LqServer lq = LqServer.start(0);
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            String taxNo = "91320000DL9124";
            // the permit asks for the month two before the current tax period
            Date month = new SimpleDateFormat("yyyyMM").parse(TaxAuthority.get().getTaxPeriod(taxNo));
            // For any month lengths, 55 days back from the first of period month M lands between
            // day 5 and day 8 of month M-2.
            record("26320000000091241", taxNo, new Date(month.getTime() - 55L * 24 * 3600 * 1000));
            JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{" + String.format(DOWN_INIT, taxNo, taxNo) + "},"
                    + "steps:[{task:'SynchPermitTask'},{task:'InputDownloadTask'}]}"));
            JSONObject saved = out.getJSONObject("saved");
            // Permit plus download leave three download logs; the first one's gov_status is pinned
            // at '8'.
            assertEquals(3, saved.getJSONArray("rim_down_log").size());
            assertEquals("8", saved.getJSONArray("rim_down_log").getJSONObject(0).getString("gov_status"));
            // The one invoice becomes one input row, keyed by its number and left at sync_status
            // '2' for a deal task.
            JSONArray inputs = saved.getJSONArray("rim_down_input");
            assertEquals(1, inputs.size());
            assertEquals("26320000000091241", inputs.getJSONObject(0).getString("serial_no"));
            assertEquals("2", inputs.getJSONObject(0).getString("sync_status"));
            JSONObject account = saved.getJSONArray("rim_down_account").getJSONObject(0);
            // account::toString is a message supplier, so the row is printed only when the
            // assertion fails.
            assertEquals(200, account.getIntValue("invoice_amount"), account::toString);
            assertEquals(26, account.getIntValue("tax_amount"), account::toString);
        } finally {
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }

    @Test
    void lqIncrementDownloadsYesterdaysInvoicesForTheDeal() throws Exception {
        String taxNo = "91320000DL9125";
        // Dated one day back, inside the look-back window of the increment task.
        record("26320000000091251", taxNo, new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        JSONObject saved = Launcher.runRequest(JSON.parseObject("{store:{" + String.format(DOWN_INIT, taxNo, taxNo) + "},"
                + "steps:[{task:'LqIncrementInvoiceDownTask'},{task:'InputInvoiceDownDealTask'}]}")).getJSONObject("saved");
        // Because the deal task runs after the increment task, the saved input row becomes an
        // invoice: the total of 226 is the 200 plus 26 given to record.
        JSONObject invoice = saved.getJSONArray("rim_invoice").getJSONObject(0);
        assertEquals("26320000000091251", invoice.getString("invoice_no"));
        assertEquals("乐企下载", invoice.getString("resource"));
        assertEquals(226, invoice.getIntValue("total_amount"));
        // one log per day looked back (four by default), the day with the invoice counts it
        assertEquals(4, saved.getJSONArray("rim_down_log").size());
        assertEquals(1, saved.getJSONArray("rim_down_log").getJSONObject(0).getIntValue("total_num"));
    }

    @Test
    void lqIncrementFetchesTheFirstPackageOfTheDayAfterADayOfTwoPackages() throws Exception {
        String taxNo = "91320000DL9128";
        // yesterday fills two packages of 100, the day before holds one invoice
        for (int i = 0; i < 101; i++) {
            record(String.format("2632000000009128%04d", i), taxNo, new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        }
        // This invoice from the day before is found among the inputs only if the day of two
        // packages did not stop the task before the next day's first package.
        record("26320000000091289999", taxNo, new Date(System.currentTimeMillis() - 48L * 3600 * 1000));
        JSONArray inputs = Launcher.runRequest(JSON.parseObject("{store:{" + String.format(DOWN_INIT, taxNo, taxNo) + "},"
                + "task:'LqIncrementInvoiceDownTask'}")).getJSONObject("saved").getJSONArray("rim_down_input");
        // 102 is the 101 from yesterday plus this one.
        assertEquals(102, inputs.size());
        assertTrue(inputs.stream().anyMatch(input -> "26320000000091289999".equals(((JSONObject) input).getString("serial_no"))));
    }

    @Test
    void rpaDownloadNeedsAnAccountOfTheTaxNo() throws Exception {
        // The log has gov_status '6', but no bdm_einvoice_account row exists for its tax number,
        // so the task writes a description naming that number.
        JSONObject log = Launcher.runRequest(JSON.parseObject("{store:{rim_down_log:[{id:9141,tax_no:'91320000RP9141',gov_status:'6',batch_no:'B9141'}]},"
                + "task:'InputDownloadByRpaClientTask'}")).getJSONObject("saved").getJSONArray("rim_down_log").getJSONObject(0);
        assertEquals("税号:[91320000RP9141]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", log.getString("description"));
    }

    /** The e-tax bureau's channel (dkType 4): the permit applies the full download at the invoice cloud, the RPA task fetches it. */
    @Test
    void rpaPermitThenDownloadFetchesTheInvoicesOfTheMonth() throws Exception {
        String taxNo = "91320000RP9142";
        // Drops the cached entry under that key, so nothing left from an earlier run is read.
        kd.imc.rim.common.utils.ImcConfigUtil.removeCache("dim_imc_config_fpy");
        // servers registers a client with the invoice cloud stub using the same id, secret and key
        // that the bdm_einvoice_account row stores; books records today's invoice at the
        // authority.
        JSONObject saved = Launcher.runRequest(JSON.parseObject("{servers:{InvoiceCloudServer:[{registerClient:['rp-cid','rp-sec','rp0123456789abcd']}]},"
                + "books:[{recordInvoice:[{invoiceCode:'',invoiceNo:'26320000000091420001',invoiceType:'26',invoiceDate:'"
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "',invoiceAmount:'200',totalTaxAmount:'26',buyerTaxNo:'" + taxNo
                + "',buyerName:'Buyer',salerTaxNo:'91110000SS9142',salerName:'Seller'}]}],store:{"
                + String.format(DOWN_INIT, taxNo, taxNo).replace("'5'", "'4'").replace("download:'4'", "download:'1'")
                + ",bdm_einvoice_account:[{id:9143,taxno:'" + taxNo + "',clientid:'rp-cid',clientsecret:'rp-sec',encryptkey:'rp0123456789abcd',"
                + "entryentity:[{account:'13800000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}]},"
                + "steps:[{task:'SynchPermitTask'},{task:'InputDownloadByRpaClientTask'}]}")).getJSONObject("saved");
        JSONObject input = saved.getJSONArray("rim_down_input").getJSONObject(0);
        assertEquals("26320000000091420001", input.getString("serial_no"));
        // The input row keeps the downloaded invoice as JSON, whose totalAmount is 200 plus 26.
        assertEquals(226, JSON.parseObject(input.getString("invoice_json_tag")).getIntValue("totalAmount"));
        // Any log, not necessarily the first, may be the one that counts the single invoice.
        assertTrue(saved.getJSONArray("rim_down_log").stream().anyMatch(log -> ((JSONObject) log).getIntValue("total_num") == 1));
    }

    @Test
    void tableHeadDownloadTakesTheSelectedInvoicesOfThePeriod() throws Exception {
        LqServer lq = LqServer.start(0);
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            String taxNo = "91320000DL9126";
            record("26320000000091261", taxNo, new Date());
            // Marks the recorded invoice as selected at the authority with an effective tax of 26
            // before the task runs.
            TaxAuthority.get().select(taxNo, JSON.parseObject("{invoiceCode:'',invoiceNo:'26320000000091261',effectiveTaxAmount:'26'}"), "1", "1");
            JSONObject saved = Launcher.runRequest(JSON.parseObject("{store:{" + String.format(DOWN_INIT, taxNo, taxNo) + "},"
                    + "task:'TableHeadDownloadTask'}")).getJSONObject("saved");
            JSONObject head = saved.getJSONArray("rim_down_input").getJSONObject(0);
            // The head row has data_type '1', where the deal tests seed '3'.
            assertEquals("1", head.getString("data_type"));
            JSONObject invoice = JSON.parseObject(head.getString("invoice_json_tag"));
            assertEquals("26320000000091261", invoice.getString("invoiceNo"));
            // The authenticateFlag '1' and the stub's current taxPeriod show that the selection
            // made above was carried into the row.
            assertEquals("1", invoice.getString("authenticateFlag"));
            assertEquals(TaxAuthority.get().getTaxPeriod(taxNo), invoice.getString("taxPeriod"));
            // The log is tagged sync_type '4', and the ledger row takes the effective tax of 26
            // passed to select.
            assertEquals("4", saved.getJSONArray("rim_down_log").getJSONObject(0).getString("sync_type"));
            assertEquals(26, saved.getJSONArray("rim_down_account").getJSONObject(0).getIntValue("effective_tax_amount"));
        } finally {
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }

    /** The Aisino platform's channel (dkType 3): the download task fetches the invoices of the permitted month. */
    @Test
    void aisinoDownloadFetchesTheInvoicesOfThePermit() throws Exception {
        // Starts the stub on a free port and registers the key and secret that the
        // invsm_param_configuration rows below hand to the task.
        stubs.server.AisinoServer aisino = stubs.server.AisinoServer.start(0).registerApp("ais-key", "ais-secret");
        try {
            String taxNo = "91320000DL9127";
            // the platform is asked for yesterday's special VAT invoices
            TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'3200191130',invoiceNo:'09127',invoiceType:'4',invoiceDate:'" + new SimpleDateFormat(
                    "yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)) + "',invoiceAmount:'200',totalTaxAmount:'26',buyerTaxNo:'"
                    + taxNo + "',salerTaxNo:'91110000SS9127',salerName:'Seller'}"));
            // The rim_deduction config is cached, so it is dropped before the run to make the
            // seeded url and credentials take effect, and dropped again in finally so this stub's
            // port does not reach later tests.
            kd.imc.rim.common.utils.ImcConfigUtil.removeCache("rim_deduction");
            String cfg = "{config_type:'rim_deduction',config_key:'%s',config_value:'%s'}";
            // The template switches to authtype '3', invoice type '4' and output_download '1';
            // three rim_deduction rows supply the stub's url and the registered key and secret.
            JSONObject saved = Launcher.runRequest(JSON.parseObject("{store:{" + String.format(DOWN_INIT, taxNo, taxNo).replace("'5'", "'3'").replace("'26'", "'4'").replace("download:'4'", "download:'1'")
                    + ",invsm_param_configuration:[" + String.format(cfg, "aisino_url", "http://127.0.0.1:" + aisino.getPort()) + ","
                    + String.format(cfg, "aisino_appkey", "ais-key") + "," + String.format(cfg, "aisino_appsecret", "ais-secret") + "]},"
                    + "steps:[{task:'SynchPermitTask'},{task:'InputDownloadTask'}]}")).getJSONObject("saved");
            JSONObject input = saved.getJSONArray("rim_down_input").getJSONObject(0);
            // With an invoice code present, the serial number is the code and the number joined by
            // a hyphen.
            assertEquals("3200191130-09127", input.getString("serial_no"));
            assertEquals(226, JSON.parseObject(input.getString("invoice_json_tag")).getIntValue("totalAmount"));
            assertEquals(1, saved.getJSONArray("rim_down_log").getJSONObject(0).getIntValue("total_num"));
        } finally {
            kd.imc.rim.common.utils.ImcConfigUtil.removeCache("rim_deduction");
            aisino.stop();
        }
    }
}
