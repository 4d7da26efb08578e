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
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_check_result:[{id:9601,check_time:'2020-01-01 00:00:00'},{id:9602,check_time:'" + now + "'}],"
                + "rim_recognition_result:[{id:9603,create_time:'2020-01-01 00:00:00'},{id:9604,create_time:'" + now + "'}]},"
                + "task:'ClearJob'}"));
        JSONObject deleted = out.getJSONObject("deleted");
        assertEquals("[9601]", deleted.getJSONArray("rim_check_result").toJSONString());
        assertEquals("[9603]", deleted.getJSONArray("rim_recognition_result").toJSONString());
    }
}
