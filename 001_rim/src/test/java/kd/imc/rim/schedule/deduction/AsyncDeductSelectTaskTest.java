/*
 * Runs AsyncDeductSelectTask over seeded select logs and checks two outcomes. A pending log whose
 * ledger has no rows is closed with a failure status and a message. A pending log whose batch
 * number the stub platform accepted gets the platform's result written to the log, the ledger row
 * and the invoice. The second test starts an LqServer stub and points the lq.server.url system
 * property at it for the run, clearing both afterwards.
 */
package kd.imc.rim.schedule.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import stubs.app.bdm.DeductApiService;
import stubs.server.LqServer;
import stubs.server.TaxAuthority;

class AsyncDeductSelectTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void closesAPendingSelectionWithoutLedgerRows() throws Exception {
        // Log 9112 is pending (handle_status '3') and has no rim_select_account rows; 9113 has
        // handle_status '1' and does not appear among the saved rows.
        JSONArray logs = Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:9111,number:'91320000AD9111',authtype:'5'}],"
                + "rim_select_log:[{id:9112,batch_no:'PC9112',tax_no:'91320000AD9111',select_type:'1',handle_status:'3',bill_type:'1',operate_type:'1'},"
                + "{id:9113,batch_no:'PC9113',tax_no:'91320000AD9111',select_type:'1',handle_status:'1'}]},task:'AsyncDeductSelectTask'}"))
                .getJSONObject("saved").getJSONArray("rim_select_log");
        assertEquals(1, logs.size());
        assertEquals(9112, logs.getJSONObject(0).getIntValue("id"));
        // A pending log that finds no ledger rows is set to '2', with the no-ledger message as its
        // description.
        assertEquals("2", logs.getJSONObject(0).getString("handle_status"));
        assertEquals("没有查询到勾选台账数据", logs.getJSONObject(0).getString("description"));
    }

    @Test
    void appliesTheSelectionResultToLedgerLogAndInvoice() throws Exception {
        // Port 0 lets the stub take a free port, which getPort reads back so the property points
        // at the running server.
        LqServer lq = LqServer.start(0);
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            String taxNo = "91320000AD9114";
            TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'26320000000091141',invoiceType:'26',lqType:'82',"
                    + "invoiceDate:'2026-11-05',invoiceAmount:'100',totalTaxAmount:'13',buyerTaxNo:'" + taxNo + "',salerTaxNo:'91110000SS9114'}"));
            // the selection the platform accepted earlier under its batch number
            String batchNo = new DeductApiService().send(JSON.parseObject("{nsrsbh:'" + taxNo + "',api_type:'FPGXSQ',gxbz:'1',fpyt:'1',"
                    + "fpxx:[{fphm:'26320000000091141',fplx:'82',kprq:'2026-11-05',yxdkse:'13'}]}")).getJSONObject("data").getString("pclsh");
            JSONObject request = JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:9115,number:'" + taxNo + "',authtype:'5'}],"
                    + "rim_invoice:[{id:9116,tenant_no:' ',serial_no:'AD9116',invoice_no:'26320000000091141',invoice_type:1376129501813207040,authenticate_flag:'0'}],"
                    + "rim_select_log:[{id:9117,tax_no:'" + taxNo + "',select_type:'1',handle_status:'3',bill_type:'0',operate_type:'1',total_num:1}],"
                    + "rim_select_account:[{id:9118,invoice_code:'',invoice_no:'26320000000091141',serial_no:'AD9116',deduction_purpose:'1',"
                    + "handle_status:'3',invoice_type:1376129501813207040}]},task:'AsyncDeductSelectTask'}");
            // The log and the ledger row both carry that accepted batch number, tying them to the
            // selection the stub holds.
            request.getJSONObject("store").getJSONArray("rim_select_log").getJSONObject(0).put("batch_no", batchNo);
            request.getJSONObject("store").getJSONArray("rim_select_account").getJSONObject(0).put("batch_no", batchNo);
            JSONObject saved = Launcher.runRequest(request).getJSONObject("saved");
            // Success shows as '1' in three places: the log's handle_status, the ledger's
            // select_result and the invoice's authenticate_flag, which was seeded as '0'.
            assertEquals("1", saved.getJSONArray("rim_select_log").getJSONObject(0).getString("handle_status"));
            assertEquals("1", saved.getJSONArray("rim_select_account").getJSONObject(0).getString("select_result"));
            assertEquals("1", saved.getJSONArray("rim_invoice").getJSONObject(0).getString("authenticate_flag"));
        } finally {
            // Cleared in finally, so a failed assertion does not leave later tests pointed at a
            // stopped server.
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }
}
