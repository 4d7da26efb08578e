/*
 * Runs the invoice list form rim_invoice end to end through Launcher.runRequest and checks what
 * its toolbar, hyperlink, upload and callback events do to the page and to the data. Each test
 * builds one JSON request with three parts: a seeded store of rows, optional fake servers and
 * tax-authority books, and a step that opens the list for a query type, selects invoice 571001 and
 * fires events in order. The reply is read back through its "steps[0].view.actions", "saved" and
 * "deleted" parts. DataStore is emptied before every test, but several tests send more than one
 * request and rely on rows from the earlier request still being there.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

/** The invoice list (rim_invoice) and its operation keys, run through the launcher. */
class InvoiceListPluginTest {

    /**
     * Row template for the selected invoice. The %s slot sits just before the closing brace, so
     * extra fields passed to run must start with a comma or be empty. For example
     * ",'original_state':'1'" becomes one more field of the same object.
     */
    private static final String INVOICE = "{'id':571001,'serial_no':'TL571001','invoice_code':'011','invoice_no':'571001',"
            + "'invoice_type':{'id':961640097369875456},'expense_status':'1','org':100000,'tax_org':100000,'total_amount':113,"
            + "'invoice_amount':100,'total_tax_amount':13,'buyer_tax_no':'91110000TL0001','saler_tax_no':'91110000TL0002',"
            + "'invoice_date':'2026-11-01','deduction_flag':'1','check_status':'1','tenant_no':' ','invoice_status':'0'%s}";

    /**
     * Empties the shared in-memory store so that rows saved or deleted by one test cannot be seen
     * by the next test.
     */
    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /** Opens the list of the query type on one special invoice (extra fields added), selects it, fires the events. */
    private static JSONObject run(String queryType, String extra, String... events) throws IOException {
        // Seeds the invoice together with a special-invoice row that has the same serial number.
        // Selecting it is always the first event, so every event in the list acts on that one
        // selection.
        String json = "{'store':{'rim_invoice':[" + String.format(INVOICE, extra) + "],"
                + "'rim_inv_special':[{'id':571002,'serial_no':'TL571001','invoice_no':'571001','deduction_flag':'1'}]},"
                + "'steps':[{'form':'rim_invoice','params':{'querytype':'" + queryType + "','invoicetype':'0'},"
                + "'events':[{'event':'selectRows','pks':[571001]}," + String.join(",", events) + "]}]}";
        // Feature.OrderedField makes the parsed objects keep their keys in the order they are
        // written.
        return Launcher.runRequest(JSON.parseObject(json, Feature.OrderedField));
    }

    /**
     * Builds a click on a toolbar item of the list. The key is the operation key that the list
     * acts on.
     */
    private static String click(String key) {
        return "{'event':'itemClick','key':'toolbarap','item':'" + key + "'}";
    }

    private static JSONObject view(JSONObject out) {
        // Only the first step is read, because every request built here has exactly one step. A
        // step that fails makes the test fail with its error text as the message, which is only
        // built when the assertion fails.
        JSONObject step = out.getJSONArray("steps").getJSONObject(0);
        assertNull(step.get("error"), () -> String.valueOf(step.get("error")));
        return step.getJSONObject("view");
    }

    /** The values of the page's actions of that name, one a line. */
    private static String shown(JSONObject view, String action) {
        // Returns an empty string when the page has no action of that name. A contains check
        // against a non-empty text then fails. Tests that use assertEquals compare the whole
        // joined text, so a second action of the same name would break them.
        return view.getJSONArray("actions").stream().map(a -> (JSONObject) a)
                .filter(a -> action.equals(a.getString("action"))).map(a -> a.getString("value")).collect(Collectors.joining("\n"));
    }

    private static JSONObject saved(JSONObject out, String entity) {
        // Fails with the whole "saved" part as the message when the entity is absent or empty.
        // When one request saved several rows, the last row is returned.
        JSONArray rows = out.getJSONObject("saved").getJSONArray(entity);
        assertTrue(rows != null && !rows.isEmpty(), () -> "nothing saved in " + entity + ": " + out.get("saved"));
        return rows.getJSONObject(rows.size() - 1);
    }

    /**
     * Each case gives an operation key, the query type the list is opened with, the page action it
     * must produce, and a piece of text that the joined values of that action must contain.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "add_expense | ticket_pool | showForm | rim_expense_status_edit",
        "add_vouch | ticket_pool | showForm | TL571001,",
        "download_xml | ticket_pool | showMessage | 非数电发票，只支持导出数电发票文件",
        "download_inv_attach | ticket_pool | openUrl | .zip",
        "change_taxorg | ticket_pool | showForm | \"orgFuncId\":\"40\"",
        "download_template | ticket_pool | download | .xlsx",
        "invoice_detail | ticket_pool | showForm | rim_invoice_query_detail",
        "invoice_tag | ticket_pool | showForm | rim_invoice_tag",
        "update_vouch | ticket_pool | showTipNotification | 未关联单据或凭证",
        "class_invoice | person_ticket | showForm | rim_inv_class_select",
        "export_config | ticket_pool | showForm | rim_export_config",
        "excel_select_upload | deduction | download | .xlsx",
        "excel_select_result | deduction | showTipNotification | 没有引入结果",
        "collect_invoice | person_ticket | showForm | rim_fpzs_main",
        "down_tax_file | ticket_pool | showTipNotification | 非数电发票，不支持下载税局文件",
        "agric_handle | deduction | showForm | rim_agric_handle_edit",
        "deduction_select | deduction | showForm | rim_deduct_edit",
        "deduction_tax | taxdeduction | showConfirm | 确定对所选的1张发票旅客运输税额抵扣吗",
        "undeduction_tax | taxdeduction | showConfirm | 撤销旅客运输税额抵扣",
        "invoice_check | person_ticket | showTipNotification | 无可查验发票",
        "recorded_commit | ticket_pool | showForm | rim_tax_recorded_commit",
        "recorded_update | ticket_pool | showTipNotification | 不是已入账或入账撤销的发票",
        "recorded_revoke | ticket_pool | showTipNotification | 入账状态不等于已入账",
        "maintain_recorded_purpose | ticket_pool | showForm | update_purpose",
        "maintain_recorded_time | ticket_pool | showForm | update_time",
        "deduction_ready_select_cancel | deduction | showOperationResult | 撤销预勾选勾选状态为“预勾选”的发票",
        "close | ticket_pool | returnDataToParent | close"})
    void operationKeyShowsItsResult(String key, String queryType, String action, String expected) throws IOException {
        // Only the selectRows event and the click are fired. Cases that open a dialog therefore
        // check that the dialog opens and not what it does afterwards.
        String text = shown(view(run(queryType, "", click(key))), action);
        assertTrue(text.contains(expected), () -> key + ": " + text);
    }

    @Test
    void exportQueuesTheSelectionInTheDownloadCenter() throws IOException {
        // Both export keys are expected to answer with a confirmation and a saved download-center
        // task rather than a file.
        JSONObject out = run("ticket_pool", "", click("export"));
        assertTrue(shown(view(out), "showConfirm").contains("下载中心"));
        JSONObject task = saved(out, "bdm_download_center");
        assertEquals("export", task.getString("qfilter_tag"));
        // The queued task carries the selected invoice's serial number in its invoice_detail
        // entries. This shows the task is built from the selection.
        assertEquals("571001", task.getJSONArray("invoice_detail").getJSONObject(0).getString("serial_no"));
        // A separate request with export_head. The task's source text tells it apart from the full
        // export.
        assertEquals("不含明细导出", saved(run("ticket_pool", "", click("export_head")), "bdm_download_center").getString("source"));
    }

    @Test
    void deleteAsksThenDeletesAnUnusedInvoice() throws IOException {
        // The confirm callback answers Yes to the dialog opened by the click. Its callBackId has
        // to match the operation key.
        JSONObject out = run("ticket_pool", "", click("delete_invoice"),
                "{'event':'confirmCallBack','callBackId':'delete_invoice','result':'Yes'}");
        assertTrue(shown(view(out), "showConfirm").contains("确认删除所选的1张发票吗"));
        // "deleted" maps each entity to the list of ids it lost. Here only the selected invoice is
        // expected to be in it.
        assertEquals("[571001]", out.getJSONObject("deleted").getString("rim_invoice"));
        assertEquals("delete", saved(out, "rim_invoice_log").getString("log_type"));
    }

    @Test
    void signAndUnsignMarkTheOriginal() throws IOException {
        JSONObject out = run("ticket_pool", "", click("invoice_sign"));
        assertTrue(shown(view(out), "showSuccessNotification").contains("发票签收成功"));
        assertEquals("1", saved(out, "rim_invoice").getString("original_state"));
        // Unsign needs an invoice that is already signed, so this second request seeds
        // original_state '1' instead of reusing the first request's result.
        out = run("ticket_pool", ",'original_state':'1'", click("invoice_unsign"));
        assertTrue(shown(view(out), "showSuccessNotification").contains("发票反签收成功"));
        assertEquals("0", saved(out, "rim_invoice").getString("original_state"));
    }

    @Test
    void changeOrgMovesTheInvoiceToThePickedOrg() throws IOException {
        // The org picker page bos_org gets its own selectRows event. The closedCallBack with
        // actionId change_org then hands the pick back to the list.
        JSONObject out = run("ticket_pool", "", click("change_org"),
                "{'event':'selectRows','page':'bos_org','pks':[100001]}", "{'event':'closedCallBack','actionId':'change_org'}");
        assertTrue(shown(view(out), "showForm").contains("bos_org"));
        // The new org is written to the invoice as a reference object and to the special-invoice
        // row as a plain id. The test checks both rows.
        assertEquals(100001L, saved(out, "rim_invoice").getJSONObject("org").getLongValue("id"));
        assertEquals(100001L, saved(out, "rim_inv_special").getLongValue("org"));
    }

    @Test
    void relayInvoiceHandsItToThePickedUser() throws IOException {
        // Same picker-and-callback pattern as change_org, here with the bos_user page.
        JSONObject out = run("person_ticket", "", click("relay_invoice"),
                "{'event':'selectRows','page':'bos_user','pks':[100001]}", "{'event':'closedCallBack','actionId':'relay_invoice'}");
        assertTrue(shown(view(out), "showSuccessNotification").contains("发票指派成功"));
        // Only checks that the collector entry names user 100001. The exact form of collect_user
        // is not pinned down.
        assertTrue(saved(out, "rim_invoice").getJSONArray("collect_user_entry").getJSONObject(0).getString("collect_user").contains("100001"));
    }

    @Test
    void deletePersonInvoiceRemovesTheCurrentUser() throws IOException {
        // The invoice has two collector entries. Only 571005, whose user is 100000, is expected to
        // be removed. The entry of user 100009 has to stay.
        JSONObject out = run("person_ticket", ",'collect_user_entry':[{'id':571005,'collect_user':{'id':100000}},"
                + "{'id':571006,'collect_user':{'id':100009}}]", click("delete_person_invoice"),
                "{'event':'confirmCallBack','callBackId':'delete_person_invoice','result':'Yes'}");
        assertTrue(shown(view(out), "showSuccessNotification").contains("发票删除成功"));
        // Compares the whole "deleted" text, so any other deleted row or entity also fails the
        // test.
        assertEquals("{\"collect_user_entry\":[571005]}", out.getString("deleted"));
    }

    @Test
    void modifyDeductionFlagSavesTheFlagOnInvoiceAndDetail() throws IOException {
        // The deduction-flag dialog is filled and submitted through events addressed to its own
        // page. Submitting has to save '0' on both the invoice and the special-invoice row.
        JSONObject out = run("ticket_pool", "", click("modify_deduction_flag"),
                "{'event':'setValue','page':'rim_modify_deduction_flag','key':'deduction_flag','value':'0'}",
                "{'event':'click','page':'rim_modify_deduction_flag','key':'submit'}");
        assertTrue(shown(view(out), "showSuccessNotification").contains("操作成功"));
        assertEquals("0", saved(out, "rim_invoice").getString("deduction_flag"));
        assertEquals("0", saved(out, "rim_inv_special").getString("deduction_flag"));
    }

    @Test
    void readySelectSubmitsThePreSelection() throws IOException {
        // The pre-selection dialog gets a tax period before submit. The result is expected both on
        // the invoice's authenticate_flag and as a rim_select_account row keyed by serial number.
        JSONObject out = run("deduction", "", click("deduction_ready_select"),
                "{'event':'setValue','page':'rim_batch_ready_select','key':'tax_period','value':'2026-11-01'}",
                "{'event':'click','page':'rim_batch_ready_select','key':'submit'}");
        assertTrue(shown(view(out), "showSuccessNotification").contains("提交预勾选成功"));
        assertEquals("4", saved(out, "rim_invoice").getString("authenticate_flag"));
        assertEquals("TL571001", saved(out, "rim_select_account").getString("serial_no"));
    }

    @Test
    void unselectGoesToTheLoginOfTheBuyersChannel() throws IOException {
        // The invoice is seeded as already selected (authenticate_flag '1'). The store has no
        // channel for the buyer's tax number, so after the confirmation the list stops with a tip
        // that names that tax number.
        JSONObject view = view(run("deduction", ",'authenticate_flag':'1'", click("deduction_unselect"),
                "{'event':'confirmCallBack','callBackId':'deduction_unselect','result':'Yes'}"));
        assertTrue(shown(view, "showConfirm").contains("确定撤销抵扣勾选吗"));
        assertTrue(shown(view, "showTipNotification").contains("税号91110000TL0001，税号对应的收票通道为空"));
    }

    @Test
    void downloadOpensTheLicensedFileTypeFormWhichRefuses() throws IOException {
        // The click opens a child form, which shows up as the first entry of "children". That
        // child cancels its own opening, so it is closed and its cancelOpen action carries the
        // refusal text.
        JSONObject child = view(run("ticket_pool", "", click("download_invoice"))).getJSONArray("children").getJSONObject(0);
        assertEquals("rim_get_filetype", child.getString("formId"));
        assertTrue(child.getBooleanValue("closed"));
        assertTrue(shown(child, "cancelOpen").contains("未获得许可"));
    }

    /** A selection on the e-tax channel opens the progress window; its view-log button opens the log of its batches. */
    @Test
    void progressWindowClosingOpensTheLogOfItsBatches() throws IOException {
        // Runs on the channel with auth type "4". The closed callback hands back deduction data as
        // a JSON object (returnJson true) for the buyer tax number that runOnChannel derives from
        // the number: characters 12 to 15 of it, here 5716. The final click on the progress
        // window's view_log button has to open the log layout. Both forms are then among the
        // showForm values.
        JSONObject out = runOnChannel("26110000000057160001", "4", "", "", "deduction", click("deduction_select"),
                "{event:'closedCallBack',actionId:'deduction_select',returnJson:true,returnData:{deductibleMode:'1',invoices:[{buyerTaxNo:"
                + "'91110000TL5716',invoiceCode:'',invoiceNo:'26110000000057160001',orgId:100000,invoiceType:'27',invoiceDate:'2026-11-01',"
                + "invoiceAmount:'100',effectiveTaxAmount:'13',totalTaxAmount:'13'}]}}", "{event:'click',page:'rim_progress_window',key:'view_log'}");
        String text = shown(view(out), "showForm");
        assertTrue(text.contains("rim_progress_window") && text.contains("rim_select_log_layout2"), text);
    }

    /** The voucher dialog hands its account date back as a date; the relation keeps the first of its month. */
    @Test
    void addVouchKeepsTheReturnedVoucherOnTheInvoice() throws IOException {
        // The voucher dialog returns a mid-month account date. The saved relation is expected to
        // hold the first day of that month at midnight, with the invoice's serial number as
        // billid.
        JSONObject out = run("ticket_pool", "", click("add_vouch"), "{'event':'closedCallBack','actionId':'add_vouch',"
                + "'returnData':{'vouchid':'V571','vouch_no':'N571','account_date':'2026-11-17'}}");
        JSONObject relation = saved(out, "rim_vouch_relation");
        assertEquals("TL571001", relation.getString("billid"));
        assertEquals("2026-11-01 00:00:00", relation.getString("account_date"));
    }

    /** Stores a workbook of one sheet (rows of cells, in order) in the file service and gives its path. */
    private static String xlsx(String path, String[]... rows) throws IOException {
        // The workbook and the byte stream are both closed by try-with-resources. The bytes are
        // written out in full before they are uploaded.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("sheet");
            // Row i of the sheet gets rows[i], cell by cell, as string values. An empty array
            // gives a row with no cells.
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            book.write(bytes);
            // The file name is the last path segment, for example "TL575001.xlsx" from
            // "/rim/test/TL575001.xlsx". The returned path is whatever the attachment service's
            // upload hands back, and tests pass it on unchanged.
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                    new ByteArrayInputStream(bytes.toByteArray())));
        }
    }

    private static String upload(String key, String path) {
        // An upload event on the toolbar. callbackKey picks the operation that handles the
        // uploaded URLs.
        return "{'event':'upload','key':'toolbarap','callbackKey':'" + key + "','urls':['" + path + "']}";
    }

    @Test
    void importTakesTheFilledTemplateInTheBackground() throws Exception {
        String[] keys = {"invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount", "buyer_tax_no", "saler_tax_no"};
        // Template layout as the test builds it: row 0 holds one cell made of a display name, an
        // entity and an id joined by '#'. Row 1 is empty. Rows 2 and 3 repeat the field keys. Data
        // starts at row 4.
        String path = xlsx("/rim/test/TL575001.xlsx", new String[]{"纸质专用发票#rim_inv_special#961640097369875456"}, new String[0], keys, keys,
                new String[]{"011", "575001", "2026-11-01", "100", "13", "113", "91110000TL0001", "91110000TL0002"});
        JSONObject view = view(run("ticket_pool", "", upload("import_invoice", path)));
        // The upload only has to answer that the invoices are being processed. The import result
        // and the stored row are checked by the next requests.
        assertTrue(shown(view, "showSuccessNotification").contains("发票正在处理中"), view::toJSONString);
        // import_result is expected to list a result file whose name ends with an underscore and
        // the uploaded file name.
        String result = view(run("ticket_pool", "", click("import_result"))).getString("actions");
        assertTrue(result.contains("_TL575001.xlsx"), result);
        DynamicObject imported = QueryServiceHelper.queryOne("rim_invoice", "invoice_code,total_amount", new QFilter("invoice_no", "=", "575001").toArray());
        assertEquals("011", imported.getString("invoice_code"));
        // compareTo ignores scale, so 113 and 113.00 count as equal where BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal("113").compareTo(imported.getBigDecimal("total_amount")));
    }

    /** On a fully digital special invoice whose status is not normal the deduction fields stay empty: that row is refused. */
    @Test
    void importRefusesDeductionFieldsOnAnInvoiceThatIsNotNormal() throws Exception {
        // Same layout as the special-invoice template, but with invoice_status and deduction_flag
        // columns. Two rows differ only in number and status text.
        String[] keys = {"invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount", "buyer_tax_no", "saler_tax_no", "invoice_status", "deduction_flag"};
        String path = xlsx("/rim/test/TL576501.xlsx", new String[]{"数电发票（增值税专用发票）#rim_inv_electric#1376129725579325440"}, new String[0], keys, keys,
                new String[]{"26110000000057650001", "2026-11-01", "100", "13", "113", "91110000TL0001", "91110000TL0002", "作废", "可抵扣"},
                new String[]{"26110000000057650002", "2026-11-01", "100", "13", "113", "91110000TL0001", "91110000TL0002", "正常", "可抵扣"});
        // Drops the cached rim_config before seeding it, so the import reads the stored need_check
        // value. The finally block drops it again so later tests do not see this value.
        ImcConfigUtil.removeCache("rim_config");
        // A request with no steps only seeds the store. Because DataStore is not cleared until the
        // next test, the seeded config row is still there for the import request.
        Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:[{config_type:'rim_config',config_key:'need_check',config_value:'0'}]},steps:[]}"));
        try {
            view(run("ticket_pool", "", upload("import_invoice", path)));
        } finally {
            ImcConfigUtil.removeCache("rim_config");
        }
        // The row whose status is not normal but has a deduction flag must not be stored at all.
        // The normal row must be stored with invoice_status "0".
        assertNull(QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "26110000000057650001").toArray()));
        assertEquals("0", QueryServiceHelper.queryOne("rim_invoice", "invoice_status", new QFilter("invoice_no", "=", "26110000000057650002").toArray()).getString("invoice_status"));
    }

    /** A workbook that a request's "files" names on disk goes into the file service as its bytes and is imported. */
    @Test
    void importTakesAWorkbookGivenAsAFileOnDisk(@TempDir Path dir) throws Exception {
        String[] keys = {"invoice_code", "invoice_no", "invoice_date", "invoice_amount", "total_tax_amount", "total_amount", "buyer_tax_no", "saler_tax_no"};
        String made = xlsx("/rim/test/made.xlsx", new String[]{"纸质专用发票#rim_inv_special#961640097369875456"}, new String[0], keys, keys,
                new String[]{"011", "575201", "2026-11-01", "100", "13", "113", "91110000TL0001", "91110000TL0002"});
        // Copies the workbook bytes out of the file service into a temporary file on disk. The
        // import can then only find them through the request's "files" map.
        Path file = dir.resolve("TL575201.xlsx");
        Files.copy(FileServiceFactory.getAttachmentFileService().getInputStream(made), file);
        // Maps the service path to the disk file in a request of its own, before the import
        // request refers to that path.
        Launcher.runRequest(JSON.parseObject("{files:{'/rim/test/TL575201.xlsx':{file:'" + file + "'}},steps:[]}"));
        view(run("ticket_pool", "", upload("import_invoice", "/rim/test/TL575201.xlsx")));
        DynamicObject imported = QueryServiceHelper.queryOne("rim_invoice", "invoice_code", new QFilter("invoice_no", "=", "575201").toArray());
        // A missing row becomes a failed equality against null instead of a NullPointerException.
        assertEquals("011", imported == null ? null : imported.getString("invoice_code"));
    }

    @Test
    void excelSelectSelectsTheListedInvoicesFoundInThePool() throws IOException {
        // The sheet has a header and two rows. The first has an empty code and the digital
        // invoice's number that runOnChannel seeds, so it is found in the pool. The second has a
        // number that no seeded invoice carries, so it produces a not-found message.
        String path = xlsx("/rim/test/TL575101.xlsx", new String[]{"发票代码", "发票号码", "有效税额"}, new String[]{"", "26110000000057150001", "13"},
                new String[]{"011", "579999", "1"});
        // Same cache handling as the rim_config test, here for the rim_deduction setting
        // not_allowd_progress.
        ImcConfigUtil.removeCache("rim_deduction");
        Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:[{config_type:'rim_deduction',config_key:'not_allowd_progress',config_value:'1'}]},steps:[]}"));
        try {
            // ",LqServer:[]" is spliced into the servers object next to InvoiceCloudServer. The
            // upload is followed at once by a click on excel_select_result in the same step.
            JSONObject view = view(runOnChannel("26110000000057150001", "5", ",LqServer:[]", "", "deduction", upload("excel_select", path), click("excel_select_result")));
            // assertEquals checks that exactly one success notification with that text was shown.
            assertEquals("发票勾选", shown(view, "showSuccessNotification"), view::toJSONString);
            assertTrue(view.getString("actions").contains("发票579999不存在"), view::toJSONString);
        } finally {
            ImcConfigUtil.removeCache("rim_deduction");
        }
    }

    /**
     * Each case gives a list column, the action a click on its link in row 0 must produce, and
     * text that action must contain.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "mul_class_name | showForm | rim_inv_class_select",
        "invoice_no | showForm | rim_inv_collect_edit",
        "audit_result | showMessage | 审核结果：合规性校验通过",
        "vouch_no | showTipNotification | 没有凭证单信息",
        "expense_num | showTipNotification | 没有关联的单据",
        "tax_recorded_status | showTipNotification | 未查到该发票在星瀚的税局用票台账"})
    void hyperlinkOpensItsDetail(String field, String action, String expected) throws IOException {
        // audit_result is seeded on the invoice so that its hyperlink has a value to show. The
        // other columns use the template's values.
        String text = shown(view(run("ticket_pool", ",'audit_result':'1'", "{'event':'listHyperLinkClick','field':'" + field + "','row':0}")), action);
        assertTrue(text.contains(expected), () -> field + ": " + text);
    }

    @ParameterizedTest
    @ValueSource(strings = {"deduct_login", "deduct_login_select", "deduct_login_batch_deduct", "deduct_login_down_invoice",
        "down_reapply_login", "select_reapply_login", "deduct_login_get_async_result", "deduct_login_ready_select"})
    void loginOperationsNeedTheTaxNumbersAnOperationCached(String key) throws IOException {
        // Each login key is clicked with no earlier operation, so nothing is cached. Every key
        // must answer with exactly the same tip.
        assertEquals("数据错误,缓存为空", shown(view(run("deduction", "", click(key))), "showTipNotification"));
    }

    /**
     * One digital invoice (number no) of a buyer on the channel authtype (with its e-tax account and the
     * invoice cloud's tenant) on record at the tax authority; the servers start, the books calls are made
     * and the list of the query type fires the events on the selected invoice.
     */
    private static JSONObject runOnChannel(String no, String authtype, String servers, String books, String queryType, String... events)
            throws IOException {
        // Drops the cached configuration and both token keys first, so this run does not reuse
        // config or tokens left by an earlier channel test.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        CacheHelper.remove("rim_tenant_fpy_aws_token:tl-cid");
        // The buyer tax number is built from characters 12 to 15 of the invoice number. For
        // example "26110000000057140001" gives "91110000TL5714", which is the number
        // recordingGoesOnAfterTheEtaxLoginPage passes to requireLogin.
        String tax = "91110000TL" + no.substring(12, 16);
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // servers is spliced inside the servers object and books after the recordInvoice entry of
        // the books array. Both must therefore be empty or start with a comma, as ",LqServer:[]"
        // and ",{requireLogin:[...]}" do. The same client id and key appear in the invoice-cloud
        // registration, the config rows and the e-tax account, so all three have to be changed
        // together.
        String json = "{servers:{InvoiceCloudServer:[{registerClient:['tl-cid','tl-sec','tl0123456789abcd']}]" + servers + "},"
                + "books:[{recordInvoice:[{invoiceCode:'',invoiceNo:'" + no + "',invoiceType:'27',invoiceDate:'2026-11-01',invoiceAmount:'100',"
                + "totalTaxAmount:'13',buyerTaxNo:'" + tax + "',salerTaxNo:'91110000TL0002'}]}" + books + "],store:{invsm_param_configuration:["
                + String.format(cfg, "clientid", "tl-cid") + "," + String.format(cfg, "clientsecret", "tl-sec") + ","
                + String.format(cfg, "encryptkey", "tl0123456789abcd") + "," + String.format(cfg, "type", "1") + "],"
                + "bdm_enterprise_baseinfo:[{id:571101,number:'" + tax + "',authtype:'" + authtype + "',org_id:100000,tax_city:571103}],"
                + "bdm_tax_city_info:[{id:571103,number:'1100',status:'C'}],"
                + "bdm_einvoice_account:[{id:571102,taxno:'" + tax + "',clientid:'tl-cid',clientsecret:'tl-sec',encryptkey:'tl0123456789abcd',"
                + "entryentity:[{account:'13800000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}],"
                + "rim_invoice:[{id:571001,serial_no:'TL571001',tenant_no:' ',invoice_type:1376129725579325440,invoice_code:'',invoice_no:'" + no
                + "',invoice_date:'2026-11-01 10:00:00',invoice_amount:100,total_tax_amount:13,total_amount:113,buyer_tax_no:'" + tax
                + "',saler_tax_no:'91110000TL0002',saler_name:'S',authenticate_flag:'0',invoice_status:'0',check_status:'1',org:100000}]},"
                + "steps:[{form:'rim_invoice',params:{querytype:'" + queryType + "',invoicetype:'0'},events:[{event:'selectRows',pks:[571001]},"
                + String.join(",", events) + "]}]}";
        // The invoice here replaces the one in INVOICE. It has the digital invoice type, no code,
        // and an authenticate_flag of '0'.
        return Launcher.runRequest(JSON.parseObject(json, Feature.OrderedField));
    }

    /** The Leqi platform takes the agricultural handling; its result sets the invoice's handling status. */
    @Test
    void agricHandleIsConfirmedOnTheLeqiPlatform() throws IOException {
        // Auth type "5" together with the LqServer fake sends the handling to that platform. The
        // edit dialog's row 0 is selected and given a pre-handling type before btnok.
        JSONObject out = runOnChannel("26110000000057120001", "5", ",LqServer:[]", "", "deduction", click("agric_handle"),
                "{event:'selectEntryRows',page:'rim_agric_handle_edit',key:'entryentity',rows:[0]}",
                "{event:'setValue',page:'rim_agric_handle_edit',key:'agric_prehandletype2',row:0,value:'17'}",
                "{event:'click',page:'rim_agric_handle_edit',key:'btnok'}");
        assertTrue(shown(view(out), "showSuccessNotification").contains("农产品上传确认提交成功"), () -> view(out).getString("actions"));
        // Success is expected in two places: the invoice's handling status and a
        // rim_select_account row with select_result "1".
        assertEquals("1", saved(out, "rim_invoice").getString("agric_handle_status"));
        assertEquals("1", saved(out, "rim_select_account").getString("select_result"));
    }

    /** The e-tax bureau takes the file download of a digital invoice; the application is logged for the download. */
    @Test
    void downTaxFileAppliesAtTheEtaxBureau() throws IOException {
        // Auth type "4" with no extra servers. The download application is expected to be logged
        // as a rim_down_log row with gov_status "6".
        JSONObject out = runOnChannel("26110000000057130001", "4", "", "", "ticket_pool", click("down_tax_file"));
        assertTrue(shown(view(out), "showSuccessNotification").contains("操作成功"), () -> view(out).getString("actions"));
        assertEquals("6", saved(out, "rim_down_log").getString("gov_status"));
    }

    /** A Leqi buyer's file download applies at the e-tax bureau with the invoice cloud's tenant token. */
    @Test
    void downTaxFileOfALeqiBuyerAppliesWithTheTenantToken() throws IOException {
        // Differs from the test above only in auth type "5" and the number. No LqServer is
        // started, yet the same log status is expected.
        JSONObject out = runOnChannel("26110000000057150001", "5", "", "", "ticket_pool", click("down_tax_file"));
        assertTrue(shown(view(out), "showSuccessNotification").contains("操作成功"), () -> view(out).getString("actions"));
        assertEquals("6", saved(out, "rim_down_log").getString("gov_status"));
    }

    /** The e-tax bureau takes the agricultural handling; the result query sets the invoice's handling status. */
    @Test
    void agricHandleIsConfirmedAtTheEtaxBureau() throws IOException {
        // Opens the list with the agric_handle_selfproduced query type and sets
        // agric_prehandletype1 rather than type2. The expected results are the same.
        JSONObject out = runOnChannel("26110000000057160001", "4", "", "", "agric_handle_selfproduced", click("agric_handle"),
                "{event:'selectEntryRows',page:'rim_agric_handle_edit',key:'entryentity',rows:[0]}",
                "{event:'setValue',page:'rim_agric_handle_edit',key:'agric_prehandletype1',row:0,value:'13'}",
                "{event:'click',page:'rim_agric_handle_edit',key:'btnok'}");
        assertEquals("1", saved(out, "rim_invoice").getString("agric_handle_status"));
        assertEquals("1", saved(out, "rim_select_account").getString("select_result"));
    }

    /** A buyer who must log in by hand: recording opens the bureau's login page and goes on when it closes. */
    @Test
    void recordingGoesOnAfterTheEtaxLoginPage() throws IOException {
        // The requireLogin book makes the buyer log in by hand, so the commit opens bdm_tax_login.
        // The closedCallBack with actionId recorded_etax_callback then stands for that page
        // closing and lets recording go on.
        JSONObject out = runOnChannel("26110000000057140001", "4", "", ",{requireLogin:['91110000TL5714']}", "ticket_pool", click("recorded_commit"), "{event:'click',page:'rim_tax_recorded_commit',key:'btnok'}",
                "{event:'closedCallBack',actionId:'recorded_etax_callback',returnData:'1'}");
        assertTrue(shown(view(out), "showForm").contains("bdm_tax_login"), () -> view(out).getString("actions"));
        // After the login the invoice is expected with tax_recorded_status "11", and a
        // rim_select_log row with operate_type "02" is expected as well.
        assertEquals("11", saved(out, "rim_invoice").getString("tax_recorded_status"));
        assertEquals("02", saved(out, "rim_select_log").getString("operate_type"));
    }

    /** Two entry purposes of a buyer who must log in by hand: after the login page both purpose groups are recorded. */
    @Test
    void recordingAfterTheEtaxLoginPageSendsEveryPurposeGroup() throws IOException {
        // Builds its request by hand rather than through runOnChannel, because two invoices with
        // different recorded purposes have to be seeded and selected together.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        CacheHelper.remove("rim_tenant_fpy_aws_token:tl-cid");
        String tax = "91110000TL5719";
        String book = "{invoiceCode:'',invoiceNo:'%s',invoiceType:'27',invoiceDate:'2026-11-01',invoiceAmount:'100',totalTaxAmount:'13',"
                + "buyerTaxNo:'" + tax + "',salerTaxNo:'91110000TL0002'}";
        String invoice = "{id:%d,serial_no:'TL%d',tenant_no:' ',invoice_type:1376129725579325440,invoice_code:'',invoice_no:'%s',"
                + "invoice_date:'2026-11-01 10:00:00',invoice_amount:100,total_tax_amount:13,total_amount:113,buyer_tax_no:'" + tax
                + "',saler_tax_no:'91110000TL0002',saler_name:'S',authenticate_flag:'0',invoice_status:'0',check_status:'1',org:100000,"
                + "tax_recorded_purpose:'%s'}";
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // Two recordInvoice books register one number each at the fake authority. The requireLogin
        // book forces the manual login for the shared buyer tax number.
        String json = "{servers:{InvoiceCloudServer:[{registerClient:['tl-cid','tl-sec','tl0123456789abcd']}]},"
                + "books:[{recordInvoice:[" + String.format(book, "26110000000057190001") + "]},{recordInvoice:["
                + String.format(book, "26110000000057190002") + "]},{requireLogin:['" + tax + "']}],store:{invsm_param_configuration:["
                + String.format(cfg, "clientid", "tl-cid") + "," + String.format(cfg, "clientsecret", "tl-sec") + ","
                + String.format(cfg, "encryptkey", "tl0123456789abcd") + "," + String.format(cfg, "type", "1") + "],"
                + "bdm_enterprise_baseinfo:[{id:571101,number:'" + tax + "',authtype:'4',org_id:100000,tax_city:571103}],"
                + "bdm_tax_city_info:[{id:571103,number:'1100',status:'C'}],"
                + "bdm_einvoice_account:[{id:571102,taxno:'" + tax + "',clientid:'tl-cid',clientsecret:'tl-sec',encryptkey:'tl0123456789abcd',"
                + "entryentity:[{account:'13800000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}],"
                + "rim_invoice:[" + String.format(invoice, 571901, 571901, "26110000000057190001", "02") + ","
                + String.format(invoice, 571902, 571902, "26110000000057190002", "03") + "]},"
                + "steps:[{form:'rim_invoice',params:{querytype:'ticket_pool',invoicetype:'0'},events:[{event:'selectRows',pks:[571901,571902]},"
                + click("recorded_commit") + ",{event:'click',page:'rim_tax_recorded_commit',key:'btnok'},"
                + "{event:'closedCallBack',actionId:'recorded_etax_callback',returnData:'1'}]}]}";
        JSONObject out = Launcher.runRequest(JSON.parseObject(json, Feature.OrderedField));
        assertTrue(shown(view(out), "showForm").contains("bdm_tax_login"), () -> view(out).getString("actions"));
        // Reads both rows straight from DataStore, since saved returns only the last saved row of
        // an entity. Each purpose group has to reach status "11".
        assertEquals("11", DataStore.get().loadRow("rim_invoice", 571901L).getString("tax_recorded_status"));
        assertEquals("11", DataStore.get().loadRow("rim_invoice", 571902L).getString("tax_recorded_status"));
    }

    /** Recording on the Leqi channel keeps the entry date chosen in the dialog once the result is fetched. */
    @Test
    void recordingOnLeqiKeepsTheEntryDate() throws Exception {
        // The first request only commits with a chosen entry date and status in row 0 of the
        // dialog. Its result comes from the separate task run next.
        runOnChannel("26110000000057180001", "5", ",LqServer:[]", "", "ticket_pool", click("recorded_commit"),
                "{event:'setValue',page:'rim_tax_recorded_commit',key:'tax_recorded_time',value:'2026-11-20',row:0}",
                "{event:'setValue',page:'rim_tax_recorded_commit',key:'tax_recorded_status',value:'02',row:0}",
                "{event:'click',page:'rim_tax_recorded_commit',key:'btnok'}");
        // Runs the named background task against a fresh LqServer fake. Rows written by the first
        // request are still in DataStore because it is only cleared between tests.
        Launcher.runRequest(JSON.parseObject("{servers:{LqServer:[]},task:'AsyncDeductSelectTask'}"));
        DynamicObject invoice = DataStore.get().loadRow("rim_invoice", 571001L);
        assertEquals("02", invoice.getString("tax_recorded_status"));
        // The expected date is the chosen day at local midnight as SimpleDateFormat parses it, so
        // any time part kept on the stored date fails the test.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-11-20"), invoice.getDate("tax_recorded_time"));
    }

    @Test
    void operationWithoutSelectedInvoiceAsksForOne() throws IOException {
        // No selectRows event is sent, so the delete click runs with an empty selection.
        String json = "{'store':{'rim_invoice':[" + String.format(INVOICE, "") + "]},'steps':[{'form':'rim_invoice',"
                + "'params':{'querytype':'ticket_pool','invoicetype':'0'},'events':[" + click("delete_invoice") + "]}]}";
        JSONObject out = Launcher.runRequest(JSON.parseObject(json, Feature.OrderedField));
        assertEquals("请先选择发票", shown(view(out), "showTipNotification"));
        // Besides the tip, nothing may be deleted. The deleted part is present but empty.
        assertTrue(out.getJSONObject("deleted").isEmpty());
    }
}
