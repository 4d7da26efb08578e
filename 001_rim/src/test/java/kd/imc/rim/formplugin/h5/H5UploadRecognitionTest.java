/*
 * Drives the H5 upload list form through a single Launcher request per test and checks what the
 * page shows and which invoice rows were saved. Each request registers a key/secret pair on a stub
 * RecognitionServer and maps each upload URL to a text body that plays the role of the recognised
 * image. It also seeds recognition config rows and fires the page's interval event so the page
 * polls. The before-each step empties the DataStore and drops the cached rim_recog_check config,
 * which keeps the rows and config one test writes out of the next test.
 */
package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.ImcConfigUtil;

/** A photo uploaded on the H5 upload page is recognised by the OCR service and saved as an invoice. */
class H5UploadRecognitionTest {

    @BeforeEach
    void clear() {
        // Empties the in-memory store so that the "saved" section of each result lists only rows
        // written by that test's request.
        DataStore.get().clear();
        // Drops any cached rim_recog_check configuration, the config type every test seeds. Each
        // request then starts without a value left over from an earlier test.
        ImcConfigUtil.removeCache("rim_recog_check");
    }

    /** The request gives the file and starts the OCR service; the page's next poll after the recognition lists the invoice. */
    @Test
    void uploadedQuotaInvoiceIsRecognisedAndSaved() throws Exception {
        // The server accepts tc-key/tc-secret, and the rappkey and rappsecret rows repeat that
        // pair. The rimpl row names the recognition service class. The file text carries the quota
        // invoice code, number and amount that the assertions look for. One file with status
        // success is passed as a page parameter, and a single interval event is fired.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{servers:{RecognitionServer:[{register:['tc-key','tc-secret']}]},"
                + "files:{'/rim/tch5/quota.png':'定额发票\\n发票代码:144001900111\\n发票号码:00012345\\n金额:壹拾元整 ¥10.00'},"
                + "store:{invsm_param_configuration:["
                + "{id:8901,config_type:'rim_recog_check',config_key:'rimpl',config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                + "{id:8903,config_type:'rim_recog_check',config_key:'rappkey',config_value:'tc-key'},"
                + "{id:8904,config_type:'rim_recog_check',config_key:'rappsecret',config_value:'tc-secret'}]},"
                + "form:'rim_h5_inv_upload_list',params:{fileArray:[{url:'/rim/tch5/quota.png',name:'quota.png',status:'success'}]},"
                + "events:[{event:'customEvent',key:'custom_interval',eventName:'interval'}]}"));
        // Step 0 is the one form step of this request; its view holds the actions sent to the page
        // and the page model.
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        // The actions must carry the summary tip for one uploaded and one processed file; the
        // whole view is printed on failure.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("上传1个文件，处理成功1个"), view.toJSONString());
        // The first invoice_entity row's invoice_data must contain the number from the file text,
        // which shows the poll put the invoice on the page.
        assertTrue(view.getJSONObject("model").getJSONArray("invoice_entity").getJSONObject(0).getString("invoice_data").contains("00012345"));
        // The "saved" section is keyed by entity name; rim_inv_quota holds the quota invoice rows.
        JSONArray saved = out.getJSONObject("saved").getJSONArray("rim_inv_quota");
        assertEquals(1, saved.size(), out.toJSONString());
        assertEquals("00012345", saved.getJSONObject(0).getString("invoice_no"));
        assertEquals("144001900111", saved.getJSONObject(0).getString("invoice_code"));
        // compareTo ignores scale, so a stored 10.0 or 10.000 still matches 10.00, whereas
        // BigDecimal.equals would fail on a different scale.
        assertEquals(0, saved.getJSONObject(0).getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("10.00")));
    }

    /** A camera upload after the first batch's polling ended polls again (a new request) and shows its invoice too. */
    @Test
    void secondUploadAfterThePollingEndedIsShown() throws Exception {
        // Only q1 is a page parameter. q2 arrives through the cameraUpload event, whose eventArgs
        // is a JSON string with the same fileArray shape. Interval events come before and after
        // it, so the camera upload happens after the first poll.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{servers:{RecognitionServer:[{register:['tc-key','tc-secret']}]},"
                + "files:{'/rim/tch5/q1.png':'定额发票\\n发票代码:144001900112\\n发票号码:00012346\\n金额:壹拾元整 ¥10.00',"
                + "'/rim/tch5/q2.png':'定额发票\\n发票代码:144001900112\\n发票号码:00012347\\n金额:贰拾元整 ¥20.00'},"
                + "store:{invsm_param_configuration:["
                + "{id:8911,config_type:'rim_recog_check',config_key:'rimpl',config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                + "{id:8913,config_type:'rim_recog_check',config_key:'rappkey',config_value:'tc-key'},"
                + "{id:8914,config_type:'rim_recog_check',config_key:'rappsecret',config_value:'tc-secret'}]},"
                + "form:'rim_h5_inv_upload_list',params:{fileArray:[{url:'/rim/tch5/q1.png',name:'q1.png',status:'success'}]},"
                + "events:[{event:'customEvent',key:'custom_interval',eventName:'interval'},"
                + "{event:'customEvent',key:'customcontrolap',eventName:'cameraUpload',eventArgs:'{\"fileArray\":[{\"url\":\"/rim/tch5/q2.png\",\"name\":\"q2.png\",\"status\":\"success\"}]}'},"
                + "{event:'customEvent',key:'custom_interval',eventName:'interval'}]}"));
        JSONArray shown = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view").getJSONObject("model").getJSONArray("invoice_entity");
        // Two rows, one per file, show that the later interval picked up the camera upload.
        assertEquals(2, shown.size(), out.toJSONString());
        // Index 1 must be q2's invoice, so rows keep upload order.
        assertTrue(shown.getJSONObject(1).getString("invoice_data").contains("00012347"));
    }

    /** A two-page file, a quota invoice and a non-tax receipt: each page is saved once, with its own type. */
    @Test
    void quotaInvoiceNextToAFinancialReceiptKeepsItsType() throws Exception {
        // The \f in the file text splits it into two pages: a quota invoice and then a non-tax
        // receipt with its own code, number, date and total.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{servers:{RecognitionServer:[{register:['tc-key','tc-secret']}]},"
                + "files:{'/rim/tch5/two.png':'定额发票\\n发票代码:144001900121\\n发票号码:00012355\\n金额:壹拾元整 ¥10.00"
                + "\\f浙江省非税收入统一票据\\n票据代码:33010122\\n票据号码:0012345678\\n开票日期:2024年05月10日\\n金额合计(小写)¥50.00'},"
                + "store:{invsm_param_configuration:["
                + "{id:8921,config_type:'rim_recog_check',config_key:'rimpl',config_value:'kd.imc.rim.common.invoice.recognitionnew.impl.RuiqiRecognitionService'},"
                + "{id:8923,config_type:'rim_recog_check',config_key:'rappkey',config_value:'tc-key'},"
                + "{id:8924,config_type:'rim_recog_check',config_key:'rappsecret',config_value:'tc-secret'}]},"
                + "form:'rim_h5_inv_upload_list',params:{fileArray:[{url:'/rim/tch5/two.png',name:'two.png',status:'success'}]},"
                + "events:[{event:'customEvent',key:'custom_interval',eventName:'interval'}]}"));
        JSONArray quota = out.getJSONObject("saved").getJSONArray("rim_inv_quota");
        // A missing rim_inv_quota array is counted as 0, so the failure reports the output instead
        // of throwing a NullPointerException.
        assertEquals(1, quota == null ? 0 : quota.size(), out.toJSONString());
        assertEquals("00012355", quota.getJSONObject(0).getString("invoice_no"));
        // rim_invoice must hold exactly two rows, one per page, so neither page is saved twice.
        assertEquals(2, out.getJSONObject("saved").getJSONArray("rim_invoice").size(), out.toJSONString());
    }
}
