/*
 * Runs the H5 mobile collection pages through Launcher with seeded DataStore rows and scripted
 * events. It then checks the saved and deleted rows, the rendered model and actions, and what each
 * page hands back in returnData or by closing. Requests that run several pages in one store are
 * read step by step through view(out, step). One test seeds a file under a long path and checks
 * that the saved attachment points at a stored copy with a shorter URL.
 */
package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

/** The H5 pages of mobile collection. */
class H5FormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    private static JSONObject run(String json) throws Exception {
        return Launcher.runRequest(JSON.parseObject(json));
    }

    /**
     * Returns the view of the given step; multi-step requests put one entry per page in steps.
     */
    private static JSONObject view(JSONObject out, int step) {
        return out.getJSONArray("steps").getJSONObject(step).getJSONObject("view");
    }

    @Test
    void editSavesTheChangedFieldAndReturnsTheInvoice() throws Exception {
        // The rim_invoice row and the quota row share serial TC-E1. The edit page shows quota
        // fields under model keys ending in _14 and saves the changed place back to the quota row.
        JSONObject out = run("{store:{rim_invoice:[{id:8401,serial_no:'TC-E1',tenant_no:' ',invoice_type:{id:961642274356212736},"
                + "invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',check_status:'1',delete:'1',org:100000}],"
                + "rim_inv_quota:[{id:8402,serial_no:'TC-E1',tenant_no:' ',invoice_code:'144001',invoice_no:'0001',total_amount:'10.00',place:'SZ'}]},"
                + "form:'rim_h5_inv_edit',params:{serialNo:'TC-E1',mainId:8401},"
                + "events:[{event:'setValue',key:'place_14',value:'HZ'},{event:'click',key:'save_invoice'}]}");
        assertEquals("HZ", out.getJSONObject("saved").getJSONArray("rim_inv_quota").getJSONObject(0).getString("place"));
        assertEquals("0001", view(out, 0).getJSONObject("model").getString("invoiceno_14"));
        // returnData.invoice carries the changed place and the invoice type id as a long.
        JSONObject returned = view(out, 0).getJSONObject("returnData").getJSONObject("invoice");
        assertEquals("HZ", returned.getString("place"));
        assertEquals(961642274356212736L, returned.getLongValue("invoiceType"));
        assertTrue(view(out, 0).getBooleanValue("closed"));
    }

    @Test
    void updatePagesThroughTheUploadedInvoices() throws Exception {
        // The invoices arrive with uploadSeq 2 first. The page is expected to show 1/2 before 2/2
        // and, after next_page_flex, invoice 0002, so the order follows uploadSeq.
        JSONObject out = run("{form:'rim_h5_inv_update',params:{invoices:["
                + "{serialNo:'TC-U2',invoiceType:'14',invoiceNo:'0002',totalAmount:'20.00',snapshotUrl:'/rim/u2.png',uploadSeq:2},"
                + "{serialNo:'TC-U1',invoiceType:'14',invoiceNo:'0001',totalAmount:'10.00',snapshotUrl:'/rim/u1.png',uploadSeq:1}]},"
                + "events:[{event:'click',key:'next_page_flex'}]}");
        String actions = view(out, 0).getJSONArray("actions").toJSONString();
        assertTrue(actions.indexOf("\"value\":\"1/2\"") < actions.indexOf("\"value\":\"2/2\""), actions);
        // invoiceType 14 in params is expected in the model as the long type id checked here.
        assertEquals(961642274356212736L, view(out, 0).getJSONObject("model").getLongValue("invoicetype"));
        assertEquals("0002", view(out, 0).getJSONObject("model").getString("invoiceno_14"));
    }

    /** An attachment uploaded under a long path is copied to a short one, and the saved row points at that copy. */
    @Test
    void updateAttachUnderALongPathKeepsTheStoredCopy() throws Exception {
        // Two hundred l characters make the path longer than 200, the limit the saved attach_url
        // must meet.
        String url = "/rim/" + "l".repeat(200) + "/n.txt";
        JSONObject out = run("{files:{'" + url + "':'note'},form:'rim_h5_inv_update',params:{invoices:["
                + "{serialNo:'TC-L1',invoiceType:'14',invoiceNo:'0001',totalAmount:'10.00',snapshotUrl:'/rim/u1.png',uploadSeq:1}]},"
                + "events:[{event:'customEvent',key:'customcontrolap',eventName:'cameraUpload',"
                + "eventArgs:\"{fileArray:[{url:'" + url + "',name:'n.txt',status:'success'}]}\"}]}");
        String attachUrl = out.getJSONObject("saved").getJSONArray("rim_attach").getJSONObject(0).getString("attach_url");
        // exists confirms the shorter URL names a stored copy and is not just a cut string.
        assertTrue(attachUrl.length() <= 200, attachUrl);
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(attachUrl), attachUrl);
    }

    @Test
    void operateListAttachDeleteAndVerifyListReturnTheChoice() throws Exception {
        // Three pages run in one request. The operate list returns the pressed button and its row.
        // The attachment delete removes entry row 1, relation 8312. The verify list returns
        // import.
        JSONObject out = run("{store:{rim_attach:[{id:8301,attach_no:'TC-H1',attach_name:'a.pdf'},{id:8302,attach_no:'TC-H2',attach_name:'b.pdf'}],"
                + "rim_attach_relation:[{id:8311,attach_id:8301,expense_id:'TCH1'},{id:8312,attach_id:8302,expense_id:'TCH1'}]},steps:["
                + "{form:'rim_h5_operate_list',params:{invoices:[{serialNo:'X'}],row:2,isFilter:false},events:[{event:'click',key:'del'}]},"
                + "{form:'rim_h5_attach_delete',params:{billId:'TCH1'},events:[{event:'selectEntryRows',key:'entryentity',rows:[1]},"
                + "{event:'click',key:'del_btn'},{event:'click',key:'confirm_del'}]},"
                + "{form:'rim_h5_inv_verify_list',params:{importInvoice:[{serialNo:'A',invoiceNo:'1',totalAmount:'5'}],"
                + "filterInvoice:[{serialNo:'B',invoiceNo:'2',totalAmount:'6',errorLevel:'0'}]},events:[{event:'click',key:'import'}]}]}");
        JSONObject operate = view(out, 0).getJSONObject("returnData");
        assertEquals("del", operate.getString("operate"));
        assertEquals(2, operate.getIntValue("row"));
        assertEquals("[8312]", out.getJSONObject("deleted").getJSONArray("rim_attach_relation").toJSONString());
        // After the delete, the first remaining entry row is attachment 8301.
        assertEquals("8301", view(out, 1).getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("id"));
        JSONObject verify = view(out, 2);
        assertEquals("import", verify.getString("returnData"));
        // importInvoice rows fill legal_entity, while filterInvoice rows fill illegal_entity,
        // whose serial field is serial_no1.
        assertEquals("A", verify.getJSONObject("model").getJSONArray("legal_entity").getJSONObject(0).getString("serial_no"));
        assertEquals("B", verify.getJSONObject("model").getJSONArray("illegal_entity").getJSONObject(0).getString("serial_no1"));
    }

    /** Deleting an invoice from the verify list removes the attachment that only it used. */
    @Test
    void verifyListDeleteRemovesTheAttachmentOnlyTheInvoiceUsed() throws Exception {
        // Attachment 8511 is related only to TC-V1, while 8512 is also related to TC-V2. Deleting
        // the invoice therefore removes both TC-V1 relations but only attachment 8511.
        JSONObject out = run("{store:{rim_invoice:[{id:8501,serial_no:'TC-V1',tenant_no:' ',invoice_no:'1',total_amount:'5',org:100000}],"
                + "rim_attach:[{id:8511,attach_no:'TC-VA1'},{id:8512,attach_no:'TC-VA2'}],"
                + "rim_attach_relation:[{id:8521,attach_id:8511,relation_type:'3',relation_id:'TC-V1'},"
                + "{id:8522,attach_id:8512,relation_type:'3',relation_id:'TC-V1'},{id:8523,attach_id:8512,relation_type:'3',relation_id:'TC-V2'}]},"
                + "form:'rim_h5_inv_verify_list',params:{importInvoice:[],filterInvoice:[{id:8501,serialNo:'TC-V1',invoiceNo:'1',totalAmount:'5'}]},"
                + "events:[{event:'rowClick',key:'illegal_entity',row:0},"
                + "{event:'closedCallBack',actionId:'rim_h5_inv_verify_detail',returnData:'delete'}]}");
        assertEquals("[8521,8522]", out.getJSONObject("deleted").getJSONArray("rim_attach_relation").toJSONString());
        assertEquals("[8511]", out.getJSONObject("deleted").getJSONArray("rim_attach").toJSONString());
    }

    /** The operate menu hands back its OperateType: DELETE drops the row from the list. */
    @Test
    void verifyListOperateMenuDeleteDropsTheRow() throws Exception {
        // Clicking operation_1 opens the common operate menu, and its closing with DELETE is
        // replayed as a closedCallBack.
        JSONObject out = run("{form:'rim_h5_inv_verify_list',params:{filterInvoice:[{id:8701,serialNo:'TC-O1',invoiceNo:'1',totalAmount:'5'}]},"
                + "events:[{event:'click',key:'operation_1'},{event:'closedCallBack',actionId:'rim_h5_common_operate',returnData:'DELETE'}]}");
        assertEquals(0, view(out, 0).getJSONObject("model").getJSONArray("illegal_entity").size(), out.toJSONString());
    }

    @Test
    void uploadRefusesFilesItCannotRecognise() throws Exception {
        // x.txt uploaded with success status but has a type the page refuses, and y.pdf came back
        // with fail status and errcode 40002. Each file gets its own message.
        JSONObject out = run("{form:'rim_h5_inv_upload_list',params:{fileArray:[{url:'/rim/x.txt',name:'x.txt',status:'success'},"
                + "{url:'/rim/y.pdf',name:'y.pdf',status:'fail',errcode:'40002'}]}}");
        String actions = view(out, 0).getJSONArray("actions").toJSONString();
        assertTrue(actions.contains("只支持图片，pdf，ofd格式的文件，当前文件名：x.txt"), actions);
        assertTrue(actions.contains("文件：y.pdf上传失败,不支持的文件类型"), actions);
        // Neither file produces an invoice, so saved has no rim_invoice array at all.
        assertTrue(out.getJSONObject("saved").getJSONArray("rim_invoice") == null);
    }

    @Test
    void attachDetailRenamesTheAttachment() throws Exception {
        // With allowEdit true, the events press edit, rename the file and confirm; the page saves
        // the new name and returns type edit.
        JSONObject out = run("{store:{rim_attach:[{id:8601,attach_no:'TC-AD1',attach_name:'a.pdf',remark:'r',attach_type:'pdf',attach_url:'/rim/a.pdf'}]},"
                + "form:'rim_h5_attach_detail',params:{id:8601,allowEdit:true},events:[{event:'click',key:'edit_button'},"
                + "{event:'setValue',key:'attach_name',value:'b.pdf'},{event:'click',key:'confirm'}]}");
        assertEquals("b.pdf", out.getJSONObject("saved").getJSONArray("rim_attach").getJSONObject(0).getString("attach_name"));
        assertEquals("edit", view(out, 0).getJSONObject("returnData").getString("type"));
    }
}
