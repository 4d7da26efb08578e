/*
 * Handles the close of the progress window opened from the invoice list. When the window returns a
 * JSONObject whose viewLog is "1" and whose batchNolist is not empty, it opens a bos_list page of
 * rim_select_log_layout2 in a new main tab, filtered to those batch numbers. It then clears the
 * selection and reloads the billlistap list whenever that control exists.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 处理进度窗口(rim_progress_window)关闭：选择查看日志时打开这些批次的税局用票操作日志，否则刷新列表
 */
public class RimProgressOperateService extends InvoiceOperateService {

    public RimProgressOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null or non-JSONObject return value, or any viewLog other than "1", skips straight to
        // the list reload.
        if (returnData instanceof JSONObject && "1".equals(((JSONObject) returnData).getString("viewLog"))) {
            JSONArray batchNoList = ((JSONObject) returnData).getJSONArray("batchNolist");
            if (batchNoList != null && !batchNoList.isEmpty()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.setBillFormId("rim_select_log_layout2");
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // The batch numbers go into a single "in" filter, so the log page lists only rows
                // of the batches the window returned.
                listFilterParameter.setFilter(new QFilter("batch_no", "in", batchNoList));
                showParameter.setListFilterParameter(listFilterParameter);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                plugin.getView().showForm(showParameter);
            }
        }
        // The tasks shown in the window may have changed the rows, so the list is reloaded.
        BillList billlist = plugin.getControl("billlistap");
        if (billlist != null) {
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
