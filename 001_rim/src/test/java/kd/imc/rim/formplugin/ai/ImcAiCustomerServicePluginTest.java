/*
 * Opens the AI customer service form and checks the init payload its first view action sends to
 * the chat control. One test checks which enterprise tax number is chosen from the invoice
 * permissions; the other checks the app name and caption with an empty store.
 */
package kd.imc.rim.formplugin.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class ImcAiCustomerServicePluginTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void sendsTheAuthorisedTaxNoToTheChatControl() throws Exception {
        // Two permission rows share server group 1 but differ in authstate; only the row with
        // authstate '1' should supply the tax number.
        JSONObject action = Launcher.runRequest(JSON.parseObject("{store:{bdm_invoice_permission:[{id:9081,authstate:'0',servergroup:'1',epinfo:{id:9082,number:'91320000AI9082'}},"
                + "{id:9083,authstate:'1',servergroup:'1',epinfo:{id:9084,number:'91320000AI9084'}}]},form:'rim_ai_customer_service'}"))
                .getJSONArray("steps").getJSONObject(0).getJSONObject("view").getJSONArray("actions").getJSONObject(0);
        assertEquals("aicustomcontrolap", action.getString("key"));
        JSONObject data = action.getJSONObject("value");
        // The expected taxNo belongs to enterprise 9084, whose permission has authstate '1'; the
        // '0' row's number must not appear.
        assertEquals("91320000AI9084", data.getString("taxNo"));
        assertEquals("init", data.getString("eventKey"));
        assertEquals("0000", data.getString("errCode"));
    }

    @Test
    void sendsTheAppNameAndCaptionOfThePageTheLauncherOpens() throws Exception {
        // With nothing in the store the payload still carries the app and caption, so these do not
        // depend on any permission row.
        JSONObject data = Launcher.runRequest(JSON.parseObject("{form:'rim_ai_customer_service'}")).getJSONArray("steps")
                .getJSONObject(0).getJSONObject("view").getJSONArray("actions").getJSONObject(0).getJSONObject("value");
        assertEquals("rim", data.getString("appName"));
        assertEquals("rim_ai_customer_service", data.getString("caption"));
    }
}
