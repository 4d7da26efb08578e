package kd.imc.rim.formplugin.mobile.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

/** Mobile collection pages: user select, class select, invoice list, mail and message collection. */
class MobileCollectFormsTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void searchListsEnabledUsersByNameAndReturnsTheClickedOne() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{bos_user:[{id:8501,name:'Zhang San',number:'zs',enable:'1'},"
                + "{id:8502,name:'Zhao Si',number:'zsi',enable:'0'},{id:8503,name:'Li',number:'li',enable:'1'}]},form:'rim_mobile_user_select',"
                + "events:[{event:'searchText',key:'seach_input',text:'Zh'},{event:'rowClick',key:'entryentity',row:0}]}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        assertEquals(1, view.getJSONObject("model").getJSONArray("entryentity").size());
        assertEquals("8501", view.getJSONObject("returnData").getString("userid"));
        assertTrue(view.getBooleanValue("closed"));
    }

    @Test
    void mailAndMessageCollectNeedTheUsersOpenId() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{steps:[{form:'rim_mobile_mail_collect2'},{form:'rim_mobile_msg_collect'}]}"));
        for (int i = 0; i < 2; i++) {
            String actions = out.getJSONArray("steps").getJSONObject(i).getJSONObject("view").getJSONArray("actions").toJSONString();
            assertTrue(actions.contains("该用户OpenId为空"), actions);
        }
    }

    @Test
    void invoiceListShowsTheInvoicesOfTheSerialNos() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{rim_invoice:[{id:8101,serial_no:'TC-M1',tenant_no:' ',"
                + "invoice_type:{id:961642274356212736},invoice_no:'0001',total_amount:10.00,delete:'1',check_status:'1',org:100000},"
                + "{id:8102,serial_no:'TC-M2',tenant_no:' ',invoice_type:{id:961642274356212736},invoice_no:'0002',total_amount:20.00,delete:'1',org:100000}]},"
                + "form:'rim_inv_list_mobile',params:{serialNos:['TC-M1']}}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        assertEquals("TC-M1", view.getJSONObject("model").getJSONArray("entryentity").getJSONObject(0).getString("serial_no"));
        assertEquals(1, view.getJSONObject("model").getJSONArray("entryentity").size());
        assertTrue(view.getJSONArray("actions").toJSONString().contains("共1张发票"));
    }

    @Test
    void classSelectCreatesTheDefaultClassesAndReturnsTheCheckedOne() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{form:'rim_inv_class_select_mb',events:["
                + "{event:'setValue',key:'check_default_2',value:true},{event:'click',key:'item_ok'}]}"));
        JSONObject view = out.getJSONArray("steps").getJSONObject(0).getJSONObject("view");
        assertEquals(10, out.getJSONObject("saved").getJSONArray("rim_invoice_class").size());
        JSONObject returned = JSON.parseObject(view.getString("returnData"));
        assertEquals("[2]", returned.getString("classId"));
        assertEquals(100000L, returned.getLongValue("classUser"));
    }
}
