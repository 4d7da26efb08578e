/*
 * Drives the message web API end to end, in process, through Launcher.runRequest. Each test builds
 * one JSON request from a seed store, optional servers, tax records and cache entries, and a list
 * of steps, and the launcher answers with one result per step plus the rows saved and deleted. The
 * helpers build V1 steps (msg), read a step's result while failing on any step error (result), and
 * read the saved rows of one entity (saved). DataStore, ImcConfigUtil, CacheHelper and
 * TaxAuthority are process-wide, so each test resets or cleans up what it primes, most in finally
 * blocks.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import stubs.server.InvoiceCloudServer;
import stubs.server.LqServer;
import stubs.server.RecognitionServer;
import stubs.server.TaxAuthority;

/**
 * The message web API (webapi "message") and its V2 open API (message/service), one message type
 * per job, through the launcher's request path.
 */
class MessageReceivePluginTest {

    /** Two electronic invoices (main row and type row), users and orgs. */
    private static final String STORE = "store:{"
            + "bos_user:[{id:100000,number:'tm-admin',name:'admin',phone:'13800000000'},{id:930001,number:'tm-u2',name:'U2'}],"
            + "bos_org:[{id:100000,number:'TM-ORG'},{id:930010,number:'TM-ORG2'}],"
            + "rim_invoice:[" + inv(930101, "TM-S1", "24440000000093010101", 106) + "," + inv(930102, "TM-S2", "24440000000093010102", 53) + "],"
            + "rim_inv_electric:[{id:930111,serial_no:'TM-S1',invoice_no:'24440000000093010101',total_amount:106,tenant_no:' '},"
            + "{id:930112,serial_no:'TM-S2',invoice_no:'24440000000093010102',total_amount:53,tenant_no:' '}]}";

    /**
     * Builds one rim_invoice row in the relaxed JSON that fastjson accepts, with unquoted keys and
     * single-quoted strings. Every row gets org 100000 and collecting user 100000, which STORE
     * also seeds as an org and a user. For example, inv(930101, "TM-S1", ..., 106) gives a main
     * row whose serial_no matches the rim_inv_electric row 930111.
     */
    private static String inv(long id, String serial, String no, int total) {
        return "{id:" + id + ",serial_no:'" + serial + "',invoice_type:{id:1376129501813207040},invoice_no:'" + no
                + "',invoice_date:'2024-05-10',total_amount:" + total + ",check_status:'1',org:100000,expense_status:'1',"
                + "tenant_no:' ',delete:'1',remark:'',createtime:'2024-05-10 10:00:00',collect_user_entry:[{collect_user:100000}]}";
    }

    /**
     * DataStore.get() returns one store for the whole process, so without this clear a bill saved
     * by one test would still exist when billSaveWithoutBillIdLeavesNoRows checks the entity for
     * any row.
     */
    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /**
     * Parses the request with fastjson, which tolerates the unquoted keys used throughout, and
     * runs it. The answer carries the "steps" array and the "saved" and "deleted" objects that the
     * tests read.
     */
    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    /** One step of the V1 web API. */
    private static String msg(String type, String data) {
        // The data text is spliced in raw, so it may be an object or an array, as in the
        // deleteInvoice "[]" and syncExpenseInfo array cases. Every step shares the messageId 't'.
        return "{webapi:'message',params:{messageType:'" + type + "',messageId:'t',data:" + data + "}}";
    }

    /**
     * Steps are indexed from zero in request order. Only a step-level "error" fails the test, with
     * its text as the message; a business failure still returns a result whose errorCode the
     * caller asserts.
     */
    private static JSONObject result(JSONObject out, int step) {
        JSONObject s = out.getJSONArray("steps").getJSONObject(step);
        assertNull(s.get("error"), String.valueOf(s.get("error")));
        return s.getJSONObject("result");
    }

    private static JSONArray saved(JSONObject out, String entity) {
        return out.getJSONObject("saved").getJSONArray(entity);
    }

    @Test
    void billSaveLinksTheInvoiceAndInvoiceQueryAnswersIt() throws Exception {
        // Both steps run in one request against the same seeded store, so invoiceQuery sees the
        // state that billSave left.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billId:'TM-B2',billNo:'TM-BN2',billType:'er_dailyreimbursebill',resource:'tm',status:'0',invoiceData:[{serialNo:'TM-S2',useAmount:'53'}]}") + ","
                + msg("invoiceQuery", "{serialNos:['TM-S2']}") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertEquals("TM-S2", saved(out, "rim_expense_relation").getJSONObject(0).getString("serial_no"));
        JSONObject invoice = result(out, 1).getJSONArray("data").getJSONObject(0);
        assertEquals("24440000000093010102", invoice.getString("invoiceNo"));
    }

    @Test
    void billCreateUpdateAndStatusUpdateKeepTheBill() throws Exception {
        // This bill names its source system through bussinSysCode, not the resource key that
        // billSave uses in the other tests.
        String bill = "billId:'TM-B1',billNo:'TM-BN1',billType:'er_dailyreimbursebill',bussinSysCode:'tm'";
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billCreate", "{" + bill + ",invoiceData:[{serialNo:'TM-S1',useAmount:'106'}]}") + ","
                + msg("billUpdate", "{" + bill + ",invoiceUpdateType:'01',invoiceData:[{serialNo:'TM-S1',useAmount:'100'},{serialNo:'TM-S2',useAmount:'53'}]}") + ","
                + msg("statusUpdate", "{" + bill + ",bussinSysBillStatus:'22'}") + ","
                + msg("statusUpdate", "{" + bill + ",bussinSysBillStatus:'99'}") + "]}");
        // Steps 0 to 2 (create, update, status 22) must succeed; only status 99 in step 3 is
        // refused, with 2002.
        for (int i = 0; i < 3; i++) {
            assertEquals("0000", result(out, i).getString("errorCode"), "step " + i);
        }
        assertEquals("2002", result(out, 3).getString("errorCode"));
        JSONArray relations = saved(out, "rim_expense_relation");
        // Update type '01' leaves exactly two relations, one per serial number it lists, so TM-S1
        // from the create step is not counted twice.
        assertEquals(2, relations.size());
        assertEquals("TM-B1", saved(out, "rim_expense").getJSONObject(0).getString("expense_id"));
    }

    /** The invoice's total is what the duplicate check of a status update measures the other bills' use against. */
    @Test
    void statusUpdateOfABillSharingItsInvoiceWithAnotherBill() throws Exception {
        // %<s reuses the previous argument, so String.format(bill, "TM-B1") sets both billId and
        // billNo to TM-B1. Each bill uses 50 of TM-S1.
        String bill = "{billId:'%s',billNo:'%<s',billType:'er_dailyreimbursebill',resource:'tm',status:'0',invoiceData:[{serialNo:'TM-S1',useAmount:'50'}]}";
        JSONObject out = run("{" + STORE + ",steps:[" + msg("billSave", String.format(bill, "TM-B1")) + "," + msg("billSave", String.format(bill, "TM-B2")) + ","
                + msg("statusUpdate", "{billId:'TM-B1',billNo:'TM-B1',billType:'er_dailyreimbursebill',bussinSysCode:'tm',bussinSysBillStatus:'22',"
                + "invoiceData:[{serialNo:'TM-S1',billAmount:'50'}]}") + "]}");
        // The second bill's 50 fits beside the first bill's 50 within TM-S1's total of 106.
        assertEquals("0000", result(out, 1).getString("errorCode"));
        // The status update claims 50 for TM-B1 while TM-B2 already uses 50, and 50 + 50 = 100 ≤
        // 106, so it passes.
        assertEquals("0000", result(out, 2).getString("errorCode"));
    }

    @Test
    void billDelRemovesTheLink() throws Exception {
        // This bill uses no useAmount, so the link is made without an amount.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billId:'TM-B3',billNo:'TM-BN3',billType:'er_dailyreimbursebill',resource:'tm',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("billDel", "{billId:'TM-B3',billNo:'TM-BN3',billType:'er_dailyreimbursebill',resource:'tm'}") + "]}");
        assertEquals("0000", result(out, 1).getString("errorCode"));
        // billDel deletes exactly the one relation row that step 0 created.
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("rim_expense_relation").size());
        // The relation saved in step 0 no longer appears among the saved rows of the run.
        assertTrue(saved(out, "rim_expense_relation").isEmpty());
    }

    /** An attachment sent with its type code only gets the extension of that type: 5 is a Word file, 2 an image. */
    @Test
    void billSaveGivesAttachmentsTheExtensionOfTheirType() throws Exception {
        // No STORE is seeded: attachments are saved without any invoice rows.
        JSONObject out = run("{steps:[" + msg("billSave", "{billId:'TM-B4',billNo:'TM-BN4',billType:'er_dailyreimbursebill',resource:'tm',status:'0',"
                + "attachData:[{attachUrl:'/rim/a.docx',attachType:'5',attachName:'a.docx'},{attachUrl:'/rim/b.png',attachType:'2',attachName:'b.png'}]}") + "]}");
        JSONArray attachs = saved(out, "rim_attach");
        // The extension follows the type code, not the file name: 'a.docx' with type 5 gets "doc".
        assertEquals("doc", attachs.getJSONObject(0).getString("file_extension"));
        // Type 2 gives "jpg" although the name ends in .png.
        assertEquals("jpg", attachs.getJSONObject(1).getString("file_extension"));
    }

    /** The failed save rolls back what its transaction wrote through the ORM helpers. */
    @Test
    void billSaveWithoutBillIdLeavesNoRows() throws Exception {
        // billId is absent, so the save fails with 2001.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billNo:'TM-BN9',billType:'er_dailyreimbursebill',resource:'tm',invoiceData:[{serialNo:'TM-S1'}]}") + "]}");
        assertEquals("2001", result(out, 0).getString("errorCode"));
        // A null filter asks whether any row of the entity exists, so neither the bill header nor
        // the relation written before the failure may remain.
        assertFalse(DataStore.get().exists("rim_expense", null));
        assertFalse(DataStore.get().exists("rim_expense_relation", null));
    }

    @Test
    void getEventCodeAndQueryPushMsg() throws Exception {
        // Seeds the push message under the "rim_push:" prefix plus the linkKey that queryPushMsg
        // later sends, with a timeout argument of 60.
        CacheHelper.put("rim_push:tm-link", "{\"serialNo\":\"TM-S1\"}", 60);
        JSONObject out = run("{steps:[" + msg("getEventCode", "{billId:'TM-B1',billType:'er_dailyreimbursebill'}") + ","
                + msg("queryPushMsg", "{linkKey:'tm-link'}") + "," + msg("queryPushMsg", "{linkKey:'tm-link'}") + "]}");
        // getEventCode answers a non-empty string in data.
        assertFalse(result(out, 0).getString("data").isEmpty());
        // The first query returns the cached message as a JSON object.
        assertEquals("TM-S1", result(out, 1).getJSONObject("data").getString("serialNo"));
        // The second query finds no data, so reading the message removes it from the cache.
        assertNull(result(out, 2).get("data"));
    }

    @Test
    void invoiceCheckSavesTheInvoiceOnRecord() throws Exception {
        // Port 0 lets the system pick a free port, which cloudConfig reads back through getPort.
        // The client id, secret and key must equal the values that cloudConfig writes into the
        // store.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("tm-cid", "tm-sec", "0123456789abcdef");
        try {
            // Records one invoice at the shared TaxAuthority with amount 100, tax 6 and total 106,
            // which the cloud checks against.
            TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'24440000000093019999',invoiceType:'26',"
                    + "invoiceDate:'2024-05-10',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',buyerName:'B',salerName:'S'}"));
            // The prefix is left open so each step appends its amount and closes the object.
            String check = "{invoiceNo:'24440000000093019999',invoiceDate:'2024-05-10',invoiceAmount:'";
            // cloudConfig clears the config and token caches before the request is parsed, so this
            // run reads the URL of this test's server.
            JSONObject out = run("{store:{" + cloudConfig(cloud) + "},steps:["
                    + msg("invoiceCheck", check + "106'}") + "," + msg("invoiceCheck", check + "107'}") + ","
                    + msg("invoiceCheck", "{invoiceNo:'24440000000093019999',invoiceAmount:'x'}") + "]}");
            JSONObject ok = result(out, 0);
            assertEquals("0000", ok.getString("errorCode"), ok.getString("message"));
            assertEquals("24440000000093019999", ok.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
            // The checked invoice is stored as a main rim_invoice row.
            assertEquals("24440000000093019999", saved(out, "rim_invoice").getJSONObject(0).getString("invoice_no"));
            // the second check is answered from the stored result, which does not match: 1005
            assertEquals("1005", result(out, 1).getString("errorCode"));
            // The third check sends no date and a non-numeric amount, and is refused as a
            // parameter error.
            assertEquals("2001", result(out, 2).getString("errorCode"));
        } finally {
            // The server and the config cache are dropped even when an assertion fails, so later
            // tests do not reach a stopped port.
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    @Test
    void recognitionCheckRecognisesTheFileAndSavesTheInvoice() throws Exception {
        // The key and secret registered here must match the rappkey and rappsecret rows of the
        // store.
        RecognitionServer ocr = RecognitionServer.start(0).register("tm-key", "tm-secret");
        // Clears any rim_recog_check values cached by an earlier test, so the rows seeded below
        // are the ones read.
        ImcConfigUtil.removeCache("rim_recog_check");
        // The uploaded "image" is UTF-8 text carrying the fields that the test later expects, such
        // as invoice number 00093101.
        String url = FileUploadUtils.uploadBytes("rim/tm/api/", "tm-quota.png",
                "定额发票\n发票代码:144001900931\n发票号码:00093101\n金额:壹拾元整 ¥10.00".getBytes(StandardCharsets.UTF_8));
        // The row prefix is left open; each use appends the key, an id and a value.
        String config = "{config_type:'rim_recog_check',config_key:'";
        try {
            // The four rows name the recognition implementation, the post URL on this server's
            // port, the key and the secret.
            JSONObject out = run("{store:{invsm_param_configuration:[" + config + "rimpl',id:930501,config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                    + config + "rposturl',id:930502,config_value:'http://127.0.0.1:" + ocr.getPort() + "/recognition'},"
                    + config + "rappkey',id:930503,config_value:'tm-key'}," + config + "rappsecret',id:930504,config_value:'tm-secret'}]},steps:["
                    + msg("recognitionCheck", "{fileDownUrl:'" + url + "',fileType:'2'}") + ","
                    + msg("recognitionCheck", "{fileDownUrl:'" + url + "'}") + "]}");
            JSONObject ok = result(out, 0);
            assertEquals("0000", ok.getString("errorCode"), ok.getString("message"));
            assertEquals("00093101", ok.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
            // A quota invoice is saved in rim_inv_quota, with the number read from the file.
            assertEquals("00093101", saved(out, "rim_inv_quota").getJSONObject(0).getString("invoice_no"));
            // The second step omits fileType and is refused with 2001.
            assertEquals("2001", result(out, 1).getString("errorCode"));
        } finally {
            ocr.stop();
            ImcConfigUtil.removeCache("rim_recog_check");
        }
    }

    /** A recognised digital invoice is checked at the invoice cloud, whose answer gives it a serial number, and saved. */
    @Test
    void recognitionCheckSavesTheRecognisedDigitalInvoice() throws Exception {
        // Starts from empty config caches and drops the token cached under key suffix 100000, so
        // the run must get a fresh token from the cloud it starts itself.
        ImcConfigUtil.removeCache("rim_recog_check");
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        String url = FileUploadUtils.uploadBytes("rim/tm/api/", "tm-ele.png", ("电子发票(普通发票)\n发票号码:24440000000093039999\n"
                + "开票日期:2024年05月10日\n合计 ¥100.00 ¥6.00\n价税合计(大写) 壹佰零陆圆整 (小写)¥106.00").getBytes(StandardCharsets.UTF_8));
        // A row template ending in a comma; each format call adds one config row without an id.
        String config = "{config_type:'%s',config_key:'%s',config_value:'%s'},";
        try {
            // Here the request itself starts the servers ("servers") and records the tax
            // authority's invoice ("books"), so nothing needs stopping in finally.
            JSONObject out = run("{servers:{RecognitionServer:[{register:['tm-key','tm-secret']}],InvoiceCloudServer:[{registerClient:['tm-cid','tm-sec','0123456789abcdef']}]},"
                    + "books:[{recordInvoice:[{invoiceCode:'',invoiceNo:'24440000000093039999',invoiceType:'26',invoiceDate:'2024-05-10',invoiceAmount:'100',totalTaxAmount:'6'}]}],"
                    + "store:{invsm_param_configuration:[" + String.format(config, "rim_recog_check", "rimpl", "kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService")
                    + String.format(config, "rim_recog_check", "rappkey", "tm-key") + String.format(config, "rim_recog_check", "rappsecret", "tm-secret")
                    + String.format(config, "dim_imc_config_fpy", "clientid", "tm-cid") + String.format(config, "dim_imc_config_fpy", "clientsecret", "tm-sec")
                    + String.format(config, "dim_imc_config_fpy", "encryptkey", "0123456789abcdef") + String.format(config, "dim_imc_config_fpy", "type", "1")
                    + "]},steps:[" + msg("recognitionCheck", "{fileDownUrl:'" + url + "',fileType:'2'}") + "]}");
            // The check outcome is read per invoice inside data, not from the step's top-level
            // code.
            assertEquals("0000", result(out, 0).getJSONArray("data").getJSONObject(0).getString("errorCode"), result(out, 0).toJSONString());
            assertEquals("24440000000093039999", saved(out, "rim_inv_electric").getJSONObject(0).getString("invoice_no"));
        } finally {
            ImcConfigUtil.removeCache("rim_recog_check");
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    /** An organisation on electronic accounting vouchers: the invoice XML of a voucher zip, over several lines, is read whole, checked and saved. */
    @Test
    void recognitionCheckSavesTheInvoiceOfAVoucherZip() throws Exception {
        // Same cache reset as the previous test, so this run reads its own client settings and
        // fetches its own token.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        // The XML spans several lines, so it is only recognised if the reader takes the whole
        // entry rather than its first line.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EInvoice>\n<Header><EIid>24440000000093038888</EIid></Header>\n<EInvoiceData>\n"
                + "<BasicInformation><IssueDate>2024-05-10</IssueDate><TotalAmountExcludingTax>100</TotalAmountExcludingTax>"
                + "<TotalTax>6</TotalTax><TotalAmount>106</TotalAmount></BasicInformation>\n</EInvoiceData>\n</EInvoice>\n";
        // The zip is built in memory, with one entry whose name the voucher reader must accept.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the zip's central directory; without it
        // toByteArray would give an incomplete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inv_ord_issuer_1.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        String url = FileUploadUtils.uploadBytes("rim/tm/api/", "tm-voucher.zip", zip.toByteArray());
        String config = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'},";
        try {
            // The bos_sysparam row turns elect_acc_voucher on for org 100000, which sends fileType
            // '10' down the voucher path.
            JSONObject out = run("{servers:{InvoiceCloudServer:[{registerClient:['tm-cid','tm-sec','0123456789abcdef']}]},"
                    + "books:[{recordInvoice:[{invoiceCode:'',invoiceNo:'24440000000093038888',invoiceType:'26',invoiceDate:'2024-05-10',invoiceAmount:'100',totalTaxAmount:'6'}]}],"
                    + "store:{bos_sysparam:[{id:930901,appid:'0QHC8968SM1T',org:100000,name:'elect_acc_voucher',value:true}],invsm_param_configuration:["
                    + String.format(config, "clientid", "tm-cid") + String.format(config, "clientsecret", "tm-sec")
                    + String.format(config, "encryptkey", "0123456789abcdef") + String.format(config, "type", "1")
                    + "]},steps:[" + msg("recognitionCheck", "{fileDownUrl:'" + url + "',fileType:'10'}") + "]}");
            // The step and the single invoice inside it must both succeed.
            assertEquals("0000", result(out, 0).getString("errorCode"), result(out, 0).toJSONString());
            assertEquals("0000", result(out, 0).getJSONArray("data").getJSONObject(0).getString("errorCode"));
            assertEquals("24440000000093038888", saved(out, "rim_inv_electric").getJSONObject(0).getString("invoice_no"));
        } finally {
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    @Test
    void voucherSaveDelCoverAndExpenseVoucher() throws Exception {
        // Steps: bill, voucher for TM-S2, its deletion, a cover voucher and an expense voucher for
        // the bill, then a voucherDel without vouchId.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billId:'TM-B4',billNo:'TM-BN4',billType:'er_dailyreimbursebill',resource:'tm',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("voucherSave", "{serialNoArray:['TM-S2'],voucherInfo:{vouchId:'TM-V1',vouchNo:'VN1',resource:'tm',accountDate:'2024-06-01'}}") + ","
                + msg("voucherDel", "{vouchId:'TM-V1',resource:'tm'}") + ","
                + msg("saveVoucherCover", "{expenseId:'TM-B4',resource:'tm',vouchArray:[{vouchId:'TM-V2',vouchNo:'VN2'}]}") + ","
                + msg("expenseVoucherSave", "{billId:'TM-B4',resource:'tm',voucherInfo:{voucherId:'TM-V3',voucherNo:'VN3',accountPeriod:'2024-06-01'}}") + ","
                + msg("voucherDel", "{resource:'tm'}") + "]}");
        // Step 0 is not asserted; steps 1 to 4 must each succeed.
        for (int i = 1; i < 5; i++) {
            assertEquals("0000", result(out, i).getString("errorCode"), "step " + i);
        }
        // voucherDel removed only the TM-V1 relation.
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("rim_vouch_relation").size());
        JSONArray relations = saved(out, "rim_vouch_relation");
        // The cover voucher (TM-V2) and the expense voucher (TM-V3) both stay related.
        assertTrue(relations.stream().anyMatch(r -> "TM-V2".equals(((JSONObject) r).getString("vouchid"))));
        assertTrue(relations.stream().anyMatch(r -> "TM-V3".equals(((JSONObject) r).getString("vouchid"))));
        // voucherDel without vouchId is refused with 1001.
        assertEquals("1001", result(out, 5).getString("errorCode"));
    }

    @Test
    void invoiceEditChangesAnOverseasInvoiceOnly() throws Exception {
        // The main row carries a fixed invoice type id, and a matching rim_inv_oversea row exists
        // for TM-O1.
        JSONObject out = run("{store:{rim_invoice:[{id:930301,serial_no:'TM-O1',invoice_type:{id:1508663424216008704},invoice_no:'O1',total_amount:10,expense_status:'1'}],"
                + "rim_inv_oversea:[{id:930311,serial_no:'TM-O1',invoice_no:'O1',total_amount:10}]},steps:["
                + msg("invoiceEdit", "{serialNo:'TM-O1',invoiceType:'30',totalAmount:'12',currencyName:'USD',invoiceNo:'O2'}") + ","
                + msg("invoiceEdit", "{serialNo:'TM-O1',invoiceType:'26'}") + "]}");
        // Type 30 is accepted for the overseas invoice.
        assertEquals("0000", result(out, 0).getString("errorCode"));
        JSONObject main = saved(out, "rim_invoice").getJSONObject(0);
        // compareTo ignores scale, so a stored 12.00 still matches 12 where equals would not.
        assertEquals(0, main.getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("12")));
        // The edit changed the amount but not the invoice number: O2 was not applied.
        assertEquals("O1", main.getString("invoice_no"));
        // Editing it as type 26 is refused with 2002.
        assertEquals("2002", result(out, 1).getString("errorCode"));
    }

    @Test
    void checkRepeatReportsOtherBills() throws Exception {
        // TM-B5 holds TM-S1. The checks ask as another bill for a mix, as another bill for TM-S1
        // only, and as the holder itself.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billId:'TM-B5',billNo:'TM-BN5',billType:'er_dailyreimbursebill',resource:'tm',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("checkRepeat", "{billId:'TM-B6',serialNos:['TM-S1','TM-S2']}") + ","
                + msg("checkRepeat", "{billId:'TM-B6',serialNos:['TM-S1']}") + ","
                + msg("checkRepeat", "{billId:'TM-B5',serialNos:['TM-S1']}") + "]}");
        // With TM-S1 repeated and TM-S2 free, the answer is 3003, and data lists the bills that
        // hold each repeat.
        JSONObject part = result(out, 1);
        assertEquals("3003", part.getString("errorCode"));
        assertEquals("TM-B5", part.getJSONArray("data").getJSONObject(0).getJSONArray("bills").getJSONObject(0).getString("billId"));
        // With every serial number repeated, the code is 3002.
        assertEquals("3002", result(out, 2).getString("errorCode"));
        // A bill asking about its own invoice is not a repeat.
        assertEquals("0000", result(out, 3).getString("errorCode"));
    }

    /** Without repeats (no verify config), a bill linked to the bill that uses the invoice may use it too. */
    @Test
    void billSaveTreatsALinkedBillsInvoiceAsItsOwn() throws Exception {
        // Every bill uses TM-S2 for its full 53, so only one bill can hold it unless the bills are
        // linked.
        String bill = "{billId:'%s',billNo:'TM-BN',billType:'er_dailyreimbursebill',resource:'tm',status:'0',invoiceData:[{serialNo:'TM-S2',useAmount:'53'}]}";
        // Drops STORE's closing brace to add a bos_billlink table, in which bill 930801 links to
        // 930802, and then closes the store.
        JSONObject out = run("{" + STORE.substring(0, STORE.length() - 1) + ",bos_billlink:[{id:930701,source_entity:'er_dailyreimbursebill',"
                + "source_billid:930801,target_entity:'er_dailyreimbursebill',target_billid:930802}]},steps:["
                + msg("billSave", String.format(bill, "930801")) + "," + msg("billSave", String.format(bill, "930802")) + ","
                + msg("billSave", String.format(bill, "930803")) + "]}");
        // 930802 is linked to 930801, which holds TM-S2, so its save succeeds.
        assertEquals("0000", result(out, 1).getString("errorCode"));
        // 930803 has no link and is refused with 3003.
        assertEquals("3003", result(out, 2).getString("errorCode"));
    }

    @Test
    void uploadFileAndDeleteAttach() throws Exception {
        // Seeds two attachment relations of bill TM-B1, so deleting A1 can be seen to spare A2.
        JSONObject out = run("{store:{rim_attach_relation:[{id:930601,expense_id:'TM-B1',attach_id:'A1'},{id:930602,expense_id:'TM-B1',attach_id:'A2'}]},"
                + "steps:[" + msg("uploadFile", "{fileName:'tm-a.txt',base64:'aGVsbG8='}") + ","
                + msg("uploadFile", "{fileName:'tm-a.txt'}") + ","
                + msg("deleteAttach", "{billId:'TM-B1',resource:'tm',attachIds:['A1']}") + ","
                + msg("deleteAttach", "{resource:'tm'}") + "]}");
        // The file is stored under the api path with its own name.
        assertTrue(result(out, 0).getJSONObject("data").getString("fileUrl").endsWith("/api/tm-a.txt"));
        // The second upload has no base64 content and is refused with 2001.
        assertEquals("2001", result(out, 1).getString("errorCode"));
        assertEquals("0000", result(out, 2).getString("errorCode"));
        // Only 930601, the A1 row, is deleted.
        assertEquals("[930601]", out.getJSONObject("deleted").getJSONArray("rim_attach_relation").toJSONString());
        // deleteAttach without billId or attachIds is refused with 2001.
        assertEquals("2001", result(out, 3).getString("errorCode"));
    }

    @Test
    void taxLoginReachesTheTaxPlatform() throws Exception {
        // LqServer picks a free port, which the system property below hands to the code under
        // test.
        LqServer lq = LqServer.start(0);
        // Set before the run and cleared in finally, so no later test reaches a stopped server.
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            // The enterprise row makes the tax number known, with authtype '5'.
            JSONObject out = run("{store:{bdm_enterprise_baseinfo:[{id:930401,number:'91440300TMLOGIN01X',authtype:'5'}]},steps:["
                    + msg("taxLogin", "{taxNo:'91440300TMLOGIN01X'}") + "," + msg("taxLogin", "{taxNo:''}") + "]}");
            JSONObject ok = result(out, 0);
            assertEquals("0000", ok.getString("errorCode"), ok.getString("message"));
            // The tax period in the answer must be the one TaxAuthority holds for that number, so
            // the value comes from the server.
            assertEquals(TaxAuthority.get().getTaxPeriod("91440300TMLOGIN01X"), ok.getJSONObject("data").getString("skssq"));
            // An empty taxNo is refused with 2002.
            assertEquals("2002", result(out, 1).getString("errorCode"));
        } finally {
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }

    @Test
    void invoiceUpdateAndDeleteInvoice() throws Exception {
        // Steps: update TM-S1's remark, update without serialNo, delete TM-S2, and delete with an
        // empty array.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("invoiceUpdate", "{serialNo:'TM-S1',remark:'tm-upd'}") + "," + msg("invoiceUpdate", "{remark:'x'}") + ","
                + msg("deleteInvoice", "{serialNos:['TM-S2']}") + "," + msg("deleteInvoice", "[]") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertEquals("tm-upd", saved(out, "rim_invoice").getJSONObject(0).getString("remark"));
        assertEquals("2002", result(out, 1).getString("errorCode"));
        assertEquals("0000", result(out, 2).getString("errorCode"));
        // TM-S2's main row id 930102 appears as a Long in the deleted rim_invoice ids.
        assertTrue(out.getJSONObject("deleted").getJSONArray("rim_invoice").contains(930102L));
        assertEquals("2001", result(out, 3).getString("errorCode"));
    }

    /** The invoice cloud's settings (global client) pointing at the cloud's replacement. */
    private static String cloudConfig(InvoiceCloudServer cloud) {
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        return "invsm_param_configuration:["
                + "{id:930201,config_type:'dim_imc_config_fpy',config_key:'url',config_value:'http://127.0.0.1:" + cloud.getPort() + "'},"
                + "{id:930202,config_type:'dim_imc_config_fpy',config_key:'clientid',config_value:'tm-cid'},"
                + "{id:930203,config_type:'dim_imc_config_fpy',config_key:'clientsecret',config_value:'tm-sec'},"
                + "{id:930204,config_type:'dim_imc_config_fpy',config_key:'encryptkey',config_value:'0123456789abcdef'},"
                + "{id:930205,config_type:'dim_imc_config_fpy',config_key:'type',config_value:'1'}],"
                + "er_bd_kdinvoicecloudcfg:[{id:930206,client_id:'tm-cid',client_secret:'tm-sec',encrypt_key:'0123456789abcdef',org:100000,enable:true}]";
    }

    /**
     * Builds an invoice for the cloud to hold, tied to one expense. For serial TM-AWS2 the
     * expenseId is "er_dailyreimbursebill_TM-ETM-AWS2" and the expenseNum is "BX-TM-AWS2".
     */
    private static JSONObject heldInvoice(String serialNo, String invoiceNo) {
        return JSON.parseObject("{serialNo:'" + serialNo + "',invoiceType:'26',checkStatus:'1',invoiceCode:'',invoiceNo:'" + invoiceNo
                + "',invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',buyerName:'B',salerName:'S',items:[],"
                + "expenseArray:[{expenseId:'er_dailyreimbursebill_TM-E" + serialNo + "',expenseNum:'BX-" + serialNo + "',status:'30'}]}");
    }

    @Test
    void syncSerialAndSyncExpenseInfoFetchTheCloudsInvoices() throws Exception {
        // The cloud holds two invoices; one is fetched by serial number and the other through its
        // expense.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("tm-cid", "tm-sec", "0123456789abcdef")
                .holdInvoice(heldInvoice("TM-AWS1", "24440000000093020001")).holdInvoice(heldInvoice("TM-AWS2", "24440000000093020002"));
        try {
            // The expenseId 'TM-ETM-AWS2' is the held expenseId without its bill-type prefix.
            JSONObject out = run("{store:{" + cloudConfig(cloud) + "},steps:["
                    + msg("syncSerial", "{serialNos:['TM-AWS1'],clientId:'tm-cid'}") + ","
                    + msg("syncExpenseInfo", "{expenseId:'TM-ETM-AWS2',clientId:'tm-cid'}") + "]}");
            JSONObject sync = result(out, 0);
            assertEquals("0000", sync.getString("errorCode"), sync.getString("message"));
            // syncSerial reports one invoice synced.
            assertEquals(1, sync.getJSONObject("data").getIntValue("count"));
            // syncExpenseInfo answers a per-expense list whose entries use errcode and
            // description, not errorCode and message.
            JSONObject bill = result(out, 1).getJSONArray("data").getJSONObject(0);
            assertEquals("0000", bill.getString("errcode"), bill.getString("description"));
            assertEquals(1, bill.getIntValue("count"));
            // Saved invoices follow step order: TM-AWS1 from syncSerial, then TM-AWS2.
            JSONArray invoices = saved(out, "rim_invoice");
            assertEquals("24440000000093020001", invoices.getJSONObject(0).getString("invoice_no"));
            assertEquals("24440000000093020002", invoices.getJSONObject(1).getString("invoice_no"));
        } finally {
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    @Test
    void syncExpenseInfoAndSyncSerialNeedAConfiguredClient() throws Exception {
        // Client tm-none has no config row; syncExpenseInfo takes an array and answers each entry
        // inside data.
        JSONObject out = run("{steps:[" + msg("syncExpenseInfo", "[{expenseId:'TM-E1',clientId:'tm-none'}]") + ","
                + msg("syncSerial", "{serialNos:['X1'],clientId:'tm-none'}") + "," + msg("syncSerial", "{}") + "]}");
        assertEquals("9999", result(out, 0).getJSONArray("data").getJSONObject(0).getString("errcode"));
        assertEquals("9999", result(out, 1).getString("errorCode"));
        // syncSerial with no fields is refused with 2001.
        assertEquals("2001", result(out, 2).getString("errorCode"));
    }

    @Test
    void personalInvoicesRelayCreateQueryAndDelete() throws Exception {
        // User 930001 of type '2' with resource 'tm', spliced into several steps.
        String user = "userId:'930001',userType:'2',resource:'tm'";
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("invoiceRelay", "{serialNos:['TM-S1','TM-NONE'],toUserId:'930001',toUserType:'2',fromUserId:'100000',fromUserType:'2'}") + ","
                + msg("personalInvoiceQuery", "{pageNo:'1',pageSize:'10'," + user + ",createTimeStart:'2024-01-01',createTimeEnd:'2030-01-01'}") + ","
                + msg("personalInvoiceCreate", "{" + user + ",serialNos:['TM-S2']}") + ","
                + msg("personalInvoiceCreate", "{" + user + ",serialNos:['TM-S2']}") + ","
                + msg("personalInvoiceDelete", "{" + user + ",serialNos:['TM-S2']}") + ","
                + msg("delPersonInvoice", "{serialNos:['TM-S1'],userId:'tm-u2',userType:'1'}") + ","
                + msg("personalInvoiceQuery", "{" + user + "}") + "]}");
        // The relay succeeds although TM-NONE is unknown; that number is reported in data.
        assertEquals("0000", result(out, 0).getString("errorCode"));
        assertTrue(result(out, 0).getString("data").contains("TM-NONE"));
        // Within the paged window, user 930001 now finds the relayed TM-S1.
        assertEquals("TM-S1", result(out, 1).getJSONArray("data").getJSONObject(0).getString("serialNo"));
        // Steps 2 to 5 succeed, including the second create of the same TM-S2.
        for (int i = 2; i < 6; i++) {
            assertEquals("0000", result(out, i).getString("errorCode"), "step " + i);
        }
        // the relay moved TM-S1 to U2, whose link delPersonInvoice removed; TM-S2 got U2 once
        assertEquals(2, out.getJSONObject("deleted").getJSONArray("collect_user_entry").size());
        JSONArray invoices = saved(out, "rim_invoice");
        // TM-S1 is left with no collecting user.
        assertTrue(invoices.getJSONObject(0).getJSONArray("collect_user_entry").isEmpty());
        assertEquals(1, invoices.getJSONObject(1).getJSONArray("collect_user_entry").size());
        // A query without pageNo, pageSize or the time range is refused with 2002.
        assertEquals("2002", result(out, 6).getString("errorCode"));
    }

    @Test
    void changeOrgMovesTheInvoices() throws Exception {
        // Steps: move TM-S1 to TM-ORG2, move it to an unknown org, and move with no serial
        // numbers.
        JSONObject out = run("{" + STORE + ",steps:[" + msg("changeOrg", "{serialNos:['TM-S1'],orgNumber:'TM-ORG2'}") + ","
                + msg("changeOrg", "{serialNos:['TM-S1'],orgNumber:'TM-NONE'}") + "," + msg("changeOrg", "{orgNumber:'TM-ORG2'}") + "]}");
        assertEquals("0000", result(out, 0).getString("errorCode"));
        // The main row stores org as a reference object, read through its id.
        assertEquals(930010L, saved(out, "rim_invoice").getJSONObject(0).getJSONObject("org").getLongValue("id"));
        // The rim_inv_electric row stores org as a plain id; both must change.
        assertEquals(930010L, saved(out, "rim_inv_electric").getJSONObject(0).getLongValue("org"));
        assertEquals("2002", result(out, 1).getString("errorCode"));
        assertEquals("2001", result(out, 2).getString("errorCode"));
    }

    /** org_id is the id of the reference org: after changeOrg the query answers the new org. */
    @Test
    void invoiceQueryAnswersTheOrgThatChangeOrgSet() throws Exception {
        // Both steps run in one request, so the query reads the org that changeOrg has just
        // written.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("changeOrg", "{serialNos:['TM-S1'],orgNumber:'TM-ORG2'}") + "," + msg("invoiceQuery", "{serialNos:['TM-S1']}") + "]}");
        assertEquals("TM-ORG2", result(out, 1).getJSONArray("data").getJSONObject(0).getString("orgNumber"));
    }

    /**
     * Stored invoices, queried by a new run of the start command (a new JVM: no earlier request has set org_id):
     * the query answers each invoice's org.
     */
    @Test
    void invoiceQueryInANewRunAnswersTheOrgOfStoredInvoices() throws Exception {
        // The request goes to a temporary file, because the launcher's main method takes a file
        // path.
        Path request = Files.createTempFile("invoicequery", ".json");
        Files.writeString(request, JSON.parseObject("{" + STORE + ",steps:[" + msg("invoiceQuery", "{serialNos:['TM-S1']}") + "]}").toJSONString());
        // Starts a fresh JVM from the running Java home and class path, so no state from this
        // process's earlier requests is present. Stderr is discarded, leaving only the JSON answer
        // on stdout.
        Process launcher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(), request.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // readAllBytes reads until the child closes stdout, so the whole answer is parsed.
        JSONObject out = JSON.parseObject(new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("TM-ORG", result(out, 0).getJSONArray("data").getJSONObject(0).getString("orgNumber"));
    }

    @Test
    void billSignSignsTheInvoicesOfTheBill() throws Exception {
        // Steps: link TMB7 to TM-S1, sign with type 01, sign with type 03, and sign without
        // invoiceData.
        JSONObject out = run("{" + STORE + ",steps:["
                + msg("billSave", "{billId:'TMB7',billNo:'TM-BN7',billType:'er_dailyreimbursebill',resource:'tm',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("billSign", "{billId:'TMB7',resource:'tm',billType:'er_dailyreimbursebill',signType:'01',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("billSign", "{billId:'TMB7',signType:'03',invoiceData:[{serialNo:'TM-S1'}]}") + ","
                + msg("billSign", "{billId:'TMB7',signType:'01'}") + "]}");
        JSONObject signed = result(out, 1);
        assertEquals("0000", signed.getString("errorCode"), signed.getString("message"));
        // Sign type 01 sets signStatus "1" on the bill's invoice.
        assertEquals("1", signed.getJSONObject("data").getJSONArray("invoiceData").getJSONObject(0).getString("signStatus"));
        // Sign type 03 is refused with 2002.
        assertEquals("2002", result(out, 2).getString("errorCode"));
        assertEquals("2001", result(out, 3).getString("errorCode"));
    }

    /** The task saves the invoices of the user's phone that the cloud's WeChat folder collected in the days asked. */
    @Test
    void syncWechatInvoicesSavesTheWechatFolderInATask() throws Exception {
        // Both invoices are held for the phone that STORE gives user 100000, with collection times
        // one inside and one outside the first range below.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("tm-cid", "tm-sec", "0123456789abcdef")
                .holdWechatInvoice("13800000000", "2024-01-15 09:00:00", heldInvoice("TM-WX1", "24440000000093030001"))
                .holdWechatInvoice("13800000000", "2024-03-15 09:00:00", heldInvoice("TM-WX2", "24440000000093030002"));
        try {
            // The range prefix is left open; each step appends its own end.
            String range = ",createTimeStart:'2024-01-01',createTimeEnd:'";
            JSONObject out = run("{" + STORE.substring(0, STORE.length() - 1) + "," + cloudConfig(cloud) + "},steps:["
                    + msg("syncWechatInvoices", "{userId:'100000',userType:'2'" + range + "2024-02-01'}") + ","
                    + msg("syncWechatInvoices", "{userId:'100000',userType:'2'" + range + "2026-02-01'}") + ","
                    + msg("syncWechatInvoices", "{userId:'930001',userType:'2'" + range + "2024-02-01'}") + ","
                    + msg("syncWechatInvoicesQuery", "{taskNo:'tm-none'}") + "]}");
            // Step 0 opens a task and answers its taskNo.
            String taskNo = result(out, 0).getJSONObject("data").getString("taskNo");
            // A range ending later than allowed is refused with 0005.
            assertEquals("0005", result(out, 1).getString("errorCode"));
            // User 930001 has no phone in STORE and gets 0006.
            assertEquals("0006", result(out, 2).getString("errorCode"));
            // An unknown taskNo gets 0099.
            assertEquals("0099", result(out, 3).getString("errorCode"));
            // A second run queries the task, so the task outlives the run; DataStore is not
            // cleared in between.
            JSONObject query = result(run("{steps:[" + msg("syncWechatInvoicesQuery", "{taskNo:'" + taskNo + "'}") + "]}"), 0);
            assertEquals("0000", query.getString("errorCode"), query.getString("message"));
            assertEquals("complete", query.getJSONObject("data").getString("status"));
            // TM-WX2 was collected after the days asked: only TM-WX1 joins the two invoices of the store
            assertEquals(3, DataStore.get().load("rim_invoice", null, null, 0).length);
            assertEquals(1, DataStore.get().load("rim_invoice", new QFilter[]{new QFilter("invoice_no", "=", "24440000000093030001")}, null, 0).length);
        } finally {
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    @Test
    void unknownOrMissingTypeIsAParameterErrorOnBothEndpoints() throws Exception {
        // V2 steps use openapi 'message/service' with messageType in the body; each use closes
        // with "}}".
        String v2 = "{openapi:'message/service',body:{messageType:'";
        // Steps 0–2: a wrongly cased type, no type, and an unknown type. Step 3: V2 getEventCode
        // with empty data. Step 4: V2 checkRepeat. Steps 5–6: personalInvoiceQuery on V1 and V2.
        // Steps 7–8: invoiceQuery on V1 and V2. Step 9: V2 syncSerial for an unconfigured client.
        JSONObject out = run("{" + STORE + ",steps:[" + msg("billsave", "{}") + ",{webapi:'message',params:{data:{}}},"
                + v2 + "nope',data:{}}}," + v2 + "getEventCode',data:{}}}," + v2 + "checkRepeat',data:{serialNos:['TM-X']}}},"
                + msg("personalInvoiceQuery", "{pageNo:'1',pageSize:'1',userId:'x',resource:'tm',createTimeStart:'2024-01-01',createTimeEnd:'2024-02-01'}") + ","
                + v2 + "personalInvoiceQuery',data:{pageNo:'1',pageSize:'1',userId:'x',resource:'tm',createTimeStart:'2024-01-01',createTimeEnd:'2024-02-01'}}},"
                + msg("invoiceQuery", "{serialNos:['TM-S1']}") + "," + v2 + "invoiceQuery',data:{serialNos:['TM-S1']}}},"
                + v2 + "syncSerial',data:{serialNos:['X1'],clientId:'tm-none'}}}]}");
        // Type names match exactly: 'billsave' is as unknown as 'nope'.
        for (int i = 0; i < 3; i++) {
            JSONObject r = result(out, i);
            assertEquals("2002", r.getString("errorCode"), "step " + i);
            // V1 answers with a success flag and V2 with status, so whichever key is present must
            // be false.
            assertFalse(r.containsKey("success") ? r.getBooleanValue("success") : r.getBooleanValue("status"));
        }
        // V2 getEventCode without billId is a missing-parameter error.
        JSONObject empty = result(out, 3);
        assertEquals("2001", empty.getString("errorCode"));
        assertFalse(empty.getBooleanValue("status"));
        // checkRepeat for the unknown TM-X answers status true.
        assertTrue(result(out, 4).getBooleanValue("status"));
        // an unexpected exception is the generic failure with the trace id in its message
        for (int i = 5; i < 7; i++) {
            // User 'x' makes personalInvoiceQuery fail unexpectedly on both endpoints, giving
            // 9999.
            assertEquals("9999", result(out, i).getString("errorCode"));
            assertTrue(result(out, i).getString("message").startsWith("处理失败"), "step " + i);
        }
        // on success V1 always answers its own text, V2 keeps the service's message
        assertEquals("成功", result(out, 7).getString("message"));
        assertEquals("请求成功", result(out, 8).getString("message"));
        // V2 answers a platform exception with its own code and message
        assertEquals("9999", result(out, 9).getString("errorCode"));
        // The platform exception of the unconfigured client keeps its own message on V2.
        assertEquals("配置错误", result(out, 9).getString("message"));
    }
}
