/*
 * Drives the invoice-name export setting form through Launcher. It sets a name rule and a
 * separator, opens the field-setting dialog from the toolbar and confirms it. It then checks that
 * the dialog handed the rule back and that the form rebuilt its preview text from that rule.
 */
package kd.imc.rim.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class InvoiceNameSettingFormsTest {

    @BeforeEach
    void clear() {
        // Empties the shared DataStore before each test so rows saved by one test are not seen by
        // the next.
        DataStore.get().clear();
    }

    @Test
    void fieldSettingReturnsTheChosenFieldsToTheNameRule() throws Exception {
        JSONObject view = Launcher.runRequest(JSON.parseObject("{form:'rim_invname_export_setting',events:["
                + "{event:'setValue',key:'nowinvoicenamerule',value:'invoice_no,invoice_date'},{event:'setValue',key:'separator',value:'-'},"
                + "{event:'itemClick',key:'advcontoolbarap1',item:'btn_field_set'},{event:'click',key:'btn_ok',page:'rim_invname_field_setting'}]}"))
                .getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        JSONObject dialog = view.getJSONArray("children").getJSONObject(0);
        assertEquals("rim_invname_field_setting", dialog.getString("formId"));
        assertEquals("invoice_no,invoice_date", dialog.getString("returnData"));
        assertEquals("invoice_no,invoice_date", view.getJSONObject("model").getString("nowinvoicenamerule"));
        // The expected preview is one label per chosen field, joined in the rule's order by the
        // separator set in the second event.
        assertEquals("发票号码-开票日期", view.getJSONObject("model").getString("invoice_code_no"));
    }
}
