/*
 * Opens the rim_progress_window form on rim_select_log rows through FormViewHost, waits until its
 * background task sets finishFlag in the page cache, then runs one progress tick and checks the
 * tip and percent actions. The Launcher request only seeds the store. PC9061 (6 total, 5
 * succeeded) and PC9062 (4 total, 2 succeeded) are in the batch list, which gives 10 invoices, 7
 * successes and 10 − 7 = 3 failures.
 */
package kd.imc.rim.formplugin.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormViewHost;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.DataStore;

class RimProcessPluginTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    @Test
    void progressEndsWithTheBatchTotalsOnceNoLogIsHandling() throws Exception {
        Launcher.runRequest(JSON.parseObject("{store:{rim_select_log:[{id:9061,batch_no:'PC9061',handle_status:'1',total_num:6,success_num:5},"
                + "{id:9062,batch_no:'PC9062',handle_status:'2',total_num:4,success_num:2},{id:9063,batch_no:'PC9063',handle_status:'3',total_num:9}]},steps:[]}"));
        // The handling status is 3, and only PC9063 has it; that batch lies outside batchNolist,
        // so no log of the listed batches is still handling.
        Map<String, Object> params = JSON.parseObject("{batchNolist:'[\"PC9061\",\"PC9062\"]',entityName:'rim_select_log',statusFieldName:'handle_status',"
                + "queryFields:'batch_no,handle_status',handlingStatusList:'[\"3\"]',filterFieldName:'batch_no',title:'Selecting'}");
        FormView view = FormViewHost.open("rim_progress_window", params);
        // the progress task runs on a pool thread and marks the end in the page cache
        for (int i = 0; i < 100 && !"1".equals(view.getPageCache().get("finishFlag")); i++) {
            Thread.sleep(50);
        }
        FormViewHost.progress(view, "rim_progressbarap");
        List<Map<String, Object>> actions = view.getActions();
        assertEquals("共10份发票勾选中...", actions.get(0).get("value"));
        // reduce((a, b) -> b) keeps the last sum_tip action, which is the end tip; the first
        // action is the earlier "selecting" tip.
        assertEquals("共10份发票勾选结束，勾选成功7份，勾选失败3份", actions.stream().filter(a -> "sum_tip".equals(a.get("key")))
                .reduce((a, b) -> b).get().get("value"));
        // The last current_progress action must be 100%.
        assertEquals("100%", actions.stream().filter(a -> "current_progress".equals(a.get("key"))).reduce((a, b) -> b).get().get("value"));
    }
}
