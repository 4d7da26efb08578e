/*
 * Seeds two invoices that are linked through expense relations to bills. The bills' voucher
 * bindings point at one general-ledger voucher. The test runs UpdateVouchTask and checks that
 * every rim_vouch_relation row it saves carries that voucher's number and id.
 */
package kd.imc.rim.schedule.inputdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class UpdateVouchTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void savesTheVoucherOfTheLinkedBill() throws Exception {
        // Midnight of today keeps the first invoice's account_date and the voucher's dates in the
        // current month.
        String today = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
        // Each invoice reaches the voucher by a chain: expense_num to rim_expense_relation, its
        // expense_id to ai_bill_voucher.billid, then voucherid 9507 to gl_voucher; ai_dap_config
        // lists the bill type er_dailyreimbursebill.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_invoice:[{id:9501,serial_no:'V9501',invoice_no:'09501',expense_num:'BX9501',vouch_no:'old',account_date:'" + today + "'},"
                + "{id:9511,serial_no:'V9511',invoice_no:'09511',expense_num:'BX9511',vouch_no:'old',account_date:'2020-01-01 00:00:00'}],"
                + "rim_expense_relation:[{id:9502,serial_no:'V9501',expense_num:'BX9501',expense_id:'9503',entityid:'er_dailyreimbursebill'},"
                + "{id:9512,serial_no:'V9511',expense_num:'BX9511',expense_id:'9513',entityid:'er_dailyreimbursebill'}],"
                + "ai_dap_config:[{id:9505,billtype:'er_dailyreimbursebill'}],"
                + "ai_bill_voucher:[{id:9506,billtype:'er_dailyreimbursebill',billid:9503,voucherid:9507},{id:9516,billtype:'er_dailyreimbursebill',billid:9513,voucherid:9507}],"
                + "gl_voucher:[{id:9507,billno:'PZ-9507',bizdate:'" + today + "',bookeddate:'" + today + "'}]},"
                + "task:'UpdateVouchTask'}"));
        JSONArray relations = out.getJSONObject("saved").getJSONArray("rim_vouch_relation");
        // only the invoice accounted from last month on is updated; the one of 2020 is left
        assertEquals(2, relations.size());
        // Each saved relation must name voucher 9507 both by its billno and by its id, read as the
        // string '9507'.
        for (Object relation : relations) {
            assertEquals("PZ-9507", ((JSONObject) relation).getString("vouch_no"));
            assertEquals("9507", ((JSONObject) relation).getString("vouchid"));
        }
    }
}
