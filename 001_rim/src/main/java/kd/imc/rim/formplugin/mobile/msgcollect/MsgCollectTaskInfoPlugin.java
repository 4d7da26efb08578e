/*
 * Backs a mobile form that lists text-message invoice collection tasks in three card entries:
 * running, finished and failed. On creation it caches the caller's openId and fills all three
 * entries from the remote "msg_task_list" call. Each finished invoice is saved locally before it
 * is shown, so its row carries the saved id and serial number. Selecting finished rows updates a
 * count label and a total label, and confirm_add hands the selected ids, amounts, currencies and
 * attachment ids to an index page. A failed task opens a modal window, and closing that window
 * reloads the running and failed lists.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.lang.StringUtils;

/**
 * 短信抓票-任务列表插件
 */
public class MsgCollectTaskInfoPlugin extends AbstractFormPlugin
        implements RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener {
    /**
     * Records the raw task arrays returned by the remote call and the ids handed back to the index
     * page.
     */
    private static Log LOGGER = LogFactory.getLog(MsgCollectTaskInfoPlugin.class);

    /**
     * 进行中实体
     */
    private static final String RUNNINGENTITY = "runningentity";

    /**
     * 已完成实体
     */
    private static final String FINISHENTITY = "finishentity";

    /**
     * 失败实体
     */
    private static final String FAILENTITY = "failentity";
    /**
     * 勾选事件点击
     */
    public final static String CHOOSECARD = "single_choose";
    /**
     * 确认添加事件点击
     */
    public final static String CONFIRM_ADD = "confirm_add";

    /**
     * Row click, pull refresh and data bind listeners are attached only to the finished entry, so
     * entryRowClick, pullRefesh and entryGridBindData always act on FINISHENTITY rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取单据体
        CardEntry cardEntry = getView().getControl(FINISHENTITY);
        // 行点击事件
        cardEntry.addRowClickListener(this);
        // A pull-down on this entry calls pullRefesh, which reloads all three lists.
        cardEntry.addPullRefreshlisteners(this);
        // 添加数据绑定事件
        cardEntry.addDataBindListener(this);

        // Both keys are routed into click(), which dispatches on the control key.
        this.addClickListeners(CONFIRM_ADD, CHOOSECARD);
        // Clicking this label opens the failed-task modal for the failed entry's current row.
        Label controlLabel = getControl("control_label");
        controlLabel.addClickListener(this);
        // The progress bar is optional: the null check lets forms without it open, and they then
        // never refresh invoice classes.
        ProgressBar pb = getControl("probarupdateclass");
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // openId comes only from the caller's custom params. It is cached because click and
        // closedCallBack later read it from the page cache.
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String openId = (String) parentCustomParams.get("openId");
        // 页面缓存openId
        this.getView().getPageCache().put("openId", openId);
        initTaskList(openId);
    }

    /**
     * Runs after a failed-task window closes. It clears only the running and failed entries, so
     * finished rows keep their selection and their invoices are not saved again. Unlike
     * initTaskList, it sends clientType "2". If the call fails, both entries stay empty because
     * they were cleared first.
     */
    private void initRunningFailTaskList(String openId) {
        getModel().deleteEntryData(RUNNINGENTITY);
        getModel().deleteEntryData(FAILENTITY);
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        param.put("clientType", "2");
        // 拉取进行中、失败任务列表
        JSONObject result = AwsFpyService.newInstance().postAppJson("msg_task_list",
                Long.valueOf(RequestContext.get().getOrgId()), param);
        // 处理得到的result
        if (!ResultContant.isSuccess(result)) {
            // The server's description is shown as it stands, and no entry is filled.
            getView().showErrorNotification(result.getString("description"));
            return;
        }
        // The success check is relied on here: "data" is read without a null check.
        JSONObject data = result.getJSONObject("data");
        // 解析出失败任务列表
        JSONArray failTaskInfo = data.getJSONArray("failInfo");
        // Failed rows are built before running rows. The two entries are independent, so the order
        // only affects the order of model events.
        initFailList(failTaskInfo);
        // 解析出进行中任务列表
        JSONArray runningInfo = data.getJSONArray("runningInfo");
        initRunningList(runningInfo);
    }

    /**
     * 初始化任务列表
     */
    private void initTaskList(String openId) {
        // All three entries are cleared before the fetch. On creation and on every pull refresh
        // the lists are rebuilt, and every finished invoice goes through saveInvoice again.
        getModel().deleteEntryData(RUNNINGENTITY);
        getModel().deleteEntryData(FINISHENTITY);
        getModel().deleteEntryData(FAILENTITY);
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        // 拉取进行中、已完成、失败任务列表
        JSONObject result = AwsFpyService.newInstance().postAppJson("msg_task_list",
                Long.valueOf(RequestContext.get().getOrgId()), param);
        // 处理得到的result
        if (!ResultContant.isSuccess(result)) {
            getView().showErrorNotification(result.getString("description"));
            return;
        }
        JSONObject data = result.getJSONObject("data");
        // 解析出失败任务列表
        JSONArray failTaskInfo = data.getJSONArray("failInfo");
        // Each array is logged in full before it is turned into rows.
        LOGGER.info("短信取票-失败任务列表：" + failTaskInfo);
        initFailList(failTaskInfo);
        // 解析出已完成任务列表
        JSONArray finishInfo = data.getJSONArray("finishInfo");
        LOGGER.info("短信取票-已完成任务列表：" + finishInfo);
        initFinishList(finishInfo);
        // 解析出进行中任务列表
        JSONArray runningInfo = data.getJSONArray("runningInfo");
        LOGGER.info("短信取票-进行中任务列表：" + runningInfo);
        initRunningList(runningInfo);
    }

    private void initRunningList(JSONArray runningInfo) {
        // A null or empty array adds no rows. Otherwise each element becomes one row. Content
        // longer than 70 characters is cut to 70 and "..." is appended, so a 100-character message
        // shows as 73 characters.
        if (!ObjectUtils.isEmpty(runningInfo)) {
            for (int i = 0; i < runningInfo.size(); i++) {
                JSONObject info = runningInfo.getJSONObject(i);
                int row = getModel().createNewEntryRow(RUNNINGENTITY);
                String content = info.getString("content");
                if (content.length() > 70) {
                    content = content.substring(0, 70) + "...";
                }
                getModel().setValue("msginfo", content, row);
                // updateTime is shown as a string to the second, for example "2000-01-01
                // 08:30:00".
                getModel().setValue("tasktime", DateUtils.format(info.getDate("updateTime"), "yyyy-MM-dd HH:mm:ss"),
                        row);
            }
        }
    }

    /**
     * 初始化待确认发票
     */
    private void initFinishList(JSONArray finishInfo) {
        // For each non-empty invoice object, the business params are merged in, the invoice is
        // saved, and the saved id and serial_no are written back into the same JSON object.
        // arrayToListMap then reads that object, so the finished rows carry the "id" and
        // "serial_no" later used by confirm_add and entryRowClick.
        if (!ObjectUtils.isEmpty(finishInfo)) {
            // 获取页面传过来的参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 获取基础数据
            JSONObject businessParam = FpzsMainService.getBusinessParam(customParams, CollectTypeEnum.H5_MSG.getCode());
            // When the business params carry no resource, the H5_MSG name is used, so every saved
            // invoice gets a source.
            if (StringUtils.isBlank(businessParam.getString("resource"))) {
                businessParam.put("resource", CollectTypeEnum.H5_MSG.getName());
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < finishInfo.size(); i++) {
                JSONObject invoice = finishInfo.getJSONObject(i);
                if (!ObjectUtils.isEmpty(invoice)) {
                    // putAll overwrites any invoice key that also appears in businessParam.
                    invoice.putAll(businessParam);
                    // The config is read again for each invoice. Only the value "0" adds delete =
                    // "2" before the save.
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    if ("0".equals(verifySaveFlag)) {
                        invoice.put("delete", "2");
                    }
                    try {
                        // A MsgException from one invoice does not stop the loop. That invoice is
                        // still listed, but without the id and serial_no written here.
                        InvoiceSaveResult result = saveInvoice(invoice);
                        invoice.put("id", result.getMainId());
                        invoice.put("serial_no", result.getSerialNo());
                    } catch (MsgException e) {
                        // The position is 1-based, so a failure on the third element reports
                        // "第3个". All messages are joined with ';' into one tip.
                        String msg = String.format(
                                ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "MsgCollectTaskInfoPlugin_2",
                                        "imc-rim-formplugin"), i + 1, e.getMessage());
                        sb.append(msg).append(';');
                    }
                }
            }
            // The failures are shown together, after every invoice has been tried.
            if (sb.length() > 0) {
                getView().showTipNotification(sb.toString());
            }
            // 初始化发票实体的公共方法
            H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, FINISHENTITY, "");
            // The list is built from finishInfo after the save loop, so it includes the ids and
            // serial numbers added above.
            List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(finishInfo, Boolean.TRUE);
            // 将处理过后的值赋值到tag标签上
            h5InvoiceListService.setInvoiceData(invoiceList);
            h5InvoiceListService.fillEntryEntity();
        }
    }

    /**
     * Maps the remote invoiceType string to a local type code. Only the train electronic ticket
     * type goes through ConvertFieldUtil. Format "2" is used when the type needs checking and
     * checkStatus is "1", and format "1" otherwise. The converted fields are merged over the
     * originals.
     */
    private InvoiceSaveResult saveInvoice(JSONObject invoiceInfo) {
        InvoiceSaveResult result = new InvoiceSaveResult();
        // 先拿到发票类型
        String awsInvoiceType = invoiceInfo.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        String checkStatus = invoiceInfo.getString("checkStatus");
        // 仅铁路电子客票需要字段转换
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // If the type has no mapped entity class, no conversion happens and the fields are
            // saved as received.
            Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            if (entityClazz != null) {
                JSONObject covertObj;
                // 是否要验真
                if (InputInvoiceTypeEnum.needCheck(invoiceType) && "1".equals(checkStatus)) {// 已验真
                    // 已验真的格式
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceInfo, "2");
                } else {
                    // 未验真的格式
                    covertObj = ConvertFieldUtil.convert(entityClazz, invoiceInfo, "1");
                }
                invoiceInfo.putAll(covertObj);
            }
        }
        // The save service is chosen from the raw remote type string, not from the mapped code.
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(awsInvoiceType);
        if (!StringUtils.isEmpty(invoiceInfo.getString("downloadUrl"))) {
            invoiceInfo.put("downloadUrl",invoiceInfo.getString("downloadUrl").replace("https", "http"));
        }
        if (!StringUtils.isEmpty(invoiceInfo.getString("pdfurl"))) {
            invoiceInfo.put("pdfurl",invoiceInfo.getString("pdfurl").replace("https", "http"));
        }
        if (!StringUtils.isEmpty(invoiceInfo.getString("ofdUrl"))) {
            invoiceInfo.put("ofdUrl",invoiceInfo.getString("ofdUrl").replace("https", "http"));
        }
        if (!StringUtils.isEmpty(invoiceInfo.getString("snapshotUrl"))) {
            invoiceInfo.put("snapshotUrl",invoiceInfo.getString("snapshotUrl").replace("https", "http"));
        }
        if (!StringUtils.isEmpty(invoiceInfo.getString("kdcloudUrl"))) {
            invoiceInfo.put("kdcloudUrl",invoiceInfo.getString("kdcloudUrl").replace("https", "http"));
        }
        // 其它发票不保存
        if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            result = invoiceSaveService.save(invoiceInfo);
        }

        return result;
    }

    /**
     * 初始化失败任务
     */
    private void initFailList(JSONArray failTaskInfo) {
        // 去重字段
        List<String> distinctFailList = Lists.newArrayList();
        // Rows are de-duplicated by full content, checked before truncation. The first task with a
        // given content keeps its row, taskid and time, and later tasks with the same content are
        // dropped. The stored taskid is what the control_label click sends to the failed-task
        // form.
        if (!ObjectUtils.isEmpty(failTaskInfo)) {
            for (int i = 0; i < failTaskInfo.size(); i++) {
                JSONObject failInfo = failTaskInfo.getJSONObject(i);
                String content = failInfo.getString("content");
                if (!distinctFailList.contains(content)) {
                    distinctFailList.add(content);
                    int row = getModel().createNewEntryRow(FAILENTITY);
                    getModel().setValue("taskid", failInfo.getString("id"), row);
                    getModel().setValue("create_time",
                            DateUtils.format(failInfo.getDate("updateTime"), "yyyy-MM-dd HH:mm:ss"), row);
                    // Uses the same 70-character cut as the running list, applied after
                    // de-duplication so that matching uses the full text.
                    if (content.length() > 70) {
                        content = content.substring(0, 70) + "...";
                    }
                    getModel().setValue("content", content, row);
                    getModel().setValue("fail_reason", failInfo.getString("failReason"), row);
                }
            }
        }
    }

    /**
     * @param e 改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取字段key
        String fieldKey = e.getProperty().getName();
        // Only choose_all is handled. true selects every finished row, and false clears the
        // selection and resets the labels.
        if (StringUtils.equals(fieldKey, "choose_all")) {
            Boolean allCheckValue = (Boolean) getModel().getValue("choose_all");
            if (allCheckValue) {
                // 全选
                choiceAll();
            } else {
                // 全不选
                cancelAll();
            }
        }
    }

    /**
     * 全选已完成的任务
     */
    private void choiceAll() {
        // Clears the entry's server-side state and then the client selection before selecting, so
        // no earlier selection remains.
        CardEntry cardEntry = this.getView().getControl(FINISHENTITY);
        cardEntry.clearEntryState();
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(FINISHENTITY, "clearSelRows");
        List<Integer> arr = Lists.newLinkedList();
        // The end index is used as the row count, and rows 0 to endIndex-1 are selected.
        int endIndex = cardEntry.getEntryData().getEndIndex();
        for (int i = 0; i < endIndex; i++) {
            arr.add(i);
        }
        int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
        // 选中全部行并合计
        cardEntry.selectRows(arr1, 1);
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < arr1.length; i++) {
            BigDecimal childNum = BigDecimal.ZERO;
            // The model row index i is used directly because arr1[i] equals i. A null amount
            // counts as zero.
            if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", i))) {
                childNum = (BigDecimal) getModel().getValue("total_amount", i);
            }
            sum = sum.add(childNum);
        }
        // At least two fraction digits are shown, with grouping by the default locale. For
        // example, 1234.5 shows as "1,234.50" in a locale that groups with commas.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        String format = nf.format(sum);
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText(arr1.length + "");
        sum_amount.setText("￥" + format);
    }

    /**
     * 全不选
     */
    private void cancelAll() {
        // Does the same clearing as choiceAll, then sets the labels to fixed zero text without
        // reading the model.
        CardEntry cardEntry = this.getView().getControl(FINISHENTITY);
        cardEntry.clearEntryState();
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(FINISHENTITY, "clearSelRows");
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText("0");
        sum_amount.setText("￥0.00");
    }

    /**
     * 按钮点击事件
     * @param eventObject
     */
    @Override
    public void click(EventObject eventObject) {
        // showParameter is built for every click but is only shown in the control_label branch.
        Control control = (Control) eventObject.getSource();
        String openId = this.getView().getPageCache().get("openId");
        // 默认是弹出打开方式
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        // Recomputes the count and total from the entry's current selection. For example, two
        // selected rows worth 100 and 20.5 give "2" and "￥120.50".
        if (StringUtils.equals(control.getKey(), CHOOSECARD)) {
            CardEntry cardEntry = this.getView().getControl(FINISHENTITY);
            // 勾选事件
            int[] selectRows = cardEntry.getSelectRows();
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum = BigDecimal.ZERO;
                if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", selectRows[i]))) {
                    childNum = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥" + format);
        } else if (StringUtils.equals(control.getKey(), "control_label")) {
            // 获取选中的第几个任务
            int index = getModel().getEntryCurrentRowIndex(FAILENTITY);
            // 获取失败的任务号
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(FAILENTITY, index);
            String taskId = entryRowEntity.getString("taskid");
            // 弹出提示框
            JSONObject jsonObject = new JSONObject();
            // Uses the same clientType "2" that initRunningFailTaskList sends.
            jsonObject.put("clientType", "2");
            jsonObject.put("openId", openId);
            jsonObject.put("id", taskId);
            jsonObject.put("index", index);
            Map<String, Object> customParams = Maps.newHashMap();
            customParams.put("taskInfo", jsonObject);
            // 失败任务页面
            showParameter.setFormId("rim_mobile_msg_fail");
            // 弹出模态窗口
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            // The event code is added to the map with this page id before the map is attached to
            // the show parameter.
            FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
            showParameter.setCustomParams(customParams);
            // 回调函数
            CloseCallBack closeCallBack = new CloseCallBack(this, "controlCallback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
            CardEntry cardEntry = this.getView().getControl(FINISHENTITY);
            int[] selectRows = cardEntry.getSelectRows();
            // With nothing selected, an error is shown and nothing is handed over.
            if (selectRows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择发票", "MsgCollectTaskInfoPlugin_0",
                        "imc-rim-formplugin"));
                return;
            }
            // The LinkedHashMap keeps the selection order. Both maps are keyed by the row's "id"
            // string parsed to a long, so two rows with the same id keep only the later values.
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            Map<Long, Long> currencyIds = new HashMap<>(8);
            List<Long> attachIds = Lists.newArrayList();
            for (int i = 0; i < selectRows.length; i++) {
                String serial_no = (String) getModel().getValue("serial_no", selectRows[i]);
                String mainId = (String) getModel().getValue("id", selectRows[i]);
                BigDecimal totalAmount = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                long currencyId = DynamicObjectUtil
                        .getDynamicObjectLongValue(getModel().getValue("currencyid", selectRows[i]));
                invoiceIds.put(Long.parseLong(mainId), totalAmount);
                // A currency that reads as 0 falls back to CurrencyUtils.FpzsMainService_100_id,
                // so every id gets a currency.
                if (currencyId == 0L) {
                    currencyId = CurrencyUtils.FpzsMainService_100_id;
                }
                currencyIds.put(Long.parseLong(mainId), currencyId);
                // Attachments are found through rim_attach_relation rows whose relation_id equals
                // the row's serial_no. Every attach_id is appended, so duplicates across rows are
                // kept.
                QFilter idfilter = new QFilter("relation_id", "=", serial_no);
                // 进行附件查找
                DynamicObjectCollection ids =
                        QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[] {idfilter});
                if (!CollectionUtils.isEmpty(ids)) {
                    // 获取其中的attachIds
                    ids.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                }
            }
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            LOGGER.info("短信取票带回首页参数invoiceIds：" + invoiceIds + ",attachIds:" + attachIds);
            // Without the caller's indexPageId, the method stops before any page receives the
            // selection.
            if (StringUtils.isEmpty(indexPageId)) {
                getView().showErrorNotification(ResManager.loadKDString("未获取到首页ID", "MsgCollectTaskInfoPlugin_1",
                        "imc-rim-formplugin"));
                return;
            }
            // The selection is always added to the caller's index page first.
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
            // When mobileIndex returns a page id, the selection is also added to the cached
            // indexPageId, which falls back to this page's id and is cached for later calls. The
            // push_pc operation then runs. Otherwise the form simply closes.
            String pageId = MobileIndexMinUtils.mobileIndex(this.getView());
            if (pageId != null) {
                // 缓存中没有indexPageId时写入
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                if (StringUtils.isBlank(indexPageId2)) {
                    indexPageId2 = this.getView().getPageId();
                    params.put("indexPageId", indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds, currencyIds);

                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                getView().close();
            }
        }
    }

    /**
     * 回调函数
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return values "import" and "cancel" are passed up to the parent, and this form
        // closes. Any other value is treated as a map. A null value is not equal to either string,
        // casts to null and returns early.
        if (!"import".equals(closedCallBackEvent.getReturnData())
                && !"cancel".equals(closedCallBackEvent.getReturnData())) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(callBackData)) {
                return;
            }
            // The modal returns "index" as a string, and it is parsed back to the failed row to
            // delete.
            String index = (String) callBackData.get("index");
            // 删除选中的那行数据
            getModel().deleteEntryRow(FAILENTITY, Integer.parseInt(index));
            String openId = this.getView().getPageCache().get("openId");
            // The refetch then clears and rebuilds both the failed and running entries from the
            // server.
            initRunningFailTaskList(openId);
        } else {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    /**
     * 选中事件
     * @param evt 事件参数
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // While a lock entry exists for this page, row clicks are ignored. The entry is written
        // with the row as its value and 1 as the last argument, as pullRefesh writes its flag with
        // 30.
        int row = evt.getRow();
        String pageId = this.getView().getPageId();
        String msgCardLock = CacheHelper.get("msgCardLock" + pageId);
        if (StringUtils.isEmpty(msgCardLock)) {
            CacheHelper.put("msgCardLock" + pageId, row + "", 1);
            // 获取选中的数据
            CardEntry cardEntry = this.getView().getControl(FINISHENTITY);
            // 勾选事件
            int[] selectRows = cardEntry.getSelectRows();
            // Recomputes the count and total of the current selection, in the same way as the
            // CHOOSECARD click.
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum = BigDecimal.ZERO;
                if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", selectRows[i]))) {
                    childNum = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = this.getControl("invoice_num");
            Label sum_amount = this.getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥" + format);
            // Opens rim_h5_inv_update in a floating window for this row's single invoice id, with
            // editing and deleting turned off. showAttach is copied from the caller's params when
            // present.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> formParams = Maps.newHashMap();
            boolean allowEdit = false;
            boolean allowDel = false;
            String mainId = (String) getModel().getValue("id", row);
            formParams.put("allowEdit", allowEdit);
            formParams.put("allowDel", allowDel);
            formParams.put("mainIds", mainId);
            if (customParams != null) {
                formParams.put("showAttach", customParams.get("showAttach"));
            }
            formParams.put("row", row);
            // 默认是弹出打开方式
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            // Common params from the caller are merged into formParams before the event code is
            // added.
            H5PluginService.setCommonParam(formParams, this.getView().getFormShowParameter().getCustomParams());
            // 弹出悬浮窗口
            FpzsAnonymousUserService.addEventCode(formParams, this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(formParams);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 发票实体绑定数据事件
     * @param e
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // For each bound row, the row's invoice_info JSON string is parsed, and its inner map is
        // passed to setTag with the row index. A new service instance is created for each row.
        e.getRows().stream().forEach(row -> {
            int rowIndex = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            // 将实体的tag标签的值设置好并设置进去
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, FINISHENTITY, "");
            // 给发票标注tag值
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, rowIndex);
        });
    }

    /**
     * Refreshes are ignored while this page's allowFlag entry exists. The flag is written with 30
     * as its last argument. openId is read from the custom params, not from the page cache.
     */
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        String allowFlag = CacheHelper.get("allowFlag" + this.getView().getPageId());
        if (StringUtils.isEmpty(allowFlag)) {
            CacheHelper.put("allowFlag" + this.getView().getPageId(), "1", 30);
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String openId = (String) parentCustomParams.get("openId");
            initTaskList(openId);
        }
    }

    /**
     * Each progress event refreshes the listed rows through InvoiceClassService, passing the keys
     * invoice_class, invoice_class_show and id.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 刷新发票种类
        InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
    }
}
