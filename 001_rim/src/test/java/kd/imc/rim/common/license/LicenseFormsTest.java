/*
 * Checks, by feeding JSON step scripts to Launcher.runRequest, how the rim forms behave when the
 * app has no licence and when the anonymous user opens the collection page. Each step names a
 * form, optional params and events. The launcher answers each step with the resulting view, its
 * actions and any error, and the tests read these by index in step order. Before each test the
 * DataStore is cleared, so only rows a request declares under store are present; the event-code
 * test also relies on a CacheHelper entry it puts first.
 */
package kd.imc.rim.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;

class LicenseFormsTest {

    @BeforeEach
    void clear() {
        // Rows from an earlier test would otherwise stay visible to the next request.
        DataStore.get().clear();
    }

    @Test
    void licensedFormsAndListsRefuseToOpen() throws Exception {
        // Six forms are opened with no events, and the loop expects each one to be refused.
        JSONArray steps = Launcher.runRequest(JSON.parseObject("{steps:[{form:'rim_down_log'},{form:'rim_select_log'},{form:'rim_down_account'},"
                + "{form:'rim_agric_down'},{form:'rim_get_filetype'},{form:'rim_mobile_index'}]}")).getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject view = steps.getJSONObject(i).getJSONObject("view");
            // The form id is the failure message, so a form that does open is named in the report.
            assertTrue(view.getBooleanValue("closed"), view.getString("formId"));
            JSONObject action = view.getJSONArray("actions").getJSONObject(0);
            assertEquals("cancelOpen", action.getString("action"));
            // The refusal text embeds the view's form id, so each form gets its own message.
            assertEquals("应用rim未获得许可，业务对象" + view.getString("formId") + "不可用", action.getString("value"));
        }
    }

    /** A refused page takes no event, and a refused dialog, or one never opened, gives its opener no callback. */
    @Test
    void refusedPagesTakeNoEventAndGiveNoCallBack() throws Exception {
        // Step 0 fires an operation on the refused download form. Step 1 selects invoice 9101,
        // clicks the download item, then sends the close callback. Step 2 sends the same callback
        // without ever clicking.
        JSONArray steps = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:9101,serial_no:'LF9101',invoice_no:'9101',org:100000,tenant_no:' '}]},"
                + "steps:[{form:'rim_agric_down',events:[{event:'operation',key:'down_invoice'}]},"
                + "{form:'rim_invoice',params:{querytype:'ticket_pool',invoicetype:'0'},events:[{event:'selectRows',pks:[9101]},"
                + "{event:'itemClick',key:'toolbarap',item:'download_invoice'},{event:'closedCallBack',actionId:'download_invoice',returnData:'pdf_url'}]},"
                + "{form:'rim_invoice',params:{querytype:'ticket_pool',invoicetype:'0'},events:[{event:'selectRows',pks:[9101]},"
                + "{event:'closedCallBack',actionId:'download_invoice',returnData:'pdf_url'}]}]}"))
                .getJSONArray("steps");
        JSONObject agric = steps.getJSONObject(0);
        // Only the cancelOpen action is there, so the operation event added nothing to the closed
        // view.
        assertEquals(1, agric.getJSONObject("view").getJSONArray("actions").size());
        assertTrue(agric.getString("error").contains("rim_agric_down is closed"), agric.getString("error"));
        JSONObject list = steps.getJSONObject(1);
        JSONArray actions = list.getJSONObject("view").getJSONArray("actions");
        // The click ends with showForm for the dialog, and the callback adds no action after it;
        // the error shows that the dialog itself was refused.
        assertEquals("showForm", actions.getJSONObject(actions.size() - 1).getString("action"), actions.toJSONString());
        assertTrue(list.getString("error").contains("rim_get_filetype is closed"), list.getString("error"));
        JSONObject unopened = steps.getJSONObject(2);
        actions = unopened.getJSONObject("view").getJSONArray("actions");
        // With no click nothing was shown, so selectRows stays last and the callback fails because
        // no page exists under that action id.
        assertEquals("selectRows", actions.getJSONObject(actions.size() - 1).getString("action"), actions.toJSONString());
        assertTrue(unopened.getString("error").contains("no page opened under action download_invoice"), unopened.getString("error"));
    }

    /** The anonymous user (id -1) opens a collection page only with a live event code. */
    @Test
    void anonymousUserNeedsALiveEventCode() throws Exception {
        // Only EC9091 is live; of the steps below, the first gives no code and the second gives an
        // unknown one.
        CacheHelper.put("rim_event_code:EC9091", "1", 60);
        JSONArray[] steps = new JSONArray[1];
        // a new thread gets a new request context, made with the user of the setting
        Thread anonymous = new Thread(() -> {
            // Set inside the thread, before runRequest, so its new context is built for user -1.
            System.setProperty("context.user.id", "-1");
            try {
                steps[0] = Launcher.runRequest(JSON.parseObject("{steps:[{form:'rim_san_gun'},{form:'rim_san_gun',params:{eventCode:'EC9090'}},"
                        + "{form:'rim_san_gun',params:{incode2:'EC9091'}}]}")).getJSONArray("steps");
            } catch (Exception e) {
                // An exception here ends only this thread; steps[0] then stays null and the
                // asserts below fail on it.
                throw new IllegalStateException(e);
            } finally {
                // Cleared in finally so that later requests on other threads are not run as the
                // anonymous user.
                System.clearProperty("context.user.id");
            }
        });
        anonymous.start();
        // join waits for the request and makes the thread's write to steps[0] visible here.
        anonymous.join();
        // With no event code at all the page gives the "illegal parameter" error; the unknown code
        // in the next step gives "parameter error".
        assertEquals("匿名用户操作错误：非法参数", steps[0].getJSONObject(0).getJSONObject("view").getJSONArray("actions").getJSONObject(0).getString("value"));
        assertEquals("匿名用户操作错误：参数错误", steps[0].getJSONObject(1).getJSONObject("view").getJSONArray("actions").getJSONObject(0).getString("value"));
        // The live code, passed as incode2, leaves the page open.
        assertEquals(false, steps[0].getJSONObject(2).getJSONObject("view").getBooleanValue("closed"));
    }
}
