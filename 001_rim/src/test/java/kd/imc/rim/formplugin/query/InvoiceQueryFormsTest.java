/*
 * Exercises the invoice query forms through Launcher requests: the detail list's hyperlink,
 * relaying invoices on mobile, and the invoice list's query-type filters. The JSON is parsed with
 * Feature.OrderedField so object keys keep the order they are written in. run sends a request,
 * asserts that its first step carries no error and returns that step. Each test starts from an
 * emptied DataStore.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

/** The invoice detail list, the mobile relay form and the filters of the invoice list. */
class InvoiceQueryFormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    private static JSONObject run(String json) throws IOException {
        // OrderedField keeps the written key order when fastjson parses the request.
        JSONObject step = Launcher.runRequest(JSON.parseObject(json, Feature.OrderedField)).getJSONArray("steps").getJSONObject(0);
        // The message supplier is evaluated only when the assertion fails.
        assertNull(step.get("error"), () -> String.valueOf(step.get("error")));
        return step;
    }

    @Test
    void detailListOpensTheInvoiceOfTheClickedRow() throws IOException {
        // The detail row matches the invoice by serial and number, and the list is opened for the
        // same invoicetype. The click is a hyperlink on invoice_no in row 0.
        JSONObject view = run("{'store':{'rim_invoice':[{'id':573001,'serial_no':'TL573001','invoice_code':'011','invoice_no':'573001',"
                + "'invoice_type':{'id':961640097369875456},'org':100000}],"
                + "'rim_invoice_query_detail':[{'id':573002,'serial_no':'TL573001','invoice_no':'573001'}]},"
                + "'form':'rim_invoice_query_detail','params':{'invoicetype':961640097369875456},"
                + "'events':[{'event':'listHyperLinkClick','field':'invoice_no','row':0}]}").getJSONObject("view");
        JSONObject edit = view.getJSONArray("children").getJSONObject(0);
        // The click opens the collect edit page as a child.
        assertEquals("rim_inv_collect_edit", edit.getString("formId"));
        // The actions also carry the clicked invoice number.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("\"invoiceNo\":\"573001\""));
    }

    @Test
    void relayOnMobileHandsTheInvoiceToTheChosenUser() throws IOException {
        // The invoice has one collector row for the current user 100000. relay_user is set to user
        // 573103 and then ok_btn is clicked.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{'store':{'rim_invoice':[{'id':573101,'serial_no':'TL573101',"
                + "'collect_user_entry':[{'id':573102,'collect_user':{'id':100000}}]}],'bos_user':[{'id':573103,'name':'relay'}]},"
                + "'form':'rim_inv_relay_mb','params':{'ids':[573101]},'events':[{'event':'setValue','key':'relay_user','value':573103},"
                + "{'event':'click','key':'ok_btn'}]}", Feature.OrderedField));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // returnData "success" is handed back to the caller.
        assertEquals("success", view.getString("returnData"));
        assertTrue(view.getJSONArray("actions").toJSONString().contains("指派成功[1]条"));
        // The collector row now names the chosen user.
        assertEquals(573103L, out.getJSONObject("saved").getJSONArray("collect_user_entry").getJSONObject(0).getLongValue("collect_user"));
    }

    /** A row without a collector (an invoice-box user's) before the current user's row does not stop the relay. */
    @Test
    void relayOnMobileGoesPastARowWithoutCollector() throws IOException {
        // The first collector row has only rim_user, and the second is the current user's row.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{'store':{'rim_invoice':[{'id':573111,'serial_no':'TL573111',"
                + "'collect_user_entry':[{'id':573112,'rim_user':573114},{'id':573113,'collect_user':{'id':100000}}]}],"
                + "'bos_user':[{'id':573103,'name':'relay'}]},"
                + "'form':'rim_inv_relay_mb','params':{'ids':[573111]},'events':[{'event':'setValue','key':'relay_user','value':573103},"
                + "{'event':'click','key':'ok_btn'}]}", Feature.OrderedField));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // The success tip for one invoice shows that the row without a collector was passed over.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("指派成功[1]条"), () -> view.getString("actions"));
    }

    /** Four invoices of the org 100000 (one of another org); the list under a parent org filter shows those of its query type. */
    @ParameterizedTest
    @CsvSource({"deduction, 2", "undeduction, 2", "taxdeduction, 1", "person_ticket, 1"})
    void listShowsTheInvoicesOfItsQueryType(String queryType, int rows) throws IOException {
        // Invoice 573204 belongs to org 100002 and falls outside the org filter. The other three
        // differ in deduction_purpose, deduction_flag, transport_deduction and
        // agric_handle_status, and only 573201 has a collector row. The CSV gives the expected
        // count for each query type.
        JSONObject view = run("{'store':{'rim_invoice':["
                + "{'id':573201,'org':100000,'deduction_purpose':'1','deduction_flag':'1','transport_deduction':'1','agric_handle_status':'',"
                + "'collect_user_entry':[{'id':573211,'collect_user':100000}]},"
                + "{'id':573202,'org':100000,'deduction_purpose':'2','deduction_flag':'0','transport_deduction':'1','agric_handle_status':''},"
                + "{'id':573203,'org':100000,'deduction_purpose':'','deduction_flag':'1','transport_deduction':'0','agric_handle_status':'1'},"
                + "{'id':573204,'org':100002,'deduction_purpose':'1','deduction_flag':'1','transport_deduction':'2','agric_handle_status':''}]},"
                + "'form':'rim_invoice','params':{'querytype':'" + queryType + "','invoicetype':'0','filters':{'org':100000}}}").getJSONObject("view");
        // The view's rows are the list rows after filtering.
        assertEquals(rows, view.getJSONArray("rows").size());
    }
}
