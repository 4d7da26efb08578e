/*
 * Adds toolbar actions and a hyperlink handler to the list of deduction select-log records (entity
 * rim_select_log). Toolbar clicks check a permission item, validate the ticked rows and hand off
 * the work. Discard sends per-tax-number batch lists to NewEtaxAsyncDeductSelectService. Manual
 * retry and fetching async results first write per-tax-number row data into the page cache under
 * deduct_tax_no and deduct_title, then call operate on a service, and that service's closed
 * callbacks come back through closedCallBack by action ID. The get_select_result and reset_status
 * operations are handled only after they succeed, and afterBindData can fire get_select_result
 * once per page when the list is opened with rim_latest_task_status set to "1".
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 抵扣勾选记录列表插件
 */
public class SelectLogListPlugin extends LicenseListPlugin {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(SelectLogListPlugin.class);

    /**
     * 作废任务 ID
     */
    public static String DISCARD_TASK = "discard_task";

    /**
     * Toolbar item key for manual retry, also passed to checkPermissionNew as the permission key,
     * the same way DISCARD_TASK is.
     */
    private static String REAPPLY = "reapply";
    /**
     * 允许操作作废的勾选类型
     */
    private static Set<String> allow_abandon = Sets.newHashSet("2", "7", "8");


    /**
     * 注册事件监听
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Adds nothing beyond the parent's registration.
        super.registerListener(e);
    }

    /**
     *  获取勾选异步请求结果
     */
    public void getSelectResult() {
        // Works on the rows ticked in the billlistap list control; with none ticked, a two-second
        // tip is shown and nothing is queried.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin")
                    , 2000);
            return ;
        }
        // Only ticked ids whose handle_status is "3" or "2" are loaded (processing or failed, per
        // the tip below). Rows in other states are dropped without a message, unless none remain,
        // in which case the tip is shown instead.
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        List<String> status = Lists.newArrayList();
        status.add("3");
        status.add("2");
        QFilter handleStatusFilter = new QFilter("handle_status", "in", status);
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "tax_no,id, select_type", new QFilter[]{idFilter, handleStatusFilter});
        if (!ObjectUtils.isEmpty(logs)) {
            JSONObject cacheJson = new JSONObject();
            // Rows with a blank tax_no are dropped, the rest are grouped by tax number, and each
            // row becomes a map of tax_no, id and select_type. Example: logs r1 and r2 with tax A
            // and r3 with tax B give {"A":{"data":[r1,r2]},"B":{"data":[r3]}}.
            Map<String, List<DynamicObject>> groupMap = logs.stream().filter(s -> !StringUtils.isEmpty(s.getString("tax_no")))
                    .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                List<DynamicObject> values = entry.getValue();
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                for (DynamicObject value : values) {
                    list.add(DynamicObjectUtil.dynamicObjectToMap(value));
                }
                JSONObject data = new JSONObject();
                data.put("data",list);
                cacheJson.put(entry.getKey(), data);
            }
            // Both cache keys are written before the service is created and run, so they are
            // already in the page cache that the service can reach through this plugin.
            this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            this.getPageCache().put("deduct_title", ResManager
                    .loadKDString("获取异步请求结果", "SelectLogListPlugin_1","imc-rim-formplugin"));
            // The action key used here is the same one matched in closedCallBack when the
            // service's page closes.
            InvoiceOperateService service = InvoiceOperateFactory.
                    newInstance("deduct_login_get_async_result", 0L, this);
            service.operate();
        }else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择处理状态为'处理中或失败'的数据", "SelectLogListPlugin_2","imc-rim-formplugin")
                    , 2000);
        }
    }

    /**
     * 勾选数据列表超链接
     * @param args 超链接事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //禁用原事件
        args.setCancel(true);
        // Uses the row whose link was clicked, not the ticked rows, and loads only its batch_no.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        //勾选数据单据id
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject logDynamicObject =
                BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_select_log", "batch_no");
        // Account records are linked to the log through the batch number, not through the log id,
        // so every rim_select_account row sharing that batch is collected.
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection =
                QueryServiceHelper.query("rim_select_account", "id", new QFilter[]{batchNoFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("该批次没有关联台账数据", "SelectLogListPlugin_3","imc-rim-formplugin")
                    , 2000);
        } else {
            List<Object> idList = accountCollection.stream().map(s -> s.get("id"))
                    .collect(Collectors.toList());
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // Opens the generic bos_list form with the rim_select_account_layout template,
            // restricted to the collected account ids, passing custom parameter goupanddown=1 and
            // showing it in a new main tab.
            showParameter.setFormId("bos_list");
            // 页面模板ID
            showParameter.setBillFormId("rim_select_account_layout");
            QFilter filter = new QFilter("id", "in", idList);
            listFilterParameter.setFilter(filter);
            // 设置打开页面类型
            showParameter.setCustomParam("goupanddown", "1");
            // 添加过滤条件
            showParameter.setListFilterParameter(listFilterParameter);
            // 在新的标签打开页面
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 打开单据列表页面
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 子页面关闭回调
     * @param closedCallBackEvent  关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Each action ID is routed to a new service instance from the factory, built with the same
        // key used when the action was started, and the close event is passed to it; IDs matching
        // neither branch are ignored.
        if ("deduct_login_get_async_result".equals(closedCallBackEvent.getActionId())) {
            //获取异步请求结果
            InvoiceOperateService service = InvoiceOperateFactory.
                    newInstance("deduct_login_get_async_result", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
        // Matches the action key that startReapply gives ReapplySelectLoginOperateService.
        if ("select_reapply_login".equals(closedCallBackEvent.getActionId())) {
            //手工重试
            InvoiceOperateService service = InvoiceOperateFactory.
                    newInstance("select_reapply_login", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }

    }

    /**
     * 开始作废所选的勾选任务
     */
    public void startAbandonTask() {
        // Discards the ticked select tasks, so an empty selection stops here with a tip.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据",
                    "SelectLogListPlugin_0", "imc-rim-formplugin"), 2000);
            return ;
        }
        // The 500-row cap is checked before any query, so 501 ticked rows are rejected outright.
        if (selectCollection.size() > 500) {
            this.getView().showTipNotification(ResManager.loadKDString("单次最大允许的作废任务数量为500",
                    "SelectLogListPlugin_19", "imc-rim-formplugin"), 2000);
            return ;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        StringBuilder message = new StringBuilder();
        // All selected logs are loaded whatever their status. Each row then goes through the
        // checks below in order, and the first failing check appends a message line, records the
        // reason in failMap under the batch number, and skips the row.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log",
                "id, batch_no, tax_no, handle_status, select_type", new QFilter[] {idFilter});
        if (!ObjectUtils.isEmpty(logs)) {
            // taxNo ->批次号的集合映射
            Map<String, List<String>> param = new HashMap<>();
            // 收集失败的结果 (批次号 -> 失败原因)
            Map<String, String> failMap = new HashMap<>(logs.size());
            for (DynamicObject log : logs) {
                String taxNo = log.getString("tax_no");
                String batchNo = log.getString("batch_no");
                String handleStatus = log.getString("handle_status");
                String selectType = log.getString("select_type");
                if (StringUtils.isBlank(batchNo)) {
                    String tip = ResManager.loadKDString(
                            "批次号为空", "SelectLogListPlugin_9", "imc-rim-formplugin");
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，税号为空", "SelectLogListPlugin_7", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // The channel type is derived from the tax number, and only "4" passes here (the
                // new electronic platform, per the message). Retry also accepts "5".
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!"4".equals(dkType)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，税号对应的收票通道非新电子平台，暂不支持作废操作", "SelectLogListPlugin_8", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // Only batches still processing ("3") may be discarded.
                if (!"3".equals(handleStatus)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，非处理中的状态不支持作废", "SelectLogListPlugin_10", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // Select types outside allow_abandon ("2", "7", "8") are rejected with the message
                // naming the supported businesses.
                if (!allow_abandon.contains(selectType)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，当前只支持异步勾选、入账、农产品处理业务进行作废操作",
                            "SelectLogListPlugin_11", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    failMap.put(batchNo, tip);
                    continue;
                }
                // Passing rows collect by tax number. Example: batches B1 and B2 under tax T1 and
                // B3 under T2 give {T1:[B1,B2], T2:[B3]}.
                List<String> batchNoList = param.getOrDefault(taxNo, new ArrayList<>());
                batchNoList.add(batchNo);
                param.put(taxNo, batchNoList);
            }
            // When no row passes, the discard service is never called. The collected messages are
            // shown under the "discard task" title, with 0 and the ticked-row count passed to
            // showMessage.
            if (MapUtils.isEmpty(param)) {
                failMap.clear();
                String title = ResManager.loadKDString("作废任务", "SelectLogListPlugin_12", "imc-rim-formplugin");
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            // Reached only when at least one batch passed. The failures gathered so far go along
            // with the per-tax-number batch lists.
            discardTask(param, failMap);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在", "SelectLogListPlugin_5",
                            "imc-rim-formplugin"), 2000);
        }
    }

    /**
     * Logs and returns on a null map. Otherwise calls the discard service with this plugin, the
     * fixed argument "1" and the failure map.
     */
    private void discardTask(Map<String, List<String>> param, Map<String, String> failMap) {
        if (param == null) {
            logger.info("作废任务-参数为空");
            return;
        }
        //调用作废接口
        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
        // The "1" argument is passed through unchanged; its meaning lives inside the service.
        newEtaxAsyncDeductSelectService.discardTask(param, this, "1", failMap);
    }


    /**
     * Handles the two toolbar items DISCARD_TASK and REAPPLY, each checking its own permission
     * item on rim_select_log before starting its work. Any other key does nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (DISCARD_TASK.equals(key)) {
            // 校验作废任务权限
            PermissionUtils.checkPermissionNew("rim_select_log", this, RimPermItemEnum.ITEM_SELECT_DISCARD_TASK, DISCARD_TASK);
            //批量作废任务
            this.startAbandonTask();
        } else if (REAPPLY.equals(key)) {
            PermissionUtils.checkPermissionNew("rim_select_log", this, RimPermItemEnum.ITEM_SELECT_REAPPLY, REAPPLY);
            startReapply();
        }
    }

    /**
     * 勾选数据重试，并显示结果
     */
    private void startReapply() {
        // 抵扣勾选记录
        BillList billList = (BillList) this.getControl("billlistap");
        // Manual retry starts from the ticked rows, with the same empty-selection tip as the other
        // actions.
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择需要操作的数据", "DownLogListPlugin_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // Same 500-row cap as discarding, checked before the query.
        if (selectCollection.size() > 500) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "单次最大允许的手工重试任务数量为500", "SelectLogListPlugin_26", "imc-rim-formplugin"), 2000);
            return;
        }
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // More fields are loaded than the checks read, because the whole row is turned into a map
        // both for rejection tips and for the cached data of rows that pass.
        DynamicObjectCollection selectLogCollection = QueryServiceHelper.query("rim_select_log",
                "id,batch_no,tax_no,select_type,operate_type,handle_status,fail_num,bill_type, org",
                new QFilter[]{filter});
        // The service is created before the loop so that each rejected row can be recorded on it
        // through setCacheTip, and the same instance later runs operate.
        if (!ObjectUtils.isEmpty(selectLogCollection)) {
            StringBuilder message = new StringBuilder();
            // 通过校验、可进行重试的记录
            List<DynamicObject> successLogList = new ArrayList<>(selectLogCollection.size());
            // 收集校验失败的提示信息
            ReapplySelectLoginOperateService service =
                    new ReapplySelectLoginOperateService("select_reapply_login", 0L, this);
            // 税号为空 | 非失败状态 | 勾选类型不支持 | 失败份数不大于0 | 收票通道不支持 的记录不重试
            for (DynamicObject dynamicObject : selectLogCollection) {

                // The checks run in this order: blank tax number, status not failed, unsupported
                // select type, fail_num not above zero, unsupported channel. The first failure
                // decides the tip. Example: a failed row with fail_num 0 on an unsupported channel
                // is reported for its fail count.
                String taxNo = dynamicObject.getString("tax_no");
                String batchNo = dynamicObject.getString("batch_no");
                String handleStatus = dynamicObject.getString("handle_status");
                String selectType = dynamicObject.getString("select_type");
                int failNum = dynamicObject.getInt("fail_num");
                // Each rejection adds a message line and calls setCacheTip with the tax number, a
                // short reason, a one-row JSON array of that record and 0.
                if (StringUtils.isBlank(taxNo)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，税号为空", "DownLogListPlugin_7", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("税号为空", "DownLogListPlugin_14", "imc-rim-formplugin"),
                            jsonArray, 0);
                    continue;
                }
                // Only failed records ("2") may be retried, while discarding requires processing
                // records.
                if (!"2".equals(handleStatus)) {
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，当前只支持失败类型的数据进行重试", "DownLogListPlugin_10", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持失败类型的数据进行重试", "DownLogListPlugin_15", "imc-rim-formplugin")
                            , jsonArray, 0);
                    continue;
                }

                // Allowed select types come from InvoiceDownHelper.ALLOW_REAPPLY_SELECT_TYPE, a
                // different set from allow_abandon.
                if (!InvoiceDownHelper.ALLOW_REAPPLY_SELECT_TYPE.contains(selectType)) {
                    //只支持勾选、入账业务进行手工重试
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，当前只支持勾选、入账业务进行手工重试", "SelectLogListPlugin_27", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo,
                            ResManager.loadKDString("当前只支持勾选、入账业务进行手工重试", "SelectLogListPlugin_28", "imc-rim-formplugin")
                            , jsonArray, 0);
                    continue;
                }
                // A failed batch with fail_num 0 or below has nothing to retry, so it is rejected
                // here.
                if (failNum <= 0) {
                    //只支持失败份数大于0的任务进行手工重试
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，只支持失败份数>0的任务进行手工重试", "SelectLogListPlugin_29", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("只支持失败份数>0的任务进行手工重试", "SelectLogListPlugin_30",
                            "imc-rim-formplugin"), jsonArray, 0);
                    continue;
                }
                // The channel is looked up last, so only rows that passed the other checks reach
                // it. Both "4" and "5" are accepted, the two channels the message names.
                String dkType = DeductionConstant.getDkType(taxNo);
                if (!"4".equals(dkType) && !"5".equals(dkType)) {
                    //收票通道只有乐企和新电子税务平台支持重试操作
                    String tip = String.format(ResManager.loadKDString(
                            "批次号：%1$s，收票通道只有乐企和新电子税务平台支持重试操作", "SelectLogListPlugin_31", "imc-rim-formplugin"), batchNo);
                    message.append(tip).append(ViewUtil.LINE_SEPARATOR);
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    JSONArray jsonArray = new JSONArray(1);
                    jsonArray.add(map);
                    service.setCacheTip(taxNo, ResManager.loadKDString("收票通道只有乐企和新电子税务平台支持重试操作", "SelectLogListPlugin_32",
                            "imc-rim-formplugin"), jsonArray, 0);
                    continue;
                }
                successLogList.add(dynamicObject);
            }
            // With no passing rows, the loop-login data is removed from the page cache through
            // DeductionConstant, the summary is shown under the retry title, and operate is not
            // called.
            if (CollectionUtils.isEmpty(successLogList)) {
                DeductionConstant.removeLoopLoginCache(this.getPageCache());
                String title = ResManager.loadKDString("手工重试", "DownLogListPlugin_11", "imc-rim-formplugin");
                ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
                return;
            }
            // Builds the same per-tax-number structure as getSelectResult. Every tax number is
            // already non-blank here because of the first check.
            Map<String, List<DynamicObject>> groupMap = successLogList.stream()
                    .filter(s -> !kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no")))
                    .collect(Collectors.groupingBy(s -> s.getString("tax_no")));
            JSONObject cacheJson = new JSONObject();
            for (Map.Entry<String, List<DynamicObject>> entry : groupMap.entrySet()) {
                List<DynamicObject> values = entry.getValue();
                List<Map<String, Object>> list = new ArrayList<>(values.size());
                for (DynamicObject value : values) {
                    list.add(DynamicObjectUtil.dynamicObjectToMap(value));
                }
                JSONObject data = new JSONObject();
                data.put("data", list);
                cacheJson.put(entry.getKey(), data);
            }
            // The cache keys are filled before operate, as in getSelectResult. The retry title
            // replaces any earlier deduct_title value.
            this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            this.getPageCache().put("deduct_title", ResManager.loadKDString("手工重试", "DownLogListPlugin_13",
                    "imc-rim-formplugin"));

            // Runs only for the rows that passed; rejected rows were only recorded through
            // setCacheTip.
            service.operate();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在", "SelectLogListPlugin_5", "imc-rim-formplugin"), 2000);
        }
    }

    /**
     * Called after list operations. A result that exists and reports failure stops here, while a
     * null result lets the handling go on.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // Each operation key maps to one method; other keys are ignored.
        if ("get_select_result".equals(operateKey)) {
            this.getSelectResult();
        } else if ("reset_status".equals(operateKey)) {
            this.resetStatus();
        }
    }

    /**
     * 重置处理状态为处理中
     */
    private void resetStatus() {
        // Resets the ticked logs to processing, stopping with a tip when nothing is ticked.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择需要操作的数据", "SelectLogListPlugin_0", "imc-rim-formplugin")
                    , 2000);
            return ;
        }
        QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // Full entities are loaded through BusinessDataServiceHelper because they are changed and
        // saved. No status check is made, so any selected log, whatever its state, becomes "3".
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log",
                "id,handle_status,update_time", new QFilter[]{idFilter});
        // When none of the ids are found, nothing is saved and no message is shown.
        if (!ObjectUtils.isEmpty(logs)) {
            for (DynamicObject log : logs) {
                log.set("handle_status", "3");
                // Each reset also stamps update_time with the current time.
                log.set("update_time", new Date());
            }
            // All logs are saved in one call. The selection is then cleared and the list
            // refreshed, so the new status shows and no stale ticks remain.
            SaveServiceHelper.save(logs);
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("重置状态操作成功", "SelectLogListPlugin_4", "imc-rim-formplugin")
                    , 2000);
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after each data binding. The page-cache flag makes the automatic trigger below
        // happen at most once per page.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Once the flag is "true", later bindings, such as the refresh after a status reset,
        // return here.
        String flag = this.getPageCache().get("flag");
        if (Boolean.TRUE.toString().equals(flag)) {
            return;
        }
        // The automatic trigger happens only when the page was opened with custom parameter
        // rim_latest_task_status equal to "1".
        if (customParams != null && "1".equals(customParams.get("rim_latest_task_status"))) {
            Toolbar bar = this.getView().getControl("toolbarap");
            // The toolbar listener is attached, the flag is stored before the click so a re-bind
            // cannot repeat it, and then a click on get_select_result is simulated. That is the
            // operation key afterDoOperation routes to getSelectResult.
            bar.addItemClickListener(this);
            this.addItemClickListeners("toolbarap");
            this.getPageCache().put("flag", Boolean.TRUE.toString());
            bar.itemClick("get_select_result", "get_select_result");
        }
    }
}
