/*
 * Exercises the invoice collection (fpzs) forms in two ways. JSON requests go through Launcher:
 * they seed the DataStore, replay events and return the saved, deleted and rendered data. Direct
 * FormViewHost calls open a rim_fpzs_main page, then inspect its children, actions and page cache.
 * The test-console and recognition tests also seed configuration rows, clear the config and token
 * caches before and after, and point recognition at a local RecognitionServer that is stopped in a
 * finally block.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormViewHost;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import stubs.server.RecognitionServer;

/** Invoice collection forms (fpzs) and the collection page's operate keys. */
class FpzsCollectTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /**
     * Parses the request text and runs it; every JSON-driven test in this class goes through here.
     */
    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    /**
     * Returns the view of the first step; tests that run several steps index into steps
     * themselves.
     */
    private static JSONObject view(JSONObject out) {
        return out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
    }

    @Test
    void editAttachSavesNameAndCategory() throws Exception {
        // Category 7101 has simplify_name H, which the edit form is expected to hand back to its
        // caller after saving.
        JSONObject out = run("{store:{bdm_attach_type:[{id:7101,name:'HT',simplify_name:'H'}],"
                + "rim_attach:[{id:7201,attach_no:'TC-A1',attach_name:'a.pdf',attach_type:'pdf',attach_category:7101,attach_url:'/rim/a.pdf',file_extension:'pdf'}]},"
                + "form:'rim_fpzs_attach_edit',params:{attachid:7201,editFlag:'1'},events:["
                + "{event:'setValue',key:'attach_name',value:'contract.pdf'},{event:'setValue',key:'attach_category2',value:'7101'},"
                + "{event:'click',key:'submitbutton'}]}");
        // attach_category is saved as a reference, so its id sits in a nested object.
        JSONObject row = out.getJSONObject("saved").getJSONArray("rim_attach").getJSONObject(0);
        assertEquals("contract.pdf", row.getString("attach_name"));
        assertEquals(7101L, row.getJSONObject("attach_category").getLongValue("id"));
        assertEquals("H", view(out).getJSONObject("returnData").getString("attach_category_simplify"));
        assertTrue(view(out).getBooleanValue("closed"));
    }

    @Test
    void deleteAttachRemovesOnlyTheSelectedRelation() throws Exception {
        // Two attachments share bill TCB1. Only entry row 0 (attachment 7301, relation 7311) is
        // selected. Answering Yes to the delMulti confirmation lets the delete go on before
        // submit.
        JSONObject out = run("{store:{rim_attach:[{id:7301,attach_no:'TC-D1',attach_name:'a.pdf'},{id:7302,attach_no:'TC-D2',attach_name:'b.pdf'}],"
                + "rim_attach_relation:[{id:7311,attach_id:7301,expense_id:'TCB1'},{id:7312,attach_id:7302,expense_id:'TCB1'}]},"
                + "form:'rim_fpzs_attach_delete',params:{billId:'TCB1',billNo:'NO1'},events:["
                + "{event:'selectEntryRows',key:'entry_attach',rows:[0]},{event:'itemClick',key:'toolbarap_attach',item:'del_attach'},"
                + "{event:'confirmCallBack',callBackId:'delMulti',result:'Yes'},{event:'click',key:'submitbutton'}]}");
        assertEquals("[7311]", out.getJSONObject("deleted").getJSONArray("rim_attach_relation").toJSONString());
        // The expense log records the removed attachment's id, 7301, as its content_tag.
        assertEquals("7301", out.getJSONObject("saved").getJSONArray("rim_expense_log").getJSONObject(0).getString("content_tag"));
        assertEquals("submit", view(out).getJSONObject("returnData").getString("optType"));
    }

    @Test
    void viewInvoicesCountsTheInvoicesOfTheSerialNos() throws Exception {
        // One invoice header and its electric detail row share serial TC-S1, so the count label
        // should read 1 and the tax total 6.00.
        JSONObject out = run("{store:{rim_invoice:[{id:7401,serial_no:'TC-S1',tenant_no:' ',invoice_type:{id:1376129501813207040},"
                + "invoice_no:'24440000000012345678',invoice_date:'2024-05-10',total_tax_amount:'6.00',total_amount:'106.00',check_status:'1'}],"
                + "rim_inv_electric:[{id:7402,serial_no:'TC-S1',tenant_no:' ',invoice_no:'24440000000012345678',invoice_date:'2024-05-10',"
                + "amount:'100.00',total_tax_amount:'6.00',total_amount:'106.00'}]},form:'rim_view_invoice',params:{serialNos:['TC-S1']}}");
        String actions = view(out).getJSONArray("actions").toJSONString();
        assertTrue(actions.contains("{\"action\":\"setText\",\"key\":\"invoice_count\",\"value\":\"1\"}"), actions);
        assertTrue(actions.contains("24440000000012345678"));
        // compareTo is used because BigDecimal.equals would fail on 6.00 against 6, which differ
        // only in scale.
        assertEquals(0, view(out).getJSONObject("model").getBigDecimal("total_tax_amount").compareTo(new java.math.BigDecimal("6")));
    }

    /** The single panel's download finds the shown invoice's files by its serial number. */
    @Test
    void viewInvoicesDownloadsTheFileOfTheShownInvoice() throws Exception {
        // The files entry puts a file at /rim/tc/v1.pdf, the pdf_url of the rim_invoice_file row
        // with serial TC-S2, so the download has something to find.
        JSONObject out = run("{files:{'/rim/tc/v1.pdf':'pdf'},store:{rim_invoice:[{id:7411,serial_no:'TC-S2',tenant_no:' ',invoice_type:{id:1376129501813207040},"
                + "invoice_no:'24440000000012345679',invoice_date:'2024-05-10',total_tax_amount:'6.00',total_amount:'106.00',check_status:'1'}],"
                + "rim_inv_electric:[{id:7412,serial_no:'TC-S2',tenant_no:' ',invoice_no:'24440000000012345679',invoice_date:'2024-05-10',"
                + "amount:'100.00',total_tax_amount:'6.00',total_amount:'106.00'}],rim_invoice_file:[{id:7413,serial_no:'TC-S2',pdf_url:'/rim/tc/v1.pdf'}]},"
                + "form:'rim_view_invoice',params:{serialNos:['TC-S2']},events:[{event:'click',key:'download_invoice_file'}]}");
        String actions = view(out).getJSONArray("actions").toJSONString();
        assertTrue(actions.contains("openUrl"), actions);
        // The failure text must be absent as well, so an openUrl action alone does not pass the
        // test.
        assertFalse(actions.contains("无文件，或文件下载失败"), actions);
    }

    @Test
    void viewInvoicesWithoutBillOrSerialNoIsRefused() throws Exception {
        // Opened with no params, the form is expected to show its refusal prompt among the
        // actions.
        String actions = view(run("{form:'rim_view_invoice'}")).getJSONArray("actions").toJSONString();
        assertTrue(actions.contains("请传入报销单ID或发票流水号"), actions);
    }

    /** A collection page (its plug-in is not in this tree) with the controls the operate services use. */
    private static FormView collectPage() {
        // Each call opens rim_fpzs_main again with an empty parameter map.
        return FormViewHost.open("rim_fpzs_main", new HashMap<>());
    }

    /** The collection page hands each operate key to its FpzsOperateService. */
    @ParameterizedTest
    @CsvSource({"operate_attach_upload,rim_attach_upload", "operate_qrcode,rim_fpzs_qrcode", "operate_enter,rim_inv_collect_enter",
            "pc_oversea_enter,rim_oversea_collect_enter", "operate_company_invoice,rim_fpzs_invoice_list", "operate_attach_person,rim_attach"})
    void operateKeyOpensItsForm(String key, String formId) {
        FormView page = collectPage();
        FormViewHost.click(page, key);
        // The form opened by the key is taken as the last child of the page.
        FormView child = page.getChildren().get(page.getChildren().size() - 1);
        assertEquals(formId, child.getEntityId());
    }

    /** The picked attachment comes back from the attachment list (rim_attach) to the collection page. */
    @Test
    void personalAttachPickReachesTheCollectionPage() {
        // Saves attachment 7901 directly through SaveServiceHelper, so the attachment list opened
        // from the page has a row to select.
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("id", 7901L);
        attach.set("attach_name", "p.pdf");
        SaveServiceHelper.save(new DynamicObject[]{attach});
        FormView page = collectPage();
        FormViewHost.click(page, "operate_attach_person");
        FormView list = page.getChildren().get(page.getChildren().size() - 1);
        FormViewHost.selectRows(list, 7901L);
        // Running import on the list hands the selection back, and the page keeps it in the
        // attachment cache under its page id.
        FormViewHost.doOperation(list, "import");
        assertEquals("p.pdf", FpzsMainService.getAttachDataCache(page.getPageId()).getJSONObject(0).getString("attach_name"));
    }

    /** The company invoice list shows the organisation's rim_invoice rows. */
    @Test
    void companyInvoiceListShowsTheStoredInvoices() throws Exception {
        // createtime is built from today's date, so the seeded rows are current whenever the test
        // runs.
        String day = java.time.LocalDate.now() + " 08:00:00";
        // Both rows have delete 1, but only 7661 has collect org 100000, the orgId passed in
        // params, so it is the only row listed.
        JSONObject view = view(run("{store:{rim_invoice:[{id:7661,serial_no:'TC-C1',delete:'1',createtime:'" + day + "',collect_org_entry:[{collect_org:100000}]},"
                + "{id:7662,serial_no:'TC-C2',delete:'1',createtime:'" + day + "',collect_org_entry:[{collect_org:200000}]}]},"
                + "form:'rim_fpzs_invoice_list',params:{listType:'operate_company_invoice',orgId:100000}}"));
        assertEquals(1, view.getJSONArray("rows").size(), view.toJSONString());
        assertEquals(7661L, view.getJSONArray("rows").getJSONObject(0).getLongValue("id"));
    }

    @Test
    void uploadAndScannerKeysDriveTheUploadControl() {
        FormView page = collectPage();
        // The page's first plug-in is cast so it can be passed to FpzsOperateService.newInstance
        // below.
        AbstractFormPlugin plugin = (AbstractFormPlugin) page.getPlugins().get(0);
        FormViewHost.click(page, "operate_upload");
        FormViewHost.click(page, "operate_scanner");
        String actions = JSON.toJSONString(page.getActions());
        assertTrue(actions.contains("\"operate\":\"upload\""), actions);
        assertTrue(actions.contains("\"operate\":\"scanner\""), actions);
        // After both clicks the page cache holds upload_file as operate_type.
        assertEquals("upload_file", page.getPageCache().get("operate_type"));
        // newInstance is expected to return null for operate_multi_upload.
        assertNull(FpzsOperateService.newInstance(plugin, "operate_multi_upload"));
    }

    @Test
    void pickersReturnTheSelectedRows() throws Exception {
        // Three pages run in one request against one store: the invoice picker, the attachment
        // list and the attachment type chooser. Each page selects a row and confirms.
        JSONObject out = run("{store:{rim_invoice:[{id:7601,serial_no:'TC-L1'},{id:7602,serial_no:'TC-L2'}],"
                + "rim_attach:[{id:7801,attach_no:'TC-V1',attach_name:'x.pdf'}],"
                + "bdm_attach_type:[{id:7701,name:'A',enable:'1'},{id:7702,name:'B',enable:'1'},{id:7703,name:'C',enable:'0'}]},steps:["
                + "{form:'rim_fpzs_invoice_list',params:{isPerson:false},events:[{event:'selectRows',pks:[7602]},{event:'itemClick',key:'toolbarap',item:'baritemap1'}]},"
                + "{form:'rim_attach',kind:'list',events:[{event:'selectRows',pks:[7801]},{event:'operation',key:'import'}]},"
                + "{form:'rim_attachtype_select',events:[{event:'selectEntryRows',key:'entryentity',rows:[1]},{event:'click',key:'btnok'}]}]}");
        JSONObject invoices = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // returnData carries the picked invoice id and echoes the isPerson param.
        assertEquals("{\"invoiceIds\":[7602],\"isPerson\":false}", invoices.getJSONObject("returnData").toJSONString());
        JSONObject attaches = out.getJSONArray("steps").getJSONObject(1).getJSONObject("view");
        assertEquals("[7801]", attaches.getJSONObject("returnData").getJSONArray("attachIds").toJSONString());
        JSONObject types = out.getJSONArray("steps").getJSONObject(2).getJSONObject("view");
        // Type 7703 has enable 0 and is left out, so entry row 1 of the two listed types is 7702.
        assertEquals(2, types.getJSONObject("model").getJSONArray("entryentity").size(), "only enabled types are listed");
        assertEquals(7702L, types.getLongValue("returnData"));
    }

    @Test
    void viewAttachListsEachAttachmentAndPreviewsTheFirst() throws Exception {
        // The attachArray entries carry only names and categories. Both are listed in order, and
        // an action targets the image_show flex.
        JSONObject view = view(run("{form:'rim_view_attach',params:{attachArray:[{attachName:'p.pdf',attachCategory:1},{attachName:'q.png',attachCategory:1}]}}"));
        assertEquals(2, view.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals("q.png", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(1).getString("attach_name"));
        assertTrue(view.getJSONArray("actions").toJSONString().contains("\"flexKey\":\"#image_show\""));
    }

    @Test
    void testConsoleViewOpensTheInvoicesOfItsTestBill() throws Exception {
        JSONObject view = view(run("{form:'rim_fpzs_test',events:[{event:'itemClick',key:'toolbarap',item:'view'}]}"));
        JSONObject child = view.getJSONArray("children").getJSONObject(0);
        assertEquals("rim_view_invoice", child.getString("formId"));
        assertTrue(child.getJSONArray("actions").toJSONString().contains("请先导入发票再操作"), "the new test bill has no invoice yet");
        // The console creates a new test bill whose expenseid is expected to be 13 characters
        // long.
        assertEquals(13, view.getJSONObject("model").getString("expenseid").length());
    }

    /**
     * Builds three console events: choose the service method, fill the parameter text, then press
     * operate. The parameter is wrapped in double quotes so its single-quoted JSON stays one value
     * inside the request text.
     */
    private static String operate(String method, String param) {
        return "{event:'setValue',key:'method',value:'" + method + "'},{event:'setValue',key:'param_text_tag',value:\"" + param + "\"},"
                + "{event:'itemClick',key:'toolbarap',item:'operate'}";
    }

    /** The test console shows what FpzsService answers, and calls FpzsAwsService and InputService with its JSON text. */
    @Test
    void testConsoleShowsServiceAnswersAndCallsServicesWithItsJson() throws Exception {
        // Clears the cached fpy config and the cached token for org 100000, so the run reads the
        // seeded configuration rows and starts without a token.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        // Common prefix of the four configuration rows; each row appends its key, id and value.
        String config = "{config_type:'dim_imc_config_fpy',config_key:'";
        // InvoiceCloudServer is given a registerClient reply and a holdInvoice reply carrying
        // invoice TC-AWS1. The events press query and savevoucher, then make four operate calls.
        // Two of these are createParam calls for TC-T1, the first with org 100000 and the second
        // with org 200000.
        JSONObject out = run("{servers:{InvoiceCloudServer:[{registerClient:['tc-cid','tc-sec','0123456789abcdef']},"
                + "{holdInvoice:[{serialNo:'TC-AWS1',invoiceType:'26',checkStatus:'1',invoiceCode:'',invoiceNo:'24440000000076100001',"
                + "invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106'}]}]},"
                + "store:{invsm_param_configuration:[" + config + "clientid',id:7611,config_value:'tc-cid'}," + config + "clientsecret',id:7612,config_value:'tc-sec'},"
                + config + "encryptkey',id:7613,config_value:'0123456789abcdef'}," + config + "type',id:7614,config_value:'1'}],"
                + "rim_invoice_uncheck:[{id:7621,serial_no:'TC-T1',org:100000}]},"
                + "form:'rim_fpzs_test',events:[{event:'itemClick',key:'toolbarap',item:'query'},{event:'itemClick',key:'toolbarap',item:'savevoucher'},"
                + operate("FpzsAwsService.syncInvoiceFromAws", "{orgId:100000,awsSerialNos:['TC-AWS1']}") + ","
                + operate("InputService.createParam", "{serial_no:'TC-T1',org:100000}") + ","
                + operate("InputService.createParam", "{serial_no:'TC-T1',org:200000}") + ","
                + operate("InputService.saveParam", "{}") + "]}");
        // Removes the config cache again, so the seeded values do not reach later tests.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        // The first step must end without an error entry; otherwise the whole output is printed.
        assertNull(out.getJSONArray("steps").getJSONObject(0).get("error"), out.toJSONString());
        String actions = view(out).getJSONArray("actions").toJSONString();
        assertTrue(actions.contains("errcode"), actions);
        assertTrue(actions.contains("showSuccessNotification"), actions);
        // syncInvoiceFromAws saved the invoice the holdInvoice reply carried.
        assertEquals("24440000000076100001", out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getString("invoice_no"));
        // The saved uncheck row holds 200000, the org of the second createParam call, not the
        // seeded 100000.
        assertEquals(200000L, out.getJSONObject("saved").getJSONArray("rim_invoice_uncheck").getJSONObject(0).getLongValue("org"));
    }

    /** Files uploaded on the collection page are recognised and polled into its grid; invoices picked from the company list or entered on the oversea page fill it. */
    @Test
    void collectPageRecognisesUploadsAndKeepsCompanyListPicks() throws Exception {
        // The RecognitionServer's port is read back with getPort for the rposturl configuration
        // row.
        RecognitionServer server = RecognitionServer.start(0).register("tc-key", "tc-secret");
        ImcConfigUtil.removeCache("rim_recog_check");
        // Uploads a small text file holding quota invoice fields. The upload event names it
        // quota.jpg, and its number 00076201 is checked later in the actions and in rim_inv_quota.
        String url = FileUploadUtils.uploadBytes("rim/tc/fpzs/", "quota.txt",
                "定额发票\n发票代码:144001900222\n发票号码:00076201\n金额:壹拾元整 ¥10.00".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            // Two steps run on rim_fpzs_main. The first uploads the file and then fires interval
            // to poll for the recognition result. The second replays the company-list and
            // oversea-entry closings with invoice ids 7641 and 7643.
            JSONObject out = run("{store:{invsm_param_configuration:["
                    + "{id:7631,config_type:'rim_recog_check',config_key:'rimpl',config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                    + "{id:7632,config_type:'rim_recog_check',config_key:'rposturl',config_value:'http://127.0.0.1:" + server.getPort() + "/recognition'},"
                    + "{id:7633,config_type:'rim_recog_check',config_key:'rappkey',config_value:'tc-key'},"
                    + "{id:7634,config_type:'rim_recog_check',config_key:'rappsecret',config_value:'tc-secret'}],"
                    + "rim_invoice:[{id:7641,serial_no:'TC-P1',tenant_no:' ',invoice_type:{id:1376129501813207040},invoice_no:'24440000000076400001',"
                    + "invoice_date:'2024-05-10',total_amount:'106.00',check_status:'1',invoice_info:'1'},"
                    + "{id:7643,serial_no:'TC-P2',tenant_no:' ',invoice_type:{id:1376129501813207040},invoice_no:'24440000000076400002',"
                    + "invoice_date:'2024-05-10',total_amount:'50.00',check_status:'1',invoice_info:'1'}],"
                    + "rim_inv_electric:[{id:7642,serial_no:'TC-P1',tenant_no:' ',invoice_no:'24440000000076400001',total_amount:'106.00'},"
                    + "{id:7644,serial_no:'TC-P2',tenant_no:' ',invoice_no:'24440000000076400002',total_amount:'50.00'}]},"
                    + "steps:[{form:'rim_fpzs_main',events:[{event:'customEvent',key:'custom_upload',eventName:'upload',"
                    + "eventArgs:\"{fileArray:[{url:'" + url + "',name:'quota.jpg'}]}\"},{event:'customEvent',key:'custom_upload',eventName:'interval'}]},"
                    + "{form:'rim_fpzs_main',events:[{event:'click',key:'operate_company_invoice'},"
                    + "{event:'closedCallBack',actionId:'operate_company_invoice',returnData:{invoiceIds:[7641]}},{event:'click',key:'pc_oversea_enter'},"
                    + "{event:'closedCallBack',actionId:'rim_oversea_collect_enter',returnData:{invoiceIds:[7643]}}]}]}");
            // view(out) reads step 0, the upload page, whose actions must show the recognised
            // number.
            assertTrue(view(out).getJSONArray("actions").toJSONString().contains("00076201"), "polling shows the recognised invoice");
            String picked = out.getJSONArray("steps").getJSONObject(1).getJSONObject("view").getJSONArray("actions").toJSONString();
            assertTrue(picked.contains("24440000000076400001") && picked.contains("24440000000076400002"), picked);
            // Reads rim_inv_quota straight from the store to confirm the recognised invoice was
            // saved there.
            kd.bos.dataentity.entity.DynamicObject[] saved = DataStore.get().load("rim_inv_quota", null, null, 0);
            assertEquals("00076201", saved[0].getString("invoice_no"));
        } finally {
            // Runs even when an assertion fails, so the server stops and the cached recognition
            // config is dropped.
            server.stop();
            ImcConfigUtil.removeCache("rim_recog_check");
        }
    }

    @Test
    void qrCodeShowsTheMobileIndexAddressOfThisPage() {
        FormView page = collectPage();
        FormViewHost.click(page, "operate_qrcode");
        // The QR code form is the page's first child, and its actions carry the mobile index
        // address with this page's id.
        String qrCode = JSON.toJSONString(page.getChildren().get(0).getActions());
        assertTrue(qrCode.contains("form=rim_mobile_index") && qrCode.contains(page.getPageId()), qrCode);
    }
}
