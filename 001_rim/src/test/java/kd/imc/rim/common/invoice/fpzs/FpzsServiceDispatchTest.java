/*
 * Drives this app's dispatch services end to end through Launcher.runRequest. Each request JSON
 * seeds the in-memory DataStore from its store block (and, where given, stub servers and their
 * records), then runs its steps in order, each one either a service method called through dispatch
 * with JSON args or a named task. The output carries a steps array whose entries hold a result or
 * an error, plus saved and deleted maps of rows per entity, which the tests assert on. The result
 * helper fails a test as soon as the addressed step reports an error.
 */
package kd.imc.rim.common.invoice.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import stubs.server.InvoiceCloudServer;

/**
 * This app's dispatch services ("imc", "rim", FpzsService / FpzsAwsService) as their callers reach
 * them, through the launcher's dispatch step.
 */
class FpzsServiceDispatchTest {

    /**
     * One invoice and its electric record share serial TD-S1, the invoice number and the amount;
     * only the first test uses this seed.
     */
    private static final String INVOICE = "rim_invoice:[{id:940101,serial_no:'TD-S1',invoice_type:1376129501813207040,"
            + "invoice_no:'24440000000094010101',invoice_date:'2024-05-10',total_amount:106,check_status:'1',org:100000,"
            + "expense_status:'1',tenant_no:' ',delete:'1'}],"
            + "rim_inv_electric:[{id:940111,serial_no:'TD-S1',invoice_no:'24440000000094010101',total_amount:106,tenant_no:' '}]";

    /**
     * Clearing the DataStore before each test keeps one test's seeded or saved rows from reaching
     * the next.
     */
    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    /**
     * Passing the error text as the assertion message puts the step's failure directly in the test
     * report.
     */
    private static JSONObject result(JSONObject out, int step) {
        JSONObject s = out.getJSONArray("steps").getJSONObject(step);
        assertNull(s.get("error"), String.valueOf(s.get("error")));
        return s.getJSONObject("result");
    }

    @Test
    void saveQuerySaveVoucherAndDelete() throws Exception {
        // save and delete get the same bill key fields, so the delete acts on the relation the
        // save created.
        String bill = "billId:'TD-B1',billNo:'TD-BN1',entityId:'fpzsTest',resource:'td'";
        JSONObject out = run("{store:{" + INVOICE + "},steps:["
                + "{dispatch:'FpzsService',method:'save',args:[{" + bill + ",invoiceData:[{serialNo:'TD-S1',useAmount:'106',deductionFlag:'1'}]}]},"
                + "{dispatch:'FpzsService',method:'query',args:[['TD-S1']]},"
                + "{dispatch:'FpzsService',method:'saveVoucher',args:[{serialNoArray:['TD-S1'],voucherInfo:{vouchId:'TD-V1',vouchNo:'PZ1',accountDate:'2024-06-01'}}]},"
                + "{dispatch:'FpzsService',method:'delete',args:[{" + bill + "}]},"
                + "{dispatch:'FpzsService',method:'save',args:[{}]}]}");
        // Steps 0 to 3 must answer 0000, while step 4, a save with an empty object, must answer
        // 2001 instead.
        assertEquals("0000", result(out, 0).getString("errcode"));
        // query takes a list of serials and returns invoice data keyed as invoiceNo, read from the
        // seeded invoice.
        assertEquals("24440000000094010101", result(out, 1).getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        assertEquals("0000", result(out, 2).getString("errcode"));
        // saveVoucher stores the vouchId from voucherInfo as vouchid on a rim_vouch_relation row.
        assertEquals("TD-V1", out.getJSONObject("saved").getJSONArray("rim_vouch_relation").getJSONObject(0).getString("vouchid"));
        assertEquals("0000", result(out, 3).getString("errcode"));
        // Exactly one rim_expense_relation row must be deleted.
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("rim_expense_relation").size());
        assertEquals("2001", result(out, 4).getString("errcode"));
    }

    @Test
    void fpzsAwsServiceSavesTheCloudsInvoices() throws Exception {
        // The stub cloud is started with 0 and its real port is read back through getPort; it
        // knows one client whose id, secret and key the seeded config repeats, and it holds
        // invoice TD-AWS1.
        InvoiceCloudServer cloud = InvoiceCloudServer.start(0).registerClient("td-cid", "td-sec", "0123456789abcdef")
                .holdInvoice(JSON.parseObject("{serialNo:'TD-AWS1',invoiceType:'26',checkStatus:'1',invoiceCode:'',"
                        + "invoiceNo:'24440000000094020001',invoiceDate:'2024-05-12',invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106'}"));
        // The cached config and the org's entry under the token key are dropped so that this
        // request reads its own seeded rows.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:1388290000000000001");
        String config = "{config_type:'dim_imc_config_fpy',config_key:'";
        // the org id is platform-sized, so that the request hands it to the Long parameter as a Long
        try {
            // Two serials are requested but only TD-AWS1 exists in the stub, so the answer must
            // cover that one alone.
            JSONObject out = run("{store:{invsm_param_configuration:[" + config + "url',id:940201,config_value:'http://127.0.0.1:" + cloud.getPort() + "'},"
                    + config + "clientid',id:940202,config_value:'td-cid'}," + config + "clientsecret',id:940203,config_value:'td-sec'},"
                    + config + "encryptkey',id:940204,config_value:'0123456789abcdef'}," + config + "type',id:940205,config_value:'1'}]},"
                    + "steps:[{dispatch:'FpzsAwsService',method:'syncInvoiceFromAws',args:[1388290000000000001,['TD-AWS1','TD-NONE'],{resource:'td'}]}]}");
            JSONObject saved = result(out, 0).getJSONObject("TD-AWS1");
            assertEquals(1, result(out, 0).size());
            JSONObject invoice = out.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0);
            assertEquals("24440000000094020001", invoice.getString("invoice_no"));
            // The saved invoice must carry the requested org id unchanged and a serial that
            // appears in the returned entry.
            assertEquals(1388290000000000001L, invoice.getJSONObject("org").getLongValue("id"));
            assertTrue(saved.toJSONString().contains(invoice.getString("serial_no")));
        } finally {
            // The stub is stopped and the config cache cleared even when an assertion fails.
            cloud.stop();
            ImcConfigUtil.removeCache("dim_imc_config_fpy");
        }
    }

    /** A sales pull whose downloaded invoices the deal task handed to the sales app answers success. */
    @Test
    void outInvoiceDownloadResultAnswersSuccessOnceTheDealSavedThePull() throws Exception {
        // The invoice JSON is escaped twice, once for Java and once for the double-quoted request
        // value, so invoice_json_tag holds plain JSON.
        String invoice = "{\\\"invoiceCode\\\":\\\"044039990744\\\",\\\"invoiceNo\\\":\\\"09441\\\",\\\"invoiceDate\\\":\\\"2026-12-02\\\","
                + "\\\"salerTaxNo\\\":\\\"91440300TD9441X\\\",\\\"invoiceAmount\\\":100,\\\"totalTaxAmount\\\":13,\\\"totalAmount\\\":113}";
        // The deal task runs first on the seeded log, account and input rows of batch TD-DOWN1,
        // and the second step then asks for that batch's result.
        JSONObject out = run("{store:{rim_down_log:[{id:944101,batch_no:'TD-DOWN1',inout:'2',gov_status:'8',total_num:1}],"
                + "rim_down_account:[{id:944102,batch_no:'TD-DOWN1',serial_no:'TD-D1',data_type_tb:'2',status:'5'}],"
                + "rim_down_input:[{id:944103,serial_no:'TD-D1',sync_status:'2',inout:'2',org:100000,invoice_json_tag:\"" + invoice + "\"}]},"
                + "steps:[{task:'OutputInvoiceDownDealTask'},{dispatch:'FpzsService',method:'outInvoiceDownloadResult',args:[{batchNo:'TD-DOWN1'}]}]}");
        assertEquals("success", result(out, 1).getJSONObject("data").getString("status"));
        // successNum comes back as the string "1", matching the single input row.
        assertEquals("1", result(out, 1).getJSONObject("data").getString("successNum"));
    }

    /** The bill-to-voucher map of a calling app reaches the service with Long keys and values, platform-sized ids included. */
    @Test
    void dapVoucherWriteBackWritesThenDeletesTheRelation() throws Exception {
        // The invoice id exceeds the int range and is written as a string key of billPkMap, mapped
        // to the seeded voucher 944202, whose period row is seeded as well.
        JSONObject out = run("{store:{bd_period:[{id:944201,number:'2026-12'}],gl_voucher:[{id:944202,billno:'PZ-TD',period:944201,"
                + "bizdate:'2026-12-10',bookeddate:'2026-12-11'}],rim_invoice:[{id:1388290000000944203,serial_no:'TD-VW1',tenant_no:' ',org:100000}]},"
                + "steps:[{dispatch:'FpzsService',method:'dapVoucherWriteBack',args:[{voucherOpValue:'1',billPkMap:{'1388290000000944203':944202}}]},"
                + "{dispatch:'FpzsService',method:'dapVoucherWriteBack',args:[{voucherOpValue:'2',billPkMap:{'1388290000000944203':944202}}]}]}");
        // Both calls, first with voucherOpValue "1" and then with "2", must answer 0000, and
        // afterwards one rim_vouch_relation row must appear in deleted.
        assertEquals("0000", result(out, 0).getString("errcode"));
        assertEquals("0000", result(out, 1).getString("errcode"));
        assertEquals(1, out.getJSONObject("deleted").getJSONArray("rim_vouch_relation").size(), out.toJSONString());
    }

    /** The sales-side file download of an e-tax seller applies at the bureau for the seller's invoices on record; the download task fetches their files. */
    @Test
    void downOutFileAppliesForTheSellersInvoices() throws Exception {
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'},";
        // The servers block registers a client on the stub cloud and books records one invoice for
        // the seller; the store seeds the config, the seller's enterprise row and an e-tax account
        // with one enabled default entry.
        JSONObject out = run("{servers:{InvoiceCloudServer:[{registerClient:['td-cid','td-sec','td0123456789abcd']}]},"
                + "books:[{recordInvoice:[{invoiceCode:'',invoiceNo:'24440000000094050001',invoiceType:'26',invoiceDate:'2026-12-02',"
                + "invoiceAmount:'100',totalTaxAmount:'13',buyerTaxNo:'91440300TDBUY05X',salerTaxNo:'91440300TDSAL05X'}]}],"
                + "store:{invsm_param_configuration:[" + String.format(cfg, "clientid", "td-cid") + String.format(cfg, "clientsecret", "td-sec")
                + String.format(cfg, "encryptkey", "td0123456789abcd") + "],"
                + "bdm_enterprise_baseinfo:[{id:9405,number:'91440300TDSAL05X',authtype:'4',org_id:100000}],"
                + "bdm_einvoice_account:[{id:9406,taxno:'91440300TDSAL05X',clientid:'td-cid',clientsecret:'td-sec',encryptkey:'td0123456789abcd',"
                + "entryentity:[{account:'13900000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}]},"
                + "steps:[{dispatch:'FpzsService',method:'downOutFile',args:[{taxNo:'91440300TDSAL05X',account:'13900000000',invoiceTypes:'26',"
                + "invoices:[{invoiceNo:'24440000000094050001',invoiceDate:'2026-12-02 10:00:00',buyerName:'B',salerName:'S',totalAmount:'113'}]}]},{task:'InputDownloadTask'}]}");
        // downOutFile must accept the one requested invoice; InputDownloadTask runs next, and the
        // saved log, account and input rows are then checked.
        assertEquals("0000", result(out, 0).getString("errcode"), result(out, 0).toJSONString());
        assertEquals(1, result(out, 0).getJSONArray("successInvoices").size());
        JSONObject saved = out.getJSONObject("saved");
        assertEquals("8", saved.getJSONArray("rim_down_log").getJSONObject(0).getString("gov_status"), saved.toJSONString());
        assertEquals("7", saved.getJSONArray("rim_down_account").getJSONObject(0).getString("status"));
        // After the task has run, the input row's invoice_json_tag must mention pdfFile.
        assertTrue(saved.getJSONArray("rim_down_input").getJSONObject(0).getString("invoice_json_tag").contains("pdfFile"));
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
    }

    /** The JSON number of the request reaches the method's Long parameter: an org with a permitted tax number is allowed. */
    @Test
    void queryPermissionByOrgIdTakesTheOrgId() throws Exception {
        // The org's cached tax info is removed so that the seeded org, enterprise and permission
        // rows decide the answer.
        CacheHelper.remove("cache_org_taxinfo100000");
        // Org 100000 reaches a permission row through enterprise 7101 and must answer 0000; org
        // 94399 has no seeded row and must answer 3004.
        JSONObject out = run("{store:{bdm_enterprise_baseinfo:[{id:7101,number:'91440300TD0001X',name:'Buyer'}],"
                + "bdm_org:[{id:100000,number:'ORG1',longnumber:'ORG1',epinfo:7101}],"
                + "bdm_invoice_permission:[{id:94301,epinfo:{id:7101,number:'91440300TD0001X'},servergroup:'1',authstate:'1'}]},"
                + "steps:[{dispatch:'FpzsService',method:'queryPermissionByOrgId',args:[100000]},"
                + "{dispatch:'FpzsService',method:'queryPermissionByOrgId',args:[94399]}]}");
        assertEquals("0000", result(out, 0).getString("errcode"));
        assertEquals("3004", result(out, 1).getString("errcode"));
    }

    /** A JSON object reaches createParam(JSONObject), not the DynamicObject overload: saveParam moves the invoice to its new org. */
    @Test
    void inputServiceSaveParamMovesTheInvoiceToItsNewOrg() throws Exception {
        // Two createParam calls give serial TD-S2 the orgs 100000 and then 100001; saveParam,
        // called with no arguments, must save the row with the later org.
        JSONObject out = run("{store:{rim_invoice_uncheck:[{id:940121,serial_no:'TD-S2',org:100000}]},steps:["
                + "{dispatch:'InputService',method:'createParam',args:[{serial_no:'TD-S2',org:100000}]},"
                + "{dispatch:'InputService',method:'createParam',args:[{serial_no:'TD-S2',org:100001}]},"
                + "{dispatch:'InputService',method:'saveParam',args:[]}]}");
        assertEquals(100001L, out.getJSONObject("saved").getJSONArray("rim_invoice_uncheck").getJSONObject(0).getLongValue("org"), out.toJSONString());
    }
}
