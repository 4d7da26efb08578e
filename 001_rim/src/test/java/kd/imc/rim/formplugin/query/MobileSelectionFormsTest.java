/*
 * Drives the mobile invoice pages through Launcher.runRequest against an in-memory store seeded
 * from a JSON fixture. Each test then reads the page's resulting model, actions, return data and
 * closed flag from the response's steps array. A test sends either one form with a sequence of UI
 * events or a list of steps that share the seeded store. The store is emptied before every test.
 * One test starts a local HTTP server and points the WeChat API host at it through configuration
 * rows.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;

/** The mobile invoice collection list and the selected invoices / attachments pages. */
class MobileSelectionFormsTest {

    /**
     * Three stored invoices with totals 10, 20 and 30. The first two are collected by user 100000
     * and the third by 999999, which is why the collect list is expected to show two rows. The
     * serial numbers TC-M1 to TC-M3 are what the selected-page test searches the rendered entries
     * for.
     */
    private static final String INVOICES = "rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',invoice_type:{id:961642274356212736},"
            + "invoice_no:'0001',total_amount:'10.00',delete:'1',check_status:'1',org:100000,collect_user_entry:[{collect_user:100000,rim_user:0}]},"
            + "{id:8102,serial_no:'TC-M2',tenant_no:' ',invoice_type:{id:961642274356212736},invoice_no:'0002',total_amount:'20.00',delete:'1',"
            + "check_status:'1',org:100000,collect_user_entry:[{collect_user:100000,rim_user:0}]},"
            + "{id:8103,serial_no:'TC-M3',tenant_no:' ',invoice_type:{id:961642274356212736},invoice_no:'0003',total_amount:'30.00',delete:'1',"
            + "check_status:'1',org:100000,collect_user_entry:[{collect_user:999999,rim_user:0}]}]";

    @BeforeEach
    void clear() {
        // DataStore is shared state, so clearing it keeps one test's seeded and saved records out
        // of the next.
        DataStore.get().clear();
    }

    /**
     * Returns the view of the given step. A request for a single form still reports its result as
     * step 0.
     */
    private static JSONObject view(JSONObject out, int step) {
        return out.getJSONArray("steps").getJSONObject(step).getJSONObject("view");
    }

    @Test
    void collectListShowsTheUsersInvoicesAndReturnsTheChosenOnes() throws Exception {
        // Events run in order: row index 1 is selected (invoice 8102, the second listed row), the
        // card panel is clicked, and then save returns the selection.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{" + INVOICES + "},form:'rim_inv_collect_mobile',events:["
                + "{event:'selectEntryRows',key:'entryentity',rows:[1]},{event:'click',key:'cardentryflexpanelap1'},{event:'click',key:'save_btn1'}]}"));
        JSONObject view = view(out, 0);
        assertEquals(2, view.getJSONObject("model").getJSONArray("entryentity").size(), "another user's invoice is not listed");
        // Return data maps each chosen invoice id to its total, so selecting only 8102 yields
        // {8102: 20}. compareTo ignores scale, so a stored 20.00 still equals 20.
        assertEquals(0, view.getJSONObject("returnData").getJSONObject("invoiceIds").getBigDecimal("8102").compareTo(new java.math.BigDecimal("20")));
        assertEquals(1, view.getJSONObject("returnData").getJSONObject("invoiceIds").size());
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void saveWithoutSelectionIsRefused() throws Exception {
        JSONObject view = view(Launcher.runRequest(JSON.parseObject("{store:{" + INVOICES + "},form:'rim_inv_collect_mobile',"
                + "events:[{event:'click',key:'save_btn1'}]}")), 0);
        // With nothing selected, the page posts a prompt action instead of closing. The assertion
        // looks for the prompt text inside the serialized actions.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("请先选择发票"));
        assertTrue(!view.getBooleanValue("closed"));
    }

    /** Deleting the selected invoice reloads the cards without the old selection; select-all and pull refresh work on what is left. */
    @Test
    void deleteThenSelectAllAndPullRefresh() throws Exception {
        // Deletion takes two steps: del_btn1 raises a confirm with callBackId bar_del, and only
        // the Yes callback removes 8102. Select-all and pull refresh then act on the one card that
        // is left.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{" + INVOICES + "},form:'rim_inv_collect_mobile',events:["
                + "{event:'selectEntryRows',key:'entryentity',rows:[1]},{event:'click',key:'del_btn1'},"
                + "{event:'confirmCallBack',callBackId:'bar_del',result:'Yes'},{event:'setValue',key:'all_check_btn1',value:true},"
                + "{event:'pullRefresh',key:'entryentity'}]}"));
        JSONObject step = out.getJSONArray("steps").getJSONObject(0);
        // An error raised while handling an event shows up on the step, so it is asserted null
        // first, with its text as the failure message.
        assertEquals(null, step.get("error"), String.valueOf(step.get("error")));
        // Two cards minus the deleted one leaves one, and select-all counts exactly that one.
        assertEquals(1, view(out, 0).getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(1, view(out, 0).getJSONObject("model").getIntValue("inv_selected_cnt"));
    }

    @Test
    void selectedPagesListTheSelectedInvoicesAndAttachments() throws Exception {
        // Two steps share one seeded store. The invoice page gets ids 8103 and 8101 in that order,
        // and the attachment page gets only 8202.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{" + INVOICES + ",rim_attach:[{id:8201,attach_no:'TC-AT1',attach_name:'a.pdf'},"
                + "{id:8202,attach_no:'TC-AT2',attach_name:'b.pdf'}]},steps:[{form:'rim_inv_selected_mobile',params:{data:[8103,8101]}},"
                + "{form:'rim_attach_selected_mobil',params:{data:[8202]}}]}"));
        String invoices = view(out, 0).getJSONObject("model").getJSONArray("entryentity").toJSONString();
        // The message argument prints the rendered entries when the serial-number check fails.
        assertTrue(invoices.contains("TC-M1") && invoices.contains("TC-M3") && !invoices.contains("TC-M2"), invoices);
        assertEquals("b.pdf", view(out, 1).getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("attach_name"));
        assertEquals(1, view(out, 1).getJSONObject("model").getJSONArray("entryentity").size());
    }

    /** The operation form answers the delete with a map; the card goes, the entry sent before still shows both. */
    @Test
    void attachDeleteConfirmedByTheOperationFormRemovesTheCard() throws Exception {
        // This store holds only attachments. The test selects row 0, clicks the operation form,
        // and then simulates that form closing with a deleteRecord result of Yes.
        JSONObject view = view(Launcher.runRequest(JSON.parseObject("{store:{rim_attach:[{id:900000000008201,attach_name:'a.pdf'},"
                + "{id:900000000008202,attach_name:'b.pdf'}]},form:'rim_attach_selected_mobil',params:{data:[900000000008201,900000000008202]},"
                + "events:[{event:'selectEntryRows',key:'entryentity',rows:[0]},{event:'click',key:'operation'},"
                + "{event:'closedCallBack',actionId:'deleteRecord',returnData:{result:'Yes'}}]}")), 0);
        assertEquals(1, view.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals(2, view.getJSONArray("actions").getJSONObject(0).getJSONArray("value").size());
    }

    @Test
    void checkListReturnsTheCheckedInvoicesOrCancelsWhenNoneCameBack() throws Exception {
        // The first step passes one invoice id as data and pushes it. The second passes an empty
        // cardData array, the case where no invoice came back.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{" + INVOICES + "},steps:["
                + "{form:'rim_mobile_check_list',params:{data:'8101',indexPageId:'tc-index'},events:[{event:'click',key:'bar_push'}]},"
                + "{form:'rim_mobile_check_list',params:{cardData:'[]',indexPageId:'tc-index'}}]}"));
        JSONObject pushed = view(out, 0).getJSONObject("returnData");
        // Pushing 8101 returns {8101: 10}, its stored total.
        assertEquals(0, pushed.getJSONObject("invoiceIds").getBigDecimal("8101").compareTo(new java.math.BigDecimal("10")));
        assertEquals(1, pushed.getJSONObject("invoiceIds").size());
        assertEquals("cancel", view(out, 1).getString("returnData"));
        assertTrue(view(out, 1).getJSONArray("actions").toJSONString().contains("获取发票信息失败"));
    }

    /** WeChat refuses the card batch (on the retry too): the page shows WeChat's reason. */
    @Test
    void checkListShowsWhyWechatRefusedTheCards() throws Exception {
        // Port 0 lets the OS pick a free port. The handler answers every path with HTTP 200 and an
        // errcode/errmsg body, so the refusal must be read from the JSON, not from the status.
        HttpServer wechat = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wechat.createContext("/", exchange -> {
            byte[] body = "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wechat.start();
        // Config is cached under these keys. Removing them before the request makes it read the
        // seeded invsm_param_configuration rows; removing them again in finally keeps the
        // redirected host away from later tests.
        CacheHelper.remove("rim_imc_config_rim_config");
        CacheHelper.remove("rim_imc_config_rim_fpzs");
        try {
            // The replacement map is serialized twice: first as JSON text, then as a JSON string
            // literal, so it can sit as config_value inside the request JSON.
            String urlReplace = JSON.toJSONString("{\"https://api.weixin.qq.com\":\"http://127.0.0.1:" + wechat.getAddress().getPort() + "\"}");
            JSONObject view = view(Launcher.runRequest(JSON.parseObject("{store:{invsm_param_configuration:[{id:8301,config_type:'rim_config',"
                    + "config_key:'url_replace',config_value:" + urlReplace + "},{id:8302,config_type:'rim_fpzs',config_key:'js_wx_token',config_value:'1'}]},"
                    + "form:'rim_mobile_check_list',params:{indexPageId:'tc-index',access_token:'tc-token',"
                    + "backdata:'{\"cardAry\":[{\"cardId\":\"c1\",\"encryptCode\":\"e1\"}]}'}}")), 0);
            assertTrue(view.getJSONArray("actions").toJSONString().contains("invalid credential"), view.toJSONString());
        } finally {
            wechat.stop(0);
            CacheHelper.remove("rim_imc_config_rim_config");
            CacheHelper.remove("rim_imc_config_rim_fpzs");
        }
    }
}
