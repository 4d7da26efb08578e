/*
 * Drives the custom verification rule form through Launcher requests by clicking its OK button
 * with a one-row filter config. A filter whose brackets balance comes back to the caller as return
 * data. An unbalanced one keeps the form open and shows an error message.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class CostomVerifyPluginTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /**
     * Builds the form request, clicks btnok and returns the view of the first step; rightBracket
     * decides whether the single filter row balances its left '(' (passing ")") or leaves it open
     * (passing nothing).
     */
    private static JSONObject open(String rightBracket) throws Exception {
        String config = "{\"filterRow\":[{\"fieldName\":\"invoice_no\",\"compareType\":\"67\",\"value\":[{\"value\":\"123\"}],\"logic\":\"0\","
                + "\"leftBracket\":\"(\",\"rightBracket\":\"" + rightBracket + "\"}]}";
        JSONObject request = JSON.parseObject("{form:'rim_verify_custom',params:{index:2,custom_name:'No 123',custom_level:'1',custom_invoice_type:'4'},"
                + "events:[{event:'click',key:'btnok'}]}");
        // The config is put in as a plain string after parsing, so it need not be escaped inside
        // the single-quoted request literal; the first test parses the returned text back.
        request.getJSONObject("params").put("custom_config", config);
        return Launcher.runRequest(request).getJSONArray("steps").getJSONObject(0).getJSONObject("view");
    }

    @Test
    void returnsTheRuleWithItsFilter() throws Exception {
        JSONObject returned = open(")").getJSONObject("returnData");
        assertEquals("No 123", returned.getString("custom_name"));
        assertEquals("2", returned.getString("index"));
        assertEquals("invoice_no", JSON.parseObject(returned.getString("custom_config")).getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
    }

    @Test
    void refusesUnbalancedBrackets() throws Exception {
        JSONObject view = open("");
        assertNull(view.get("returnData"));
        assertFalse(view.getBooleanValue("closed"));
        // The third action of the view carries the message shown to the user.
        assertEquals("过滤条件配置错误，请修改", view.getJSONArray("actions").getJSONObject(2).getString("value"));
    }
}
