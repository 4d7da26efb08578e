/*
 * Tests AutoRecordedTask on two paths. When a config has no orgs, the task fills the first enabled
 * config from the authorised invoice permissions. On the Lq channel it marks an invoice at the
 * TaxAuthority stub, and AsyncDeductSelectTask, chained after it, records the new status on the
 * stored invoice. The second test points lq.server.url at an LqServer stub for its run.
 */
package kd.imc.rim.schedule.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;
import stubs.server.LqServer;
import stubs.server.TaxAuthority;

class AutoRecordedTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void fillsAnEmptyConfigWithTheAuthorisedOrgs() throws Exception {
        // There are two configs, the enabled AR1 and the disabled AR2, and two permissions in
        // server group '1', of which only 9704 has authstate '1'.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_auto_recorded_task:[{id:9701,enable:true,number:'AR1'},{id:9705,enable:false,number:'AR2'}],"
                + "bdm_invoice_permission:[{id:9704,servergroup:'1',authstate:'1',orginfo:{id:9703,name:'Org'},"
                + "epinfo:{id:9702,name:'Ent',number:'91320000AR9701'}},"
                + "{id:9706,servergroup:'1',authstate:'0',orginfo:{id:9707},epinfo:{id:9708,number:'91320000AR9708'}}]},"
                + "task:'AutoRecordedTask'}"));
        // Only the enabled config is checked; its createorg becomes 9703, the org of the
        // authorised permission.
        JSONObject config = out.getJSONObject("saved").getJSONArray("rim_auto_recorded_task").getJSONObject(0);
        assertEquals(9701, config.getIntValue("id"));
        assertEquals(9703L, config.getLongValue("createorg"));
        JSONObject org = config.getJSONArray("userorg").getJSONObject(0);
        // The permission with authstate '0' adds no entry, so the single entry holds org 9703 and
        // the enterprise number from epinfo.
        assertEquals(1, config.getJSONArray("userorg").size());
        assertEquals(9703L, org.getJSONObject("taxpayer_org").getLongValue("id"));
        assertEquals("91320000AR9701", org.getString("taxpayer_tax_no"));
    }

    /** Leqi channel: the task marks the invoice at the tax authority, the result query records it. */
    @Test
    void recordsTheInvoiceOnTheLeqiChannel() throws Exception {
        LqServer lq = LqServer.start(0);
        System.setProperty("lq.server.url", "http://127.0.0.1:" + lq.getPort());
        try {
            String taxNo = "91320000AR9711";
            String no = "26320000000097110001";
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // A type '27' invoice dated today for the buyer, with the same number as the
            // rim_invoice row seeded below.
            TaxAuthority.get().recordInvoice(JSON.parseObject("{invoiceCode:'',invoiceNo:'" + no + "',invoiceType:'27',invoiceDate:'"
                    + today + "',invoiceAmount:'100',totalTaxAmount:'13',buyerTaxNo:'" + taxNo + "',salerTaxNo:'91110000SS9711'}"));
            // The config covers org 100000, the invoice's org; the invoice starts at
            // tax_recorded_status '01', and the enterprise uses authtype '5'.
            Launcher.runRequest(JSON.parseObject("{store:{bdm_enterprise_baseinfo:[{id:9711,number:'" + taxNo + "',authtype:'5'}],"
                    + "rim_auto_recorded_task:[{id:9712,enable:true,userorg:[{taxpayer_org:100000,taxpayer_tax_no:'" + taxNo + "'}]}],"
                    + "rim_invoice:[{id:9713,tenant_no:' ',serial_no:'AR9713',invoice_code:'',invoice_no:'" + no + "',"
                    + "invoice_type:1376129725579325440,invoice_date:'" + today + "',invoice_amount:100,total_tax_amount:13,buyer_tax_no:'"
                    + taxNo + "',org:100000,invoice_status:'0',delete:'1',check_status:'1',tax_recorded_status:'01'}]},"
                    + "steps:[{task:'AutoRecordedTask'},{task:'AsyncDeductSelectTask'}]}"));
            // The stub authority holds the mark as entryMarkStatus '02', and the stored row, read
            // straight from DataStore, must carry the same code.
            assertEquals("02", TaxAuthority.get().findInvoice("", no).getString("entryMarkStatus"));
            assertEquals("02", DataStore.get().loadRow("rim_invoice", 9713L).getString("tax_recorded_status"));
        } finally {
            System.clearProperty("lq.server.url");
            lq.stop();
        }
    }
}
