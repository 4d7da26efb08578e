/*
 * Drives the deduction forms end to end through Launcher.runRequest. Each test builds a relaxed
 * JSON request naming a form, optional store rows, params and a list of UI events. It then reads
 * the first step's view (closed flag, returnData, actions, model) and the rows saved per entity.
 * One InvoiceCloudServer serves the whole class, and before every test its port and credentials
 * are written into invsm_param_configuration, together with org 100000 and a buyer enterprise
 * whose tax number changes per test. Tests that need tax-authority data put it into TaxAuthority
 * before opening the form.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormViewHost;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stubs.server.InvoiceCloudServer;
import stubs.server.TaxAuthority;

/** The deduction forms (formplugin/deduction) opened through the registry, with their main actions. */
class DeductionFormsTest {

    /**
     * Counter behind the per-test tax numbers, started from the clock so the numbers differ
     * between runs. The start is the millis modulo 90000 plus 10000, which lies in 10000..99999.
     * For example, a remainder of 12345 starts it at 22345, and the first seed makes
     * 91440300TF22346X.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 90000) + 10000);
    /**
     * Shared by every test: started in startCloud, read for its port in seed, stopped in
     * stopCloud.
     */
    private static InvoiceCloudServer cloud;
    /**
     * Buyer tax number of the current test; seed sets it, and the requests, selected and the
     * assertions all compare against it.
     */
    private String tax;

    @BeforeAll
    static void startCloud() throws Exception {
        // Port 0 lets the server take a free port. The client id, secret and key registered here
        // are the same three values seed writes as clientid, clientsecret and encryptkey, so they
        // must be changed together.
        cloud = InvoiceCloudServer.start(0).registerClient("tdedf-cid", "tdedf-sec", "tdedf123456789ab");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void seed() throws Exception {
        // Clears the store so rows saved by an earlier test, such as bills, logs or input rows,
        // cannot satisfy this test's assertions.
        DataStore.get().clear();
        tax = "91440300TF" + SEQ.incrementAndGet() + "X";
        // Cached org tax info, config and token entries are keyed by org 100000 and the config
        // type, and are removed so they are not carried over from a test with another tax number.
        CacheHelper.remove("cache_org_taxinfo100000");
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        // Template for one configuration row: the first %s is the key, the second the value. Five
        // rows are made (url, clientid, clientsecret, encryptkey, type).
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // With an empty step list the request only seeds the store: configuration, org 100000,
        // enterprise 7401 (number = tax, authtype 2) and bdm_org 100000 whose epinfo points at
        // 7401. Forms resolve the org's taxpayer through that link.
        run("{store:{invsm_param_configuration:[" + String.format(cfg, "url", "http://127.0.0.1:" + cloud.getPort()) + ","
                + String.format(cfg, "clientid", "tdedf-cid") + "," + String.format(cfg, "clientsecret", "tdedf-sec") + ","
                + String.format(cfg, "encryptkey", "tdedf123456789ab") + "," + String.format(cfg, "type", "1") + "],bos_org:[{id:100000,number:'ORG1',name:'Org one'}],bdm_enterprise_baseinfo:[{id:7401,number:'" + tax
                + "',name:'Buyer',authtype:'2',org_id:100000}],bdm_org:[{id:100000,number:'ORG1',longnumber:'ORG1',epinfo:7401}]},steps:[]}");
    }

    /**
     * fastjson accepts the single quotes and unquoted keys used throughout the tests; the parsed
     * request goes straight to the Launcher.
     */
    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    /**
     * Assumes the request produced at least one step with a view; otherwise the chained getters
     * fail with an exception instead of returning null.
     */
    private static JSONObject view(JSONObject out) {
        return out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
    }

    /**
     * Serialised to one string so tests can check for an action name or a message with contains.
     */
    private static String actions(JSONObject out) {
        return view(out).getJSONArray("actions").toJSONString();
    }

    /** The rows as the first sheet of a workbook, uploaded under /tded/; answers its path. */
    private static String upload(String name, String[][] sheet) throws Exception {
        // The workbook is built in memory and written to this buffer before upload.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            // Sheet name 发票 ("invoice"); only this first sheet is created.
            org.apache.poi.ss.usermodel.Sheet first = workbook.createSheet("发票");
            for (int r = 0; r < sheet.length; r++) {
                org.apache.poi.ss.usermodel.Row row = first.createRow(r);
                for (int c = 0; c < sheet[r].length; c++) {
                    // Every cell is written as a string, so dates, amounts and tax numbers reach
                    // the importer as text. Rows may differ in length.
                    row.createCell(c).setCellValue(sheet[r][c]);
                }
            }
            // Written inside the try so the workbook is complete before it is closed and before
            // the bytes are taken.
            workbook.write(bytes);
        }
        // The returned path is what the tests pass in the urls of an upload event.
        return kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem(name,
                "/tded/" + name, new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void changeTaxPeriodReturnsPreviousMonth() throws Exception {
        // Period 202601 with change gives the previous month across the year boundary: 202601
        // becomes 202512.
        JSONObject view = view(run("{form:'rim_change_taxperiod',params:{taxNo:'" + tax + "',taxPeriod:'202601',dkType:'4'},"
                + "events:[{event:'operation',key:'change'}]}"));
        assertTrue(view.getBooleanValue("closed"));
        assertEquals("202512", view.getJSONObject("returnData").getString("taxPeriod"));
        assertEquals("1", view.getJSONObject("returnData").getString("status"));
    }

    @Test
    void deductConfigResetAndSave() throws Exception {
        // bar_reset fills the configuration's default values and save persists them. The reset
        // must come first, or the saved row would not carry those defaults.
        JSONObject out = run("{form:'rim_deduct_config',events:[{event:'click',key:'bar_reset'},{event:'operation',key:'save'}]}");
        // saved maps each entity name to the rows saved during the request; row 0 is the
        // configuration just written.
        JSONObject saved = out.getJSONObject("saved").getJSONArray("rim_deduct_config").getJSONObject(0);
        assertTrue(saved.getString("air_begin_date").startsWith("2019-04-01"));
        assertEquals("1", saved.getString("train_person_identity"));
    }

    /** With the tax burden check on, the amounts are required; a task without it saves. */
    @Test
    void autoDeductTaskSave() throws Exception {
        // deductconfig 1 turns the tax burden check on, and with no amounts set the save is
        // cancelled and nothing is stored.
        JSONObject refused = run("{form:'rim_auto_deduct_task',events:[{event:'setValue',key:'deductconfig',value:'1'},{event:'operation',key:'save'}]}");
        assertTrue(actions(refused).contains("operationCancelled"));
        assertTrue(refused.getJSONObject("saved").isEmpty());
        // deductconfig 0 needs no amounts, and the saved task is given a number beginning with
        // FPY.
        JSONObject saved = run("{form:'rim_auto_deduct_task',events:[{event:'setValue',key:'deductconfig',value:'0'},{event:'operation',key:'save'}]}");
        assertTrue(saved.getJSONObject("saved").getJSONArray("rim_auto_deduct_task").getJSONObject(0).getString("number").startsWith("FPY"));
    }

    /** The batch deduction bill and the auto deduction task fill the taxpayer of the org set on a row. */
    @ParameterizedTest
    @ValueSource(strings = {"rim_batch_deduct", "rim_auto_deduct_task"})
    void deductBillFillsTaxpayer(String form) throws Exception {
        // Seeds bill 7411 with one userorg row whose taxpayer_name is empty. Setting taxpayer_org
        // to 100000 must then fill the tax number and name through bdm_org 100000 and enterprise
        // 7401.
        JSONObject out = run("{store:{" + form + ":[{id:7411,number:'FPYDW1',org:100000,userorg:[{taxpayer_name:''}]}]},"
                + "form:'" + form + "',pkId:7411,events:[{event:'setValue',key:'taxpayer_org',value:100000,row:0},{event:'operation',key:'save'}]}");
        // Both forms of the ValueSource store the filled row under their own entity name, in the
        // userorg entry.
        JSONObject row = out.getJSONObject("saved").getJSONArray(form).getJSONObject(0).getJSONArray("userorg").getJSONObject(0);
        assertEquals(tax, row.getString("taxpayer_tax_no"));
        assertEquals("Buyer", row.getString("taxpayer_name"));
    }

    /** Saving an enabled initial download for a taxpayer applies for its invoices month by month. */
    @Test
    void downInitBillSave() throws Exception {
        // First day of the previous month. Any day of one month gives the 1st of the month before,
        // so the range up to now spans two months, which matches the two apply logs asserted
        // below.
        String begin = java.time.LocalDate.now().withDayOfMonth(1).minusMonths(1).toString();
        JSONObject out = run("{store:{rim_down_init:[{id:7431,number:'FPYDW7431',usestate:true,output_download:'1',invoice_type:'4',begin:'" + begin
                + "',userorg:[{taxpayer_name:''}]}]},form:'rim_down_init',pkId:7431,events:[{event:'setValue',key:'taxpayer_org',value:100000,row:0},"
                + "{event:'operation',key:'save'}]}");
        assertEquals(tax, out.getJSONObject("saved").getJSONArray("rim_down_init").getJSONObject(0).getJSONArray("userorg").getJSONObject(0)
                .getString("taxpayer_tax_no"));
        // invoice_startdate is passed as the ordering field, so logs[0] is expected to be the
        // month that starts at begin.
        kd.bos.dataentity.entity.DynamicObject[] logs = DataStore.get().load("rim_down_apply_log", new kd.bos.orm.query.QFilter[0], "invoice_startdate", 0);
        assertEquals(2, logs.length);
        assertEquals(tax, logs[0].getString("tax_no"));
        assertEquals("4", logs[1].getString("aws_invoice_type"));
        // Formatted as yyyy-MM-dd to compare with LocalDate.toString, which uses the same pattern.
        assertEquals(begin, new java.text.SimpleDateFormat("yyyy-MM-dd").format(logs[0].getDate("invoice_startdate")));
    }

    /** The import needs its Excel type, and a file before the upload button. */
    @Test
    void taxInvoiceImportNeedsTypeAndFile() throws Exception {
        // Without the excelType param the form refuses to open, and the refusal comes back as the
        // step's error text (Excel import type must not be empty).
        assertTrue(run("{form:'rim_tax_invoice_import'}").getJSONArray("steps").getJSONObject(0).getString("error").contains("导入Excel文件类型不能为空"));
        // A type and a period but no upload: btnok closes the form with code 0001 and a message
        // asking for a data file.
        JSONObject view = view(run("{form:'rim_tax_invoice_import',params:{excelType:'import_deduct_excel'},"
                + "events:[{event:'setValue',key:'tax_period',value:'2026-01-01'},{event:'click',key:'btnok'}]}"));
        assertTrue(view.getBooleanValue("closed"));
        assertEquals("0001", view.getJSONObject("returnData").getString("code"));
        assertTrue(view.getJSONObject("returnData").getString("message").contains("请上传数据文件"));
    }

    /** The tax bureau's deduction export (Excel) is parsed and its invoices go to the input table. */
    @Test
    void taxInvoiceImport() throws Exception {
        // The header row uses the template's starred column names. Row one selects with 是 and
        // matches the buyer tax; row two carries 也许 in the selection column.
        String[][] sheet = {{"是否勾选*", "发票代码", "发票号码", "开票日期*", "金额*", "票面税额*", "有效抵扣税额*", "购买方识别号*", "销售方纳税人识别号", "票种*", "勾选时间", "税款所属期"},
                {"是", "044039990733", "73000001", "2026-01-05", "100", "13", "13", tax, "91440300SELL0001X", "增值税专用发票", "2026-01-20 10:00:00", "202601"},
                {"也许", "044039990733", "73000002", "2026-01-06", "200", "26", "26", tax, "91440300SELL0001X", "增值税专用发票", "", ""}};
        String path = upload("deduct.xlsx", sheet);
        // The events run in order: period first, then the upload, then btnok. btnok only sees a
        // file if the upload event comes before it.
        JSONObject out = run("{form:'rim_tax_invoice_import',params:{excelType:'import_deduct_excel'},events:[{event:'setValue',key:'tax_period',value:'2026-01-01'},"
                + "{event:'upload',key:'btn_file_upload',urls:['" + path + "']},{event:'click',key:'btnok'}]}");
        assertEquals("0000", view(out).getJSONObject("returnData").getString("code"));
        JSONArray rows = out.getJSONObject("saved").getJSONArray("rim_input_table");
        assertEquals(1, rows.size()); // "也许" is neither 是 nor 否: the row is refused
        assertEquals("73000001", rows.getJSONObject(0).getString("invoice_no"));
        assertTrue(rows.getJSONObject(0).getString("invoice_date").startsWith("2026-01-05")); // a day without time
        assertEquals("1", rows.getJSONObject(0).getString("authenticate_flag"));
        assertTrue(rows.getJSONObject(0).getString("tax_period").startsWith("2026-01-01"));
    }

    /** The withholding certificate template is read under its starred headers, the payer name among them. */
    @Test
    void taxInvoiceImportOfWithholdingCertificates() throws Exception {
        // Withholding-certificate template: the payer name column 被扣缴纳税人名称 is the value later read
        // back as saler_name.
        String[][] sheet = {{"是否勾选*", "凭证号码*", "填发日期*", "被扣缴纳税人识别号*", "被扣缴纳税人名称*", "购方识别号*", "实缴金额*", "计税金额*", "有效抵扣税额*", "勾选时间"},
                {"是", "344036260000001", "2026-01-05", "91440300SELL0001X", "代扣公司", tax, "13", "100", "13", "2026-01-20 10:00:00"}};
        String path = upload("dkdj.xlsx", sheet);
        JSONObject out = run("{form:'rim_tax_invoice_import',params:{excelType:'import_dkdj_deduct'},events:[{event:'setValue',key:'tax_period',value:'2026-01-01'},"
                + "{event:'upload',key:'btn_file_upload',urls:['" + path + "']},{event:'click',key:'btnok'}]}");
        assertEquals("0000", view(out).getJSONObject("returnData").getString("code"));
        assertEquals("代扣公司", out.getJSONObject("saved").getJSONArray("rim_input_table").getJSONObject(0).getString("saler_name"));
    }

    @Test
    void agricHandleEdit() throws Exception {
        // One agricultural invoice shared by both runs below. Its serial_no S72000001 is what
        // returnData echoes as serialNo.
        String params = "params:{querytype:'agric_handle_other',operatetype:'1',invoicetype:961640097369875456,deductName:'农产品',"
                + "invoices:[{id:7421,invoice_code:'044039990744',invoice_no:'72000001',serial_no:'S72000001',invoice_type:961640097369875456,"
                + "invoice_date:'2026-01-05',invoice_amount:'100',total_tax_amount:'9',buyer_tax_no:'" + tax + "',org:100000}]}";
        // Clicking btnok with no preprocessing type keeps the form open and shows the
        // required-field message.
        JSONObject missing = view(run("{form:'rim_agric_handle_edit'," + params + ",events:[{event:'click',key:'btnok'}]}"));
        assertTrue(missing.getJSONArray("actions").toJSONString().contains("预处理类型不能为空"));
        assertTrue(!missing.getBooleanValue("closed"));
        // With type 14 set on row 0 the form closes, returning the invoice with agricPrehandleType
        // 14 and purchaseTicket 2.
        JSONObject done = view(run("{form:'rim_agric_handle_edit'," + params + ",events:[{event:'setValue',key:'agric_prehandletype2',value:'14',row:0},{event:'click',key:'btnok'}]}"));
        JSONObject invoice = done.getJSONObject("returnData").getJSONArray("invoices").getJSONObject(0);
        assertEquals("14", invoice.getString("agricPrehandleType"));
        assertEquals("S72000001", invoice.getString("serialNo"));
        assertEquals("2", done.getJSONObject("returnData").getString("purchaseTicket"));
    }

    /** A preprocessing type typed into a row recalculates that row, not the selected one. */
    @Test
    void agricHandleEditRecalculatesTheEditedRow() throws Exception {
        // %s is followed by %<s, which reuses the same argument. So 7431 gives id 7431, invoice_no
        // '7431' and serial_no 'S7431'.
        String inv = "{id:%s,invoice_no:'%<s',serial_no:'S%<s',invoice_type:961640097369875456,invoice_amount:'100',total_tax_amount:'13',buyer_tax_no:'" + tax + "',org:100000}";
        // Row 0 is selected but the value goes to row 1. Row 0 keeps its tax amount of 13, and row
        // 1 drops to 0 with deduction_purpose 2.
        JSONObject view = view(run("{form:'rim_agric_handle_edit',params:{querytype:'agric_handle_selfproduced',operatetype:'1',invoicetype:961640097369875456,"
                + "invoices:[" + String.format(inv, 7431) + "," + String.format(inv, 7432) + "]},events:[{event:'selectEntryRows',key:'entryentity',rows:[0]},"
                + "{event:'setValue',key:'agric_prehandletype1',value:'14',row:1}]}"));
        JSONArray rows = view.getJSONObject("model").getJSONArray("entryentity");
        assertEquals(13, rows.getJSONObject(0).getIntValue("effective_tax_amount"));
        assertEquals(0, rows.getJSONObject(1).getIntValue("effective_tax_amount"));
        assertEquals("2", rows.getJSONObject(1).getString("deduction_purpose"));
    }

    /** An invoice selected at the tax authority in the buyer's current period. */
    private void selected(String no, int amount) {
        // Tax is amount / 10 in integer division, so 300 gives 30 and 500 gives 50. The buyer is
        // the current test's tax number.
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'044039990722',invoiceNo:'" + no + "',invoiceType:'4',invoiceDate:'2024-01-02',"
                + "invoiceAmount:'" + amount + "',totalTaxAmount:'" + amount / 10 + "',buyerTaxNo:'" + tax + "',salerTaxNo:'91440300SELL0001X'}"));
        // The code and number here must match the ones recorded just above so the selection finds
        // the invoice.
        TaxAuthority.get().select(tax, JSON.parseObject("{invoiceCode:'044039990722',invoiceNo:'" + no + "'}"), "1", "1");
    }

    @Test
    void historyStatisticsQuery() throws Exception {
        selected("72200001", 300);
        // Opened through FormViewHost rather than run because the same page must stay alive across
        // the polling loop below.
        FormView page = FormViewHost.open("rim_history_statistics", new HashMap<>());
        // The period yyyyMM plus "01", parsed as yyyyMMdd, gives the first day of the buyer's
        // period. For example, 202601 becomes 20260101.
        FormViewHost.setValue(page, "his_tax_period", new SimpleDateFormat("yyyyMMdd").parse(TaxAuthority.get().getTaxPeriod(tax) + "01"));
        FormViewHost.doOperation(page, "query_history_statistics");
        // the client polls until the background query has answered
        for (long end = System.currentTimeMillis() + 60000; !JSON.toJSONString(page.getActions()).contains("stopProgressDialog")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            FormViewHost.customEvent(page, "rim_progress_dialog", "dialogProcess", null);
        }
        // get() throws if no row of type 4 exists, so a missing statistics row fails here.
        DynamicObject special = page.getModel().getEntryEntity("entryentity_his").stream()
                .filter(r -> "4".equals(r.getString("c_deduct_invoice_type"))).findFirst().get();
        assertEquals(1, special.getInt("c_deduct_num"));
        // 30 is the tax of the 300 invoice recorded by selected (300 / 10).
        assertEquals(30, special.getBigDecimal("c_deducteffectiveamount").intValue());
    }

    @Test
    void currentStatisticsCreate() throws Exception {
        selected("72100001", 500);
        // queryInvoice loads the figures, create_statistics asks for confirmation, and the Yes
        // answer to that callback performs the creation.
        JSONObject view = view(run("{form:'rim_current_statistics',events:[{event:'clientCallBack',name:'queryInvoice'},{event:'operation',key:'create_statistics'},"
                + "{event:'confirmCallBack',callBackId:'create_statistics',result:'Yes'}]}"));
        assertTrue(view.getJSONArray("actions").toJSONString().contains("生成抵扣统计表成功"));
        // Creating the table changes the buyer's declare state at TaxAuthority to 1.
        assertEquals("1", TaxAuthority.get().getDeclareState(tax));
        JSONObject row = view.getJSONObject("model").getJSONArray("entryentity_cur").getJSONObject(0);
        assertEquals(1, row.getIntValue("c_deduct_num"));
        assertEquals(500, row.getIntValue("c_deduct_invoice_amount"));
    }

    /** On the Leqi channel (dkType 5) create and confirm are answered later; once confirmed, the period's invoices are certified. */
    @Test
    void currentStatisticsConfirmOnLeqi() throws Exception {
        selected("72100002", 500);
        // Sent after each Yes so the pending answer of create, and then of confirm, is fetched
        // before the next step.
        String poll = "{event:'customEvent',key:'rim_progress_dialog',eventName:'dialogProcess'}";
        String period = TaxAuthority.get().getTaxPeriod(tax);
        // Re-seeds enterprise 7401 with authtype 5 and adds one rim_invoice row for the selected
        // invoice. Its tax_period is built from the period, so 202601 becomes 2026-01-01.
        JSONObject view = view(run("{servers:{LqServer:[]},store:{bdm_enterprise_baseinfo:[{id:7401,number:'" + tax + "',authtype:'5',org_id:100000}],"
                + "rim_invoice:[{id:7441,invoice_code:'044039990722',invoice_no:'72100002',invoice_type:961640097369875456,buyer_tax_no:'" + tax
                + "',org:100000,tenant_no:' ',authenticate_flag:'1',deduction_purpose:'1',tax_period:'" + period.substring(0, 4) + "-" + period.substring(4) + "-01'}]},"
                + "form:'rim_current_statistics',events:[{event:'operation',key:'create_statistics'},{event:'confirmCallBack',callBackId:'create_statistics',"
                + "result:'Yes'}," + poll + ",{event:'operation',key:'confirm_statistics'},{event:'confirmCallBack',callBackId:'confirm_statistics',result:'Yes'},"
                + poll + "]}"));
        assertTrue(view.getJSONArray("actions").toJSONString().contains("确认抵扣统计表成功"));
        // After the confirm the period's invoice moves from authenticate_flag 1 to 2.
        assertEquals("2", DataStore.get().loadRow("rim_invoice", 7441L).getString("authenticate_flag"));
    }

    /** The licence-based lists and forms refuse to open: the host's licence answer is "not licensed". */
    @Test
    void licensedPagesRefuse() throws Exception {
        // Each form is opened twice: once to check it closed, again to read its refusal message
        // (未获得许可, "not licensed").
        for (String form : new String[]{"rim_down_log", "rim_select_log", "rim_down_account", "rim_agric_down"}) {
            JSONObject view = view(run("{form:'" + form + "'}"));
            assertTrue(view.getBooleanValue("closed"), form);
            assertTrue(actions(run("{form:'" + form + "'}")).contains("未获得许可"), form);
        }
    }
}
