/*
 * Checks that one Launcher request can start stub servers from its "servers" section, fill an
 * invoice book from its "books" section, and then answer the message web API and the open API.
 * record builds a books entry holding one recordInvoice with the given number and buyer tax
 * number. result asserts that a step has no error and returns its result object. Setup and
 * teardown drop the fpy config cache and the cached org tax info for org 100000, and setup also
 * drops the fpy token, so values from one request do not reach the next.
 */
package kd.imc.rim.formplugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import stubs.server.TaxAuthority;

/** The launcher request's "servers" and "books" sections: jobs that reach an outside server, from one request. */
class ServerRequestTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("rim_aws_fpy_token:100000");
        CacheHelper.remove("cache_org_taxinfo100000");
    }

    @AfterEach
    void dropSettings() {
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        CacheHelper.remove("cache_org_taxinfo100000");
    }

    /**
     * Fails with the step's error text when the step carries one; otherwise hands back that step's
     * result.
     */
    private static JSONObject result(JSONObject out, int step) {
        JSONObject s = out.getJSONArray("steps").getJSONObject(step);
        assertNull(s.get("error"), String.valueOf(s.get("error")));
        return s.getJSONObject("result");
    }

    private static String record(String invoiceNo, String buyerTaxNo) {
        // The check steps send invoiceAmount 106, which is the sum of invoiceAmount 100 and
        // totalTaxAmount 6 in this record.
        return "{recordInvoice:[{invoiceCode:'',invoiceNo:'" + invoiceNo + "',invoiceType:'26',invoiceDate:'2024-05-10',"
                + "invoiceAmount:'100',totalTaxAmount:'6',buyerTaxNo:'" + buyerTaxNo + "',buyerName:'B',salerName:'S'}]}";
    }

    @Test
    void startedServersAnswerTheMessageApi() throws Exception {
        // Template for one dim_imc_config_fpy row: the first %s is the key and the second is the
        // value.
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // The cloud stub is registered with the client id, secret and encrypt key that the config
        // rows repeat, and LqServer starts with no setup. The enterprise row with authtype 5 is
        // the taxpayer named by the taxLogin step, and the two message steps run in order.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{servers:{InvoiceCloudServer:[{registerClient:['ts-cid','ts-sec','ts0123456789abcd']}],"
                + "LqServer:[]},books:[" + record("24440000000094019999", "91440300TSB") + "],store:{invsm_param_configuration:["
                + String.format(cfg, "clientid", "ts-cid") + "," + String.format(cfg, "clientsecret", "ts-sec") + ","
                + String.format(cfg, "encryptkey", "ts0123456789abcd") + "," + String.format(cfg, "type", "1") + "],"
                + "bdm_enterprise_baseinfo:[{id:940401,number:'91440300TSLOGIN01X',authtype:'5'}]},steps:["
                + "{webapi:'message',params:{messageType:'invoiceCheck',messageId:'t',data:{invoiceNo:'24440000000094019999',"
                + "invoiceDate:'2024-05-10',invoiceAmount:'106'}}},"
                + "{webapi:'message',params:{messageType:'taxLogin',messageId:'t',data:{taxNo:'91440300TSLOGIN01X'}}}]}"));
        JSONObject checked = result(out, 0);
        // "0000" is the success code; the message text is shown on failure.
        assertEquals("0000", checked.getString("errorCode"), checked.getString("message"));
        assertEquals("24440000000094019999", checked.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        JSONObject login = result(out, 1);
        assertEquals("0000", login.getString("errorCode"), login.getString("message"));
        // skssq must equal the tax period that the TaxAuthority stub holds for the login tax
        // number.
        assertEquals(TaxAuthority.get().getTaxPeriod("91440300TSLOGIN01X"), login.getJSONObject("data").getString("skssq"));
    }

    @Test
    void booksAnswerTheOpenApiCheck() throws Exception {
        // No servers are started. Org 100000 links to the enterprise whose number equals the
        // record's buyer tax number, and that enterprise has check_type 2.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{books:[" + record("24440000000094029999", "91440300TS0000001X") + "],"
                + "store:{bdm_org:[{id:100000,name:'TS Org',longnumber:'100000',epinfo:{id:940200,number:'91440300TS0000001X',name:'B'}}],"
                + "bdm_enterprise_baseinfo:[{id:940200,number:'91440300TS0000001X',name:'B',check_type:'2'}]},steps:["
                + "{openapi:'FpzsServiceOpenApiImpl',body:{reqMethod:'check',reqParam:{invoiceNo:'24440000000094029999',"
                + "invoiceDate:'2024-05-10',invoiceAmount:'106'}}}]}"));
        JSONObject checked = result(out, 0);
        assertEquals("0000", checked.getString("errorCode"), checked.getString("message"));
        // salerName "S" exists only in the book record, so the check answer was taken from the
        // book.
        assertEquals("S", checked.getJSONArray("data").getJSONObject(0).getString("salerName"));
    }
}
