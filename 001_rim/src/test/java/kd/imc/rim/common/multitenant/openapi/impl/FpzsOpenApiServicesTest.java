/*
 * Exercises four open APIs that dispatch on reqMethod, calling each through Launcher.runRequest
 * against the same seeded rows. run puts the STORE rows in front of the steps and step builds one
 * open API call. result picks a step by index, fails if the launcher logged an error for it, and
 * returns the API's answer. Each test sends its calls in one request, reads the answers in the
 * same order, and ends with an unknown method to check each dispatcher's fallback. The DataStore
 * is cleared before each test, but not between two requests within one test.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

/**
 * The open APIs FpzsViewInvoiceServiceOpenApiImpl, FpzsInvoiceCollectServiceOpenApiImpl,
 * VerifyRemoteApiImpl and ExpenseRelationServiceOpenApiImpl, every method of their switch, through the launcher.
 */
class FpzsOpenApiServicesTest {

    /**
     * Two file rows, 910102 and 910104, share the ofd URL of OA-S2. The attach relations give
     * OA-S2 type '2' and OA-S3 type '1', and expense OA-B1 holds OA-S2 through one relation row.
     */
    private static final String STORE = "store:{rim_invoice:[{id:9100000101,serial_no:'OA-S2',tenant_no:' ',invoice_type:{id:1376129501813207040},"
            + "invoice_code:'',invoice_no:'24440000000091000002',invoice_date:'2024-05-10',amount:'100',total_tax_amount:'6',total_amount:'106',"
            + "check_status:'1',org:100000}],"
            + "rim_inv_electric:[{id:910103,serial_no:'OA-S2',tenant_no:' ',invoice_no:'24440000000091000002',invoice_date:'2024-05-10',"
            + "amount:'100',total_tax_amount:'6',total_amount:'106',items:[{goods_name:'x',detail_amount:'100'}]}],"
            + "rim_invoice_file:[{id:910102,serial_no:'OA-S2',tenant_no:' ',original_type:'4',ofd_url:'http://x/oa2.ofd',pdf_url:'http://x/oa2.pdf',"
            + "snapshot_url:'http://x/oa2.jpg',file_hash:'h2'},{id:910104,serial_no:'OA-S3',tenant_no:' ',ofd_url:'http://x/oa2.ofd'}],"
            + "rim_attach_relation:[{id:910106,relation_id:'OA-S2',relation_type:'2'},{id:910107,relation_id:'OA-S3',relation_type:'1'}],"
            + "rim_inv_air:[{id:910108,serial_no:'OA-A1',invoice_amount:'880'}],"
            + "rim_inv_air_ele:[{id:910109,serial_no:'OA-A2',invoice_amount:'500',ticket_price:'450'}],"
            + "rim_expense:[{id:910110,expense_id:'OA-B1',expense_num:'BX-OA-1',entityid:'er_daily',resource:'oa'}],"
            + "rim_expense_relation:[{id:910111,expense_id:'OA-B1',serial_no:'OA-S2',entityid:'er_daily',resource:'oa',expense_type:'er_daily'}]}";

    @BeforeEach
    void clear() {
        // Without this, rows saved by an earlier test would change counts such as the URL count of
        // 2.
        DataStore.get().clear();
    }

    private static JSONObject run(String steps) throws Exception {
        // Every request starts from the same STORE rows, so the indexes the asserts use stay
        // fixed.
        return Launcher.runRequest(JSON.parseObject("{" + STORE + ",steps:[" + steps + "]}"));
    }

    private static String step(String api, String method, String param) {
        // Each call ends in a comma, so calls can be joined by plain concatenation.
        return "{openapi:'" + api + "',body:{reqMethod:'" + method + "',reqParam:" + param + "}},";
    }

    private static JSONObject result(JSONObject out, int i) {
        JSONObject step = out.getJSONArray("steps").getJSONObject(i);
        // A step the launcher marked with an error fails here, naming its index, before its answer
        // is read.
        assertNull(step.get("error"), "step " + i);
        return step.getJSONObject("result");
    }

    @Test
    void viewInvoiceService() throws Exception {
        String api = "FpzsViewInvoiceServiceOpenApiImpl";
        // Calls 0 to 6 send, in order: a known pdf URL, an unknown ofd URL beside that pdf, a
        // count, a found serial number, a missing serial number, a bare string as the param, and
        // an unknown method.
        JSONObject out = run(step(api, "existInvoiceUrl", "{pdfUrl:'http://x/oa2.pdf'}")
                + step(api, "existInvoiceUrl", "{ofdUrl:'http://x/none.ofd',pdfUrl:'http://x/oa2.pdf'}")
                + step(api, "getInvoiceUrlCount", "{ofdUrl:'http://x/oa2.ofd'}")
                + step(api, "getInvoiceDynamicObject", "{entity:'rim_inv_electric',serialNo:'OA-S2',selectProperties:'id,invoice_no'}")
                + step(api, "getInvoiceDynamicObject", "{entity:'rim_inv_electric',serialNo:'OA-S9',selectProperties:'id'}")
                + step(api, "getInvoiceUrlCount", "'x'")
                + step(api, "noSuchMethod", "{}"));
        assertTrue(result(out, 0).getBooleanValue("data"));
        // Given an ofd URL that matches nothing, the answer is false, though the pdf URL alone
        // gave true in call 0.
        assertFalse(result(out, 1).getBooleanValue("data"));
        // Both file rows, 910102 and 910104, hold this ofd URL, so the count is 2.
        assertEquals(2, result(out, 2).getIntValue("data"));
        assertTrue(result(out, 3).getString("data").contains("24440000000091000002"));
        // OA-S9 has no row, so data is null rather than an error.
        assertNull(result(out, 4).get("data"));
        assertFalse(result(out, 5).getBooleanValue("success"));
        // The unknown method is answered with a message naming it, while the step itself logs no
        // error.
        assertEquals("未匹配到方法:noSuchMethod", result(out, 6).getString("message"));
    }

    @Test
    void invoiceCollectService() throws Exception {
        String api = "FpzsInvoiceCollectServiceOpenApiImpl";
        // Twelve calls, read below by index 0 to 11. Call 7 writes a modify-history row, which is
        // checked through the saved rows rather than through its answer.
        JSONObject out = run(step(api, "queryInvoiceDynamicObjectBySerialNo", "{serialNo:'OA-S2'}")
                + step(api, "exsitAttachExpenseRelation", "{serialNo:'OA-S2'}")
                + step(api, "exsitAttachExpenseRelation", "{serialNo:'OA-S3'}")
                + step(api, "loadMainInvoice", "{serialNo:'OA-S2'}")
                + step(api, "queryMainInvoice", "{invoiceType:1376129501813207040,invoiceCode:'any',invoiceNo:'24440000000091000002'}")
                + step(api, "queryAirInvoice", "{serialNo:'OA-A1'}")
                + step(api, "queryAirEleInvoice", "{serialNo:'OA-A2'}")
                + step(api, "insertModifyHisInfo", "{beforeInvoiceInfo:{serialNo:'OA-S2',invoiceType:1376129501813207040},"
                        + "afterInvoiceInfo:{invoiceType:1376129725579325440},finalSerialNo:'OA-S2'}")
                + step(api, "createImage", "{invoice:'{\"serialNo\":\"OA-S2\",\"invoiceType\":\"26\"}'}")
                + step(api, "getFileBySerial", "{serialNo:'OA-S2'}")
                + step(api, "loadMainInvoice", "['OA-S2']")
                + step(api, "noSuchMethod", "{}"));
        JSONObject invoice = result(out, 0).getJSONObject("data");
        // The answer bundles the main row and the file row of the serial number.
        assertEquals("24440000000091000002", invoice.getJSONObject("main").getString("invoice_no"));
        assertEquals("h2", invoice.getJSONObject("file").getString("file_hash"));
        assertTrue(result(out, 1).getBooleanValue("data"));
        // Only OA-S2's relation is type '2'; OA-S3's type '1' gives false.
        assertFalse(result(out, 2).getBooleanValue("data"));
        assertTrue(result(out, 3).getJSONObject("data").containsKey("invoiceClassName"));
        // The stored invoice code is empty, yet 'any' still finds row 9100000101 by its type and
        // number.
        assertEquals(9100000101L, result(out, 4).getJSONObject("data").getLongValue("id"));
        assertEquals("880", result(out, 5).getJSONObject("data").getString("invoice_amount"));
        assertEquals("450", result(out, 6).getJSONObject("data").getString("ticket_price"));
        // The row saved by call 7 records the invoice_type change, with the name of the new type
        // as its after value.
        JSONObject his = out.getJSONObject("saved").getJSONArray("rim_verify_modify_his").getJSONObject(0);
        assertEquals("invoice_type", his.getString("modify_key"));
        assertEquals("数电发票（增值税专用发票）", his.getString("after_value"));
        // The ofd URL comes back nested twice under data, taken from file row 910102.
        assertEquals("http://x/oa2.ofd", result(out, 8).getJSONObject("data").getJSONObject("data").getString("ofdUrl"));
        assertEquals("h2", result(out, 9).getJSONObject("data").getString("fileHash"));
        // A JSON array where an object is expected gives this parameter-error message.
        assertEquals("参数错误！", result(out, 10).getString("message"));
        assertFalse(result(out, 11).getBooleanValue("success"));
    }

    @Test
    void verifyRemoteApi() throws Exception {
        String api = "VerifyRemoteApiImpl";
        // Calls 0 to 6; call 5 passes null as the param.
        JSONObject out = run(step(api, "verifySequenceNo", "{customParam:{},dataJson:{'OA-S2':{serialNo:'OA-S2'}}}")
                + step(api, "verifyByMainIds", "{customParam:{},invoiceIds:[9100000101],uncheckInvoiceIds:[]}")
                + step(api, "queryInvoiceDynamicObjectByMainIds", "{mainIds:[9100000101]}")
                + step(api, "queryInvoiceDynamicObjectByMainIds", "{mainIds:[9100000999]}")
                + step(api, "queryAttachBySerialNos", "{serialList:['OA-S2']}")
                + step(api, "queryAttachBySerialNos", "null")
                + step(api, "noSuchMethod", "{}"));
        assertEquals("OA-S2", result(out, 0).getJSONObject("data").getJSONObject("OA-S2").getString("serialNo"));
        assertEquals("OA-S2", result(out, 1).getJSONArray("data").getJSONObject(0).getString("serialNo"));
        // The download URL is the ofd URL from OA-S2's file row.
        assertEquals("http://x/oa2.ofd", result(out, 2).getJSONObject("data").getString("downloadUrl"));
        // Id 9100000999 has no row, so the message reports the invoice as deleted.
        assertEquals("该发票已删除", result(out, 3).getString("message"));
        assertTrue(result(out, 4).getBooleanValue("success"));
        // A null param gives error code 9999.
        assertEquals("9999", result(out, 5).getString("errorCode"));
        // This dispatcher answers an unknown method with no result at all, unlike the other three.
        assertNull(result(out, 6));
    }

    /** The consecutive-numbers rule finds, by its SQL, the neighbour invoice that a bill saved through the message API holds. */
    @Test
    void verifySequenceNoFindsTheNeighbourOfASavedBill() throws Exception {
        // This first request only seeds an active rule with the consecutive-numbers check switched
        // on and type 26 in its type list. The store is not cleared before run, so the rule is
        // still there for the next request.
        Launcher.runRequest(JSON.parseObject("{store:{rim_verify:[{id:910120,status:'1',scope:'1',"
                + "base_config:'{\"sequence_no\":\"1\",\"sequence_type\":\",26,\"}'}]},steps:[]}"));
        // The billSave message puts OA-S2, number ending 0002, in bill BX-OA-3. OA-S9 is then
        // checked for bill OA-B9 with number ending 0003 and type 26.
        JSONObject out = run("{webapi:'message',params:{messageType:'billSave',messageId:'OA-M3',data:{billId:'OA-B3',billNo:'BX-OA-3',"
                + "billType:'er_daily',resource:'oa',status:'30',invoiceData:[{serialNo:'OA-S2',useAmount:'106'}]}}},"
                + step("VerifyRemoteApiImpl", "verifySequenceNo", "{customParam:{billId:'OA-B9'},dataJson:{'OA-S9':{serialNo:'OA-S9',"
                + "invoiceCode:'',invoiceNo:'24440000000091000003',invoiceType:'26',verifyResult:[]}}}"));
        // Index 1 is used because step 0 is the message. The html message of OA-S9 names BX-OA-3,
        // the bill holding the neighbouring number.
        assertTrue(result(out, 1).getJSONObject("data").getJSONObject("OA-S9").getString("validateMessage_html").contains("BX-OA-3"));
    }

    @Test
    void expenseRelationService() throws Exception {
        String api = "ExpenseRelationServiceOpenApiImpl";
        JSONObject out = run(step(api, "queryExpenseMessage", "{expenseId:'OA-B1',resurce:'oa',entityId:'er_daily',param:{}}")
                + step(api, "queryExpenseNumByExpenseId", "{expenseId:'OA-B1'}")
                + step(api, "queryExpenseNumByExpenseId", "{expenseId:'OA-B9'}")
                + step(api, "queryExpenseNumByExpenseId", "'OA-B1'")
                + step(api, "noSuchMethod", "{}"));
        JSONObject message = result(out, 0).getJSONObject("data");
        // The bill holds one relation row, so the answer has one invoice with total_amount 106.
        assertEquals(1, message.getIntValue("invoiceCount"));
        // compareTo ignores scale, so 106.00 and 106 both pass.
        assertEquals(0, message.getBigDecimal("totalAmount").compareTo(new java.math.BigDecimal("106")));
        assertEquals("OA-S2", message.getJSONObject("data").getJSONArray("electronicInvoice").getJSONObject(0).getString("serialNo"));
        // The expense number comes from rim_expense row 910110.
        assertEquals("BX-OA-1", result(out, 1).getString("data"));
        // An unknown expense id gives an empty string, not null.
        assertEquals("", result(out, 2).getString("data"));
        // A bare string param is refused with the parameter-error message.
        assertEquals("参数错误！", result(out, 3).getString("message"));
        assertEquals("未匹配到方法:noSuchMethod", result(out, 4).getString("message"));
    }
}
