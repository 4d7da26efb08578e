/*
 * Checks that ClearJob removes aged rows and keeps recent ones. The first test covers check and
 * recognition results. The second covers tables the job cleans by SQL, and a following SQL step
 * counts what remains. The response's deleted object lists the removed ids for each entity.
 */
package kd.imc.rim.schedule.invoicehisdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class ClearJobTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void removesOnlyAgedTemporaryRows() throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Each table gets one row stamped at a long-past date and one stamped now; only the old
        // row may go.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_check_result:[{id:9601,check_time:'2020-01-01 00:00:00'},{id:9602,check_time:'" + now + "'}],"
                + "rim_recognition_result:[{id:9603,create_time:'2020-01-01 00:00:00'},{id:9604,create_time:'" + now + "'}]},"
                + "task:'ClearJob'}"));
        JSONObject deleted = out.getJSONObject("deleted");
        assertEquals("[9601]", deleted.getJSONArray("rim_check_result").toJSONString());
        assertEquals("[9603]", deleted.getJSONArray("rim_recognition_result").toJSONString());
    }

    /** The stored rows of the tables that the job cleans by SQL lose their aged rows: by date, and by status where the job says so. */
    @Test
    void removesAgedRowsOfTheSqlTables() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String now = day.format(new Date());
        // 35 days back: of the two ledger rows this old, the one with handle_status '1' is removed
        // and the one with '3' is kept.
        String days35 = day.format(new Date(System.currentTimeMillis() - 35L * 24 * 3600 * 1000));
        // Both purpose rows are old, so status alone decides: '1' is removed and '2' stays.
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_down_account:[{id:9651,createtime:'2020-01-01'},{id:9652,createtime:'" + now + "'}],"
                + "rim_leqi_purpose:[{id:9653,handle_status:'1',createtime:'2020-01-01'},{id:9654,handle_status:'2',createtime:'2020-01-01'}],"
                + "rim_select_account:[{id:9655,handle_status:'3',create_time:'" + days35 + "'},{id:9656,handle_status:'1',create_time:'" + days35 + "'}]},"
                + "steps:[{task:'ClearJob'},{sql:'select count(*) as n from t_rim_down_account'}]}"));
        // The sql step runs after the job against t_rim_down_account and sees one row left,
        // showing the delete reached the table itself.
        assertEquals("[{\"n\":1}]", out.getJSONArray("steps").getJSONObject(1).getJSONArray("result").toJSONString());
        JSONObject deleted = out.getJSONObject("deleted");
        assertEquals("[9651]", deleted.getJSONArray("rim_down_account").toJSONString());
        assertEquals("[9653]", deleted.getJSONArray("rim_leqi_purpose").toJSONString());
        assertEquals("[9656]", deleted.getJSONArray("rim_select_account").toJSONString());
    }
}
