/*
 * Tests the mobile invoice-collection index page by calling its operate services directly against
 * an in-memory data store and a form-view host. Before each test a fresh index page is opened with
 * an emptied store and its custom params cached. Each test then calls
 * AbstractOperateService.newInstance or getCameraService with a control key. It checks the child
 * form opened last, the client actions the page recorded, or the page's return data. Records are
 * seeded through Launcher.runRequest with a store object and an empty steps list. Tests that need
 * the invoice cloud start a local server and point the config at it, then stop it and clear the
 * config cache in finally.
 */
package kd.imc.rim.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormViewHost;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.launcher.Launcher;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import stubs.server.InvoiceCloudServer;
import stubs.server.TaxAuthority;

/**
 * The mobile index page. Its plug-in is licence-based and refused here; its operate services are
 * reached as the page hands them on: AbstractOperateService.newInstance(key, plugin) on a click,
 * getCameraService on a camera event, and the service of the action id on a closed callback.
 */
class MobileIndexTest {

    /** Hands the events on as the index page does. */
    static class IndexPage extends AbstractFormPlugin {
        /**
         * Registers clicks only for these three keys, so a host click on "back" (as in the
         * empty-push test) reaches click and its service.
         */
        @Override
        public void registerListener(java.util.EventObject e) {
            addClickListeners("select_invoice", "select_attach", "back");
        }

        @Override
        public void click(java.util.EventObject e) {
            // The clicked control's key is used as the service key, and the service it returns is
            // run at once.
            AbstractOperateService.newInstance(((kd.bos.form.control.Control) e.getSource()).getKey(), this).operate();
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // A closing child reports its action id, which picks the service; a null service means
            // nothing handles that id, so the callback is dropped.
            AbstractOperateService operate = AbstractOperateService.newInstance(e.getActionId(), this);
            if (operate != null) {
                operate.closedCallBack(e);
            }
        }
    }

    /**
     * The index page view, reopened before every test so no children, actions or return data carry
     * over.
     */
    private FormView page;
    /**
     * The page's only plugin, the IndexPage instance, handed to each service as its owner.
     */
    private AbstractFormPlugin plugin;

    @BeforeEach
    void openIndexPage() {
        // Clears records seeded by earlier tests, so ids such as 8101 and the rim_invoice count
        // checked later start from nothing.
        DataStore.get().clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_mobile_index");
        // An empty but present map, so services that read or add custom params have one to work
        // on.
        parameter.setCustomParams(new HashMap<>());
        page = new FormView(parameter, List.of(new IndexPage()), FormViewHost.controlTypes(parameter));
        page.open();
        // IndexPage is the only plugin passed in, so index 0 is it.
        plugin = (AbstractFormPlugin) page.getPlugins().get(0);
        // Must follow open: it caches the page's custom params under the page id, which the mail
        // test reads back to get openId.
        FpzsMainService.cacheCustomParam(plugin);
    }

    private String actions() {
        // Serializes the recorded client actions to text, so tests can search for a substring such
        // as "\"method\":\"scanQRCode\"".
        return JSON.toJSONString(page.getActions());
    }

    private FormView lastChild() {
        // The last child is the form opened most recently; with no children this throws, which
        // fails any test that expected a form.
        return page.getChildren().get(page.getChildren().size() - 1);
    }

    @Test
    void indexPageIsRefusedWithoutLicence() throws Exception {
        // Runs the full and the compact index forms as two launcher steps, where their own
        // licence-based plugins run instead of IndexPage.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{steps:[{form:'rim_mobile_index'},{form:'rim_mobile_index_min'}]}"));
        for (int i = 0; i < 2; i++) {
            String actions = out.getJSONArray("steps").getJSONObject(i).getJSONObject("view").getJSONArray("actions").toJSONString();
            // Each of the two steps must record cancelOpen together with the refusal text.
            assertTrue(actions.contains("cancelOpen") && actions.contains("未获得许可"), actions);
        }
    }

    @ParameterizedTest
    @CsvSource({"imageap_handwork,rim_mobile_manually_add", "imageap_mail,rim_mobile_bind_mail", "imageap_msg,rim_mobile_msg_collect",
            "imageap_invoicelist,rim_inv_collect_mobile"})
    void clickOpensTheFormOfTheKey(String key, String formId) {
        // Each key's service opens its own form as a child of the index page, e.g. imageap_mail
        // opens rim_mobile_bind_mail.
        AbstractOperateService.newInstance(key, plugin).operate();
        assertEquals(formId, lastChild().getEntityId());
        // The child gets the index page id under indexPageId, which links it back to the page that
        // opened it.
        assertEquals(page.getPageId(), lastChild().getFormShowParameter().getCustomParams().get("indexPageId"));
    }

    @ParameterizedTest
    @CsvSource({"imageap_scan", "filebag_scan"})
    void scanKeysAskTheClientToScan(String key) {
        // Scan keys open no form; their services only record a scanQRCode client call.
        AbstractOperateService.newInstance(key, plugin).operate();
        assertTrue(actions().contains("\"method\":\"scanQRCode\""), actions());
    }

    @Test
    void uploadedInvoicesAreSelectedListedAndPushedToPc() throws Exception {
        // Seeds one invoice, 8101, with check_status '1' and a quota record sharing its serial
        // TC-M1 and amount 10.00.
        Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',delete:'1',check_status:'1',org:100000}],"
                + "rim_inv_quota:[{id:8102,serial_no:'TC-M1',tenant_no:' ',invoice_code:'144001',invoice_no:'0001',total_amount:'10.00'}]},steps:[]}"));
        // A camera upload with an empty fileArray under the imageap_upload flex opens the upload
        // list.
        AbstractOperateService.getCameraService("cameraUpload", "{\"flex\":\"imageap_upload\",\"fileArray\":[]}", plugin)
                .customEvent(new kd.bos.form.events.CustomEventArgs(page, "customcontrolap_upload", "cameraUpload",
                        "{\"flex\":\"imageap_upload\",\"fileArray\":[]}"));
        FormView upload = lastChild();
        assertEquals("rim_h5_inv_upload_list", upload.getEntityId());
        // Maps invoice id to amount, the shape the upload list returns; LinkedHashMap keeps the
        // insertion order.
        Map<Long, BigDecimal> invoices = new LinkedHashMap<>();
        invoices.put(8101L, new BigDecimal("10.00"));
        Map<String, Object> returned = new HashMap<>();
        returned.put("invoiceIds", invoices);
        returned.put("attachIds", List.of());
        // Returning the data and then closing the child fires closedCallBack on the index page,
        // which selects the invoice and sets label_amount to the total: one invoice of 10.00 shows
        // "10.00".
        upload.returnDataToParent(returned);
        FormViewHost.close(upload);
        assertTrue(actions().contains("{\"action\":\"setText\",\"key\":\"label_amount\",\"value\":\"10.00\"}"), actions());

        AbstractOperateService.newInstance("select_invoice", plugin).operate();
        assertEquals("rim_inv_selected_mobile", lastChild().getEntityId());
        // The selected ids go to the selection form as data, so one selected invoice serializes as
        // [8101].
        assertEquals("[8101]", JSON.toJSONString(lastChild().getFormShowParameter().getCustomParams().get("data")));

        // every selected invoice is compliant: it goes to the bill at once, without the verify list
        AbstractOperateService.newInstance("push_pc", plugin).operate();
        // Pushing closes the index page and leaves invoiceData, with serial numbers, as its return
        // data.
        assertTrue(page.isClosed());
        JSONObject pushed = (JSONObject) JSON.toJSON(page.getReturnData());
        assertEquals("TC-M1", pushed.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"), pushed.toJSONString());
    }

    /** Under the compact index page, importing from the verify list pushes the compliant invoices it listed. */
    @Test
    void importFromTheVerifyListUnderTheCompactIndexPushesTheCompliantInvoices() throws Exception {
        // Seeds 8101 as before plus 8103 (TC-M3) with check_status '0' and an electric record.
        Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',delete:'1',check_status:'1',org:100000},"
                + "{id:8103,serial_no:'TC-M3',tenant_no:' ',invoice_type:{id:1376129501813207040},invoice_no:'24440000000081030003',"
                + "invoice_date:'2024-05-10',total_amount:'30.00',delete:'1',check_status:'0',org:100000}],"
                + "rim_inv_quota:[{id:8102,serial_no:'TC-M1',tenant_no:' ',invoice_code:'144001',invoice_no:'0001',total_amount:'10.00'}],"
                + "rim_inv_electric:[{id:8104,serial_no:'TC-M3',tenant_no:' ',invoice_no:'24440000000081030003',total_amount:'30.00'}]},steps:[]}"));
        FormShowParameter minParameter = new FormShowParameter();
        minParameter.setFormId("rim_mobile_index_min");
        // The compact index is opened with no plugins; it only has to exist as the parent page.
        FormView min = new FormView(minParameter, List.of(), FormViewHost.controlTypes(minParameter));
        min.open();
        // Pointing the index page's parent at the compact page is what sets this test apart from
        // the earlier push.
        page.getFormShowParameter().setParentPageId(min.getPageId());
        Map<Long, BigDecimal> invoices = new LinkedHashMap<>();
        invoices.put(8101L, new BigDecimal("10.00"));
        invoices.put(8103L, new BigDecimal("30.00"));
        // Puts both invoices into the page's selection directly, skipping the upload list.
        AbstractOperateService.addSelected(page.getPageId(), invoices, List.of(), null);

        AbstractOperateService.newInstance("push_pc", plugin).operate();
        FormView verifyList = lastChild();
        // This time push_pc opens the verify list instead of closing the page at once.
        assertEquals("rim_h5_inv_verify_list", verifyList.getEntityId());
        FormViewHost.click(verifyList, "import");
        String pushed = JSON.toJSONString(page.getReturnData());
        // Only TC-M1, the invoice with check_status '1', is pushed; TC-M3 stays out.
        assertTrue(pushed.contains("TC-M1") && !pushed.contains("TC-M3"), pushed);
    }

    @Test
    void pushToPcWithNothingCollectedOnlyTells() {
        AbstractOperateService.newInstance("push_pc", plugin).operate();
        // With an empty selection the push only shows a message and opens no child.
        assertTrue(actions().contains("不存在符合导入单据的数据"), actions());
        assertTrue(page.getChildren().isEmpty());
        // Routes through IndexPage.click to the back service, which closes the page.
        FormViewHost.click(page, "back");
        assertTrue(page.isClosed());
    }

    @ParameterizedTest
    @CsvSource({"imageap_attach,rim_h5_attach_upload,", "imageap_oversea,rim_h5_inv_upload_list,2"})
    void cameraUploadOpensTheUploadFormOfTheFlex(String flex, String formId, String recogType) {
        // The args JSON is built by concatenation, so a flex must contain no quote.
        String args = "{\"flex\":\"" + flex + "\",\"fileArray\":[]}";
        AbstractOperateService.getCameraService("cameraUpload", args, plugin)
                .customEvent(new kd.bos.form.events.CustomEventArgs(page, "customcontrolap_upload", "cameraUpload", args));
        assertEquals(formId, lastChild().getEntityId());
        // CsvSource reads the empty third cell as null, so the attach flex expects no recogType
        // and the oversea flex expects "2".
        assertEquals(recogType, lastChild().getFormShowParameter().getCustomParams().get("recogType"));
    }

    /** DingTalk and WeChat card collection need the invoice cloud's app links; unreachable, the page only tells. */
    @ParameterizedTest
    @CsvSource({"imageap_dd,获取钉钉发票地址失败", "imageap_wxcard,获取userKey失败"})
    void cloudCollectionWithoutTheCloudOnlyTells(String key, String message) {
        AbstractOperateService.newInstance(key, plugin).operate();
        // With no cloud configured, the service records an error text and opens nothing.
        assertTrue(actions().contains(message), actions());
        assertTrue(page.getChildren().isEmpty());
    }

    /** The invoice cloud on a free port, with the settings that point at it. */
    private static InvoiceCloudServer cloud() throws Exception {
        // Port 0 binds a free port; the registered client id, secret and key match the config rows
        // seeded below.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("tc-cid", "tc-sec", "0123456789abcdef");
        // Drops the cached config and the cached token for org 100000, so the new url and
        // credentials are read instead of ones left by an earlier server.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        // The url row points at this server's port; the cloud config row is enabled for org
        // 100000.
        Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:["
                + "{id:8951,config_type:'dim_imc_config_fpy',config_key:'url',config_value:'http://127.0.0.1:" + cloud.getPort() + "'},"
                + "{id:8952,config_type:'dim_imc_config_fpy',config_key:'clientid',config_value:'tc-cid'},"
                + "{id:8953,config_type:'dim_imc_config_fpy',config_key:'clientsecret',config_value:'tc-sec'},"
                + "{id:8954,config_type:'dim_imc_config_fpy',config_key:'encryptkey',config_value:'0123456789abcdef'},"
                + "{id:8955,config_type:'dim_imc_config_fpy',config_key:'type',config_value:'1'}],"
                + "er_bd_kdinvoicecloudcfg:[{id:8956,client_id:'tc-cid',client_secret:'tc-sec',encrypt_key:'0123456789abcdef',org:100000,enable:true}]},steps:[]}"));
        return cloud;
    }

    /** The cloud's DingTalk or WeChat page opens in the frame; what the user picks there comes back to the index page's socket. */
    @ParameterizedTest
    @CsvSource({"imageap_dd,/m4-web/dd/invoice?linkKey=m", "imageap_wxcard,/m4-web/wx/mini?userKey="})
    void cloudCollectionOpensTheCloudsPageAndPassesOnThePick(String key, String link) throws Exception {
        InvoiceCloudServer cloud = cloud();
        try {
            AbstractOperateService.newInstance(key, plugin).operate();
            assertEquals("rim_mobile_iframe", lastChild().getEntityId(), actions());
            assertTrue(String.valueOf(lastChild().getFormShowParameter().getCustomParams().get("url")).contains(link));
            // The index page's socket id is where the cloud sends what is picked through the link.
            String socket = AbstractOperateService.getIndexWebsocketId(page.getPageId());
            cloud.pickForLink(socket, "[{\"serialNo\":\"TC-P1\"}]");
            Map.Entry<String, String> pushed = Map.entry(socket, "[{\"serialNo\":\"TC-P1\"}]");
            // Delivery is asynchronous, so this polls up to 50 times at 100 ms, about five
            // seconds, for the socket and payload pair.
            for (int i = 0; i < 50 && !MsgSendFactory.getSender().getSentMessages().contains(pushed); i++) {
                Thread.sleep(100);
            }
            assertTrue(MsgSendFactory.getSender().getSentMessages().contains(pushed));
        } finally {
            // Stopping and clearing the config cache keeps later tests from reaching a closed
            // port.
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    /** With a bound mailbox the mail click opens the mail collection, which lists the mailbox and the invoices its tasks got. */
    @Test
    void mailClickWithABoundMailboxOpensTheMailInvoices() throws Exception {
        // openId comes from the params cached in openIndexPage.
        String openId = (String) FpzsMainService.getCustomParam(page.getPageId()).get("openId");
        // The cloud holds a mailbox bound to openId, one invoice, and a finished mail task
        // pointing at that invoice's serial.
        InvoiceCloudServer cloud = cloud().bindMail(openId, "tc@example.com")
                .holdInvoice(JSON.parseObject("{serialNo:'TC-MAIL1',invoiceType:'26',checkStatus:'1',invoiceCode:'',invoiceNo:'24440000000081020001',"
                        + "invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',buyerName:'B',salerName:'S',items:[]}"))
                .holdCollectTask("mail", openId, JSON.parseObject("{id:'tc-t1',content:'mail',updateTime:'2024-05-12 10:00:00',serialNo:'TC-MAIL1'}"));
        try {
            AbstractOperateService.newInstance("imageap_mail", plugin).operate();
            FormView mail = lastChild();
            assertEquals("rim_mobile_mail_collect2", mail.getEntityId());
            String mailActions = JSON.toJSONString(mail.getActions());
            assertTrue(mailActions.contains("tc@example.com") && mailActions.contains("暂无进行中的任务"), mailActions);
            // The finished task shows as the first doneentry row.
            assertEquals("TC-MAIL1", mail.getModel().getEntryEntity("doneentry").get(0).getString("serial_no"));
            // the clicked card opens its invoice, and adding it selects it on the index page
            FormViewHost.rowClick(mail, "doneentry", 0);
            Object invoiceId = mail.getModel().getValue("id", 0);
            // Clicking the row opens the invoice as a child whose mainIds equals the row's id.
            assertEquals(invoiceId, mail.getChildren().get(0).getFormShowParameter().getCustomParams().get("mainIds"));
            FormViewHost.click(mail, "confirm_add");
            // Adding writes the id into the cache under the page id plus CACHE_SELECTED_INVOICE;
            // the check is a substring match.
            assertTrue(CacheHelper.get(page.getPageId() + AbstractOperateService.CACHE_SELECTED_INVOICE).contains(invoiceId.toString()), actions());
        } finally {
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    private void scan(String qrCode) {
        // Wraps the code as qrcode_str and fires the scanQRCode custom event, so the code must
        // contain no quote.
        String args = "{\"qrcode_str\":\"" + qrCode + "\"}";
        AbstractOperateService.newInstance("scanQRCode", plugin)
                .customEvent(new kd.bos.form.events.CustomEventArgs(page, "scan", "scanQRCode", args));
    }

    @Test
    void scannedInvoiceQrCodeIsCheckedAndShown() throws Exception {
        InvoiceCloudServer cloud = cloud();
        try {
            TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'24440000000081019999',invoiceType:'26',"
                    + "invoiceDate:'2024-05-10',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',buyerName:'B',salerName:'S'}"));
            // The scanned code carries the same invoice number and the amount 106.00 as the
            // recorded invoice, so the check finds it.
            scan("01,32,,24440000000081019999,106.00,20240510,,7A1C");
            assertEquals("rim_mobile_check_info", lastChild().getEntityId(), actions());
            JSONObject invoice = (JSONObject) JSON.toJSON(lastChild().getFormShowParameter().getCustomParams().get("invoice_info"));
            assertEquals("24440000000081019999", invoice.getString("invoiceNo"));
            // The store was emptied in setup, so exactly one rim_invoice means the checked invoice
            // was saved once.
            assertEquals(1, DataStore.get().load("rim_invoice", null, null, 0).length);

            scan("01,99,144001,0001,10.00,20240510");
            // A code with a different type field is refused with a message instead of being
            // checked.
            assertTrue(actions().contains("不支持非增值税发票的扫码"), actions());
        } finally {
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }
}
