/*
 * Drives each request method of FpzsServiceOpenApiImpl through Launcher.runRequest. It checks the
 * answers by errorCode, with "0000" for success, and checks the rows the request saved or deleted.
 * run sends a whole request so each test chooses its own store; step builds one call, result reads
 * a step's answer after asserting it logged no error, and saved reads the rows written under one
 * entity. Some tests send two requests, and the second relies on rows the first saved, since the
 * DataStore is cleared only before each test. The check and recognition tests also set up
 * TaxAuthority and RecognitionServer and clear CacheHelper keys before and after, so no cached org
 * tax info or recognition config carries between tests.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import stubs.server.RecognitionServer;
import stubs.server.TaxAuthority;

/** The open API FpzsServiceOpenApiImpl, one request method after another, through the launcher. */
class FpzsServiceOpenApiImplTest {

    /**
     * One electronic invoice, OA-S1, with its main, detail and file rows; the file row holds a pdf
     * URL and an image URL but no ofd URL.
     */
    private static final String INVOICE = "rim_invoice:[{id:9100000001,serial_no:'OA-S1',tenant_no:' ',invoice_type:{id:1376129501813207040},"
            + "invoice_code:'',invoice_no:'24440000000091000001',invoice_date:'2024-05-10',amount:'100',total_tax_amount:'6',"
            + "total_amount:'106',check_status:'1',expense_status:'1',org:100000}],"
            + "rim_inv_electric:[{id:910003,serial_no:'OA-S1',tenant_no:' ',invoice_no:'24440000000091000001',invoice_date:'2024-05-10',"
            + "amount:'100',total_tax_amount:'6',total_amount:'106',items:[{goods_name:'x',detail_amount:'100'}]}],"
            + "rim_invoice_file:[{id:910002,serial_no:'OA-S1',tenant_no:' ',original_type:'1',pdf_url:'http://x/oa.pdf',image_url:'http://x/oa.jpg'}]";

    @BeforeEach
    void clear() {
        // Rows saved by one test, such as a bill's relation, would otherwise be seen by the next.
        DataStore.get().clear();
    }

    private static JSONObject run(String json) throws Exception {
        // Unlike the other open API test, the caller writes the full request, store included.
        return Launcher.runRequest(JSON.parseObject(json));
    }

    private static String step(String method, String param) {
        // There is no trailing comma, so the tests join calls with ",".
        return "{openapi:'FpzsServiceOpenApiImpl',body:{reqMethod:'" + method + "',reqParam:" + param + "}}";
    }

    private static JSONObject result(JSONObject out, int i) {
        JSONObject step = out.getJSONArray("steps").getJSONObject(i);
        assertNull(step.get("error"), "step " + i);
        return step.getJSONObject("result");
    }

    private static JSONArray saved(JSONObject out, String entity) {
        // Null when the request wrote nothing for that entity.
        return out.getJSONObject("saved").getJSONArray(entity);
    }

    /**
     * Bill OA-B1 uses all 106 of OA-S1's total amount.
     */
    private static final String BILL = "{billId:'OA-B1',billNo:'BX-OA1',billType:'er_daily',entityId:'er_daily',resource:'oa',status:'0',invoiceData:[{serialNo:'OA-S1',useAmount:'106'}]}";

    @Test
    void saveQueryAndDeleteABill() throws Exception {
        // In one request: save, four reads, queryFile by a serial number list, then delete.
        JSONObject out = run("{store:{" + INVOICE + "},steps:[" + step("save", BILL) + ","
                + step("queryInvoice", "{billId:'OA-B1',entityId:'er_daily'}") + ","
                + step("queryAttach", "{billId:'OA-B1',entityId:'er_daily',resource:'oa'}") + ","
                + step("queryCover", "{billId:'OA-B1'}") + ","
                + step("queryInvoiceAndFile", "{billId:'OA-B1',entityId:'er_daily'}") + ","
                + step("queryFile", "['OA-S1']") + ","
                + step("delete", "{billId:'OA-B1',entityId:'er_daily',resource:'oa'}") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertEquals("OA-S1", result(out, 1).getJSONArray("data").getJSONObject(0).getString("serialNo"));
        // No attachment rows exist, so the list is empty rather than missing.
        assertEquals(0, result(out, 2).getJSONArray("data").size());
        assertEquals("0000", result(out, 3).getString("errorCode"));
        assertEquals("0000", result(out, 4).getString("errorCode"));
        JSONObject all = result(out, 4).getJSONObject("data");
        assertEquals("OA-S1", all.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"), String.valueOf(all));
        assertEquals(0, all.getJSONArray("attachment").size());
        // queryFile answers the pdf URL of the file row as downloadUrl.
        assertEquals("http://x/oa.pdf", result(out, 5).getJSONArray("data").getJSONObject(0).getString("downloadUrl"));
        assertEquals("0000", result(out, 6).getString("errorCode"));
        // The single relation row written by save is the one that delete removes.
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("rim_expense_relation").size());
    }

    @Test
    void saveBatchAndDeleteBatch() throws Exception {
        // The last call repeats BILL with an empty object after it.
        JSONObject out = run("{store:{" + INVOICE + "},steps:[" + step("saveBatch", "[" + BILL + "]") + ","
                + step("queryInvoice", "{billId:'OA-B1',entityId:'er_daily'}") + ","
                + step("deleteBatch", "[{billId:'OA-B1',entityId:'er_daily',resource:'oa'}]") + ","
                + step("queryInvoice", "{billId:'OA-B1',entityId:'er_daily'}") + ","
                + step("saveBatch", "[" + BILL + ",{}]") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertEquals(1, result(out, 1).getJSONArray("data").size());
        assertEquals("0000", result(out, 2).getString("errorCode"));
        // After deleteBatch the bill holds no invoice.
        assertEquals(0, result(out, 3).getJSONArray("data").size());
        // One empty entry fails the batch with 0001, although BILL itself was valid.
        assertEquals("0001", result(out, 4).getString("errorCode"));
    }

    /** An empty entry fails the whole batch: the bill saved before it is rolled back. */
    @Test
    void saveBatchWithAnEmptyEntryKeepsNothing() throws Exception {
        // No store is given; the first bill is valid on its own, and the empty second entry fails
        // the call.
        JSONObject out = run("{steps:[" + step("saveBatch", "[{billId:'OA-B9',billNo:'BX-OA9',billType:'er_daily',entityId:'er_daily',resource:'oa',status:'0'},{}]") + "]}");
        assertEquals("0001", result(out, 0).getString("errorCode"));
        // No rim_expense row is saved, so the valid first bill did not persist.
        assertNull(out.getJSONObject("saved").get("rim_expense"), out.toJSONString());
    }

    /** An empty entry fails the whole batch: the bill deleted before it is kept. */
    @Test
    void deleteBatchWithAnEmptyEntryDeletesNothing() throws Exception {
        // Before the call, the relation row links OA-B1 to OA-S1.
        JSONObject out = run("{store:{" + INVOICE + ",rim_expense_relation:[{id:910010,expense_id:'OA-B1',serial_no:'OA-S1',"
                + "entityid:'er_daily',resource:'oa',expense_type:'er_daily'}]},steps:["
                + step("deleteBatch", "[{billId:'OA-B1',entityId:'er_daily',resource:'oa'},{}]") + ","
                + step("queryInvoice", "{billId:'OA-B1',entityId:'er_daily'}") + "]}");
        // The empty entry gives 2001, and the next call still finds the relation of OA-B1.
        assertEquals("2001", result(out, 0).getString("errorCode"));
        assertEquals(1, result(out, 1).getJSONArray("data").size(), out.toJSONString());
    }

    @Test
    void vouchersSavedCoveredAndDeleted() throws Exception {
        // Voucher OA-V1 is saved for OA-B1 and then deleted; next a cover links OA-V2; the last
        // call omits vouchId.
        JSONObject out = run("{store:{" + INVOICE + ",rim_expense_relation:[{id:910010,expense_id:'OA-B1',serial_no:'OA-S1',"
                + "entityid:'er_daily',resource:'oa',expense_type:'er_daily'}]},steps:["
                + step("saveVoucher", "{expenseIdArray:['OA-B1'],voucherInfo:{vouchId:'OA-V1',vouchNo:'VN1',resource:'oa',accountDate:'2024-06-15'}}") + ","
                + step("deleteVoucher", "{vouchId:'OA-V1',resource:'oa'}") + ","
                + step("saveVoucherCover", "{expenseId:'OA-B1',resource:'oa',vouchArray:[{vouchId:'OA-V2',vouchNo:'VN2',accountDate:'2024-07-01'}]}") + ","
                + step("deleteVoucher", "{resource:'oa'}") + "]}");
        // Only calls 0 to 2 should succeed; call 3 is checked separately.
        for (int i = 0; i < 3; i++) {
            assertEquals("0000", result(out, i).getString("errorCode"), "step " + i);
        }
        // The test expects two relation rows deleted over the request, and every relation row
        // saved in it to name OA-V2.
        assertEquals(2, out.getJSONObject("deleted").getJSONArray("rim_vouch_relation").size());
        JSONArray relations = saved(out, "rim_vouch_relation");
        assertEquals(2, relations.size());
        assertTrue(relations.stream().allMatch(r -> "OA-V2".equals(((JSONObject) r).getString("vouchid"))));
        // The invoice carries the cover's voucher number, VN2.
        assertEquals("VN2", saved(out, "rim_invoice").getJSONObject(0).getString("vouch_no"));
        // deleteVoucher with no vouchId gives 1001.
        assertEquals("1001", result(out, 3).getString("errorCode"));
    }

    @Test
    void signUnsignAndDeleteInvoice() throws Exception {
        // Signing sets original_state to '1' on the invoice row.
        JSONObject signed = run("{store:{" + INVOICE + "},steps:[" + step("signInvoice", "['OA-S1']") + "]}");
        assertEquals("0000", result(signed, 0).getString("errorCode"));
        assertEquals("1", saved(signed, "rim_invoice").getJSONObject(0).getString("original_state"));
        // There is no store here: OA-S1 is still present from the first request. The last call
        // signs an empty list.
        JSONObject out = run("{steps:[" + step("unSignInvoice", "['OA-S1']") + "," + step("deleteInvoice", "['OA-S1']") + ","
                + step("signInvoice", "[]") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertEquals("0000", result(out, 1).getString("errorCode"));
        // The deleted list holds the invoice id as a Long.
        assertTrue(out.getJSONObject("deleted").getJSONArray("rim_invoice").contains(9100000001L));
        // An empty serial list gives 2001.
        assertEquals("2001", result(out, 2).getString("errorCode"));
    }

    @Test
    void eventCodeAndPushData() throws Exception {
        // Push data is put in the cache under the link key that the two calls below ask for.
        CacheHelper.put("rim_push:oa-link", "{\"serialNo\":\"OA-S1\"}", 60);
        JSONObject out = run("{steps:[" + step("eventCode", "{billId:'OA-B1',billType:'er_daily',resource:'oa'}") + ","
                + step("getFpzsPushData", "'oa-link'") + "," + step("getFpzsPushData", "'oa-link'") + "]}");
        String code = result(out, 0).getString("data");
        // The returned code is the suffix of a cache key whose JSON value carries the bill id.
        // This is the same key form that the anonymous page test puts by hand.
        assertEquals("OA-B1", JSON.parseObject(CacheHelper.get("rim_event_code:" + code)).getString("billId"));
        assertEquals("OA-S1", JSON.parseObject(result(out, 1).getString("data")).getString("serialNo"));
        // The second read of the same link gets no data, so a push entry is answered only once.
        assertNull(result(out, 2).get("data"));
    }

    @Test
    void checkAgainstTheTaxAuthority() throws Exception {
        // TaxAuthority holds two invoices from the same buyer: the one ending 0009 for 100 + 6,
        // and the one ending 0008 for 50 + 3 from another seller.
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'24440000000091000009',invoiceType:'26',"
                + "invoiceDate:'2024-05-10',invoiceAmount:'100',totalTaxAmount:'6',buyerTaxNo:'91440300OA0000001X',buyerName:'OA Buyer',"
                + "salerTaxNo:'91440300OA0000002X',salerName:'OA Seller'}"));
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'24440000000091000008',invoiceType:'26',"
                + "invoiceDate:'2024-05-11',invoiceAmount:'50',totalTaxAmount:'3',buyerTaxNo:'91440300OA0000001X',buyerName:'OA Buyer',"
                + "salerTaxNo:'91440300OA0000002X',salerName:'OA Seller 2'}"));
        // Removed here and again in finally, so no cached tax info of org 100000 crosses tests.
        // The org row's epinfo carries the same tax number as the recorded buyer.
        CacheHelper.remove("cache_org_taxinfo100000");
        try {
            // The number and date shared by the first three calls.
            String check = "{invoiceNo:'24440000000091000009',invoiceDate:'2024-05-10',";
            // The calls are: checkNew with total 107 and an org; check with amount 106; checkNew
            // with total 106; check by number only; and a check of OA-U1 from the uncheck table.
            JSONObject out = run("{store:{bdm_org:[{id:100000,name:'OA Org',longnumber:'100000',epinfo:{id:910200,number:'91440300OA0000001X',name:'OA Buyer'}}],"
                    + "bdm_enterprise_baseinfo:[{id:910200,number:'91440300OA0000001X',name:'OA Buyer',check_type:'2'}],"
                    + "rim_invoice_uncheck:[{id:910210,serial_no:'OA-U1',invoice_code:'',invoice_no:'24440000000091000008',"
                    + "invoice_date:'2024-05-11',invoice_amount:'53'}]},steps:["
                    + step("checkNew", check + "totalAmount:'107',orgId:100000}") + ","
                    + step("check", check + "invoiceAmount:'106'}") + ","
                    + step("checkNew", check + "totalAmount:'106'}") + ","
                    + step("check", "{invoiceNo:'24440000000091000009'}") + ","
                    + step("check", "{serialNo:'OA-U1'}") + "]}");
            // The first call, whose total of 107 is not the recorded 100 + 6 = 106, is expected to
            // fail with 1005 and a message calling the invoice not standard.
            assertEquals("1005", result(out, 0).getString("errorCode"), result(out, 0).toJSONString());
            assertEquals("发票不规范，请检查必填字段是否正确", result(out, 0).getString("message"));
            JSONObject checked = result(out, 1);
            assertEquals("0000", checked.getString("errorCode"), checked.getString("message"));
            assertEquals("OA Seller", checked.getJSONArray("data").getJSONObject(0).getString("salerName"));
            // The checked invoice is saved with check_status '1'.
            assertEquals("24440000000091000009", saved(out, "rim_invoice").getJSONObject(0).getString("invoice_no"));
            assertEquals("1", saved(out, "rim_invoice").getJSONObject(0).getString("check_status"));
            // checkNew answers the same serial number as check, so call 2 answers the invoice that
            // call 1 saved.
            assertEquals(checked.getJSONArray("data").getJSONObject(0).getString("serialNo"),
                    result(out, 2).getJSONArray("data").getJSONObject(0).getString("serialNo"));
            // Without a date, the check fails with 0001.
            assertEquals("0001", result(out, 3).getString("errorCode"));
            // OA-U1 is taken from the uncheck table and checked as the invoice ending 0008, whose
            // seller is OA Seller 2.
            assertEquals("OA Seller 2", result(out, 4).getJSONArray("data").getJSONObject(0).getString("salerName"));
        } finally {
            CacheHelper.remove("cache_org_taxinfo100000");
        }
    }

    @Test
    void editInvoiceOnlyForOverseasInvoices() throws Exception {
        // One overseas invoice, OA-O1, with total 10; three edits follow.
        JSONObject out = run("{store:{rim_invoice:[{id:910301,serial_no:'OA-O1',invoice_type:{id:1508663424216008704},invoice_no:'O1',"
                + "total_amount:10,expense_status:'1'}],rim_inv_oversea:[{id:910311,serial_no:'OA-O1',invoice_no:'O1',total_amount:10}]},steps:["
                + step("editInvoice", "{serialNo:'OA-O1',invoiceType:'30',totalAmount:'12',currencyName:'USD',invoiceNo:'O2'}") + ","
                + step("editInvoice", "{serialNo:'OA-O1',invoiceType:'26'}") + ","
                + step("editInvoice", "{serialNo:'OA-O1',invoiceType:'30',totalAmount:'12'}") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        JSONObject main = saved(out, "rim_invoice").getJSONObject(0);
        // The total becomes 12; compareTo ignores scale.
        assertEquals(0, main.getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("12")));
        // The invoice number stays O1, though O2 was sent.
        assertEquals("O1", main.getString("invoice_no"));
        // An edit naming type 26 is refused with 2002.
        assertEquals("2002", result(out, 1).getString("errorCode"));
        // The repeated type-30 edit is also expected to give 2002.
        assertEquals("2002", result(out, 2).getString("errorCode"));
    }

    @Test
    void deleteAttachQueryVerifyAndRecognitionCheckErrors() throws Exception {
        // Rows 910020 and 910021 link attachment OA-A1 to the bill, one by the plain bill id and
        // one by 'er_daily_' plus the id; 910022 links OA-A2.
        JSONObject out = run("{store:{" + INVOICE + ",rim_attach_relation:[{id:910020,expense_id:'OA-B1',attach_id:'OA-A1'},"
                + "{id:910021,expense_id:'er_daily_OA-B1',attach_id:'OA-A1'},{id:910022,expense_id:'OA-B1',attach_id:'OA-A2'}]},steps:["
                + step("deleteAttach", "{billId:'OA-B1',entityId:'er_daily',resource:'oa',attachIds:['OA-A1']}") + ","
                + step("deleteAttach", "{entityId:'er_daily'}") + ","
                + step("queryVerify", "{serialNos:['OA-S1']}") + ","
                + step("recognitionCheck", "{fileDownUrl:'http://127.0.0.1:1/none.pdf',fileType:'1'}") + ","
                + "{openapi:'FpzsServiceOpenApiImpl',body:{reqMethod:'recognitionCheck',reqOrgId:100000,reqParam:{fileDownUrl:'http://127.0.0.1:1/none.pdf',fileType:'1'}}}]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        // Both links of OA-A1 are deleted, whichever id form they use, while OA-A2's row stays.
        assertEquals("[910020,910021]", out.getJSONObject("deleted").getString("rim_attach_relation"));
        // Without billId, the call gives 2001.
        assertEquals("2001", result(out, 1).getString("errorCode"));
        assertEquals("OA-S1", result(out, 2).getJSONArray("data").getJSONObject(0).getString("serialNo"));
        // recognitionCheck without reqOrgId gives 2001; with it, the unreachable URL on port 1
        // gives 9999.
        assertEquals("2001", result(out, 3).getString("errorCode"));
        assertEquals("9999", result(out, 4).getString("errorCode"));
    }

    /** A 1x1 PNG whose text chunk holds the printed invoice, as the recognition server reads it. */
    private static String png(String text) throws Exception {
        // Writes a real 1x1 RGB image as PNG. Its last 12 bytes are the IEND chunk: a 4-byte zero
        // length, the type and the CRC.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        byte[] plain = image.toByteArray();
        // The chunk type, keyword, NUL separator and text; the CRC covers exactly these bytes, as
        // PNG requires.
        byte[] chunk = ("tEXtComment\0" + text).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(chunk);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        // Copies everything except IEND, so the text chunk goes in before it.
        out.write(plain, 0, plain.length - 12);
        // The length field counts only the data, so the 4 type bytes are taken off.
        out.writeInt(chunk.length - 4);
        out.write(chunk);
        out.writeInt((int) crc.getValue());
        // IEND goes back last, unchanged.
        out.write(plain, plain.length - 12, 12);
        // Base64 lets the image travel in the request's base64 field.
        return Base64.getEncoder().encodeToString(all.toByteArray());
    }

    @Test
    void recognitionCheckReadsChecksAndSavesTheFile() throws Exception {
        // TaxAuthority records the invoice the image prints: 100 + 6 from OA Seller.
        TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'24440000000091000007',invoiceType:'26',"
                + "invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',buyerTaxNo:'91440300OA0000001X',buyerName:'OA Buyer',"
                + "salerTaxNo:'91440300OA0000002X',salerName:'OA Seller'}"));
        // The text is laid out as on a printed electronic invoice: number, date, buyer, seller,
        // amounts and total.
        String file = png("电子发票（普通发票）\n发票号码：24440000000091000007\n开票日期：2024年05月12日\n"
                + "购买方信息 名称：OA Buyer 统一社会信用代码/纳税人识别号：91440300OA0000001X\n"
                + "销售方信息 名称：OA Seller 统一社会信用代码/纳税人识别号：91440300OA0000002X\n合计 ¥100.00 ¥6.00\n价税合计（小写）¥106.00");
        // Port 0 takes a free port, and the registered key and secret match the config rows below.
        RecognitionServer ocr = RecognitionServer.start(0).register("oa-key", "oa-secret");
        CacheHelper.remove("rim_imc_config_rim_recog_check");
        CacheHelper.remove("cache_org_taxinfo100000");
        try {
            // One config row per key, all under type rim_recog_check.
            String config = "{id:%d,config_type:'rim_recog_check',config_key:'%s',config_value:'%s'}";
            // The config names the recognition class, points the post URL at the server's port,
            // and gives the registered key and secret. fileDownUrl is just 'x', since the image
            // comes as base64.
            JSONObject out = run("{store:{invsm_param_configuration:["
                    + String.format(config, 910501, "rimpl", "kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService") + ","
                    + String.format(config, 910502, "rposturl", "http://127.0.0.1:" + ocr.getPort() + "/ocr") + ","
                    + String.format(config, 910503, "rappkey", "oa-key") + "," + String.format(config, 910504, "rappsecret", "oa-secret") + "],"
                    + "bdm_org:[{id:100000,name:'OA Org',longnumber:'100000',epinfo:{id:910200,number:'91440300OA0000001X',name:'OA Buyer'}}],"
                    + "bdm_enterprise_baseinfo:[{id:910200,number:'91440300OA0000001X',name:'OA Buyer',check_type:'2'}]},steps:["
                    + "{openapi:'FpzsServiceOpenApiImpl',body:{reqMethod:'recognitionCheck',reqOrgId:100000,reqParam:{fileType:'2',fileDownUrl:'x',base64:'"
                    + file + "'}}}]}");
            JSONObject invoice = result(out, 0).getJSONArray("data").getJSONObject(0);
            assertEquals("24440000000091000007", invoice.getString("invoiceNo"));
            // The recognised invoice is checked against TaxAuthority and comes back with
            // checkStatus '1'.
            assertEquals("1", invoice.getString("checkStatus"));
            // The seller name saved is the one TaxAuthority holds.
            assertEquals("OA Seller", saved(out, "rim_invoice").getJSONObject(0).getString("saler_name"));
        } finally {
            // Stopped in finally, so a failed assert does not leave the server running.
            ocr.stop();
            CacheHelper.remove("rim_imc_config_rim_recog_check");
            CacheHelper.remove("cache_org_taxinfo100000");
        }
    }

    /** The file of a recognised invoice is saved with it, so queryFile answers it. */
    @Test
    void recognisedInvoiceFileIsAnsweredByQueryFile() throws Exception {
        CacheHelper.remove("rim_imc_config_rim_recog_check");
        String config = "{id:%d,config_type:'rim_recog_check',config_key:'%s',config_value:'%s'}";
        // Here the server comes from the servers entry and the quota invoice text from the files
        // entry under its path. Unlike the test above, the config has no post URL row.
        JSONObject out = run("{servers:{RecognitionServer:[{register:['oa-key','oa-secret']}]},"
                + "files:{'/rim/oa/quota.png':'定额发票\\n发票代码:144001900931\\n发票号码:00091008\\n金额:壹拾元整 ¥10.00'},store:{invsm_param_configuration:["
                + String.format(config, 910511, "rimpl", "kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService") + ","
                + String.format(config, 910513, "rappkey", "oa-key") + "," + String.format(config, 910514, "rappsecret", "oa-secret") + "]},steps:["
                + "{openapi:'FpzsServiceOpenApiImpl',body:{reqMethod:'recognitionCheck',reqOrgId:100000,reqParam:{fileType:'2',fileDownUrl:'/rim/oa/quota.png'}}},"
                + step("queryFile", "['${0.result.data[0].serialNo}']") + "]}");
        // Removed afterwards, so no recognition config cached during the request reaches later
        // tests.
        CacheHelper.remove("rim_imc_config_rim_recog_check");
        // The quota invoice is recognised with number 00091008.
        assertEquals("00091008", result(out, 0).getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        // Given the serial number that step 0 answered, queryFile returns the file path as
        // imageUrl.
        assertEquals("/rim/oa/quota.png", result(out, 1).getJSONArray("data").getJSONObject(0).getString("imageUrl"));
    }

    @Test
    void rulesAndErrors() throws Exception {
        // An active rule with repeat_expense '0'; BILL is saved, then bill OA-B2 claims the same
        // OA-S1.
        JSONObject out = run("{store:{" + INVOICE + ",rim_verify:[{id:910400,scope:'1',status:'1',base_config:'{\\'repeat_expense\\':\\'0\\'}'}]},steps:["
                + step("save", BILL) + "," + step("save", "{billId:'OA-B2',billNo:'BX-OA2',billType:'er_daily',entityId:'er_daily',resource:'oa',status:'0',invoiceData:[{serialNo:'OA-S1'}]}") + ","
                + step("queryInvoice", "{billId:'OA-B2',entityId:'er_daily'}") + ","
                + step("save", "{}") + ","
                + step("noSuchMethod", "{}") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        // Any error code other than 0000 passes: the second bill is expected to be refused because
        // its invoice is already on OA-B1.
        assertTrue(!"0000".equals(result(out, 1).getString("errorCode")), result(out, 1).toJSONString());
        // OA-B2 holds no invoice, so the refused save wrote nothing.
        assertEquals(0, result(out, 2).getJSONArray("data").size());
        // An empty bill gives 2001.
        assertEquals("2001", result(out, 3).getString("errorCode"));
        // An unknown method gets no result, as in VerifyRemoteApiImpl.
        assertNull(result(out, 4));
    }
}
