/*
 * Checks that the invoice list's quick filter drops its default org filter when opened for an
 * up-and-down lookup and keeps it otherwise. Each call runs one request against a store holding a
 * single ticket-pool invoice, then reads the filter container's defaults.
 */
package kd.imc.rim.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class PreviewGoFilterIniPluginTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /** The invoice list's quick filter defaults as its filter container shows them (the org is set by InvoiceListPlugin). */
    private static JSONObject filterDefaults(String goUpAndDown) throws Exception {
        // The store is cleared before each test, so this single invoice of org 100000 is the only
        // row the list can see; only the goupanddown parameter varies between calls.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:571101,serial_no:'TP571101',"
                + "invoice_type:{id:961640097369875456},org:100000,tenant_no:' '}]},steps:[{form:'rim_invoice',"
                + "params:{querytype:'ticket_pool',invoicetype:'0',goupanddown:'" + goUpAndDown + "'}}]}"));
        // Reads the first step's view actions and takes the first whose action is filterColumns;
        // get() throws if the list sends no such action, failing the test.
        return out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getJSONArray("actions").stream()
                .map(a -> (JSONObject) a).filter(a -> "filterColumns".equals(a.getString("action")))
                .findFirst().get().getJSONObject("value");
    }

    @Test
    void clearsTheDefaultFiltersOnlyForUpAndDownLookups() throws Exception {
        // Flag "1" blanks the org default to an empty string, while flag "0" leaves the login org
        // id 100000 in place.
        assertEquals("", filterDefaults("1").getString("org.name"));
        assertEquals("100000", filterDefaults("0").getString("org.name"));
    }
}
