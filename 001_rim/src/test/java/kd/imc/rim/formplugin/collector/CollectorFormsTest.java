/*
 * Runs the collection forms through the launcher and checks what each one saves, returns or shows.
 * Every test builds one request from a store, a form, optional params and an ordered event list,
 * and the helper folds the saved records into the first step's view so a test reads both from one
 * object. The edit tests need the submit click followed by the confirm callback before anything is
 * saved; the download tests clear caches first so the store's rows are read fresh.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

/** Collection forms: invoice edit, oversea manual entry, invoice download, file view. */
class CollectorFormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    /**
     * Copies the request's top-level saved records onto the first step's view, so callers check
     * view state, actions and saved rows together.
     */
    private static JSONObject view(String json) throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject(json));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        view.put("saved", out.getJSONObject("saved"));
        return view;
    }

    @Test
    void editInvoiceSavesTheChangedFieldAsRevised() throws Exception {
        // The invoice and its quota record share serial TC-Q1; the events change place_14, submit,
        // then answer Yes to the updateInvoice confirmation, and only after that answer is the
        // update saved.
        JSONObject view = view("{store:{rim_invoice:[{id:7901,serial_no:'TC-Q1',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',check_status:'1',org:100000}],"
                + "rim_inv_quota:[{id:7902,serial_no:'TC-Q1',tenant_no:' ',invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',place:'SZ'}]},"
                + "form:'rim_inv_collect_edit',params:{serialNo:'TC-Q1',editAllow:true},events:[{event:'setValue',key:'place_14',value:'GZ'},"
                + "{event:'click',key:'submitbutton'},{event:'confirmCallBack',callBackId:'updateInvoice',result:'Yes'}]}");
        JSONObject quota = view.getJSONObject("saved").getJSONArray("rim_inv_quota").getJSONObject(0);
        assertEquals("GZ", quota.getString("place"));
        // is_revise "2" marks the quota row as hand-revised after the place change.
        assertEquals("2", quota.getString("is_revise"));
        assertEquals("TC-Q1", view.getJSONObject("returnData").getString("oldSerialNo"));
        assertEquals("GZ", view.getJSONObject("returnData").getJSONObject("invoice").getString("place"));
        // A modify-history row records the change with the field's display label and the new value
        // GZ.
        JSONObject his = view.getJSONObject("saved").getJSONArray("rim_verify_modify_his").getJSONObject(0);
        assertEquals("发票所在地", his.getString("modify_name"));
        assertEquals("GZ", his.getString("after_value"));
    }

    /** Looking at the attachment tab and coming back keeps what was typed on the invoice tab. */
    @Test
    void editSurvivesASwitchToTheAttachmentTab() throws Exception {
        // Same edit as above, but the tab is switched to attachments and back before submitting,
        // and no confirmation answer follows the submit.
        JSONObject view = view("{store:{rim_invoice:[{id:7931,serial_no:'TC-Q4',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0004',total_amount:'10.00',check_status:'1',org:100000}],"
                + "rim_inv_quota:[{id:7932,serial_no:'TC-Q4',tenant_no:' ',invoice_code:'144001',invoice_no:'0004',total_amount:'10.00',place:'SZ'}]},"
                + "form:'rim_inv_collect_edit',params:{serialNo:'TC-Q4',editAllow:true},events:[{event:'setValue',key:'place_14',value:'GZ'},"
                + "{event:'selectTab',key:'tabap',tab:'tab_attach'},{event:'selectTab',key:'tabap',tab:'tab_invoice'},"
                + "{event:'click',key:'submitbutton'}]}");
        // The typed place survives the tab round trip in the model, and without the Yes answer the
        // form stays open.
        assertEquals("GZ", view.getJSONObject("model").getString("place_14"));
        assertTrue(!view.getBooleanValue("closed"));
    }

    @Test
    void editedQuotaTotalIsAlsoItsAmount() throws Exception {
        // The quota's total is changed from 50.00 to 80.00; the main invoice must carry 80 as its
        // amount too.
        JSONObject view = view("{store:{rim_invoice:[{id:7911,serial_no:'TC-Q2',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0002',total_amount:'50.00',check_status:'1',org:100000}],"
                + "rim_inv_quota:[{id:7912,serial_no:'TC-Q2',tenant_no:' ',invoice_code:'144001',invoice_no:'0002',total_amount:'50.00'}]},"
                + "form:'rim_inv_collect_edit',params:{serialNo:'TC-Q2',editAllow:true},events:[{event:'setValue',key:'totalamount_14',value:'80.00'},"
                + "{event:'click',key:'submitbutton'},{event:'confirmCallBack',callBackId:'updateInvoice',result:'Yes'}]}");
        JSONObject main = view.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0);
        // compareTo is used because the stored decimal's scale may differ from 80 while its value
        // is equal.
        assertEquals(0, main.getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal("80")));
        assertEquals("80.00", view.getJSONObject("returnData").getJSONObject("invoice").getString("invoiceAmount"));
    }

    /** Emptying the number saves a new invoice; the old one loses this user and this org, and is deleted. */
    @Test
    void editWithoutNumberDeletesTheOldInvoiceForThisOrg() throws Exception {
        // Invoice 7921 is collected by user 100000 and org 100000; the edit empties its number,
        // which makes the form save a separate invoice instead of updating this one.
        JSONObject view = view("{store:{rim_invoice:[{id:7921,serial_no:'TC-Q3',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0003',total_amount:'50.00',check_status:'1',org:100000,"
                + "collect_user_entry:[{collect_user:100000}],collect_org_entry:[{collect_org:100000}]}],"
                + "rim_inv_quota:[{id:7922,serial_no:'TC-Q3',tenant_no:' ',invoice_code:'144001',invoice_no:'0003',total_amount:'50.00'}]},"
                + "form:'rim_inv_collect_edit',params:{serialNo:'TC-Q3',editAllow:true},events:[{event:'setValue',key:'invoiceno_14',value:''},"
                + "{event:'click',key:'submitbutton'},{event:'confirmCallBack',callBackId:'updateInvoice',result:'Yes'}]}");
        JSONArray invoices = view.getJSONObject("saved").getJSONArray("rim_invoice");
        // The order of saved invoices is not fixed, so the old row is found by its id 7921 and the
        // other index is the new invoice.
        int old = invoices.getJSONObject(0).getLongValue("id") == 7921L ? 0 : 1;
        // The old invoice is marked with delete "3", its org entry is emptied, and the new one
        // takes over the single org entry.
        assertEquals("3", invoices.getJSONObject(old).getString("delete"));
        assertEquals(0, invoices.getJSONObject(old).getJSONArray("collect_org_entry").size());
        assertEquals(1, invoices.getJSONObject(1 - old).getJSONArray("collect_org_entry").size());
    }

    @Test
    void overseaEnterSavesTheInvoiceWithItsCurrency() throws Exception {
        // The oversea entry form gets its org through a JSON businessParam and a currency row 7501
        // named USD; saving should store the currency's name, not only its id.
        JSONObject view = view("{store:{bd_currency:[{id:7501,name:'USD'}]},form:'rim_oversea_collect_enter',"
                + "params:{businessParam:'{\"org_id\":100000}'},events:[{event:'setValue',key:'invoiceno',value:'TC-OS-1'},"
                + "{event:'setValue',key:'invoicedate',value:'2024-05-10'},{event:'setValue',key:'totalamount',value:'110.5'},"
                + "{event:'setValue',key:'totaltaxamount',value:'10.5'},{event:'setValue',key:'currency',value:7501},"
                + "{event:'setValue',key:'saler_name',value:'ACME'},{event:'click',key:'save_btn'}]}");
        JSONObject oversea = view.getJSONObject("saved").getJSONArray("rim_inv_oversea").getJSONObject(0);
        assertEquals("TC-OS-1", oversea.getString("invoice_no"));
        assertEquals("USD", oversea.getString("currency_name"));
        assertEquals(0, oversea.getBigDecimal("total_amount").compareTo(new java.math.BigDecimal("110.5")));
        // The general invoice record written alongside the oversea one is checked for this fixed
        // invoice type id.
        assertEquals(1508663424216008704L, view.getJSONObject("saved").getJSONArray("rim_invoice").getJSONObject(0)
                .getJSONObject("invoice_type").getLongValue("id"));
        assertTrue(view.getBooleanValue("closed"));
        // The invoice date set with dashes comes back in the return data as eight digits with no
        // separators, and the form closes after saving.
        assertEquals("20240510", view.getJSONObject("returnData").getJSONObject("invoice").getString("invoiceDate"));
    }

    @Test
    void downloadIsRefusedForAnOrgWithoutTaxNo() throws Exception {
        kd.imc.rim.common.utils.CacheHelper.remove("cache_org_taxinfo100000"); // other tests give org 100000 a tax number
        // the login org, then an org picked on the form that the store lacks
        for (String org : new String[] {"", "{event:'setValue',key:'org3',value:7999},"}) {
            JSONObject view = view("{store:{bos_org:[{id:100000,name:'TC Org'}]},form:'rim_invoice_down_shuipan',events:[" + org
                    + "{event:'setValue',key:'deduct_flag3',value:'-1'},{event:'itemClick',key:'toolbarap3',item:'btn_down3'}]}");
            String actions = view.getJSONArray("actions").toJSONString();
            // Both cases must show the empty-tax-number message and save nothing, so the download
            // stops before any application or log is written.
            assertTrue(actions.contains("该机构关联的税号为空"), actions);
            assertTrue(view.getJSONObject("saved").isEmpty());
        }
    }

    /** Channel 1 logs the application for the download task; channel 4 applies at the e-tax bureau and logs its batch. */
    @org.junit.jupiter.params.ParameterizedTest
    @org.junit.jupiter.params.provider.CsvSource({"1,1", "4,8"})
    void downloadAppliesThroughTheOrgsChannel(String channel, String syncType) throws Exception {
        // Removes the cached org tax info, both cloud tokens and the config cache so this case's
        // credentials and channel come from the store below.
        kd.imc.rim.common.utils.CacheHelper.remove("cache_org_taxinfo100000");
        kd.imc.rim.common.utils.CacheHelper.remove("rim_aws_fpy_token:100000");
        kd.imc.rim.common.utils.CacheHelper.remove("rim_tenant_fpy_aws_token:tdn-cid");
        kd.imc.rim.common.utils.ImcConfigUtil.removeCache("dim_imc_config_fpy");
        // The tax number embeds the channel, e.g. channel 4 gives 91440300DN0040A, so the log row
        // shows which case wrote it.
        String tax = "91440300DN00" + channel + "0A";
        String cfg = "{config_type:'dim_imc_config_fpy',config_key:'%s',config_value:'%s'}";
        // The fake invoice cloud server registers the same client id, secret and key that the
        // config rows and e-invoice account hold; the org 100000 reaches enterprise 7951 through
        // epinfo, and that enterprise's authtype is the channel.
        JSONObject view = view("{servers:{InvoiceCloudServer:[{registerClient:['tdn-cid','tdn-sec','tdn0123456789abc']}]},store:{invsm_param_configuration:["
                + String.format(cfg, "clientid", "tdn-cid") + "," + String.format(cfg, "clientsecret", "tdn-sec") + ","
                + String.format(cfg, "encryptkey", "tdn0123456789abc") + "," + String.format(cfg, "type", "1") + "],"
                + "bdm_enterprise_baseinfo:[{id:7951,number:'" + tax + "',authtype:'" + channel + "',org_id:100000}],"
                + "bdm_org:[{id:100000,number:'ORG1',epinfo:7951}],bdm_einvoice_account:[{id:7952,taxno:'" + tax + "',clientid:'tdn-cid',"
                + "clientsecret:'tdn-sec',encryptkey:'tdn0123456789abc',entryentity:[{account:'13800000000',isenable:'1',isdefault:'1',accounttype:'2',defaultbusiness:'2'}]}]},"
                + "form:'rim_invoice_down_shuipan',events:[{event:'setValue',key:'deduct_flag3',value:'0'},{event:'setValue',key:'bill_type3',value:'0'},"
                + "{event:'setValue',key:'invoice_type3',value:'-1'},{event:'setValue',key:'invoice_status3',value:'-1'},"
                + "{event:'itemClick',key:'toolbarap3',item:'btn_down3'}]}");
        // Both channels must report a successful submission and write one download log carrying
        // the tax number and sync type: 1 for channel 1, 8 for channel 4.
        assertTrue(view.getJSONArray("actions").toJSONString().contains("提交申请成功"), view.getJSONArray("actions").toJSONString());
        JSONObject log = view.getJSONObject("saved").getJSONArray("rim_down_log").getJSONObject(0);
        assertEquals(tax, log.getString("tax_no"));
        assertEquals(syncType, log.getString("sync_type"));
    }

    @Test
    void fileViewShowsTheFileOfThePath() throws Exception {
        // File type '1' with a pdf path and a rotation of 90 degrees is passed straight in as form
        // params.
        JSONObject view = view("{form:'rim_file_show',params:{path:'/rim/tc/a.pdf',fileType:'1',rotateDeg:90}}");
        JSONObject data = view.getJSONArray("actions").getJSONObject(0).getJSONObject("value");
        // The view shows the file in the other-file mode, keeps the rotation on the list entry,
        // and builds a URL that still names a.pdf.
        assertEquals("showOther", data.getString("displayFlag"));
        assertEquals(90, data.getJSONArray("list").getJSONObject(0).getIntValue("rotateDeg"));
        assertTrue(data.getJSONArray("list").getJSONObject(0).getString("url").contains("a.pdf"), data.toJSONString());
    }
}
