/*
 * Exercises the fpdk web API by sending messages through Launcher.runRequest. Each data object
 * carries the per-test tax number. Tests check the result's errorCode and data, rim_invoice and
 * rim_select_log rows, and invoice state held by TaxAuthority. Every test starts from a cleared
 * store holding the cloud configuration, org 100000 and a buyer on authtype 2; some re-seed
 * enterprise 7101 to switch to authtype 3, 4, 5 or 6 and start the matching local server. Invoices
 * are recorded both at TaxAuthority and in rim_invoice, so select, statistics, download and
 * recording calls find them on both sides.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import stubs.server.AisinoServer;
import stubs.server.BwServer;
import stubs.server.InvoiceCloudServer;
import stubs.server.LqServer;
import stubs.server.TaxAuthority;

/** The deduction message API (web API "fpdk") on the certificate channel (dkType 2) and the e-tax bureau (4). */
class FpdkMessageReceivePluginTest {

    /**
     * Same scheme as the deduction forms test, with a TD prefix: the start is millis modulo 90000
     * plus 10000, so a remainder of 500 first gives 91440300TD10501X.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 90000) + 10000);
    /**
     * Started once per class; seed reads its port for the url configuration.
     */
    private static InvoiceCloudServer cloud;
    private String tax;
    /**
     * Buyer's current period (yyyyMM) at TaxAuthority, read in seed after tax is set.
     */
    private String period;
    /**
     * First day of period as yyyy-MM-dd. For example, 202601 gives 2026-01-01. It is used as the
     * invoice date and in sel.
     */
    private String day;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = InvoiceCloudServer.start(0).registerClient("tded-cid", "tded-sec", "tded0123456789ab");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void seed() throws Exception {
        // Clears the store so invoices, logs and enterprise overrides from earlier tests are gone.
        DataStore.get().clear();
        // The configuration cache and the token and org tax-info entries for org 100000 are
        // dropped so they are not carried over from an earlier test's tax number or port.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        CacheHelper.remove("cache_org_taxinfo100000");
        // Must come before getTaxPeriod, which is asked for this tax number's period.
        tax = "91440300TD" + SEQ.incrementAndGet() + "X";
        period = TaxAuthority.get().getTaxPeriod(tax);
        day = period.substring(0, 4) + "-" + period.substring(4) + "-01";
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // Seeds configuration, enterprise 7101 on authtype 2 and bdm_org 100000 linked to it. The
        // empty step list means nothing else runs.
        Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:["
                + String.format(cfg, "url", "http://127.0.0.1:" + cloud.getPort()) + "," + String.format(cfg, "clientid", "tded-cid") + ","
                + String.format(cfg, "clientsecret", "tded-sec") + "," + String.format(cfg, "encryptkey", "tded0123456789ab") + ","
                + String.format(cfg, "type", "1") + "],bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',name:'Buyer',authtype:'2',org_id:100000}],"
                + "bdm_org:[{id:100000,number:'ORG1',longnumber:'ORG1',epinfo:7101}]},steps:[]}"));
    }

    /** An invoice on record at the tax authority and in rim_invoice (id, number, amount). */
    private void invoice(long id, String no, int amount) throws Exception {
        // Tax is amount / 10 in integer division: 100 gives 10, 200 gives 20, 300 gives 30. This
        // is why the statistics assertions expect those sums.
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'044039990711',invoiceNo:'" + no + "',invoiceType:'4',invoiceDate:'" + day
                + "',invoiceAmount:'" + amount + "',totalTaxAmount:'" + amount / 10 + "',buyerTaxNo:'" + tax + "',salerTaxNo:'91440300SELL0001X'}"));
        // The local copy starts unselected (authenticate_flag 0), with serial S plus the number
        // and the tax amounts equal to amount / 10.
        Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:" + id + ",serial_no:'S" + no + "',invoice_type:961640097369875456,"
                + "invoice_code:'044039990711',invoice_no:'" + no + "',invoice_date:'" + day + "',invoice_amount:" + amount + ",total_tax_amount:"
                + amount / 10 + ",tax_amount:" + amount / 10 + ",effective_tax_amount:" + amount / 10 + ",authenticate_flag:'0',invoice_status:'0',delete:'1',"
                + "tenant_no:' ',buyer_tax_no:'" + tax + "',org:100000}]},steps:[]}"));
    }

    private String sel(String no) {
        // Invoice entry for select messages. Its serialNo matches the serial_no that invoice()
        // stores, and its date is the period's first day.
        return "{invoiceCode:'044039990711',invoiceNo:'" + no + "',invoiceDate:'" + day + "',invoiceType:'4',serialNo:'S" + no + "'}";
    }

    /** Sends one deduction message; gives back the API result (or the launcher's error). */
    private JSONObject send(String type, String data) throws Exception {
        // messageId is always m1. Extra fields follow taxNo after a comma only when data is
        // non-empty, so send("taxLogin", "") sends data {taxNo:'...'} alone.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{webapi:'fpdk',params:{messageId:'m1',messageType:'" + type
                + "',data:{taxNo:'" + tax + "'" + (data.isEmpty() ? "" : "," + data) + "}}}"));
        JSONObject step = out.getJSONArray("steps").getJSONObject(0);
        // When the launcher put no result on the step, the step itself is returned, so errorCode
        // reads from it; for a launcher error that lookup can be null.
        return step.containsKey("result") ? step.getJSONObject("result") : step;
    }

    private static JSONObject ok(JSONObject result) {
        // Fails with the whole result as the message unless errorCode is 0000.
        assertEquals("0000", result.getString("errorCode"), result.toJSONString());
        // Answers an empty object when data is missing or not an object, so callers can chain
        // getters without a null check.
        return result.get("data") instanceof JSONObject ? result.getJSONObject("data") : new JSONObject();
    }

    private static String flag(long id) {
        DynamicObject row = DataStore.get().loadRow("rim_invoice", id);
        // null when the row does not exist, so a deleted row fails an equality check instead of
        // throwing.
        return row == null ? null : row.getString("authenticate_flag");
    }

    private static String taskNoOfLog(String operateType) {
        // Returns the task_no of the first log with the given operate_type, or null if there is
        // none. Operate type 7 is written by statisticCreate and 8 by statisticConfirm in the
        // tests below.
        for (DynamicObject log : DataStore.get().load("rim_select_log", new QFilter[]{new QFilter("operate_type", "=", operateType)}, null, 0)) {
            return log.getString("task_no");
        }
        return null;
    }

    @Test
    void taxLogin() throws Exception {
        // skssq in the answer must equal the period TaxAuthority holds for the tax number.
        assertEquals(period, ok(send("taxLogin", "")).getString("skssq"));
    }

    @Test
    void taxperiodQuery() throws Exception {
        JSONObject data = ok(send("taxperiodQuery", ""));
        assertEquals(period, data.getString("skssq"));
        assertEquals("0", data.getString("zt"));
    }

    @Test
    void statisticQuery() throws Exception {
        JSONObject data = ok(send("statisticQuery", ""));
        assertEquals(period, data.getString("skssq"));
        // 01 before any table is created. Elsewhere create gives 02 and confirm gives 05.
        assertEquals("01", data.getJSONObject("statistic").getString("createTjbbStatus"));
    }

    /** The select reaches the channel's replacement and the invoice comes back selected. */
    @Test
    void invoiceSelect() throws Exception {
        invoice(7201, "71000001", 100);
        // Selects with purpose 1. The success list carries the period the selection fell into.
        JSONObject data = ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000001") + "]"));
        assertEquals(period, data.getJSONArray("success").getJSONObject(0).getString("taxPeriod"));
        // Checks both sides: TaxAuthority's copy and local row 7201 are now selected.
        assertEquals("1", TaxAuthority.get().findInvoice("044039990711", "71000001").getString("authenticateFlag"));
        assertEquals("1", flag(7201));
        assertEquals("1", DataStore.get().loadRow("rim_invoice", 7201L).getString("deduction_purpose"));
    }

    /** A release sets each invoice's detail row back to that invoice's own preset purpose. */
    @Test
    void invoiceReleaseKeepsEachPresetPurpose() throws Exception {
        invoice(7251, "71000051", 100);
        invoice(7252, "71000052", 200);
        // rim_inv_special rows linked to the two invoices through serial_no S71000051 and
        // S71000052.
        Launcher.runRequest(JSON.parseObject("{store:{rim_inv_special:[{id:7253,serial_no:'S71000051',tenant_no:' '},"
                + "{id:7254,serial_no:'S71000052',tenant_no:' '}]},steps:[]}"));
        for (long id : new long[]{7251, 7252}) {
            DynamicObject row = DataStore.get().loadRow("rim_invoice", id);
            // 7251 gets preset purpose 1 and 7252 gets 2, so the release below can show that each
            // row returns to its own preset.
            row.set("preset_deduction_purpose", id == 7251 ? "1" : "2");
            DataStore.get().save(new DynamicObject[]{row});
        }
        String invoices = "invoices:[" + sel("71000051") + "," + sel("71000052") + "]";
        // Selecting first and then releasing (authenticateFlag 0) with purpose 1 for both must
        // still leave 7254 at its preset 2.
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1'," + invoices));
        ok(send("invoiceSelect", "authenticateFlag:'0',deductionPurpose:'1'," + invoices));
        assertEquals("1", DataStore.get().loadRow("rim_inv_special", 7253L).getString("deduction_purpose"));
        assertEquals("2", DataStore.get().loadRow("rim_inv_special", 7254L).getString("deduction_purpose"));
    }

    /** The tax number deducts on the Aisino channel (dkType 3), through the platform's replacement. */
    private AisinoServer onAisino() throws Exception {
        // Starts an AisinoServer on a free port with its app key and secret.
        AisinoServer aisino = AisinoServer.start(0).registerApp("tded-ais", "tded-ais-sec");
        // Dropped so the rim_deduction configuration written below, with this server's port, is
        // the one read. The caller must stop the server and drop the cache again in a finally
        // block.
        ImcConfigUtil.removeCache("rim_deduction");
        String cfg = "{config_type:'rim_deduction',config_key:'%s',config_value:'%s'}";
        // Re-seeds enterprise 7101 with authtype 3 and the url, appkey and appsecret of the server
        // just started.
        Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',authtype:'3',org_id:100000}],"
                + "invsm_param_configuration:[" + String.format(cfg, "aisino_url", "http://127.0.0.1:" + aisino.getPort()) + ","
                + String.format(cfg, "aisino_appkey", "tded-ais") + "," + String.format(cfg, "aisino_appsecret", "tded-ais-sec") + "]},steps:[]}"));
        return aisino;
    }

    /** The Aisino channel (dkType 3) selects at the tax authority through the platform's replacement. */
    @Test
    void invoiceSelectOnAisino() throws Exception {
        AisinoServer aisino = onAisino();
        try {
            invoice(7331, "71000131", 100);
            JSONObject data = ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000131") + "]"));
            assertEquals(period, data.getJSONArray("success").getJSONObject(0).getString("taxPeriod"));
            assertEquals("1", TaxAuthority.get().findInvoice("044039990711", "71000131").getString("authenticateFlag"));
            assertEquals("1", flag(7331));
        } finally {
            // Removes the cached configuration pointing at this server's port before the server
            // stops, so a later test does not reuse it.
            ImcConfigUtil.removeCache("rim_deduction");
            aisino.stop();
        }
    }

    /** On the Aisino channel the async confirm's query answers the table of the confirmed period. */
    @Test
    void statisticConfirmQueryOnAisino() throws Exception {
        AisinoServer aisino = onAisino();
        try {
            invoice(7391, "71000191", 100);
            ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000191") + "]"));
            ok(send("statisticCreate", "operateType:'1'"));
            String confirmed = ok(send("statisticConfirm", "asyncFlag:'1'")).getString("taskNo");
            JSONObject data = ok(send("statisticConfirmQuery", "taskNo:'" + confirmed + "'"));
            // Concatenated so one assertion checks both fields. Period 202601 and status 05 must
            // read 20260105.
            assertEquals(period + "05", data.getString("taxPeriod") + data.getString("createTjbbStatus"));
            assertEquals(1, data.getJSONArray("tjxx").getJSONObject(0).getIntValue("deductibleNum"));
        } finally {
            ImcConfigUtil.removeCache("rim_deduction");
            aisino.stop();
        }
    }

    @Test
    void invoiceSelectOnBaiwang() throws Exception {
        // authtype 6 reads its url from the rim_bw configuration, whose cache is dropped before
        // re-seeding and again in finally.
        BwServer bw = BwServer.start(0);
        ImcConfigUtil.removeCache("rim_bw");
        try {
            Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',authtype:'6',org_id:100000}],"
                    + "invsm_param_configuration:[{config_type:'rim_bw',config_key:'url',config_value:'http://127.0.0.1:" + bw.getPort() + "'}]},steps:[]}"));
            invoice(7341, "71000141", 100);
            JSONObject data = ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000141") + "]"));
            assertEquals(period, data.getJSONArray("success").getJSONObject(0).getString("taxPeriod"));
            assertEquals("1", flag(7341));
        } finally {
            ImcConfigUtil.removeCache("rim_bw");
            bw.stop();
        }
    }

    /** Runs the body with the buyer on the Leqi channel (dkType 5), through the platform's replacement. */
    private void onLeqi(Executable body) throws Throwable {
        LqServer lq = LqServer.start(0);
        // The system property carries the server's url only while the body runs; finally clears it
        // and stops the server even when an assertion fails.
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            // Only the enterprise row changes, to authtype 5; the rest of seed's data stays.
            Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',authtype:'5',org_id:100000}]},steps:[]}"));
            body.execute();
        } finally {
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }

    /** A synchronous select on the Leqi channel answers the batch's result and flags the selected invoice. */
    @Test
    void invoiceSelectOnLeqi() throws Throwable {
        onLeqi(() -> {
            invoice(7351, "71000151", 100);
            // 71000159 was never recorded anywhere, so the same batch answers one success and one
            // failure.
            JSONObject data = ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000151") + "," + sel("71000159") + "]"));
            assertEquals("1", flag(7351));
            assertEquals(period, data.getJSONArray("success").getJSONObject(0).getString("taxPeriod"));
            assertEquals("71000159", data.getJSONArray("fail").getJSONObject(0).getString("invoiceNo"));
        });
    }

    /** On the Leqi channel the statistics answer a task number whose queries poll the platform to the end. */
    @Test
    void statisticCreateAndConfirmQueryOnLeqi() throws Throwable {
        onLeqi(() -> {
            invoice(7371, "71000171", 100);
            ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000171") + "]"));
            // asyncFlag 1 makes create answer a task number, and the query on that number reports
            // isFinish true.
            String created = ok(send("statisticCreate", "operateType:'1',asyncFlag:'1'")).getString("taskNo");
            assertEquals(Boolean.TRUE, ok(send("statisticCreateQuery", "taskNo:'" + created + "'")).getBoolean("isFinish"));
            String confirmed = ok(send("statisticConfirm", "asyncFlag:'1'")).getString("taskNo");
            ok(send("statisticConfirmQuery", "taskNo:'" + confirmed + "'"));
            // Confirming through the async task and its query moves the local flag to 2.
            assertEquals("2", flag(7371));
        });
    }

    /** With asyncFlag 1 the certificate and Baiwang channels leave the statistics to their queries, which finish them. */
    @Test
    void statisticAsyncIsDoneByTheQuery() throws Exception {
        invoice(7381, "71000181", 100);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000181") + "]"));
        // Created asynchronously on authtype 2; the query still answers 02, the created state.
        String created = ok(send("statisticCreate", "operateType:'1',asyncFlag:'1'")).getString("taskNo");
        assertEquals("02", ok(send("statisticCreateQuery", "taskNo:'" + created + "'")).getString("createTjbbStatus"));
        BwServer bw = BwServer.start(0);
        ImcConfigUtil.removeCache("rim_bw");
        try {
            // The channel switches to authtype 6 only between create and confirm, so the confirm
            // and its query run on that channel.
            Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',authtype:'6',org_id:100000}],"
                    + "invsm_param_configuration:[{config_type:'rim_bw',config_key:'url',config_value:'http://127.0.0.1:" + bw.getPort() + "'}]},steps:[]}"));
            String confirmed = ok(send("statisticConfirm", "asyncFlag:'1'")).getString("taskNo");
            ok(send("statisticConfirmQuery", "taskNo:'" + confirmed + "'"));
            assertEquals("2", flag(7381));
        } finally {
            ImcConfigUtil.removeCache("rim_bw");
            bw.stop();
        }
    }

    @Test
    void invoiceSelectQuery() throws Exception {
        invoice(7211, "71000011", 100);
        // asyncFlag 1 makes the select answer a taskNo instead of success and fail lists; the
        // query on it gives those lists.
        String taskNo = ok(send("invoiceSelect", "asyncFlag:'1',authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000011") + "]"))
                .getString("taskNo");
        JSONObject data = ok(send("invoiceSelectQuery", "taskNo:'" + taskNo + "'"));
        assertEquals("71000011", data.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
        assertEquals("1", flag(7211));
    }

    @Test
    void statisticCreate() throws Exception {
        invoice(7221, "71000021", 200);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000021") + "]"));
        JSONObject data = ok(send("statisticCreate", "operateType:'1'"));
        // 02 is the created state, as seen by statisticQuery before creation (01).
        assertEquals("02", data.getString("createTjbbStatus"));
        // The last tjxx entry is read as the total: one invoice of 200 gives 1 deductible invoice
        // and tax 20.
        JSONObject total = data.getJSONArray("tjxx").getJSONObject(data.getJSONArray("tjxx").size() - 1);
        assertEquals(1, total.getIntValue("deductibleNum"));
        assertEquals(20, total.getIntValue("deductibleTax"));
        assertTrue(taskNoOfLog("7") != null);
        // the log keeps the state the statistics were created in
        assertEquals("02", DataStore.get().load("rim_select_log", new QFilter[]{new QFilter("operate_type", "=", "7")}, null, 0)[0]
                .getString("statistics_status"));
    }

    @Test
    void statisticConfirm() throws Exception {
        invoice(7231, "71000031", 100);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000031") + "]"));
        ok(send("statisticCreate", "operateType:'1'"));
        // 05 is the confirmed state. The same confirm also changes TaxAuthority's flag to 2 and
        // moves the period on.
        assertEquals("05", ok(send("statisticConfirm", "")).getString("createTjbbStatus"));
        assertEquals("2", TaxAuthority.get().findInvoice("044039990711", "71000031").getString("authenticateFlag"));
        assertTrue(TaxAuthority.get().getTaxPeriod(tax).compareTo(period) > 0);
        assertTrue(taskNoOfLog("8") != null);
    }

    @Test
    void statisticCreateAndConfirmQuery() throws Exception {
        invoice(7241, "71000041", 100);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000041") + "]"));
        ok(send("statisticCreate", "operateType:'1'"));
        // The task number comes from the create log (operate type 7), since the synchronous
        // create's answer is not read for it.
        JSONObject created = ok(send("statisticCreateQuery", "taskNo:'" + taskNoOfLog("7") + "'"));
        assertEquals(Boolean.TRUE, created.getBoolean("isFinish"));
        assertEquals("02", created.getString("createTjbbStatus"));
        ok(send("statisticConfirm", ""));
        JSONObject confirmed = ok(send("statisticConfirmQuery", "taskNo:'" + taskNoOfLog("8") + "'"));
        assertEquals("05", confirmed.getString("createTjbbStatus"));
    }

    @Test
    void invoiceDown() throws Exception {
        invoice(7251, "71000051", 100);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000051") + "]"));
        // This synchronous download answers snake_case keys (invoice_no), while invoiceDownQuery
        // below answers camelCase (invoiceNo).
        JSONObject invoice = ok(send("invoiceDown", "taxPeriod:'" + period + "'")).getJSONArray("invoices").getJSONObject(0);
        assertEquals("71000051", invoice.getString("invoice_no"));
        assertEquals("1", invoice.getString("authenticate_flag"));
    }

    /**
     * The query starts the download; the invoices come back once the deal task has saved them. One request: the
     * queries name the task number the download answered ("${0.result.data.taskNo}").
     */
    @Test
    void invoiceDownQuery() throws Exception {
        invoice(7261, "71000061", 100);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000061") + "]"));
        // Template for one step: the first %s is the messageType, the second the extra data after
        // taxNo.
        String msg = "{webapi:'fpdk',params:{messageType:'%s',data:{taxNo:'" + tax + "',%s}}}";
        // ${0.result.data.taskNo} is replaced with the taskNo from step 0's result, so both
        // queries name the task the download started.
        String query = String.format(msg, "invoiceDownQuery", "taskNo:'${0.result.data.taskNo}'");
        // Four steps in one request: async download, query, InputInvoiceDownDealTask, then the
        // same query again.
        JSONArray steps = Launcher.runRequest(JSON.parseObject("{steps:[" + String.format(msg, "invoiceDown", "taxPeriod:'"
                + period + "',asyncFlag:'1'") + "," + query + ",{task:'InputInvoiceDownDealTask'}," + query + "]}")).getJSONArray("steps");
        // The query before the deal task answers 6910, not 0000. Only step 3, after the task,
        // answers the invoices.
        assertEquals("6910", steps.getJSONObject(1).getJSONObject("result").getString("errorCode"));
        JSONArray invoices = ok(steps.getJSONObject(3).getJSONObject("result")).getJSONArray("invoices");
        assertEquals("71000061", invoices.getJSONObject(0).getString("invoiceNo"));
        assertEquals(period, invoices.getJSONObject(0).getString("taxPeriod"));
    }

    @Test
    void readySelect() throws Exception {
        invoice(7271, "71000071", 100);
        // One known invoice pre-selected gives successNum 1 and local flag 4.
        assertEquals(1, ok(send("readySelect", "taxPeriod:'" + period + "',invoices:[{invoiceCode:'044039990711',invoiceNo:'71000071'}]"))
                .getIntValue("successNum"));
        assertEquals("4", flag(7271));
    }

    @Test
    void readySelectConfirmAndQuery() throws Exception {
        invoice(7281, "71000081", 100);
        ok(send("readySelect", "taxPeriod:'" + period + "',invoices:[{invoiceCode:'044039990711',invoiceNo:'71000081'}]"));
        // The confirm answers a taskNo, and on the certificate channel it already selects the
        // invoice locally and at TaxAuthority.
        String taskNo = ok(send("readySelectConfirm", "taxPeriod:'" + period + "'")).getString("taskNo");
        assertEquals("1", flag(7281));
        assertEquals("1", TaxAuthority.get().findInvoice("044039990711", "71000081").getString("authenticateFlag"));
        JSONObject data = ok(send("readySelectConfirmQuery", "taskNo:'" + taskNo + "'"));
        assertEquals("71000081", data.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
    }

    /** The harmless mistakes the API checks for: an unknown type, no tax number, a tax number too long, no data. */
    @Test
    void requestErrors() throws Exception {
        // An unknown messageType gives 2002.
        assertEquals("2002", send("noSuchType", "").getString("errorCode"));
        // Sent without send so data carries only an orgNumber and no taxNo.
        JSONObject noTax = Launcher.runRequest(JSON.parseObject("{webapi:'fpdk',params:{messageType:'taxperiodQuery',data:{orgNumber:'ORG1'}}}"))
                .getJSONArray("steps").getJSONObject(0).getJSONObject("result");
        assertEquals("2002", noTax.getString("errorCode"));
        assertTrue(noTax.getString("message").contains("税号不能为空"));
        // A 21-character tax number, used by the next send. The empty query afterwards shows
        // nothing was recorded for it at TaxAuthority.
        tax = "914403001234567890123";
        assertEquals("2002", send("taxperiodQuery", "").getString("errorCode"));
        assertTrue(TaxAuthority.get().queryInvoices(tax, null).isEmpty());
    }

    /** Selection rules checked before the channel is called; nothing reaches the tax authority. */
    @Test
    void selectParameterRules() throws Exception {
        invoice(7301, "71000101", 100);
        String inv = sel("71000101");
        // Missing deductionPurpose and purpose 4 are both refused with 2002.
        assertEquals("2002", send("invoiceSelect", "authenticateFlag:'1',invoices:[" + inv + "]").getString("errorCode"));
        assertEquals("2002", send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'4',invoices:[" + inv + "]").getString("errorCode"));
        // Purpose 2 without a notDeductibleType is refused with a message naming the reason
        // (不抵扣原因).
        assertTrue(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'2',invoices:[" + inv + "]").getString("message").contains("不抵扣原因"));
        assertTrue(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[{invoiceNo:'71000101',invoiceDate:'" + day + "'}]")
                .getString("message").contains("发票代码不能为空"));
        // billType 1 with an invoice code is refused; the message says that type has no invoice
        // code.
        assertTrue(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',billType:'1',invoices:[" + inv + "]")
                .getString("message").contains("海关缴款书没有发票代码"));
        // None of the refused requests changed TaxAuthority's flag, which is still 0.
        assertEquals("0", TaxAuthority.get().findInvoice("044039990711", "71000101").getString("authenticateFlag"));
        // the tax authority's refusal comes back per invoice, in the fail list
        JSONObject data = ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("79999999") + "]"));
        // Each invoice gets its own entry: the unrecorded 79999999 comes back in fail with
        // selectResult 34, while the request as a whole answers 0000.
        assertEquals("34", data.getJSONArray("fail").getJSONObject(0).getString("selectResult"));
    }

    /** Not-deductible selections count apart; a created statistics table locks further selection until cancelled. */
    @Test
    void statisticsRules() throws Exception {
        invoice(7311, "71000111", 100);
        invoice(7312, "71000112", 300);
        invoice(7313, "71000113", 500);
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000111") + "]"));
        // sel has a single closing brace, so the replace inserts notDeductibleType:'1' into the
        // one invoice object.
        ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'2',invoices:[" + sel("71000112").replace("}", ",notDeductibleType:'1'}") + "]"));
        JSONArray tjxx = ok(send("statisticCreate", "operateType:'1'")).getJSONArray("tjxx");
        JSONObject total = tjxx.getJSONObject(tjxx.size() - 1);
        assertEquals(1, total.getIntValue("deductibleNum"));
        assertEquals(1, total.getIntValue("unDeductibleNum"));
        // The not-deductible invoice of 300 counts apart: 1 invoice and tax 30 (300 / 10).
        assertEquals(30, total.getIntValue("unDeductibleTax"));
        // With a created table, a further select is refused and TaxAuthority's flag stays 0.
        JSONObject locked = send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000113") + "]");
        assertTrue(!"0000".equals(locked.getString("errorCode")), locked.toJSONString());
        assertEquals("0", TaxAuthority.get().findInvoice("044039990711", "71000113").getString("authenticateFlag"));
        // operateType 0 cancels the table (status back to 01), after which the same select
        // succeeds.
        assertEquals("01", ok(send("statisticCreate", "operateType:'0'")).getString("createTjbbStatus"));
        assertEquals("1", ok(send("invoiceSelect", "authenticateFlag:'1',deductionPurpose:'1',invoices:[" + sel("71000113") + "]"))
                .getJSONArray("success").getJSONObject(0).getString("selectResult"));
        // operateType 3 is refused with 2002.
        assertEquals("2002", send("statisticCreate", "operateType:'3'").getString("errorCode"));
    }

    /** Ready selection: an invoice issued after the period, or unknown, is refused; the rest is pre-selected. */
    @Test
    void readySelectRules() throws Exception {
        invoice(7321, "71000121", 100);
        // One month before the period, across the year boundary: 202601 gives 202512.
        String before = java.time.YearMonth.parse(period, java.time.format.DateTimeFormatter.ofPattern("yyyyMM")).minusMonths(1)
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMM"));
        // The invoice is dated in the current period, later than the earlier period, so it is
        // refused; the reason is read from data.fail.
        JSONObject early = send("readySelect", "taxPeriod:'" + before + "',invoices:[{invoiceCode:'044039990711',invoiceNo:'71000121'}]");
        assertEquals("2002", early.getString("errorCode"));
        assertTrue(early.getJSONObject("data").getJSONArray("fail").getJSONObject(0).getString("description").contains("开票日期"));
        // Three entries: the recorded invoice, an unknown number, and the same invoice with
        // purpose 2 and no reason. Only the first succeeds.
        JSONObject mixed = ok(send("readySelect", "taxPeriod:'" + period + "',invoices:[{invoiceCode:'044039990711',invoiceNo:'71000121'},"
                + "{invoiceCode:'044039990711',invoiceNo:'70009999'},{invoiceCode:'044039990711',invoiceNo:'71000121',deductionPurpose:'2'}]"));
        assertEquals(1, mixed.getIntValue("successNum"));
        assertTrue(mixed.getJSONArray("fail").getJSONObject(0).getString("description").contains("不存在"));
        assertTrue(mixed.getJSONArray("fail").getJSONObject(1).getString("description").contains("不抵扣原因"));
        assertEquals("4", flag(7321));
    }

    /** The e-tax bureau's channel (dkType 4): the taxpayer's default input account and the cloud tenant. */
    private void etaxChannel() throws Exception {
        // Re-seeds 7101 with authtype 4 and adds an input account for the tax number, with the
        // cloud's credentials and one enabled default account entry.
        Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'" + tax + "',authtype:'4',org_id:100000}],"
                + "bdm_einvoice_account:[{id:7102,taxno:'" + tax + "',clientid:'tded-cid',clientsecret:'tded-sec',encryptkey:'tded0123456789ab',"
                + "entryentity:[{account:'13800000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}]},steps:[]}"));
    }

    /** The e-tax bureau's channel changes the period at the tax authority. */
    @Test
    void taxperiodChange() throws Exception {
        etaxChannel();
        // Both skssq in the answer and TaxAuthority's period become 209901.
        assertEquals("209901", ok(send("taxperiodChange", "taxPeriod:'209901',status:'1'")).getString("skssq"));
        assertEquals("209901", TaxAuthority.get().getTaxPeriod(tax));
        // the period rules: yyyyMM only, and the e-tax bureau needs status 1 or 2
        assertEquals("2002", send("taxperiodChange", "taxPeriod:'2099-02',status:'1'").getString("errorCode"));
        assertEquals("2002", send("taxperiodChange", "taxPeriod:'209902'").getString("errorCode"));
        // The two refused changes leave TaxAuthority's period at 209901.
        assertEquals("209901", TaxAuthority.get().getTaxPeriod(tax));
    }

    /** On the e-tax bureau's channel the confirm submits the pre-selected invoice (with its issue date) to the tax authority. */
    @Test
    void readySelectConfirmOnEtax() throws Exception {
        etaxChannel();
        invoice(7341, "71000141", 100);
        // Pre-select, then confirm for the same period; on authtype 4 the confirm changes
        // TaxAuthority's flag to 1.
        ok(send("readySelect", "taxPeriod:'" + period + "',invoices:[{invoiceCode:'044039990711',invoiceNo:'71000141'}]"));
        ok(send("readySelectConfirm", "taxPeriod:'" + period + "'"));
        assertEquals("1", TaxAuthority.get().findInvoice("044039990711", "71000141").getString("authenticateFlag"));
    }

    /** Recording (入账) through the e-tax bureau: the submit is accepted under a batch, whose result the query gives. */
    @Test
    void invoiceRecordedAndQuery() throws Exception {
        etaxChannel();
        invoice(7291, "71000091", 100);
        // Two invoices: a complete type 4 one, which is submitted, and a type 10 one, which fails
        // as only VAT invoices may be recorded.
        JSONObject data = ok(send("invoiceRecorded", "invoices:[{invoiceCode:'044039990711',invoiceNo:'71000091',invoiceType:4,invoiceDate:'" + day
                + " 00:00:00',invoiceAmount:'100',totalTaxAmount:'10',invoiceStatus:0,invoiceRiskLevel:'01',nextEntryMarkStatus:'01',buyerTaxNo:'" + tax
                + "',salerName:'Seller',salerTaxNo:'91440300SELL0001X'},{invoiceCode:'044039990711',invoiceNo:'71000092',invoiceType:10}]"));
        // The submitted invoice's entry mark status at TaxAuthority becomes 01, the
        // nextEntryMarkStatus sent.
        assertEquals("01", TaxAuthority.get().findInvoice("044039990711", "71000091").getString("entryMarkStatus"));
        assertTrue(data.getJSONArray("fail").getJSONObject(0).getString("description").contains("只支持增值税发票入账"));
        String batchNo = data.getJSONArray("batches").getJSONObject(0).getString("batchNo");
        // The query needs the batch number from the submit's batches list and the operateType
        // recorded_commit.
        JSONObject result = ok(send("invoiceRecordedQuery", "batchNo:'" + batchNo + "',operateType:'recorded_commit'"));
        assertEquals("71000091", result.getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
    }

    /** The certificate channel does not offer recording. */
    @Test
    void invoiceRecordedRefused() throws Exception {
        // Runs on seed's authtype 2. Both the submit and its query answer 2002.
        JSONObject recorded = send("invoiceRecorded", "invoices:[{invoiceCode:'044039990711',invoiceNo:'1'}]");
        assertEquals("2002", recorded.getString("errorCode"));
        assertTrue(recorded.getString("message").contains("不支持税局入账"));
        assertEquals("2002", send("invoiceRecordedQuery", "batchNo:'B1'").getString("errorCode"));
    }
}
