package kd.imc.rim.schedule.invoicehisdata;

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

class ClearJobTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void removesOnlyAgedTemporaryRows() throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_check_result:[{id:9601,check_time:'2020-01-01 00:00:00'},{id:9602,check_time:'" + now + "'}],"
                + "rim_recognition_result:[{id:9603,create_time:'2020-01-01 00:00:00'},{id:9604,create_time:'" + now + "'}]},"
                + "task:'ClearJob'}"));
        JSONObject deleted = out.getJSONObject("deleted");
        assertEquals("[9601]", deleted.getJSONArray("rim_check_result").toJSONString());
        assertEquals("[9603]", deleted.getJSONArray("rim_recognition_result").toJSONString());
    }

    /** The raw-SQL tables given in the request lose their aged rows: by date, and by status where the job says so. */
    @Test
    void removesAgedRowsOfTheSqlTables() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String now = day.format(new Date());
        String days35 = day.format(new Date(System.currentTimeMillis() - 35L * 24 * 3600 * 1000));
        JSONObject out = Launcher.runRequest(JSON.parseObject("{tables:{"
                + "t_rim_down_account:[{fcreatetime:'2020-01-01'},{fcreatetime:'" + now + "'}],"
                + "t_rim_leqi_purpose:[{fhandle_status:'1',fcreatetime:'2020-01-01'},{fhandle_status:'2',fcreatetime:'2020-01-01'}],"
                + "t_rim_select_account:[{fhandle_status:'3',fcreate_time:'" + days35 + "'},{fhandle_status:'1',fcreate_time:'" + days35 + "'}]},"
                + "steps:[{task:'ClearJob'},{sql:'select count(*) as n from t_rim_down_account'},"
                + "{sql:'select fhandle_status from t_rim_leqi_purpose'},{sql:'select fhandle_status from t_rim_select_account where fcreate_time < ?',"
                + "params:['" + now + "']}]}"));
        JSONArray steps = out.getJSONArray("steps");
        assertEquals("[{\"n\":1}]", steps.getJSONObject(1).getJSONArray("result").toJSONString());
        assertEquals("[{\"fhandle_status\":\"2\"}]", steps.getJSONObject(2).getJSONArray("result").toJSONString());
        assertEquals("[{\"fhandle_status\":\"3\"}]", steps.getJSONObject(3).getJSONArray("result").toJSONString());
    }
}
