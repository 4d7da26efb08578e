package kd.imc.rim.schedule.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.DataStore;

class AutoRecordedTaskTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void fillsAnEmptyConfigWithTheAuthorisedOrgs() throws Exception {
        JSONObject out = Launcher.runRequest(JSON.parseObject("{store:{"
                + "rim_auto_recorded_task:[{id:9701,enable:true,number:'AR1'},{id:9705,enable:false,number:'AR2'}],"
                + "bdm_invoice_permission:[{id:9704,servergroup:'1',authstate:'1',orginfo:{id:9703,name:'Org'},"
                + "epinfo:{id:9702,name:'Ent',number:'91320000AR9701'}},"
                + "{id:9706,servergroup:'1',authstate:'0',orginfo:{id:9707},epinfo:{id:9708,number:'91320000AR9708'}}]},"
                + "task:'AutoRecordedTask'}"));
        JSONObject config = out.getJSONObject("saved").getJSONArray("rim_auto_recorded_task").getJSONObject(0);
        assertEquals(9701, config.getIntValue("id"));
        assertEquals(9703L, config.getLongValue("createorg"));
        JSONObject org = config.getJSONArray("userorg").getJSONObject(0);
        assertEquals(1, config.getJSONArray("userorg").size());
        assertEquals(9703L, org.getJSONObject("taxpayer_org").getLongValue("id"));
        assertEquals("91320000AR9701", org.getString("taxpayer_tax_no"));
    }
}
