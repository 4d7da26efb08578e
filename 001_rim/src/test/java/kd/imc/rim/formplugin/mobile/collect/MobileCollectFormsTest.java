/*
 * Runs the mobile collection forms through Launcher requests against an emptied DataStore: user
 * search, mail and message collection, the SMS task page, the mobile invoice list and the mobile
 * class (tag) select. Each request seeds store rows, opens a form and fires events in the order
 * given. The test then reads the view (model, actions, returnData, children, closed) and the saved
 * or deleted rows. The SMS task test starts a local InvoiceCloudServer stub and points the fpy
 * config at its port. The class-select tests rely on the page creating its default classes when no
 * store rows exist. The checked default boxes come back as small ids such as 2 or 10, while custom
 * tags keep their row ids.
 */
package kd.imc.rim.formplugin.mobile.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import stubs.server.InvoiceCloudServer;

/** Mobile collection pages: user select, class select, invoice list, mail and message collection. */
class MobileCollectFormsTest {

    @BeforeEach
    void clear() {
        // Every test starts from an empty store, so saved and deleted rows come from that test's
        // request only.
        DataStore.get().clear();
    }

    @Test
    void searchListsEnabledUsersByNameAndReturnsTheClickedOne() throws Exception {
        // Two user names contain "Zh", but one of them has enable '0'; Li does not match. The
        // search runs first and the row click then takes row 0 of the filtered list.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{bos_user:[{id:8501,name:'Zhang San',number:'zs',enable:'1'},"
                + "{id:8502,name:'Zhao Si',number:'zsi',enable:'0'},{id:8503,name:'Li',number:'li',enable:'1'}]},form:'rim_mobile_user_select',"
                + "events:[{event:'searchText',key:'seach_input',text:'Zh'},{event:'rowClick',key:'entryentity',row:0}]}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // One row is left: the disabled match is dropped.
        assertEquals(1, view.getJSONObject("model").getJSONArray("entryentity").size());
        // The clicked user's id is returned as userid, and the page closes itself.
        assertEquals("8501", view.getJSONObject("returnData").getString("userid"));
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void mailAndMessageCollectNeedTheUsersOpenId() throws Exception {
        // Neither step passes an openId parameter.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{steps:[{form:'rim_mobile_mail_collect2'},{form:'rim_mobile_msg_collect'}]}"));
        // Both steps, the mail page and the message page, must show the same tip.
        for (int i = 0; i < 2; i++) {
            String actions = out.getJSONArray("steps").getJSONObject(i).getJSONObject("view").getJSONArray("actions").toJSONString();
            // The tip says the user's OpenId is empty.
            assertTrue(actions.contains("该用户OpenId为空"), actions);
        }
    }

    /** A confirmed SMS becomes a running cloud task; the task page lists it with the failed task and saves the finished task's invoice. */
    @Test
    void messageTaskPageListsTheUsersSmsTasks() throws Exception {
        // start(0) lets the stub take a free port, which is read back with getPort. The stub holds
        // one invoice with serial TC-MSG1 and two message tasks for openId tc-open: one failed
        // with a reason, and one done whose serialNo points at the held invoice.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("tc-cid", "tc-sec", "0123456789abcdef")
                .holdInvoice(JSON.parseObject("{serialNo:'TC-MSG1',invoiceType:'26',checkStatus:'1',invoiceCode:'',invoiceNo:'24440000000085010001',"
                        + "invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',buyerName:'B',salerName:'S',items:[]}"))
                .holdCollectTask("msg", "tc-open", JSON.parseObject("{id:'tc-f1',content:'old',updateTime:'2024-05-12 10:00:00',failReason:'链接已失效'}"))
                .holdCollectTask("msg", "tc-open", JSON.parseObject("{id:'tc-d1',content:'done',updateTime:'2024-05-12 10:00:00',serialNo:'TC-MSG1'}"));
        // try/finally stops the server and drops the config cache even when an assertion fails.
        try {
            // Drops the cached fpy config and the token for org 100000 so the request reads the
            // url and client of this stub.
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
            CacheHelper.remove("rim_aws_fpy_token:100000");
            // The config rows point url at the stub port and set the client and type; no
            // encryptkey row is seeded. Step 0 types an SMS text on the message page and confirms
            // it. Step 1 opens the task page for the same openId, clicks the first finished card
            // and then confirm_add.
            JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:["
                    + "{id:8551,config_type:'dim_imc_config_fpy',config_key:'url',config_value:'http://127.0.0.1:" + cloud.getPort() + "'},"
                    + "{id:8552,config_type:'dim_imc_config_fpy',config_key:'clientid',config_value:'tc-cid'},"
                    + "{id:8553,config_type:'dim_imc_config_fpy',config_key:'clientsecret',config_value:'tc-sec'},"
                    + "{id:8555,config_type:'dim_imc_config_fpy',config_key:'type',config_value:'1'}]},steps:["
                    + "{form:'rim_mobile_msg_collect',params:{openId:'tc-open'},events:[{event:'setValue',key:'msgdesc',value:'您的发票 http://t'},"
                    + "{event:'click',key:'confirm_btn'}]},{form:'rim_mobile_msg_process',params:{openId:'tc-open'},"
                    + "events:[{event:'rowClick',key:'finishentity',row:0},{event:'click',key:'confirm_add'}]}]}"));
            // Step 1 is the task page; its model holds the running, failed and finished lists.
            JSONObject model = out.getJSONArray("steps").getJSONObject(1).getJSONObject("view").getJSONObject("model");
            // The confirmed SMS text appears as the running task's msginfo.
            assertEquals("您的发票 http://t", model.getJSONArray("runningentity").getJSONObject(0).getString("msginfo"), model.toJSONString());
            // The stub's failReason is shown as fail_reason on the failed row.
            assertEquals("链接已失效", model.getJSONArray("failentity").getJSONObject(0).getString("fail_reason"));
            // The done task's serial leads to the held invoice being saved.
            assertEquals("24440000000085010001", out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getString("invoice_no"));
            // Only the done task is in the finished list.
            assertEquals(1, model.getJSONArray("finishentity").size());
            // the clicked card opens its invoice; adding it needs the index page
            JSONObject view = out.getJSONArray("steps").getJSONObject(1).getJSONObject("view");
            String invoiceId = out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getString("id");
            String actions = view.getJSONArray("actions").toJSONString();
            // The card click sends the saved invoice id as mainIds, and confirm_add gives the tip
            // that no index page id was found.
            assertTrue(actions.contains("\"mainIds\":\"" + invoiceId + "\"") && actions.contains("未获取到首页ID"), actions);
        } finally {
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    @Test
    void invoiceListShowsTheInvoicesOfTheSerialNos() throws Exception {
        // Two invoices exist, but only TC-M1 is passed in serialNos.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',"
                + "invoice_type:{id:961642274356212736},invoice_no:'0001',total_amount:'10.00',delete:'1',check_status:'1',org:100000},"
                + "{id:8102,serial_no:'TC-M2',tenant_no:' ',invoice_type:{id:961642274356212736},invoice_no:'0002',total_amount:'20.00',delete:'1',org:100000}]},"
                + "form:'rim_inv_list_mobile',params:{serialNos:['TC-M1']}}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        assertEquals("TC-M1", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("serial_no"));
        // One row, so TC-M2 is left out even though it is in the store.
        assertEquals(1, view.getJSONObject("model").getJSONArray("entryentity").size());
        // The tip counts one invoice.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("共1张发票"));
    }

    /** The label button of the mobile invoice list opens the mobile class select, where a custom tag is deleted. */
    @Test
    void mobileListOpensTheMobileClassSelectWhereACustomTagIsDeleted() throws Exception {
        // Tag 8701 is a custom class (class_type 3) of user 100000, and the invoice carries it in
        // mul_class. Row 0 is selected, then the label button is clicked. The later events target
        // the child page: the first custom box is clicked and the delete prompt is confirmed with
        // Yes.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice_class:[{id:8701,name:'Mine',class_type:'3',userid:100000}],"
                + "rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',invoice_type:{id:961642274356212736},invoice_no:'0001',total_amount:'10.00',"
                + "delete:'1',check_status:'1',org:100000,collect_user_entry:[{collect_user:100000,rim_user:0}],mul_class:[{fbasedataid_id:8701}]}]},"
                + "form:'rim_inv_collect_mobile',events:[{event:'selectEntryRows',key:'entryentity',rows:[0]},"
                + "{event:'itemClick',key:'mtoolbarap1',item:'label_btn'},{page:'rim_inv_class_select_mb',event:'click',key:'vt_custom_1'},"
                + "{page:'rim_inv_class_select_mb',event:'confirmCallBack',callBackId:'del_custom',result:'Yes'}]}"));
        // The label button opened the mobile class select as the first child page.
        assertEquals("rim_inv_class_select_mb", out.getJSONArray("steps").getJSONObject(0).getJSONObject("view")
                .getJSONArray("children").getJSONObject(0).getString("formId"));
        // The custom tag row was deleted.
        assertEquals("[8701]", out.getJSONObject("deleted").getJSONArray("rim_invoice_class").toJSONString());
        // The invoice's tag was replaced with class 10 rather than being left empty.
        assertEquals(10L, out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0).getJSONArray("mul_class")
                .getJSONObject(0).getLongValue("fbasedataid_id"));
    }

    /** Deleting the checked custom tag returns the replacing tag alone, not the tag that moves into the freed box. */
    @Test
    void deletingTheCheckedCustomTagDoesNotCheckTheNextOne() throws Exception {
        // Two custom tags; A is created before B and is the one checked through the classId
        // parameter. The first custom box is clicked, the delete is confirmed with OK, and OK is
        // then clicked on the page.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice_class:[{id:8711,name:'A',class_type:'3',userid:100000,createtime:'2024-05-01'},"
                + "{id:8712,name:'B',class_type:'3',userid:100000,createtime:'2024-05-02'}]},form:'rim_inv_class_select_mb',params:{classId:'[8711]'},"
                + "events:[{event:'click',key:'vt_custom_1'},{event:'confirmCallBack',callBackId:'del_custom',result:'OK'},{event:'click',key:'item_ok'}]}"));
        String returned = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getString("returnData");
        // Only 10 is returned; B moves into the freed box but stays unchecked.
        assertEquals("[10]", JSON.parseObject(returned).getString("classId"));
    }

    /** Checking a second tag unchecks the first, so OK returns the last checked tag alone. */
    @Test
    void checkingATagUnchecksTheOtherOne() throws Exception {
        // No store rows are seeded, so the page works on its default classes; box 1 is checked and
        // then box 2.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{form:'rim_inv_class_select_mb',events:["
                + "{event:'setValue',key:'check_default_1',value:true},{event:'setValue',key:'check_default_2',value:true},"
                + "{event:'click',key:'item_ok'}]}"));
        String returned = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getString("returnData");
        // Only box 2 is returned.
        assertEquals("[2]", JSON.parseObject(returned).getString("classId"));
    }

    @Test
    void classSelectCreatesTheDefaultClassesAndReturnsTheCheckedOne() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{form:'rim_inv_class_select_mb',events:["
                + "{event:'setValue',key:'check_default_2',value:true},{event:'click',key:'item_ok'}]}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // Opening the page on an empty store saves ten default classes.
        assertEquals(10, out.getJSONObject("saved").getJSONArray("rim_invoice_class").size());
        JSONObject returned = JSON.parseObject(view.getString("returnData"));
        assertEquals("[2]", returned.getString("classId"));
        // classUser is the current user 100000.
        assertEquals(100000L, returned.getLongValue("classUser"));
    }
}
