/*
 * Checks that InvoiceImageNotifyUnlockTask resends image-notify logs whose detail holds an
 * 'unlock' error. Only the log created within the last thirty days is resent. The log from a
 * long-past date is left out of the saved rows.
 */
package kd.imc.rim.schedule.expense;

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

class InvoiceImageNotifyUnlockTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void resendsLogsThatFoundTheLockTaken() throws Exception {
        // The time of day is fixed at one second past midnight, so the log falls inside the window
        // on whatever day the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd 00:00:01").format(new Date());
        String json = "{fexpenseId:'E9401',expense_type:'er_dailyreimbursebill',fscanBillNo:'C1'}";
        JSONObject request = JSON.parseObject("{store:{rim_image_notify_log:[{id:9401,expense_id:'E9401',expense_type:'er_dailyreimbursebill',"
                + "createdate:'" + today + "',rim_notify_log_detail:[{id:9402,error_info:'unlock'}]},"
                + "{id:9403,expense_id:'E9403',expense_type:'er_dailyreimbursebill',createdate:'2020-01-01 00:00:00',"
                + "rim_notify_log_detail:[{id:9404,error_info:'unlock'}]}]},task:'InvoiceImageNotifyUnlockTask'}");
        // Only the recent log gets the json payload naming its expense, type and scan bill; it is
        // added after parsing, so it needs no escaping inside the request literal.
        request.getJSONObject("store").getJSONArray("rim_image_notify_log").getJSONObject(0).put("json", json);
        JSONArray saved = Launcher.runRequest(request).getJSONObject("saved").getJSONArray("rim_image_notify_log");
        // only the log of the last thirty days is sent again; with no image system the unlock row gives way to that error
        assertEquals(1, saved.size());
        JSONArray details = saved.getJSONObject(0).getJSONArray("rim_notify_log_detail");
        assertEquals(1, details.size());
        // The single detail row now holds the image-system error in place of 'unlock'.
        assertEquals("未启用FPY影像系统", details.getJSONObject(0).getString("error_info"));
    }
}
