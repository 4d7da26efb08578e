package kd.imc.rim.schedule.invoicedownload.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import kd.imc.rim.common.utils.CacheHelper;

class InvoiceDownTasksTest {

    private static final String INVOICE = "{\\\"invoiceCode\\\":\\\"3200191130\\\",\\\"invoiceNo\\\":\\\"0%s\\\",\\\"invoiceDate\\\":\\\"2026-11-02\\\","
            + "\\\"buyerTaxNo\\\":\\\"91320000TT%s\\\",\\\"buyerName\\\":\\\"Buyer\\\",\\\"salerTaxNo\\\":\\\"91110000SS%s\\\",\\\"salerName\\\":\\\"Seller\\\","
            + "\\\"invoiceAmount\\\":100,\\\"totalTaxAmount\\\":13,\\\"totalAmount\\\":113,\\\"invoiceStatus\\\":\\\"0\\\"}";

    @BeforeEach
    void clear() {
        DataStore.get().clear();
        CacheHelper.remove("rim_imc_config_sch");
    }

    private static JSONObject runDeal(String task, long id, String inout) throws Exception {
        String invoice = String.format(INVOICE, id, id, id);
        return Launcher.runRequest(JSON.parseObject("{store:{rim_down_input:[{id:" + id + ",serial_no:'D" + id + "',sync_status:'2',inout:'"
                + inout + "',data_type:'3',org:1,invoice_type:961640097369875456,invoice_json_tag:\"" + invoice + "\"}]},task:'" + task + "'}"));
    }

    @Test
    void inputDealSavesTheDownloadedInvoice() throws Exception {
        JSONObject saved = runDeal("InputInvoiceDownDealTask", 9201, "1").getJSONObject("saved");
        JSONObject invoice = saved.getJSONArray("rim_invoice").getJSONObject(0);
        assertEquals("09201", invoice.getString("invoice_no"));
        assertEquals(113, invoice.getIntValue("total_amount"));
        assertEquals(1, saved.getJSONArray("rim_inv_special").size());
        assertEquals("1", saved.getJSONArray("rim_down_input").getJSONObject(0).getString("sync_status"));
    }

    @Test
    void outputDealHandsTheInvoiceToTheSalesApp() throws Exception {
        JSONObject saved = runDeal("OutputInvoiceDownDealTask", 9301, "2").getJSONObject("saved");
        JSONObject sales = saved.getJSONArray("sim_vatinvoice").getJSONObject(0);
        assertEquals("09301", sales.getString("invoiceno"));
        assertEquals("91110000SS9301", sales.getString("salertaxno"));
        assertEquals("1", saved.getJSONArray("rim_down_input").getJSONObject(0).getString("sync_status"));
    }

    @Test
    void updateDownSchSetsARandomPlanOnEnabledSchedules() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "invsm_param_configuration:[{id:9801,config_type:'sch',config_key:'updatedown_task_ids',config_value:'SCH9802,SCH9803'}],"
                + "sch_schedule:[{id:'1S6G0Z10TJOW',status:'1',name:'down'},{id:'SCH9802',status:'1',name:'extra'},"
                + "{id:'SCH9803',status:'0',name:'off'},{id:'22Y3IQ+4Q01D',status:'1',name:'deduct'}]},task:'UpdateDownSchTask'}"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("sch_schedule");
        assertEquals(3, saved.size());
        for (Object row : saved) {
            JSONObject schedule = (JSONObject) row;
            String minutes = "deduct".equals(schedule.getString("name")) ? "5" : "10";
            assertTrue(schedule.getString("plan").matches("\\d+ \\d+/" + minutes + " \\* \\* \\* \\?"), schedule.getString("plan"));
            assertEquals("def", schedule.getString("repeatmode"));
        }
    }
}
