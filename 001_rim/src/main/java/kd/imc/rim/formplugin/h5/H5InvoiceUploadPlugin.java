/*
 * Runs a mobile H5 page for uploading invoice files and showing what recognition made of them in
 * two card lists: compliant invoices, and non-compliant ones whose errorLevel is "0". Files come
 * in through the upload control's cameraUpload event or through the page's custom parameters, and
 * each accepted file goes to ScannerService for recognition. A recurring interval event then polls
 * the recognition cache under a distributed lock and turns finished results into card rows. The
 * page cache key invoiceArrayCache holds every listed invoice and failure record; refreshCount
 * rebuilds the totals and the serial-number list from it, and submit uses that list to return
 * invoice, attachment and currency ids.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * h5发票上传页面
 */
public class H5InvoiceUploadPlugin extends AbstractFormPlugin implements UploadListener, CellClickListener {
    private static Log logger = LogFactory.getLog(H5InvoiceUploadPlugin.class);
    /**
     * Recent request trace ids for which a polling pass has already started, kept on this plugin
     * instance. Only recognitionAndCheck reads it, so that one upload request with several files
     * starts uploadProcess only once.
     */
    private Map<String, String> traceMap;
    private static final String INVOICE_ENTITY = "invoice_entity";
    private static final String INVOICE_FILTER_ENTITY = "invoice_filter_entity";


    /**
     * Registers cell-click handling on both card entries, so that tapping a card opens the edit
     * form, and button click handling for submit and the two operation buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getControl(INVOICE_ENTITY);
        cardEntry.addCellClickListener(this);
        CardEntry cardFilterEntry = this.getControl(INVOICE_FILTER_ENTITY);
        cardFilterEntry.addCellClickListener(this);

        addClickListeners("submit_button", "operation", "filter_operation");
    }

    /**
     * Prepares the page when it opens. The empty-state images and labels are hidden here and shown
     * again later by checkEmptyEntry once a list is known to be empty. The polling interval is
     * started before any recognition is requested, because results only reach the cards through
     * that interval.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public void afterCreateNewData(EventObject e) {
        //控件初始化
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        attachService.initH5InvoiceUpload(Boolean.FALSE, customcontrol, "add_continue");

        this.getView().setVisible(Boolean.FALSE, new String[]{"imageap11", "imageap12", "labelap12", "labelap13"});

        //开始轮循
        CustomControl customInterval = this.getControl("custom_interval");
        ScannerService.startInterval(customInterval);

        // Files passed in by the opening form are recognised right away. When there is no
        // fileArray, recognitionAndCheck gets an empty array and only refreshes the totals.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            logger.info("初始化发票识别列表：" + customParams);
            JSONArray fileArray = new JSONArray();
            if (customParams.get("fileArray") != null) {
                fileArray = JSON.parseArray(customParams.get("fileArray").toString());
            }

            // Only when the caller supplies "resource" do the whole custom parameters become the
            // cached business parameters, tagged with the H5 upload collect type. Otherwise
            // getBusinessParam builds the cache on first use.
            if (customParams.get("resource") != null) {
                //带来源参数时，以自定义参数作为业务参数缓存
                JSONObject businessParam = new JSONObject(customParams);
                businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
                logger.info("parentBusinessParam:" + businessParam);
                this.getView().getPageCache().put("fpzs_param_cache",
                    businessParam.toJSONString());
            }

            //传入识别类型
            JSONObject businessParam = getBusinessParam();
            businessParam.put("recogType", customParams.get("recogType"));
            this.recognitionAndCheck(fileArray, businessParam);
        }

    }

    /**
     * Returns the business parameters used by recognition and by the child forms, parsed fresh
     * from the page cache each time, so callers may change the returned object without touching
     * the cache. On first use it fills the cache through FpzsMainService.cacheCustomParam and sets
     * the H5 upload collect type. A non-empty sourceSys is always copied into resource, so for
     * example sourceSys "A" yields resource "A" and replaces any resource value that was there
     * before.
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        if (this.getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
        } else {
            //缓存自定义参数
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(this.getPageCache().get("fpzs_param_cache"));
            businessParam.put("collect_type", CollectTypeEnum.H5_UPLOAD.getCode());
        }

        String sourceSys = businessParam.getString("sourceSys");
        if (!StringUtils.isEmpty(sourceSys)) {
            businessParam.put("resource", sourceSys);
        }

        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    /**
     * Handles the three registered buttons. After the switch, both "operation" and
     * "filter_operation" go on to the filter entry's selection; "submit_button" and unknown keys
     * return first. For each list only the first selected row is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "submit_button":
                this.submit();
                return;

            case "operation":
                CardEntry cardEntry = this.getView().getControl(INVOICE_ENTITY);
                int[] selectRows = cardEntry.getSelectRows();
                if (selectRows.length == 0) {
                    return;
                }
                // The selected row's invoice_data is a JSON array of invoices. It is passed to the
                // operate form together with the row index, so the close callback can delete that
                // same row.
                int row = selectRows[0];
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                //详情跳转
                Object invoice_data = entryRowEntity.get("invoice_data");
                if (invoice_data != null) {
                    JSONArray invoiceArray = JSON.parseArray(invoice_data.toString());
                    this.showOperateView(invoiceArray, row, false);
                }
                break;
            case "filter_operation":
                break;
            default:
                return;
        }
        CardEntry filterCardEntry = this.getView().getControl(INVOICE_FILTER_ENTITY);
        int[] selectFilterRows = filterCardEntry.getSelectRows();
        if (selectFilterRows.length == 0) {
            return;
        }
        int filterRow = selectFilterRows[0];
        DynamicObject entryFilterRowEntity = this.getModel().getEntryRowEntity(INVOICE_FILTER_ENTITY, filterRow);
        Object invoice_filter_data = entryFilterRowEntity.get("invoice_filter_data");
        if (invoice_filter_data != null) {
            JSONArray invoiceArray = JSON.parseArray(invoice_filter_data.toString());
            this.showOperateView(invoiceArray, filterRow, true);
        }
    }

    /**
     * Opens the edit form for a tapped card in either entry, which is picked by the source
     * control's key. A row with a non-empty failure description shows that text as an error
     * instead, because such a row has no invoice data to edit. If the row cannot be found, the key
     * and row are reported as an error.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        int row = event.getRow();
        CardEntry cardEntry = (CardEntry) event.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (ObjectUtils.isEmpty(entryRowEntity)) {
            this.getView().showErrMessage(String.format(ResManager.loadKDString("找不到数据key:%1$s，行数：%2$s","H5InvoiceUploadPlugin_0",
                            "imc-rim-formplugin"), key, row), "");
            return;
        }
        Object invoice_data = null;
        Object fail_description = null;
        boolean isFilter = false;
        if (INVOICE_ENTITY.equals(key)) {
            invoice_data = entryRowEntity.get("invoice_data");
            fail_description = entryRowEntity.get("fail_description");
        } else if (INVOICE_FILTER_ENTITY.equals(key)) {
            isFilter = true;
            invoice_data = entryRowEntity.get("invoice_filter_data");
            fail_description = entryRowEntity.get("fail_filter_description");
        }

        if (fail_description != null) {
            String failStr = fail_description.toString();
            if (StringUtils.isNotEmpty(failStr)) {
                this.getView().showErrorNotification(failStr);
                return;
            }
        }
        if (invoice_data != null) {
            String invoiceStr = invoice_data.toString();
            if (StringUtils.isNotEmpty(invoiceStr)) {
                JSONArray invoiceArray = JSON.parseArray(invoiceStr);
                this.showInvoiceUpdateView(invoiceArray, row, isFilter);
            }
        }
    }

    /**
     * Handles the results of the child forms. For "h5_operate" with operate "del", and for
     * "h5_inv_update" returning an empty invoices array, the card row is removed, the cache is
     * brought in line, and the counts, empty-state images and tab titles are refreshed. A plain
     * string "import" or "cancel" returned by any other form clears the list cache and passes that
     * string up to this page's own parent before closing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("h5_operate".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) returnData;
            if (callBackData.get("row") != null && callBackData.get("operate") != null) {
                String operate = callBackData.get("operate").toString();
                boolean isFilter = (boolean) callBackData.get("isFilter");
                int row = Integer.parseInt(callBackData.get("row").toString());
                if ("del".equals(operate)) {
                    // The row is read before it is deleted, because updateInvoiceArrayCache needs
                    // its invoice JSON to know which cache entries to drop.
                    DynamicObject entryRowEntity;
                    if (isFilter) {
                        //获取当前行的数据
                        entryRowEntity = getModel().getEntryRowEntity(INVOICE_FILTER_ENTITY, row);
                        this.getModel().deleteEntryRow(INVOICE_FILTER_ENTITY, row);
                    } else {
                        //获取当前行的数据
                        entryRowEntity = getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                        this.getModel().deleteEntryRow(INVOICE_ENTITY, row);
                    }
                    if(null != this.getView().getPageCache().get("invoiceArrayCache")){
                        updateInvoiceArrayCache(isFilter, entryRowEntity);
                    }
                    this.refreshCount();
                    checkEmptyEntry();
                    tabShowAndSelect(false);
                }
            }
        } else if ("h5_inv_update".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) returnData;
            if (callBackData.get("row") != null && callBackData.get("invoices") != null) {
                int row = Integer.parseInt(callBackData.get("row").toString());
                boolean isFilter = false;
                // isFilter is optional in this callback. A missing value, or one that cannot be
                // cast to boolean, leaves the row treated as a compliant-entry row.
                if (callBackData.get("isFilter") != null) {
                    try {
                        isFilter = (boolean) callBackData.get("isFilter");
                    } catch (Exception e) {
                        //ignore
                    }
                }
                JSONArray invoices = JSON.parseArray(callBackData.get("invoices").toString());
                // Only an edit that leaves no invoices removes the row here. Edits that keep
                // invoices come back through notifyData and the interval event instead.
                if (invoices.size() == 0) {
                    DynamicObject entryRowEntity;
                    if (isFilter) {
                        //获取当前行的数据
                        entryRowEntity = getModel().getEntryRowEntity(INVOICE_FILTER_ENTITY, row);
                        this.getModel().deleteEntryRow(INVOICE_FILTER_ENTITY, row);

                    } else {
                        //获取当前行的数据
                        entryRowEntity = getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                        this.getModel().deleteEntryRow(INVOICE_ENTITY, row);
                    }
                    if(null != this.getView().getPageCache().get("invoiceArrayCache")){
                        updateInvoiceArrayCache(isFilter, entryRowEntity);
                    }
                    this.refreshCount();
                    checkEmptyEntry();
                    tabShowAndSelect(false);
                }
            }
        } else if ("import".equals(returnData) || "cancel".equals(returnData)) {
            FpzsMainService.deleteListCache(this.getView().getPageId());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Removes a deleted card's invoices from both caches. The entries equal to the row's JSON
     * objects are dropped from invoiceArrayCache, and the serial number of the row's first invoice
     * is dropped from the recognition data cache. The second step matters: updateCardView re-adds
     * any serial number found in the data cache but missing from invoiceArrayCache, so without it
     * the deleted card would come back on the next poll. A row with no stored JSON leaves both
     * caches unchanged.
     */
    @SuppressWarnings("unchecked")
    private void updateInvoiceArrayCache(boolean isFilter, DynamicObject entryRowEntity) {
        JSONArray invoiceArray;
        if(isFilter) {
            invoiceArray = JSONArray.parseArray(entryRowEntity.getString("invoice_filter_data"));
        } else {
            invoiceArray = JSONArray.parseArray(entryRowEntity.getString("invoice_data"));
        }
        if(invoiceArray == null){
            return;
        }
        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        invoiceArrayCache.removeAll(invoiceArray);
        JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
        String serialNo = invoiceArray.getJSONObject(0).getString("serialNo");
        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
        data.remove(serialNo);
        FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), data + "");
    }

    /**
     * Dispatches events from the page's custom controls. cameraUploadStart only shows the loading
     * dialog, cameraUpload starts recognition for the posted fileArray, and interval drives
     * polling.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        if ("cameraUploadStart".equals(eventName)) {
            setLoading(true);
        } else if ("cameraUpload".equals(eventName)) {
            logger.info("H5上传数据：" + eventArgs);
            //params={"fileArray":fileArray}
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");

            //参数获取，通过缓存通道
            JSONObject businessParam = getBusinessParam();
            //获取发票数据后，直接验证
            this.recognitionAndCheck(fileArray, businessParam);
        } else if ("interval".equals(eventName)) {
            //等待弹框未关闭时继续处理上传结果，否则处理修改回传的数据
            String dialogClosed = this.getView().getPageCache().get("dialogClosed");
            if (!StringUtils.isEmpty(dialogClosed) && "1".equals(dialogClosed)) {
                uploadProcess("dialog");
            } else {
                String notifyDataStr = this.getView().getPageCache().get("notifyData");
                getView().getPageCache().remove("notifyData");
                if (StringUtils.isNotEmpty(notifyDataStr)) {
                    JSONObject notifyData = JSON.parseObject(notifyDataStr);
                    String needRemove = notifyData.getString("needRemove");
                    int row = notifyData.getIntValue("row");
                    JSONArray invoiceArray = notifyData.getJSONArray("invoiceArray");
                    // An empty invoice array means the edited invoices were all removed, so the
                    // compliant row at that index is deleted and the cache is updated.
                    if (invoiceArray.size() == 0) {
                        //remove
                        DynamicObject removedRowEntity = getModel().getEntryRowEntity(INVOICE_ENTITY, row);
                        getModel().deleteEntryRow(INVOICE_ENTITY, row);
                        if(null != this.getView().getPageCache().get("invoiceArrayCache")){
                            updateInvoiceArrayCache(false, removedRowEntity);
                        }

                    } else {
                        //移动去除老行，若修改合规与非合规的，新增新行
                        if ("1".equals(needRemove)) {
                            getModel().deleteEntryRow(INVOICE_FILTER_ENTITY, row);
                        } else if ("0".equals(needRemove)) {
                            getModel().deleteEntryRow(INVOICE_ENTITY, row);
                        }
                        //根据合规与非合规分别组装数据
                        JSONArray normalInvoiceArray = new JSONArray();
                        JSONArray filterInvoiceArray = new JSONArray();
                        // The edited invoices are split again on errorLevel "0", because an edit
                        // can move an invoice between the compliant and non-compliant lists.
                        for (int i = 0; i < invoiceArray.size(); i++) {
                            JSONObject invoice = invoiceArray.getJSONObject(i);
                            String verifyLevel = invoice.getString("errorLevel");
                            if ("0".equals(verifyLevel)) {
                                filterInvoiceArray.add(invoice);
                            } else {
                                normalInvoiceArray.add(invoice);
                            }
                        }
                        //合规发票
                        if (!normalInvoiceArray.isEmpty()) {
                            //从不合规修改为合规时新增行
                            if ("1".equals(needRemove)) {
                                row = getModel().createNewEntryRow(INVOICE_ENTITY);
                            }
                            String fileName = getFileName(normalInvoiceArray.getJSONObject(0));
                            getModel().setValue("invoice_name", fileName, row);
                            // Passing a null upload URL and file name makes freshCardInvoice take
                            // the preview image from the invoice data. It also leaves
                            // invoiceArrayCache as it was, with no merge.
                            freshCardInvoice(normalInvoiceArray, row, null, null, false);
                        }
                        if (!filterInvoiceArray.isEmpty()) {
                            if ("0".equals(needRemove)) {
                                row = getModel().createNewEntryRow(INVOICE_FILTER_ENTITY);
                            }
                            String fileName = getFileName(filterInvoiceArray.getJSONObject(0));
                            getModel().setValue("invoice_filter_name", fileName, row);
                            freshCardInvoice(filterInvoiceArray, row, null, null, true);
                        }
                    }
                    this.refreshCount();
                    checkEmptyEntry();
                    tabShowAndSelect(true);
                }
            }
        }
    }

    /**
     * Works out a display file name. originalFileName is used first; if it is empty, the part of
     * snapshotUrl (or imageUrl) after the last '/' is used. For example "a/b/inv1.jpg" gives
     * "inv1.jpg". A URL with no '/' is returned whole, because lastIndexOf gives -1 and the
     * substring starts at 0. With no name and no URL the result is null.
     */
    private String getFileName(JSONObject invoice) {
        String url = invoice.getString("snapshotUrl");
        if (StringUtils.isEmpty(url)) {
            url = invoice.getString("imageUrl");
        }
        String fileName = invoice.getString("originalFileName");
        if (StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(url)) {
            int fileNameIndex = url.lastIndexOf('/') + 1;
            if (StringUtils.isEmpty(fileName)) {
                fileName = url.substring(fileNameIndex);
            }
        }
        return fileName;
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        //do nothing
    }

    /**
     * 轮询处理上传识别结果
     *
     */
    private void uploadProcess(String type) {
        String pageId = this.getView().getPageId();
        logger.info("mobileUploadProcess-{}-{} coming", pageId, type);
        try (DLock lock = DLock.create("mobileUploadProcess" + pageId
                , ResManager.loadKDString("刷新卡片锁", "H5InvoiceUploadPlugin_2",
                        "imc-rim-formplugin"))) {
            // The lock is tried up to 30 times with a 500 ms wait each, which is at most about 15
            // seconds. Setting times to 100 ends the loop after the one pass that got the lock. If
            // the lock is never obtained, the pass does nothing.
            int times = 0;
            while (times < 30) {
                times++;
                if (lock.tryLock(500)) {
                    times = 100;
                    // The result maps each uploaded file URL to a status string. Statuses other
                    // than "waiting" and "fail" count only toward the total.
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    logger.info("mobileUploadProcess-{}:{}", pageId, result);
                    try {
                        if (result != null) {
                            Set<String> urlSet = result.keySet();
                            if (urlSet != null) {
                                Iterator<String> it = urlSet.iterator();
                                int waiting = 0;
                                int fail = 0;
                                while (it.hasNext()) {
                                    String url = it.next();
                                    String status = result.getString(url);
                                    if ("waiting".equals(status)) {
                                        waiting++;
                                    } else if ("fail".equals(status)) {
                                        fail++;
                                    }
                                }
                                int total = result.size();
                                logger.info("mobileUploadProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
                                // For example, with statuses {a: waiting, b: success, c: fail} on
                                // a "dialog" pass, waiting is 1 and total is 3, so the page keeps
                                // loading. When a later tick sees a as success, waiting is 0, the
                                // pass finishes and it reports 3 uploaded with 1 failed. An empty
                                // result on a "dialog" pass finishes at once.
                                if (!"dialog".equals(type) || (total != 0 && waiting != 0)) {
                                    //仍在等待识别结果
                                    setLoading(true);
                                    this.getView().getPageCache().put("dialogClosed", "1");
                                } else {
                                    if (total > 0) {
                                        // The status cache is cleared once the results are
                                        // handled, so the next pass does not count the same files
                                        // again.
                                        RecognitionCheckTask.clearCacheFile(pageId);
                                    }
                                    //轮询已完成，收集失败文件
                                    if (fail > 0) {
                                        Set<String> urlSet2 = result.keySet();
                                        Iterator<String> it2 = urlSet2.iterator();
                                        JSONArray retryArray = new JSONArray();
                                        while (it2.hasNext()) {
                                            String url = it2.next();
                                            String status = result.getString(url);
                                            if ("fail".equals(status)) {
                                                JSONObject retry = new JSONObject();
                                                retry.put("fileUrl", url);
                                                retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                                //获取缓存的异常原因
                                                JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
                                                if (cause != null && org.apache.commons.lang3.StringUtils.isNotEmpty(cause.getString(url))) {
                                                    retry.put("failDescription", cause.getString(url));
                                                } else {
                                                    retry.put("failDescription", ResManager.loadKDString("处理失败",
                                                            "H5InvoiceUploadPlugin_3",
                                                            "imc-rim-formplugin"));
                                                }
                                                retryArray.add(retry);
                                            }
                                        }
                                    }
                                    setLoading(false);
                                    getView().getPageCache().remove("dialogClosed");
                                    //判断扫描重复标志位
                                    String repeatFlag = this.getView().getPageId().concat("scannerProcessRepeat");
                                    String scannerProcessRepeat = CacheHelper.get(repeatFlag);
                                    boolean isRepeat = false;
                                    // 存在重复提示的
                                    if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)) {
                                        this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表",
                                                "H5InvoiceUploadPlugin_4",
                                                "imc-rim-formplugin"));
                                        isRepeat = true;
                                        CacheHelper.remove(repeatFlag);
                                    }
                                    // 如果存在失败，则提示失败，否则提示成功
                                    if (total > 0 && fail > 0) {
                                        // 根据缓存的失败原因生成错误卡片
                                        String cacheKey = "scaner_cause_" + pageId;
                                        String cacheCause = CacheHelper.get(cacheKey);
                                        if (!StringUtils.isEmpty(cacheCause)) {
                                            JSONObject cacheCauseObj = JSONObject.parseObject(cacheCause);
                                            if (urlSet.size() > 0) {
                                                for (String url : urlSet) {
                                                    String cause = cacheCauseObj.getString(url);
                                                    this.updateErrorCardView(url, cause);
                                                }
                                            }
                                        }
                                        if (!isRepeat) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个",
                                                            "H5InvoiceUploadPlugin_5",
                                                            "imc-rim-formplugin"), total, fail));
                                        }
                                    } else if (total > 0 && !isRepeat) {
                                        // The success message passes total twice, since in this
                                        // branch no file failed.
                                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个，销货清单请先上传销货清单对应的发票",
                                                        "H5InvoiceUploadPlugin_6",
                                                        "imc-rim-formplugin"), total, total), 2000);
                                    }
                                }
                                // Cards are rebuilt from the recognition data cache first, so that
                                // refreshCount then totals an invoiceArrayCache that already
                                // includes the new invoices.
                                this.updateCardView();
                                this.refreshCount();
                                checkEmptyEntry();
                            }
                        }
                    } finally {
                        // The finally block runs even if building the cards throws. It refreshes
                        // the tab titles, opens the import-failure list once if a failResult entry
                        // is cached for this page, and releases the lock.
                        tabShowAndSelect(true);
                        String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(failResultDataStr)) {
                            FormShowParameter failedListForm = new FormShowParameter();
                            failedListForm.setFormId("rim_inv_import_fail");
                            failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
                            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                            this.getView().showForm(failedListForm);
                            CacheHelper.remove(this.getView().getPageId().concat("failResult"));
                        }
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Updates the two tab titles with their row counts, for example "(3)" on the compliant tab.
     * When asked, it switches to the non-compliant tab only when the compliant list is empty and
     * the other is not; otherwise it selects the compliant tab. Only the zh_CN text is set.
     */
    private void tabShowAndSelect(boolean needActiveTab) {
        Tab tab = this.getView().getControl("tabap");
        int entryRowCount = this.getModel().getEntryRowCount(INVOICE_ENTITY);
        int entryFilterRowCount = this.getModel().getEntryRowCount(INVOICE_FILTER_ENTITY);
        if (needActiveTab) {
            if (entryRowCount == 0 && entryFilterRowCount > 0) {
                tab.activeTab("tabpageap1");
            } else {
                tab.activeTab("tabpageap");
            }
        }

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        map1.put("zh_CN", String.format(ResManager.loadKDString("合规发票 (%1$s)",
                        "H5InvoiceUploadPlugin_20",
                        "imc-rim-formplugin"), entryRowCount));
        map.put("text", map1);
        this.getView().updateControlMetadata("tabpageap", map);

        Map<String, Object> mapFilter = new HashMap<>();
        Map<String, Object> mapFilter1 = new HashMap<>();
        mapFilter1.put("zh_CN", String.format(ResManager.loadKDString("不合规发票 (%1$s)",
                        "H5InvoiceUploadPlugin_21",
                        "imc-rim-formplugin"), entryFilterRowCount));
        mapFilter.put("text", mapFilter1);
        this.getView().updateControlMetadata("tabpageap1", mapFilter);
    }

    /**
     * Shows each list's empty-state image and label only when that entry has no rows. This is
     * checked separately for the two entries.
     */
    private void checkEmptyEntry() {
        if (this.getModel().getEntryRowCount(INVOICE_ENTITY) == 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"imageap11", "labelap12"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap11", "labelap12"});
        }
        if (this.getModel().getEntryRowCount(INVOICE_FILTER_ENTITY) == 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"imageap12", "labelap13"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap12", "labelap13"});
        }
    }

    /**
     * Adds a non-compliant card for a file that failed to process. The card gets the file name
     * from the URL, the cause and a preview, and its success and warning panels are hidden. An
     * empty cause adds nothing. A record holding only failDescription is appended to
     * invoiceArrayCache; because it has no serialNo, refreshCount counts it in failCount.
     */
    @SuppressWarnings("unchecked")
    private void updateErrorCardView(String urlPath, String failDesc) {
        if (StringUtils.isEmpty(failDesc)) {
            return;
        }
        int fileNameIndex = urlPath.lastIndexOf('/') + 1;
        String fileName = urlPath.substring(fileNameIndex);
        int rowIndex = getModel().createNewEntryRow(INVOICE_FILTER_ENTITY);
        getModel().setValue("invoice_filter_name", fileName, rowIndex);
        CardEntry cardEntry = this.getView().getControl("invoice_filter_entity");
        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflexpanelap31"});
        cardEntry.setChildVisible(false, rowIndex, new String[]{"red_filter_toast"});
        cardEntry.setChildVisible(false, rowIndex, new String[]{"yellow_filter_toast"});
        cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflex_success1"});

        getModel().setValue("fail_filter_description", failDesc, rowIndex);
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        String url = UrlServiceUtils.getDownloadUrl(urlPath, baseUrl);
        setImageAp(rowIndex, url, fileName, true);

        JSONArray invoiceArrayCache = null;
        String invoiceCache = this.getView().getPageCache().get("invoiceArrayCache");
        if (null != invoiceCache) {
            invoiceArrayCache = JSON.parseArray(invoiceCache);
        } else {
            invoiceArrayCache = new JSONArray();
        }
        JSONObject failData = new JSONObject();
        failData.put("failDescription", failDesc);
        invoiceArrayCache.add(failData);

        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
    }

    /**
     * 查询缓存中的识别数据
     *
     */
    @SuppressWarnings("unchecked")
    private void updateCardView() {
        // The recognition data cache maps serial numbers to invoice JSON. A serial number already
        // present in invoiceArrayCache already has a card, so it is skipped, and adding each new
        // one to the set also stops one pass from making two cards for the same number.
        JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        if (data.size() > 0) {
            logger.info("移动端识别缓存数据{}",data);
            Set<String> listedSerialNos = new HashSet<>(8);
            if (invoiceArrayCache != null && invoiceArrayCache.size() > 0) {
                for (int i = 0; i < invoiceArrayCache.size(); i++) {
                    JSONObject invoiceObj = invoiceArrayCache.getJSONObject(i);
                    if (invoiceObj != null && invoiceObj.getString("serialNo") != null) {
                        listedSerialNos.add(invoiceObj.getString("serialNo"));
                    }
                }
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String serialNo = entry.getKey();
                if (listedSerialNos.size() > 0 && listedSerialNos.contains(serialNo)) {
                    continue;
                } else {
                    listedSerialNos.add(serialNo);
                }
                JSONObject invoice = (JSONObject) entry.getValue();
                // Each new invoice gets its own card: errorLevel "0" goes to the non-compliant
                // entry, and every other value, including a missing one, goes to the compliant
                // entry.
                String verifyLevel = invoice.getString("errorLevel");
                JSONArray invoiceData = new JSONArray();
                invoiceData.add(invoice);

                String url = invoice.getString("snapshotUrl");
                if (StringUtils.isEmpty(url)) {
                    url = invoice.getString("imageUrl");
                }
                // Same naming rule as getFileName: originalFileName first, then the part after the
                // last '/' of snapshotUrl or imageUrl.
                String fileName = invoice.getString("originalFileName");
                if (StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(url)) {
                    int fileNameIndex = url.lastIndexOf('/') + 1;
                    if (StringUtils.isEmpty(fileName)) {
                        fileName = url.substring(fileNameIndex);
                    }
                }
                if ("0".equals(verifyLevel)) {
                    //不合规发票
                    int rowIndex = getModel().createNewEntryRow(INVOICE_FILTER_ENTITY);
                    getModel().setValue("invoice_filter_name", fileName, rowIndex);
                    // Passing the URL and file name makes freshCardInvoice use them for the
                    // preview and merge the invoice into invoiceArrayCache.
                    freshCardInvoice(invoiceData,rowIndex, url, fileName, true);
                } else {
                    int rowIndex = this.getModel().createNewEntryRow(INVOICE_ENTITY);
                    getModel().setValue("invoice_name", fileName, rowIndex);
                    freshCardInvoice(invoiceData,rowIndex, url, fileName, false);
                }
            }
        }
    }

    /**
     * Opens the floating edit form for one card. It passes the invoices, the row, the entry flag,
     * this page's id and the business parameters, plus an anonymous-user event code tied to this
     * page. The "h5_inv_update" callback handles the result, and the page id lets the child report
     * edits back through notifyData.
     */
    private void showInvoiceUpdateView(JSONArray invoiceArray, int row, boolean isFilter) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object showAttach = null;
        if (customParams != null) {
            showAttach = customParams.get("showAttach");
        }
        JSONObject businessParam = getBusinessParam();

        Map<String, Object> formParams = new HashMap<>(8);
        formParams.put("invoices", invoiceArray);
        formParams.put("row", row);
        formParams.put("isFilter", isFilter);
        formParams.put("parentPageId", this.getView().getPageId());
        formParams.put("businessParam", getBusinessParam());
        formParams.put("showAttach", showAttach);
        formParams.put("page", "h5InvoiceUpload");

        H5PluginService.setCommonParam(formParams, businessParam);
        FpzsAnonymousUserService.addEventCode(formParams, this.getView().getPageId());
        showParameter.setCustomParams(formParams);
        showParameter.setFormId("rim_h5_inv_update");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);

        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_inv_update");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Opens the modal operate form for a selected card, with the invoices, row and entry flag.
     * closedCallBack uses the row and flag to delete the right card when the result is "del".
     */
    private void showOperateView(JSONArray invoiceArray, int row, boolean isFilter) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoices", invoiceArray);
        customParams.put("row", row);
        customParams.put("isFilter", isFilter);

        //获取直接传递业务参数集合
        JSONObject businessParam = getBusinessParam();

        H5PluginService.setCommonParam(customParams, businessParam);
        // 添加匿名标识
        FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());

        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_operate_list");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_operate");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings({"unchecked"})
    private void recognitionAndCheck(JSONArray fileArray, JSONObject businessParam) {
        if (fileArray == null || fileArray.size() == 0) {
            this.refreshCount();
            return;
        }

        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);
            //外链文件下载后重新上传
            this.dealHttpUrl(fileJson);
            String fileName = fileJson.getString("name");
            if (StringUtils.isEmpty(fileName)) {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("1移动端当前url的地址:{},测试地址：{}", fileUrl, testUrl);
                // With no name given, the name is taken after the last platform File.separator in
                // the URL, unlike the '/' used elsewhere in this class.
                int separator = fileUrl.lastIndexOf(File.separator) + 1;
                fileName = fileUrl.substring(separator);
            } else {
                String fileUrl = fileJson.getString("url");
                String testUrl = "";
                if (StringUtils.isNotEmpty(fileUrl)) {
                    testUrl = UrlService.getAttachmentFullUrl(fileUrl);
                }
                logger.info("2移动端当前url的地址:{},测试地址：{}", fileUrl, testUrl);
            }
            String errcode = fileJson.getString("errcode");
            String description = fileJson.getString("description");

            // The type check uses the lower-cased name, so "INV.PDF" passes as pdf. zip, xml and
            // webp are accepted too, although the message lists only images, pdf and ofd.
            String lowerCaseName = fileName.toLowerCase();
            String fileType = FileUtils.getFileType(lowerCaseName);
            if (!"ofd".equals(fileType)
                    && !"pdf".equals(fileType)
                    && !"png".equals(fileType)
                    && !"bmp".equals(fileType)
                    && !"zip".equals(fileType)
                    && !"xml".equals(fileType)
                    && !"jpg".equals(fileType)
                    && !"jpeg".equals(fileType)
                    && !"webp".equals(fileType)) {
                this.getView().showMessage(String.format(ResManager.loadKDString("只支持图片，pdf，ofd格式的文件，当前文件名：%1$s",
                        "H5InvoiceUploadPlugin_7",
                        "imc-rim-formplugin"), lowerCaseName));
            } else if ("success".equals(fileJson.getString("status"))) {
                String urlPath = fileJson.getString("url");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1, urlPath.length());
                }
                //上传序号
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(fileJson));
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), urlPath,
                        fileName, businessParam, FpzsMainService.getCustomParam(this));

                // 启动轮询
                String traceId = RequestContext.get().getTraceId();
                if (traceMap == null || traceMap.get(traceId) == null) {
                    uploadProcess("upload");
                }
                if (traceMap == null) {
                    traceMap = new HashMap<>(16);
                } else if (traceMap.size() > 1) {
                    traceMap.clear();
                }
                traceMap.put(traceId, "1");
            } else {
                // Error code "40002" gets the unsupported-file-type message. Other failures show
                // the upload's description when there is one.
                if ("40002".equals(errcode)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型","H5InvoiceUploadPlugin_8",
                            "imc-rim-formplugin"), fileName));
                } else {
                    if (org.apache.commons.lang3.StringUtils.isEmpty(description)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败",
                                "H5InvoiceUploadPlugin_9",
                                "imc-rim-formplugin"), fileName));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败:%2$s",
                                "H5InvoiceUploadPlugin_10",
                                "imc-rim-formplugin"), fileName, description));
                    }
                }
            }
        }
        this.refreshCount();
    }

    @SuppressWarnings({"unchecked"})
    private void refreshCount() {
        int invoiceCount = 0;
        int attachCount = 0;
        BigDecimal invoiceTotalAmount = new BigDecimal("0.00");
        Set<Long> currencyIds = new HashSet<>();// 存货币，不支持多币种
        List<String> invoiceSerialNos = new ArrayList<>();
        int failCount = 0;

        if(null != this.getView().getPageCache().get("invoiceArrayCache")) {
            JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
            for (int cacheIndex = 0; cacheIndex < invoiceArrayCache.size(); cacheIndex++) {
                JSONObject invoice = invoiceArrayCache.getJSONObject(cacheIndex);
                if(invoice != null){
                    List<String> serialNos = new ArrayList<>();
                    Object invoiceType = invoice.get("invoiceType");
                    if (invoiceType != null) {
                        invoiceCount++;
                    }
                    BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.getString("totalAmount"));
                    // Invoices whose type carries its own currency use their currencyId, with 0
                    // mapped to the default. Every other invoice is counted in the default
                    // currency, so mixing currencies can hide the amount.
                    long currencyId = CurrencyUtils.FpzsMainService_100_id;
                    if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) || (invoiceType != null && InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType.toString()))) {
                        currencyId = BigDecimalUtil.transDecimal(invoice.get("currencyId")).longValue();
                        if (currencyId == 0) {
                            currencyId = CurrencyUtils.FpzsMainService_100_id;// 兼容000
                        }
                    }
                    currencyIds.add(currencyId);

                    invoiceTotalAmount = invoiceTotalAmount.add(totalAmount);
                    if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                        serialNos.add(invoice.getString("serialNo"));
                        invoiceSerialNos.add(invoice.getString("serialNo"));
                    }else{
                        failCount++;
                    }
                    // The card text is rewritten only when both markers are found after position
                    // 0: the localized word for attachment and the character with code 65509. For
                    // example, with old text prefix + marker + "0..." + that character + rest, the
                    // result is prefix + the new attachment count + that character + rest. Cards
                    // in the non-compliant entry are never found, because getEntryRowBySerialNo
                    // searches only the compliant entry.
                    List<Long> attachIds = getAttachListBySerialNos(serialNos);
                    int entryRow = getEntryRowBySerialNo(invoice.getString("serialNo"));
                    Object success_count = entryRow < 0 ? null : getModel().getValue("success_count", entryRow);
                    String oldCountMsg = "";
                    if(success_count != null) {
                        oldCountMsg = success_count.toString();
                    }
                    int start = oldCountMsg.indexOf(ResManager.loadKDString("附件", "H5InvoiceUploadPlugin_11",
                            "imc-rim-formplugin"));
                    int end = oldCountMsg.indexOf(65509);

                    if(start > 0 && end > 0){
                        String newCountMsg = String.format(ResManager.loadKDString("%1$s附件%2$s张,%3$s",
                                "H5InvoiceUploadPlugin_12",
                                "imc-rim-formplugin"),oldCountMsg.substring(0, start),attachIds.size(),oldCountMsg.substring(end));
                        getModel().setValue("success_count", newCountMsg, entryRow);
                    }
                    attachCount += attachIds.size();
                }
            }
        }
        Label invoicecount_label = getControl("invoicecount_label");
        invoicecount_label.setText(invoiceCount + "");

        Label invoicetotalamount_label = getControl("invoicetotalamount_label");
        invoicetotalamount_label.setText(BigDecimalUtil.decimalFormat(invoiceTotalAmount));

        Label attachcount_label = getControl("attachcount_label");
        attachcount_label.setText(attachCount + "");

        // More than one currency hides the total amount. With exactly one, the amount is formatted
        // to that currency's precision and shown. With none, the label keeps the default decimal
        // format and its visibility is left unchanged.
        if (currencyIds.size() > 1) {
            // 多币种不显示金额
            this.getView().setVisible(false, new String[] { "labelap2", "invoicetotalamount_label" });
        } else if (currencyIds.size() == 1) {
            Long currencyId  = currencyIds.iterator().next();
            Integer precision = CurrencyUtils.getAmtPrecision(currencyId);
            String format = CurrencyUtils.getDeliFormatByPrecision(precision);
            invoicetotalamount_label.setText(BigDecimalUtil.format(invoiceTotalAmount, format));
            this.getView().setVisible(true, new String[] { "labelap2", "invoicetotalamount_label" });
        }

        this.getView().getPageCache().put("invoiceSerialNos", invoiceSerialNos.stream().filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(",")));
        this.getView().getPageCache().put("failCount", failCount+"");
    }

    /**
     * Returns the first compliant-entry row whose invoice_data JSON array contains the serial
     * number, or -1 if no row does or the serial number is empty. Every row's JSON is parsed on
     * each call.
     */
    private int getEntryRowBySerialNo(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return -1;
        }
        int rowCount = getModel().getEntryRowCount(INVOICE_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            Object rowData = getModel().getValue("invoice_data", i);
            if (rowData != null && StringUtils.isNotEmpty(rowData.toString())) {
                JSONArray rowInvoices = JSON.parseArray(rowData.toString());
                for (int j = 0; j < rowInvoices.size(); j++) {
                    JSONObject rowInvoice = rowInvoices.getJSONObject(j);
                    if (rowInvoice != null && serialNo.equals(rowInvoice.getString("serialNo"))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Finishes the page. When it was opened from the mobile collect list, directly or through a
     * parent form, it only refreshes or closes those views. Otherwise it turns the cached serial
     * numbers into saved invoice ids with amounts, attachment ids and currencies. These are pushed
     * to the PC side when the page came from the mobile home page, or returned to the parent
     * otherwise. With no saved invoices it only shows a notice, and closes the page unless it came
     * from the home page.
     */
    private void submit() {
        Map<String, Object> customParams = new HashMap<>(2);
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(2);
        Map<Long, Long> currencyIds = new HashMap<>(2);
        String invoiceSerialNos = this.getView().getPageCache().get("invoiceSerialNos");
        List<Long> attachIds = new ArrayList<>();
        boolean min = false;
        //判断是否从移动端首页进入
        String pageId = MobileIndexMinUtils.mobileIndex(getView());

        if (pageId != null) {
            min = true;
        }

        //从采集列表进入时，刷新移动端列表页，关闭当前页
        boolean invCollect = false;
        String parentViewId = getView().getFormShowParameter().getParentFormId();
        String parentPAGEID = getView().getFormShowParameter().getParentPageId();
        // Only a parent form id starting with "rim" is checked. The collect-list parent gets
        // "refresh" and this page closes; when the collect list is the grandparent, both the
        // parent and this page close.
        if (parentViewId != null && parentViewId.startsWith("rim")) {
            invCollect = StringUtils.equals("rim_inv_collect_mobile", parentViewId);
            if (invCollect) {
                this.getView().returnDataToParent("refresh");
                this.getView().close();
                return;
            }
            IFormView parentView = getView().getViewNoPlugin(parentPAGEID);
            String parentParentId = parentView.getFormShowParameter().getParentFormId();
            if (parentParentId != null && StringUtils.equals("rim_inv_collect_mobile", parentParentId)) {
                parentView.close();
                getView().close();
                return;
            }
        }

        // invoiceSerialNos is written by refreshCount, so what is submitted reflects the last
        // refresh of invoiceArrayCache, not the card rows directly.
        if (StringUtils.isNotEmpty(invoiceSerialNos)) {
            List<String> serialNos = Arrays.asList(invoiceSerialNos.split(","));
            invoiceIds = getInvoiceMapBySerialNos(serialNos);
            attachIds = getAttachListBySerialNos(serialNos);
            currencyIds = getCurrencyMapBySerialNos(serialNos);
        }
        if (invoiceIds.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("没有可用发票添加！","H5InvoiceUploadPlugin_14",
                    "imc-rim-formplugin"));
            if (!min && !invCollect) {
                this.getView().close();
            }
        } else {
            if (min) {
                //直接推送PC端
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId = (String) params.get("indexPageId");
                AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("attachIds", attachIds);
                customParams.put("currencyIds", currencyIds);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }

    /**
     * Returns the attachment ids linked to the given serial numbers through rim_attach_relation
     * with relation type "3", in one "in" query. An empty list returns an empty result without
     * querying, and rows with no attach_id are skipped.
     */
    private List<Long> getAttachListBySerialNos(List<String> serialNos) {
        List<Long> attachIds = new ArrayList<>();
        if (serialNos.size() == 0) {
            return attachIds;
        }

        QFilter relationFilter = new QFilter("relation_id", "in", serialNos)
                .and("relation_type", "=", "3");
        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation",
                "attach_id", relationFilter.toArray());
        if (relationObjects.isEmpty()) {
            return attachIds;
        }
        for (DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            attachIds.add(attachId);
        }
        return attachIds;
    }

    /**
     * Maps each serial number's saved invoice id to its total amount, using one query per serial
     * number. The LinkedHashMap keeps the order of the serial numbers. Empty or unknown serial
     * numbers are skipped, and if two serial numbers give the same id, the later amount is kept.
     */
    private Map<Long, BigDecimal> getInvoiceMapBySerialNos(List<String> serialNos) {
        Map<Long, BigDecimal> invoiceMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(serialNos)) {
            return invoiceMap;
        }
        for (String serialNo : serialNos) {
            if (StringUtils.isEmpty(serialNo)) {
                continue;
            }
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", "id,total_amount",
                    serialFilter.toArray());
            if (ObjectUtils.isEmpty(mainObject)) {
                continue;
            }
            Long mainId = mainObject.getLong("id");
            BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
            invoiceMap.put(mainId, totalAmount);
        }
        return invoiceMap;
    }

    /**
     * Maps invoice ids to currency ids in one query. A stored currency of 0 is mapped to the
     * default currency id, the same rule refreshCount uses.
     */
    private Map<Long, Long> getCurrencyMapBySerialNos(List<String> serialNos) {
        HashMap<Long, Long> currencyMap = new HashMap<>();
        if (CollectionUtils.isEmpty(serialNos)) {
            return currencyMap;
        }
        QFilter qFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,currencyid",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return currencyMap;
        }
        for (DynamicObject mainObject : collection) {
            Long mainId = mainObject.getLong("id");
            long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("currencyid"));
            if (currencyId == 0) {
                currencyId = CurrencyUtils.FpzsMainService_100_id;// 兼容000
            }
            currencyMap.put(mainId, currencyId);
        }
        return currencyMap;
    }

    /*卡片刷新公共方法*/
    @SuppressWarnings("unchecked")
    private void freshCardInvoice(JSONArray recognitionData, int rowIndex, String uploadUrl, String fileName, boolean isFilter) {
        //再刷卡片
        CardEntry cardEntry;
        if(isFilter) {
            cardEntry = this.getView().getControl(INVOICE_FILTER_ENTITY);
            cardEntry.setChildVisible(false, rowIndex, new String[]{"success_flexpanelap1"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"fail_filter_flexpanelap"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflexpanelap31"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_filter_toast1"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_filter_toast2"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_filter_toast3"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"yellow_filter_toast"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflex_fail1"});
        }else{
            cardEntry = this.getView().getControl(INVOICE_ENTITY);
            cardEntry.setChildVisible(false, rowIndex, new String[]{"success_flexpanelap"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"fail_flexpanelap"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflexpanelap3"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_toast1"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_toast2"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"red_toast3"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"yellow_toast"});
            cardEntry.setChildVisible(false, rowIndex, new String[]{"cardentryflex_fail"});
        }
        logger.info("识别查验数量：{}",recognitionData.size());

        JSONArray invoiceData = new JSONArray();
        int successCount = 0;
        BigDecimal successTotalAmount = new BigDecimal("0");
        int failCount = 0;
        BigDecimal failTotalAmount = new BigDecimal("0");
        List<String> serialNos = new ArrayList<>();
        String previewUrl = "";
        String checkFailMsg = null;
        Map<String, Long> seqMap = new HashMap<>(recognitionData.size());
        List<String> notSavedSerialNos = new ArrayList<>(8);
        // Success needs both a non-empty serialNo and a saved rim_invoice record. A recognised but
        // unsaved serial number is kept in notSavedSerialNos, so the toast logic and the cache
        // merge can still see it.
        for (int invoiceIndex = 0; invoiceIndex < recognitionData.size(); invoiceIndex++) {
            JSONObject invoice = recognitionData.getJSONObject(invoiceIndex);
            String serialNo = invoice.getString("serialNo");
            Object invoiceType = invoice.get("invoiceType");
            DynamicObject rimInvoice =
                    QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (StringUtils.isNotEmpty(serialNo) && rimInvoice != null) {
                serialNos.add(serialNo);
                seqMap.put(serialNo, invoice.getLong("uploadSeq"));
                successCount++;
                // Amounts of currency-carrying types keep their own scale. For other types the
                // running total is rounded to 2 places HALF_UP after each addition; for example 0
                // + 10.005 becomes 10.01. That scale later chooses the display format.
                if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) || (invoiceType != null && InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType.toString()))) {
                    successTotalAmount = successTotalAmount
                            .add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
                }else {
                    successTotalAmount = successTotalAmount
                            .add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount"))).setScale(2, RoundingMode.HALF_UP);
                }
            } else {
                if (StringUtils.isNotEmpty(serialNo)){
                    notSavedSerialNos.add(serialNo);
                }
                invoiceData.add(invoice);
                failCount++;
                if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) || (invoiceType != null && InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType.toString()))) {
                    failTotalAmount = failTotalAmount
                            .add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount")));
                }else {
                    failTotalAmount = failTotalAmount
                            .add(BigDecimalUtil.transDecimal(invoice.getString("totalAmount"))).setScale(2, RoundingMode.HALF_UP);
                }
            }
            // The preview URL comes from the last invoice in the array that has kdcloudUrl, or
            // else downloadUrl. It is used only when no upload URL is given.
            if (StringUtils.isNotEmpty(invoice.getString("kdcloudUrl"))) {
                previewUrl = invoice.getString("kdcloudUrl");
            } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
                previewUrl = invoice.getString("downloadUrl");
            }
        }

        // Saved invoices are replaced by their verification results, with invoiceType mapped back
        // from its alternate code and the original uploadSeq restored from seqMap. The combined
        // list, which includes the unsaved invoices, is then sorted by uploadSeq so cards list
        // invoices in upload order.
        if (serialNos.size() > 0) {
            JSONArray list = VerifyUtil.verifyBySerialNos(this.getView().getFormShowParameter().getCustomParams(),
                    serialNos, true);
            for (int listIndex = 0; listIndex < list.size(); listIndex++) {
                JSONObject invoice = list.getJSONObject(listIndex);
                invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                Long seq = seqMap.get(invoice.getString("serialNo"));
                invoice.put("uploadSeq", seq);
                invoiceData.add(invoice);
            }
            // 按照原始上传顺序排列发票
            invoiceData.sort((o1, o2) -> ((JSONObject) o1).getLong("uploadSeq")
                    .compareTo(((JSONObject) o2).getLong("uploadSeq")));
        }
        // The attachment count uses only the saved serial numbers collected before
        // notSavedSerialNos is appended to them further down.
        List<Long> attachIds = getAttachListBySerialNos(serialNos);
        if (successCount > 0) {
            int scale = successTotalAmount.scale();
            String format = CurrencyUtils.getDeliFormatByPrecision(scale);
            if(isFilter) {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"success_flexpanelap1"});
                this.getModel().setValue("success_filter_count", String.format(ResManager.loadKDString("成功:%1$s张,附件%2$s张,金额：%3$s",
                        "H5InvoiceUploadPlugin_15",
                        "imc-rim-formplugin"), successCount, attachIds.size(), BigDecimalUtil.format(successTotalAmount, format)), rowIndex);
            }else{
                cardEntry.setChildVisible(true, rowIndex, new String[]{"success_flexpanelap"});
                this.getModel().setValue("success_count", String.format(ResManager.loadKDString("成功:%1$s张,附件%2$s张,金额：%3$s",
                        "H5InvoiceUploadPlugin_15",
                        "imc-rim-formplugin"), successCount, attachIds.size(), BigDecimalUtil.format(successTotalAmount, format)), rowIndex);
            }
        }

        if (failCount > 0) {
            int scale = failTotalAmount.scale();
            String format = CurrencyUtils.getDeliFormatByPrecision(scale);
            if(isFilter) {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"fail_filter_flexpanelap"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryflexpanelap31"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"red_filter_toast"});
                this.getModel().setValue("fail_filter_count", String.format(ResManager.loadKDString("失败:%1$s张,金额：%2$s",
                        "H5InvoiceUploadPlugin_16",
                        "imc-rim-formplugin"), failCount, BigDecimalUtil.format(failTotalAmount,format)), rowIndex);
            }else{
                cardEntry.setChildVisible(true, rowIndex, new String[]{"fail_flexpanelap"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryflexpanelap3"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"red_toast"});
                this.getModel().setValue("fail_count", String.format(ResManager.loadKDString("失败:%1$s张,金额：%2$s",
                        "H5InvoiceUploadPlugin_16",
                        "imc-rim-formplugin"), failCount,  BigDecimalUtil.format(failTotalAmount,format)), rowIndex);
            }
        }
        // An explicit upload URL and file name take priority for the preview. Otherwise the
        // preview URL is used, and its file name part keeps the leading '/', which is enough for
        // the pdf or ofd suffix test in setImageAp.
        if (StringUtils.isNotEmpty(uploadUrl) && StringUtils.isNotEmpty(fileName)) {
            String url = UrlServiceUtils.getDownloadUrl(uploadUrl);
            setImageAp(rowIndex, url, fileName, isFilter);
        } else {
            String url = UrlServiceUtils.getDownloadUrl(previewUrl);
            if (StringUtils.isNotEmpty(url)) {
                String previewFileName = url.substring(url.lastIndexOf('/'));
                setImageAp(rowIndex, url, previewFileName, isFilter);
            }
        }
        logger.info("合规性校验后的发票上传结果"+invoiceData.toJSONString());

        // checkFailMsg picks the red toast suffix. The first check_status verification result sets
        // "1", and the first invoice that has no verifyResult and is unsaved or lacks a serial
        // number sets "2". Later matches can turn it into "3". It stays null when nothing matches,
        // and then no toast is shown.
        for (int n = 0; n < invoiceData.size(); n++) {
            JSONObject invoice = invoiceData.getJSONObject(n);
            if (!ObjectUtils.isEmpty(invoice)){
                JSONArray verifyArray = invoice.getJSONArray("verifyResult");
                if (verifyArray != null) {
                    List<VerifyResultDto> resultList = JSON.parseArray(verifyArray.toJSONString(),
                            VerifyResultDto.class);
                    if (resultList.size() > 0) {
                        for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                            VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                            if ("check_status".equals(verifyResultDto.getConfigType())) {
                                if(checkFailMsg == null){
                                    checkFailMsg = "1";
                                }else if(!checkFailMsg.contains(ResManager.loadKDString("查验失败",
                                        "H5InvoiceUploadPlugin_17",
                                        "imc-rim-formplugin"))){
                                    checkFailMsg = "3";
                                }
                            }
                        }
                    }
                } else if (StringUtils.isEmpty(invoice.getString("serialNo")) || notSavedSerialNos.contains(invoice.getString("serialNo"))) {
                    if(checkFailMsg == null){
                        checkFailMsg = "2";
                    }else if(!checkFailMsg.contains(ResManager.loadKDString("必填字段",
                            "H5InvoiceUploadPlugin_18",
                            "imc-rim-formplugin"))){
                        checkFailMsg = "3";
                    }
                }
            }
        }

        // The row's JSON in invoice_data or invoice_filter_data is what the click, cell-click and
        // delete handlers read back later.
        if (!isFilter) {
            this.getModel().setValue("invoice_data", invoiceData.toJSONString(), rowIndex);
            if (StringUtils.isNotEmpty(checkFailMsg)) {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryflexpanelap3"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"red_toast".concat(checkFailMsg)});
            }
        } else {
            this.getModel().setValue("invoice_filter_data", invoiceData.toJSONString(), rowIndex);
            if (StringUtils.isNotEmpty(checkFailMsg)) {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"cardentryflexpanelap31"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"red_filter_toast".concat(checkFailMsg)});
            }
        }

        // find InvoiceArrayFromCache
        JSONArray invoiceArrayCache = JSON.parseArray(this.getView().getPageCache().get("invoiceArrayCache"));
        if( invoiceArrayCache == null || invoiceArrayCache.size() == 0) { 
            invoiceArrayCache = new JSONArray(); 
        }
        serialNos.addAll(notSavedSerialNos);
        // The merge runs only when an upload URL was given, which is the updateCardView path, and
        // some serial number was seen. Cache and new invoices are keyed by serialNo, and the
        // cached entry wins, so an invoice already listed is never added twice. The merged array's
        // order follows the map, not the upload order. On the edit path the cache is written back
        // as it was read.
        if (uploadUrl !=null && !CollectionUtils.isEmpty(serialNos)) {
            // 按发票流水号合并缓存与新数据，避免重复添加
            Map<String, JSONObject> mergedMap = Stream.concat(
                invoiceArrayCache.stream().filter(Objects::nonNull).map(obj -> (JSONObject) obj).filter(obj -> !obj.isEmpty()),
                invoiceData.stream().filter(Objects::nonNull).map(obj -> (JSONObject) obj).filter(obj -> !obj.isEmpty())
            ).collect(Collectors.toMap(
                obj -> obj.getString("serialNo"),
                obj -> obj,
                (existing, replacement) -> existing // 保留第一个元素
            ));
            
            // 转换回JSONArray
            invoiceArrayCache = mergedMap.values().stream().collect(Collectors.toCollection(JSONArray::new));
        }
        // 更新页面缓存
        this.getView().getPageCache().put("invoiceArrayCache", invoiceArrayCache.toJSONString());
    }

    /**
     * 设置发票预览
     *
     */
    private void setImageAp(int rowIndex, String imageUrl, String fileName, boolean isFilter) {
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        String ctlKey = "imageap";
        String entryKey = INVOICE_ENTITY;
        String imageKey = "cardentryflexpanelap";
        if(isFilter){
            ctlKey = "imageap2";
            entryKey = INVOICE_FILTER_ENTITY;
            imageKey = "cardentryflexpanelap7";
        }
        //调整文件路径
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        // The URL is resolved against the page's base URL here, even when the caller has already
        // resolved it once.
        imageUrl = UrlServiceUtils.getDownloadUrl(imageUrl, baseUrl);
        ClientViewProxy client = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> pmap = new HashMap<>(2);
        Map<String, Object> propertiesMap = new HashMap<>(2);
        CardEntry cardEntry = this.getView().getControl(entryKey);
        if (fileName.endsWith("pdf")) {
            cardEntry.setChildVisible(false, rowIndex, new String[]{ctlKey});
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_pdf.png?v=1.0\")");
            pmap.put(imageKey, propertiesMap);
            client.invokeControlMethod(entryKey, "setCustomProperties", new Object[]{rowIndex, pmap});
        } else if (fileName.endsWith("ofd")) {
            cardEntry.setChildVisible(false, rowIndex, new String[]{ctlKey});
            propertiesMap.put("bgik", "url(\"icons/mobile/label/fpy_ofd.png?v=1.0\")");
            pmap.put(imageKey, propertiesMap);
            client.invokeControlMethod(entryKey, "setCustomProperties", new Object[]{rowIndex, pmap});
        } else {
            getModel().setValue(ctlKey, imageUrl, rowIndex);
        }
    }

    /**
     * Shows or hides the loading dialog inside the dialog custom control.
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = (CustomControl) this.getControl("dialog_customcontrolap");
        InvoiceAttachCaremaService.loadDialogPlugin(customControlAp, "upload_loading_flex", visible, null);
    }

    /**
     * Replaces an http or https url in the file JSON with the result of downloading and uploading
     * it again. Null JSON, other urls, or an empty result leave the JSON unchanged.
     */
    private void dealHttpUrl(JSONObject fileJson) {
        if (fileJson == null) {
            return;
        }
        String fileUrl = fileJson.getString("url");
        if (StringUtils.isEmpty(fileUrl) || !fileUrl.startsWith("http")) {
            return;
        }
        String url = FileUtils.downLoadAndUpload(fileUrl, null, false);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        fileJson.put("url", url);
    }
}
