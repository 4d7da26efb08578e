/*
 * Opens the latest task status of an invoice from a hyperlink in the invoice list, and then opens
 * whatever list the user picks in that dialog. `operate` resolves the selected invoice to its
 * serial number and finds the matching `rim_select_account` records, keeping only those whose
 * deduction purpose is in the code set for `type`. It passes their ids to the modal
 * `rim_latest_task_status` form. When that form closes, `closedCallBack` reads the returned form
 * id, log id and batch number. It then opens the matching list in a new main tab, pre-filtered
 * where it can.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

public class AsyncStatusHyperLinkService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(AsyncStatusHyperLinkService.class);

    /**
     * `type` has two jobs: `initPurposeList` uses it to pick the deduction-purpose codes, and
     * `operate` passes it as the close-callback action id.
     */
    public AsyncStatusHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }


    /**
     * 打开发票最近一次任务状态窗口
     *
     * @param listSelectedRow 选中的发票行
     */


    @Override
    public void operate(ListSelectedRow listSelectedRow) {

        // The cast assumes the list's primary key is a `Long`; any other key type throws
        // `ClassCastException` here.
        Long mainId = (Long) listSelectedRow.getPrimaryKeyValue();
        QFilter idFilter = new QFilter("id", "=", mainId);
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no", idFilter.toArray());
        if (null == mainInvoice) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // The serial number, not the invoice id, links the invoice to its `rim_select_account`
        // records, so every record with the same `serial_no` is considered.
        String serialNo = mainInvoice.getString("serial_no");

        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        ArrayList<String> list = new ArrayList<>();
        // The list is filled in place. For a `type` other than the three handled in
        // `initPurposeList`, it stays empty and the purpose filter gets an empty set.
        initPurposeList(list);

        QFilter purposeFilter = new QFilter("deduction_purpose", "in", list);
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_select_account", "id", new QFilter[]{qFilter, purposeFilter});

        if (CollectionUtils.isEmpty(accountCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未查到该发票在星瀚的税局用票台账", "AsyncStatusHyperLinkService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        // Ids that `DynamicObjectUtil` turns into 0 are dropped. The rest are sent as strings, so
        // a query that returns only zero ids reaches the same tip as an empty result.
        List<String> idList = accountCollection.stream().filter(dynamicObject -> DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("id")) != 0).
                map(dynamicObject -> String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("id")))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(idList)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未查到该发票在星瀚的税局用票台账", "AsyncStatusHyperLinkService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_latest_task_status");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        HashMap<String, Object> map = new HashMap<>();
        map.put("idList", idList);
        showParameter.setCustomParams(map);
        // The callback's action id is `type`, but `closedCallBack` in this class does not check
        // it. It acts on any non-null return data.
        showParameter.setCloseCallBack(new CloseCallBack(this.plugin, this.type));

        this.plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (returnDataObj == null) {
            return;
        }
        // The returned data is expected to be a string map with `formId`, `logId` and, for the
        // account layout, `batchNo`. A formId matching neither branch opens that list unfiltered.
        Map<String, String> returnData = (Map<String, String>) returnDataObj;
        String formId = returnData.get("formId");
        String selectLogId = returnData.get("logId");
        ListShowParameter showParameter = new ListShowParameter();
        //1、设置列表模式
        showParameter.setFormId("bos_list");
        //2、设置业务对象id
        showParameter.setBillFormId(formId);
        //3、设置过滤条件
        if ("rim_select_log_layout2".equals(formId)) {
            if (StringUtils.isNotEmpty(selectLogId)) {
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // `logId` must be numeric. `Long.valueOf` throws `NumberFormatException`
                // otherwise, and it is used both to filter the list and to pre-select the row.
                QFilter idFilter = new QFilter("id", "=", Long.valueOf(selectLogId));
                listFilterParameter.setFilter(idFilter);
                showParameter.setListFilterParameter(listFilterParameter);
                showParameter.setSelectedRow(Long.valueOf(selectLogId));
                LOGGER.info("发票最近一次任务的状态跳转税局用票操作日志列表,当前自动选择行pkid：{}", selectLogId);
            }
            showParameter.setCustomParam("rim_latest_task_status", "1");
        } else if ("rim_select_account_layout".equals(formId)) {
            // An empty `batchNo` leaves the account list without a filter instead of returning
            // early.
            String batchNo = returnData.get("batchNo");
            if (StringUtils.isNotEmpty(batchNo)) {
                QFilter qFilter = new QFilter("batch_no", "=", batchNo);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(qFilter);
                showParameter.setListFilterParameter(listFilterParameter);
            }
        }
        //4、设置上下切换的定制参数
        showParameter.setCustomParam("goupanddown", "1");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.plugin.getView().showForm(showParameter);
    }

    /**
     * Each code set is chosen by exact match on `type`. For example, `agric_handle_status` yields
     * the five codes 13 through 17, and `tax_recorded_status` yields 02, 03 and 06.
     */
    private void initPurposeList(List<String> list) {
        if ("tax_recorded_status".equals(this.type)) {
            list.add("02");
            list.add("03");
            list.add("06");
        } else if ("authenticate_flag".equals(this.type)) {
            list.add("1");
            list.add("-1");
            list.add("2");
            list.add("-2");
            list.add("4");
            list.add("-4");
            list.add("5");
            list.add("-5");
        } else if ("agric_handle_status".equals(this.type)) {
            list.add("13");
            list.add("14");
            list.add("15");
            list.add("16");
            list.add("17");
        }
    }
}
