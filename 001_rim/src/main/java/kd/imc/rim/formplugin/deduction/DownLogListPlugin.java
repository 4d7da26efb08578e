/*
 * Drives the list page for download-log rows (entity rim_down_log): toolbar clicks pass a
 * permission check and then start batch download, retry or discard-task flows on the rows selected
 * in the billlistap list. Each flow re-queries the selected ids, drops rows whose status, tax
 * number or channel does not qualify, and either shows a summary or hands the rest to a service.
 * For download and retry, the qualifying rows are grouped by tax_no into JSON and written to the
 * page cache under deduct_tax_no and deduct_title before the service's operate() is called.
 * closedCallBack builds a new service for the same action id, so the hand-off between start and
 * callback does not go through the starting instance's fields. The page also opens
 * downloaded-account rows from a hyperlink, resets status after the reset_status operation and
 * rewrites aws_invoice_type list filters.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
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
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;

import org.apache.commons.collections.MapUtils;

public class DownLogListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(DownLogListPlugin.class);

    /**
     * Reads rim_deduction / batch_down_invoice_sync on each call, so a config change shows on the
     * next download. Only the exact string "1" selects the async title; null or any other value
     * gives the manual title.
     */
    private static final String TITLE() {
        String async = RimConfigUtils.getConfig("rim_deduction", "batch_down_invoice_sync");
        // =1 异步
        if ("1".equals(async)) {
            return ResManager.loadKDString("异步处理同步日志","DownLogListPlugin_4", "imc-rim-formplugin", new Object[]{});
        }
        return ResManager.loadKDString("手工处理同步日志","DownLogListPlugin_0", "imc-rim-formplugin", new Object[]{});
    }

    /**
     * Used both as the toolbar item key and as the permission operation key, so it must match the
     * item key defined on the page.
     */
    public static String DISCARD_TASK = "discard_task";

    /**
     * Toolbar item key for manual retry, also passed as the permission operation key.
     */
    private static String REAPPLY = "reapply";

    /**
     * gov_status codes that downLoadInvoice keeps; rows with a blank status are kept too. An
     * anonymous HashSet subclass is filled in an instance initializer, which is why it carries its
     * own serialVersionUID.
     */
    protected static final Set<String> ALLOW_DOWN_STATUS = new HashSet<String>(4){

        private static final long serialVersionUID = -2012333430055776732L;

        {
            add("2");//数据不全
            add("6");//下载处理中
            add("7");
            add("5");
        }
    };

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("down".equals(key)) {
            // 校验批量下载权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BATCH_DOWNLOAD,"down");
            // 发票下载
            downLoadInvoice();
        } else if ("export".equals(key)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export");
            // 导出
        } else if(DISCARD_TASK.equals(key)){
            // 作废任务
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DOWN_DISCARD_TASK, DISCARD_TASK);
            startDiscardTask();
        } else if(REAPPLY.equals(key)){
            // 重试
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DOWN_REAPPLY, REAPPLY);

            startReapply();

        }

    }

    /**
     * Retry flow: validates the selection, checks each row, records a tip for every rejected row
     * on the retry service, and sends the remaining rows through the page cache to
     * service.operate().
     */
    private void startReapply() {

        //已选择框
        BillList billList = this.getControl("billlistap");
        //获取选择行对象
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();

        //未选中数据提示
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择需要操作的数据","DownLogListPlugin_1", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }
        // The selection size is checked before any query, so 501 selected rows are rejected
        // outright while 500 proceed.
        if(selectCollection.size() > 500){
            getView().showTipNotification(
                    ResManager.loadKDString("单次最大允许的手工重试任务数量为500","SelectLogListPlugin_26", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }

        // Re-reads the rows by primary key so the checks use stored values rather than what the
        // list shows.
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log", "id,gov_status,tax_no,inout,batch_no", new QFilter[]{filter});
        if(ObjectUtils.isEmpty(initCollection)){
            getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在","SelectLogListPlugin_5", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }

        StringBuilder message = new StringBuilder();
        List<DynamicObject> successLogList = new ArrayList<>(initCollection.size());
        // Created before the loop so rejected rows can record their tips on it. Its action id
        // down_reapply_login is the one closedCallBack routes back to this service type.
        ReapplyDownLoginOperateService service = new ReapplyDownLoginOperateService("down_reapply_login", 0L, this);
        // Four checks run in a fixed order: blank tax number, status not in ALLOW_REAPPLY_TASK,
        // inout not in ALLOW_REAPPLY_INOUT_TYPE, and channel type not "4". The first failing check
        // appends one line to the message, stores a tip and skips the row, so a row that fails
        // several checks reports only the first.
        for (DynamicObject dynamicObject : initCollection) {
            String govStatus = dynamicObject.getString("gov_status");
            String taxNo = dynamicObject.getString("tax_no");
            String batchNo = dynamicObject.getString("batch_no");
            String inout = dynamicObject.getString("inout");
            if (StringUtils.isBlank(taxNo)) {
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号为空", "DownLogListPlugin_7", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);

                // 组装返回值
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                JSONArray jsonArray = new JSONArray(1);
                jsonArray.add(map);
                // The tip is keyed by the tax number even though it is blank here; the row itself
                // goes in as a one-element JSON array built from its fields.
                service.setCacheTip(taxNo, ResManager.loadKDString("税号为空", "DownLogListPlugin_14", "imc-rim-formplugin", new Object[]{}), jsonArray, 0);
                continue;
            }
            if(!InvoiceDownHelper.ALLOW_REAPPLY_TASK.contains(govStatus)){
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持失败类型的数据进行重试", "DownLogListPlugin_10", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);

                // 组装返回值
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                JSONArray jsonArray = new JSONArray(1);
                jsonArray.add(map);
                service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持失败类型的数据进行重试", "DownLogListPlugin_15", "imc-rim-formplugin", new Object[]{}), jsonArray, 0);

                continue;
            }

            if(!InvoiceDownHelper.ALLOW_REAPPLY_INOUT_TYPE.contains(inout)){
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，当前只支持进、销项全量；进项要素、数电文件、农产品下载",
                        "DownLogListPlugin_19", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);

                // 组装返回值
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                JSONArray jsonArray = new JSONArray(1);
                jsonArray.add(map);
                service.setCacheTip(taxNo, ResManager.loadKDString("当前只支持进、销项全量；进项要素、数电文件和农产品下载",
                        "DownLogListPlugin_18", "imc-rim-formplugin", new Object[]{}), jsonArray, 0);

                continue;
            }
            // Per the tip text, channel type "4" marks the new electronic platform channel. Only
            // rows on that channel are retried.
            String dkType = DeductionConstant.getDkType(taxNo);
            if (!"4".equals(dkType)) {
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号对应的收票通道非新电子平台，暂不支持重试操作", "DownLogListPlugin_12", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);

                // 组装返回值
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                JSONArray jsonArray = new JSONArray(1);
                jsonArray.add(map);
                service.setCacheTip(taxNo, ResManager.loadKDString("收票通道非新电子平台，暂不支持重试操作", "DownLogListPlugin_16", "imc-rim-formplugin", new Object[]{}), jsonArray, 0);

                continue;
            }
            // Only rows that pass all four checks reach this list. The tips and message lines
            // above cover the rest.
            successLogList.add(dynamicObject);
        }

        // When every row was rejected, the loop-login cache is cleared and the summary reports 0
        // successes out of the selected count, without calling operate().
        if(CollectionUtils.isEmpty(successLogList)){
            DeductionConstant.removeLoopLoginCache(this.getPageCache());
            String title = ResManager.loadKDString("手工重试", "DownLogListPlugin_11", "imc-rim-formplugin", new Object[]{});
            ViewUtil.showMessage(this, title, message.toString(), 0, selectCollection.size());
            return;
        }

        // 按照税号分组
        Map<String, List<DynamicObject>> groupMap = successLogList.stream().filter(s -> !kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy((s) -> s.getString("tax_no")));

        // 放到缓存
        JSONObject cacheJson = new JSONObject();
        for (Map.Entry<String,List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(values.size());
            for(DynamicObject value : values){
                list.add(DynamicObjectUtil.dynamicObjectToMap(value));
            }
            JSONObject data = new JSONObject();
            data.put("data", list);
            cacheJson.put(entry.getKey(), data);
        }
        // Both cache keys must be written before operate() runs, because the service is only
        // handed this page, not the data.
        this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        this.getPageCache().put("deduct_title", ResManager.loadKDString("手工重试", "DownLogListPlugin_13", "imc-rim-formplugin", new Object[]{}));

        service.operate();

    }

    /**
     * Discard flow: collects the task numbers of qualifying rows per tax number and keeps a
     * failure tip per batch number, then hands both maps to discardTask.
     */
    private void startDiscardTask() {
        //已选择框
        BillList billList = this.getControl("billlistap");
        //获取选择行对象
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();

        //未选中数据提示
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择需要操作的数据","DownLogListPlugin_1", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }
        // Same 500-row cap as retry, checked before querying.
        if(selectCollection.size() > 500){
            getView().showTipNotification(
                    ResManager.loadKDString("单次最大允许的作废任务数量为500","SelectLogListPlugin_19", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }

        StringBuilder message = new StringBuilder();
        Map<String, List<String>> param = new HashMap<>();
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // taskno is included here because the task number, not the batch number, is what gets
        // discarded.
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log", "id,gov_status,tax_no,inout,taskno,batch_no", new QFilter[]{filter});
        if(ObjectUtils.isEmpty(initCollection)){
            getView().showTipNotification(
                    ResManager.loadKDString("所选数据在数据库里不存在","SelectLogListPlugin_5", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }
        // Keyed by batch number, so two rejected rows with the same batch number keep only the
        // later tip.
        Map<String, String> failMap = new HashMap<>(initCollection.size());
        // Checks in order: blank task number, blank tax number, channel type not "4", and status
        // other than "6". The first failure records its tip and skips the row.
        for (DynamicObject dynamicObject : initCollection) {
            String govStatus = dynamicObject.getString("gov_status");
            String taskNo = dynamicObject.getString("taskno");
            String taxNo = dynamicObject.getString("tax_no");
            String batchNo = dynamicObject.getString("batch_no");
            if (StringUtils.isBlank(taskNo)) {
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，任务号为空", "DownLogListPlugin_6", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);
                failMap.put(batchNo, tip);
                continue;
            }
            if (StringUtils.isBlank(taxNo)) {
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号为空", "DownLogListPlugin_7", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);
                failMap.put(batchNo, tip);
                continue;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            if (!"4".equals(dkType)) {
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，税号对应的收票通道非新电子平台，暂不支持作废操作", "DownLogListPlugin_8", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);
                failMap.put(batchNo, tip);
                continue;
            }
            // Only status "6" can be discarded; per the tip text, that is the in-progress status.
            if(!"6".equals(govStatus)){
                String tip = String.format(ResManager.loadKDString("批次号：%1$s，非处理中的状态不支持作废", "DownLogListPlugin_9", "imc-rim-formplugin", new Object[]{}), batchNo);
                message.append(tip);
                message.append(ViewUtil.LINE_SEPARATOR);
                failMap.put(batchNo, tip);
                continue;
            }
            // Despite its name, the list holds taskno values. For example, rows (A,t1), (A,t2),
            // (B,t3) give {A:[t1,t2], B:[t3]}.
            List<String> batchNoList = param.getOrDefault(taxNo, new ArrayList<>());
            batchNoList.add(taskNo);
            param.put(taxNo, batchNoList);
        }

        // With nothing to discard, the failure map is cleared and only the summary is shown, with
        // 0 successes.
        if(MapUtils.isEmpty(param)){
            failMap.clear();
            String title = ResManager.loadKDString("作废任务", "SelectLogListPlugin_12", "imc-rim-formplugin", new Object[]{});
            ViewUtil.showMessage(this, title, message.toString(), 0,selectCollection.size());
            return;
        }
        discardTask(param, failMap);

    }

    /**
     * A null map is logged and ignored. Otherwise the service receives the
     * tax-number-to-task-numbers map, this page, the literal "2" and the failure tips.
     */
    private void discardTask(Map<String, List<String>> param, Map<String, String> failMap){
        if(param == null){
            logger.info("作废任务-参数为空");
            return;
        }
        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();

        newEtaxAsyncDeductSelectService.discardTask(param, this, "2", failMap);
    }

    // 下载发票
    private void downLoadInvoice() {
        // Unlike retry and discard, this flow has no cap on the number of selected rows.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();

        //未选中数据提示
        if (CollectionUtils.isEmpty(selectCollection)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择需要操作的数据","DownLogListPlugin_1", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection initCollection = QueryServiceHelper.query("rim_down_log","id,gov_status,tax_no,inout", new QFilter[]{filte});
        // Removes, through the iterator, rows whose status is set but not in ALLOW_DOWN_STATUS. A
        // blank status passes, so such rows reach the grouping step.
        Iterator<DynamicObject> iterator = initCollection.iterator();
        while(iterator.hasNext()){
            DynamicObject dynamicObject = iterator.next();
            String govStatus = dynamicObject.getString("gov_status");
            if(!kd.bos.orm.util.StringUtils.isEmpty(govStatus) && !ALLOW_DOWN_STATUS.contains(govStatus)){
                iterator.remove();
            }
        }
        // Reached both when the query returned nothing and when every row was filtered out; the
        // tip names the statuses that are accepted.
        if (CollectionUtils.isEmpty(initCollection)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择同步状态为'数据不全'或'进销项下载处理中'的数据","DownLogListPlugin_2", "imc-rim-formplugin", new Object[]{}),
                    2000);
            return;
        }

          // 按照税号分组
        Map<String, List<DynamicObject>> groupMap = initCollection.stream().filter(s -> !kd.bos.orm.util.StringUtils.isEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy((s) -> s.getString("tax_no")));

        // 放到缓存
        JSONObject cacheJson = new JSONObject();
        for (Map.Entry<String,List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            List<Map<String, Object>> list = new ArrayList<>(values.size());
            for(DynamicObject value : values){
                list.add(DynamicObjectUtil.dynamicObjectToMap(value));
            }
            JSONObject data = new JSONObject();
            data.put("data", list);
            cacheJson.put(entry.getKey(), data);
        }
        this.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        // The title depends on the async config read by TITLE().
        this.getPageCache().put("deduct_title", TITLE());
        // The action id deduct_login_down_invoice must match the one closedCallBack checks, so the
        // service's callback can be routed back.
        InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_down_invoice", 0L, this);
        service.operate();

    }

    /**
     * Replaces the default hyperlink behaviour: loads the clicked log's batch number, finds the
     * rim_down_account rows with that batch number and opens them in a new main tab, or shows a
     * tip when there are none.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Only batch_no is loaded; it links the log row to its downloaded account rows.
        DynamicObject logDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "rim_down_log", "batch_no");
        QFilter batchNoFilter = new QFilter("batch_no", "=", logDynamicObject.getString("batch_no"));
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "id", new QFilter[]{batchNoFilter});
        if(CollectionUtils.isEmpty(accountCollection)){
            getView().showTipNotification(
                    ResManager.loadKDString("该批次没有已下载的发票数据","DownLogListPlugin_3", "imc-rim-formplugin", new Object[]{}),
                    2000);
        }else{
            // Collects the account ids so the opened list is filtered to exactly these rows by id,
            // not by batch number.
            Object[] idList = accountCollection.stream().map((s) -> s.get("id")).toArray();
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_down_account_layout");
            // The opened list receives goupanddown = "1" as a custom parameter.
            showParameter.setCustomParam("goupanddown", "1");
            QFilter filter = new QFilter("id", "in", idList);
            listFilterParameter.setFilter(filter);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Each action id set when an operation started gets a new service instance from the factory,
     * which handles the returned event. Any other action id is ignored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        if ("deduct_login_down_invoice".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_down_invoice", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
        if ("down_reapply_login".equals(closedCallBackEvent.getActionId())) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("down_reapply_login", 0L, this);
            service.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * Only a non-null, successful result goes further. The empty-selection tip fires for any
     * successful operation key, before the key is checked.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if(afterDoOperationEventArgs.getOperationResult() == null){
            return;
        }
        // 操作成功时处理重置状态
        if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            BillList billList = this.getControl("billlistap");
            //获取选择行对象
            ListSelectedRowCollection selectCollection = billList.getSelectedRows();

            //未选中数据提示
            if (CollectionUtils.isEmpty(selectCollection)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择需要操作的数据","DownLogListPlugin_1", "imc-rim-formplugin", new Object[]{}),
                        2000);
                return;
            }
            // For reset_status, every selected row gets gov_status "6" and the current time as
            // modifytime, in one save.
            if ("reset_status".equals(operateKey)) {
                QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObject[] logs = BusinessDataServiceHelper.load("rim_down_log", "id,gov_status,modifytime",qFilter.toArray());
                for (DynamicObject log : logs) {
                    // "6" is a status that downLoadInvoice keeps and the only one startDiscardTask
                    // accepts, so reset rows can be downloaded or discarded again.
                    log.set("gov_status", "6");
                    log.set("modifytime", new Date());
                }
                SaveServiceHelper.save(logs);
                // The selection is cleared and the list refreshed so the new status shows and the
                // old selection is not reused.
                billList.clearSelection();
                billList.refresh();
                getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "DownLogListPlugin_5", "imc-rim-formplugin", new Object[]{}), 2000);
            }
        }
    }

    /***
     * 发票类型条件先将逗号过滤掉，只有单个值时转为like条件，多个条件之间用or连接
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // Collects every single-value invoice-type condition, or-ed together, plus the nested
        // conditions on other fields, and-ed on. The result is appended once at the end.
        QFilter qFilterAwsType = null;
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if(qFilter == null){
                continue;
            }
            // The value is cast to String and has its commas removed before
            // CommonUtils.getMultiValues splits it. Only a result with exactly one entry becomes a
            // like condition; any other result adds nothing.
            if ("aws_invoice_type".equals(qFilter.getProperty())) {
                String value = (String) qFilter.getValue();
                value = value.replace(",", "");
                List<String> multiValues = CommonUtils.getMultiValues(value);
                // 只有一张的时候使用like
                if (!CollectionUtils.isEmpty(multiValues) && multiValues.size() == 1) {
                    // The first like condition starts the combined filter and later ones are or-ed
                    // onto it. For example, single values X then Y give like X or like Y.
                    if (qFilterAwsType == null) {
                        qFilterAwsType = new QFilter("aws_invoice_type", "like", multiValues.get(0));
                    } else {
                        qFilterAwsType.or(new QFilter("aws_invoice_type", "like", multiValues.get(0)));
                    }
                }
                // 处理嵌套条件
                List<QFilter.QFilterNest> qFilterNestList = qFilter.getNests(true);
                if (!CollectionUtils.isEmpty(qFilterNestList)) {
                    for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                        QFilter filter1 = qFilterNest.getFilter();
                        // A nested invoice-type condition with an empty value is skipped.
                        // Otherwise it is treated like the outer one and or-ed into the combined
                        // filter.
                        if("aws_invoice_type".equals(filter1.getProperty())) {
                            value = (String) filter1.getValue();
                            if (kd.bos.orm.util.StringUtils.isEmpty(value)) {
                                continue;
                            }
                            value = value.replace(",", "");
                            multiValues = CommonUtils.getMultiValues(value);
                            // 只有一张的时候使用like
                            if (!CollectionUtils.isEmpty(multiValues) && multiValues.size() == 1) {
                                if (qFilterAwsType == null) {
                                    qFilterAwsType = new QFilter("aws_invoice_type", "like", multiValues.get(0));
                                } else {
                                    qFilterAwsType.or(new QFilter("aws_invoice_type", "like", multiValues.get(0)));
                                }
                            }
                            continue;
                        }
                        // Any nested condition on another field is and-ed onto the combined
                        // filter. When no like condition was created first, it becomes the
                        // combined filter itself.
                        if (qFilterAwsType == null) {
                            qFilterAwsType = filter1;
                        } else {
                            qFilterAwsType.and(filter1);
                        }
                    }
                }
                // The original invoice-type filter is always removed, whether or not it produced a
                // like condition; what survives lives only in the combined filter.
                iterator.remove();
            }

        }
        // Appended only when at least one condition was collected. Otherwise the invoice-type
        // filters are just removed.
        if(qFilterAwsType != null){
            qFilters.add(qFilterAwsType);
        }
    }

}
