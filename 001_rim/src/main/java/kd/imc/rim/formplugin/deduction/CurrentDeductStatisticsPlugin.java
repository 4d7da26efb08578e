/*
 * Runs a form page for the current period's deduction statistics table: it fills taxpayer labels,
 * embeds a filtered invoice list, and lets the user query, create, cancel, confirm and export the
 * table or change the tax period. Toolbar operations pass through beforeDoOperation
 * (selecting-task, small-scale-taxpayer and login checks), then afterDoOperation hands them to
 * doOperate, which often shows a confirm or dialog whose callback calls the actual service method.
 * The service comes from DeductServiceFactory, keyed by the dkType of the tax number. For dkType
 * "3" and "5", create, cancel and confirm start a progress bar instead of finishing at once, and
 * dialogProcess polls asyncCreate, asyncCancel or asyncConfirm until one returns true or STOP_FLAG
 * is set. The page cache carries the polling parameters, stop flag and export batch number, while
 * the model fields tax_no, company_name and tjbb_status carry state between handlers.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.plugin.ProgressFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * Extends ProgressFormPlugin and overrides its dialogProcess hook, where asynchronous results are
 * polled; startProcess and stopProcess open and close the progress bar around that polling.
 */
public class CurrentDeductStatisticsPlugin extends ProgressFormPlugin
        implements TabSelectListener, BeforeF7SelectListener, ProgresssListener {
    /**
     * Used only for errors from the background export and from the polling loop.
     */
    private static Log LOGGER = LogFactory.getLog(CurrentDeductStatisticsPlugin.class);

    /**
     * 当期统计界面明细
     */
    private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";

    /**
     * 步骤条控件
     */
    private static final String CURRENT_WIZARDAP = "wizardap";

    /**
     * 容器区域id
     */
    private static final String KEY_DATA_FLEX = "flex_current_invoice";

    /**
     * 生成统计表任务批次号
     */
    private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";

    /**
     * 撤销统计表任务批次号
     */
    private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";

    /**
     * 确认统计表任务批次号
     */
    private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";

    /**
     * Model field with the taxpayer number, written by setCompanyInfo; nearly every operation
     * reads it to derive dkType, the cached period and service parameters.
     */
    private static final String TAX_NO = "tax_no";

    /**
     * Model field with the taxpayer name, written by setCompanyInfo and read only by exportData.
     */
    private static final String COMPANY_NAME = "company_name";

    /**
     * 进度条控件Key
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * 进度条处理参数缓存key
     */
    private static final String KEY_LOADING_PARAM = "loading_param";

    /**
     * Page-cache key whose value "1" tells dialogProcess to stop polling; startProgress removes it
     * so a flag left by an earlier run cannot end a new one.
     */
    private static final String STOP_FLAG = "stop_flag";

    /**
     * Used both as the toolbar operation key routed by doOperate and as the operateType that makes
     * dialogProcess poll the export result cache.
     */
    private static final String EXPORT = "export";

    /**
     * Page-cache key for the random batch number of the running export; dialogProcess rebuilds the
     * result cache key from it.
     */
    private static final String BATCH_NO = "batch_no";

    /**
     * Prefix of the export result key, followed by the page id and batch number, so exports from
     * different pages or runs write to different entries.
     */
    private static final String RESULT_CACHE = "result_cache:";
    /**
     * 操作标识
     */
    public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";

    /**
     * Also the confirm-callback id, the progress operateType and the key of the button shown or
     * hidden with setVisible.
     */
    private static final String CANCE_STATISTICS = "cance_statistics";

    /**
     * Also the close-callback action id of the password form opened in doOperate, so its return
     * value reaches confirmStatistics through closedCallBack.
     */
    private static final String CONFIRM_STATISTICS = "confirm_statistics";

    /**
     * Also the confirm-callback id, the progress operateType and the key of the create button
     * whose visibility addCurrentStatisticsModel sets.
     */
    private static final String CREATE_STATISTICS = "create_statistics";

    /**
     * Key of the button that setCompanyInfo shows only when dkType is "5"; doOperate runs the
     * background update for it.
     */
    private static final String QUERY_LQ_INVOICES = "query_lq_invoices";

    /**
     * Also the action id of the change-period dialog, so closedCallBack passes its return map to
     * changeTaxPeriod(Object).
     */
    private static final String CHANGE_TAXPERIOD = "change_taxperiod";

    /**
     * Hooks this plugin to the tab control, both toolbars, the org base-data field and the
     * progress bar; the casts require those control keys to exist on the form with these control
     * types.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 工具栏
        this.addItemClickListeners("toolbarap");
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        // 工具栏按钮点击事件
        this.addItemClickListeners("advcontoolbarap11");
        //进度条控件监听
        ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Sets the org to the request's org before setCompanyInfo, because setCompanyInfo and
     * showInvoiceLists read it back through getCurrentOrgId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        initView();
        // With config unit_test_flag set to "1" the list is shown at once; otherwise it is
        // deferred through the "queryInvoice" client callback, which clientCallBack turns into the
        // same showInvoiceLists call.
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if ("1".equals(unittestFlag)) {
            showInvoiceLists(getCurrentOrgId());
        } else {
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    /**
     * Puts the page back to the state of no statistics table: the three action buttons hidden, the
     * wizard on its first step, blank period and update-time labels, blank status and no rows;
     * used on open, on org change and after a full cancel.
     */
    private void initView() {
        // 初始化：隐藏撤销、确认、生成统计表按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{CANCE_STATISTICS, CONFIRM_STATISTICS, CREATE_STATISTICS});
        // 设置步骤条控件到第一步
        setStep("wizardap", 0, "process");
        // 设置属期：label_cur_period 当前属期:
        Label labelCurPeriod = (Label) this.getView().getControl("label_cur_period");
        labelCurPeriod.setText(String.format(ResManager.loadKDString("当前属期:%s", "CurrentDeductStatisticsPlugin_49",
                "imc-rim-formplugin", new Object[0]), ""));
        // 统计表状态与更新时间
        setStatisticsStatus("");
        Label labelUpdateTime = (Label) this.getView().getControl("label_cur_updatetime");
        labelUpdateTime.setText(String.format(ResManager.loadKDString("统计表更新时间:%s",
                "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin", new Object[0]), ""));
        this.getModel().setValue("updatetime", null);
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
    }

    /**
     * 纳税人信息
     */
    private void setCompanyInfo() {
        // 设置纳税人信息（公司名称、识别号、当前属期）
        Map<String, String> companyInfo = DeductStatisticsService
                .getCompanyNameAndTaxNo(getCurrentOrgId(), getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        // Missing or empty name and tax number both become "", so the labels show just their
        // prefixes and the dkType derived below is the one for an empty tax number.
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labeCurrentName = (Label) this.getView().getControl("label_cur_name");
        labeCurrentName.setText(String.format(ResManager.loadKDString("纳税人名称:%s",
                "CurrentDeductStatisticsPlugin_51", "imc-rim-formplugin", new Object[0]), companyName));

        Label labelCurrentTaxno = (Label) this.getView().getControl("label_cur_taxno");
        labelCurrentTaxno.setText(String.format(ResManager.loadKDString("纳税人识别号:%s",
                "CurrentDeductStatisticsPlugin_52", "imc-rim-formplugin", new Object[0]), taxNo));

        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        // getTaxPeriod is called before getSkssq fills the period label below; when no service
        // exists for this dkType the call is skipped and the label uses whatever getSkssq returns.
        if (deductService != null) {
            deductService.getTaxPeriod();
        }
        // Both the update-selected-invoices button and the change-period button appear only for
        // dkType "5" and are hidden for every other value.
        if ("5".equals(dkType)) {
            this.getView().setVisible(Boolean.TRUE, QUERY_LQ_INVOICES);
        } else {
            this.getView().setVisible(Boolean.FALSE, QUERY_LQ_INVOICES);
        }
        if ("5".equals(dkType)) {
            this.getView().setVisible(Boolean.TRUE, CHANGE_TAXPERIOD);
        } else {
            this.getView().setVisible(Boolean.FALSE, CHANGE_TAXPERIOD);
        }

        Label labeCurrentTaxPeriod = (Label) this.getView().getControl("label_curr_tax_period");
        String skssq = DeductionConstant.getSkssq(taxNo);
        labeCurrentTaxPeriod.setText(skssq);
        // The tax number is kept in the model so later handlers read the same value instead of
        // querying the company again.
        this.getModel().setValue(TAX_NO, taxNo);
        this.getModel().setValue(COMPANY_NAME, companyName);
    }

    /**
     * 当期勾选页面
     *
     * @param orgId 核算组织id
     */
    private void showInvoiceLists(Long orgId) {
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);
        Map<String, Object> customParams = new HashMap<>();
        // Copies every custom parameter this page was opened with, so the embedded list sees the
        // same context plus the keys added below.
        customParams.putAll(parameter);
        // 标识当期勾选页面
        customParams.put("querytype", "current_period");

        // 增加属期和查询组织参数:默认查询对应所属期的发票数据
        customParams.put("invoicetype", 0L);
        // The period falls back to the first day of the current month and is replaced by the
        // cached skssq parsed as yyyyMM when one exists; the same date feeds the filters JSON and
        // the tax_period QFilter.
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        JSONObject jsonobject = new JSONObject();
        // Child org ids of the tax number; the current org is appended only when the list is
        // non-empty and does not already hold it, so a null or empty list is passed on unchanged.
        List<Long> orgIdList = TenantUtils.queryChildOrgIdList(taxNo);
        if (orgIdList != null && !orgIdList.isEmpty() && orgId != null) {
            if (!orgIdList.contains(orgId)) {
                orgIdList.add(orgId);
            }
        }
        jsonobject.put("orgIds", orgIdList);
        Long taxOrgId = getTaxOrgId();
        // taxOrgIds goes into the filters JSON only when a tax org is selected; otherwise that key
        // is absent.
        if (taxOrgId != null) {
            List<Long> taxIdList = Lists.newArrayList();
            taxIdList.add(taxOrgId);
            jsonobject.put("taxOrgIds", taxIdList);
        }
        jsonobject.put("tax_period", taxPeriod);
        customParams.put("filters", jsonobject);

        // 过滤发票类型
        List<QFilter> filters = new ArrayList<QFilter>(8);
        filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes()));

        // 租户号、删除标识、当前税号、属期
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxPeriod);
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        // A blank or "0" show_uncheck config hides unchecked invoices; any other value leaves
        // check_status unfiltered.
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        if (!needShow) {// 未配置显示时按查验状态过滤
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "in", new String[]{"1", "2"});
        QFilter authenticateFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        filters.add(deductionPurposeFilter);
        filters.add(tenantFilter);
        filters.add(delFilter);
        filters.add(taxNoFilter);
        filters.add(authenticateFilter);
        filters.add(taxPeriodFilter);
        listFilterParameter.setQFilters(filters);

        showParameter.setCaption(
                ResManager.loadKDString("当期抵扣勾选发票", "CurrentDeductStatisticsPlugin_53", "imc-rim-formplugin"));
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // The close-callback id rim_invoice lets closedCallBack close this whole page when the
        // embedded list returns "close".
        showParameter
                .setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
        showParameter.setListFilterParameter(listFilterParameter);
        // InContainer with target KEY_DATA_FLEX embeds the list inside this page rather than
        // opening a new tab or dialog.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();

        // Changing either org rebuilds the taxpayer info, resets the statistics area and re-opens
        // the invoice list through the deferred client callback.
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            setCompanyInfo();
            initView();
            getView().addClientCallBack("queryInvoice", 100);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        String batchNo = null;
        // Only the "queryInvoice" callback scheduled by afterCreateNewData and propertyChanged is
        // handled; other names do nothing.
        if ("queryInvoice".equals(name)) {
            showInvoiceLists(getCurrentOrgId());
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        tabSelectEvent.getTabKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Return data is the secret entered in the rim_confirm_statistics form; empty data means
        // that form was closed without a value, and nothing is confirmed.
        if (CONFIRM_STATISTICS.equals(actionId)) {
            Object confirmSecret = closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(confirmSecret)) {
                return;
            }
            confirmStatistics((String) confirmSecret);
        } else if ("fpdk_dkgx_dktjcx".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                queryCurrentStatistics();
            }
        } else if ("fpdk_scdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                createStatistics();
            }
        } else if ("fpdk_qxdktjbb".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                cancelStatistics();
            }
        } else if ("fpdk_gxConfirm".equals(actionId)) {
            if ("success".equals(closedCallBackEvent.getReturnData())) {
            }
        } else if ("rim_invoice".equals(actionId)) {
            if ("close".equals(closedCallBackEvent.getReturnData())) {
                getView().close();
            }
        } else if (actionId != null && actionId.indexOf("loginAfter") == 0) {
            if (StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
                doOperate(actionId.replace("loginAfter", ""));
            }
        } else if (CHANGE_TAXPERIOD.equals(actionId)) {
            changeTaxPeriod(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 导出数据
     */
    private void exportData() {
        // 仅特定统计表状态允许导出
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        // Export is allowed only for tjbb_status codes 02, 03, 04, 05, 24 and 25; any other value,
        // including empty, shows the no-data tip.
        boolean isAllowExport = "02".equals(tjbbStatus)
                || "03".equals(tjbbStatus)
                || "04".equals(tjbbStatus)
                || "05".equals(tjbbStatus)
                || "24".equals(tjbbStatus)
                || "25".equals(tjbbStatus);
        if (!isAllowExport) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无统计数据", "CurrentDeductStatisticsPlugin_55",
                    "imc-rim-formplugin", new Object[0]));
            return;
        }
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String taxperiod = DeductionConstant.getSkssq(taxNo);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"),
                    2000);
            return;
        }

        // 当期统计表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
        // 统计表更新时间
        Date updateTime = (Date) this.getModel().getValue("updatetime");
        Long orgId = getCurrentOrgId();
        String companyName = (String) this.getModel().getValue(COMPANY_NAME);

        // 开启导出进度条
        startProgress(EXPORT, "", taxNo, "", "");
        RequestContext requestContext = RequestContext.get();
        String batchNo = UUID.randomUUID();
        this.getPageCache().put(BATCH_NO, batchNo);
        // Key shared with the EXPORT branch of dialogProcess; each path of the task below writes
        // exactly one JSON result under it with 60 as the timeout argument.
        String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
        ThreadPools.executeOnceIncludeRequestContext("CurrentStatisticsService.export", () -> {
            // Copies the captured RequestContext onto the pool thread before any service call runs
            // there.
            RequestContext.copyAndSet(requestContext);
            JSONObject result = null;
            try {
                // 查询发票明细
                JSONObject queryJson = deductService.queryHistoryStatistics(taxNo,
                        DateUtils.format(DateUtils.stringToDate(taxperiod, "yyyyMM"), "yyyy-MM"));
                // A null or unsuccessful answer becomes code "0102" with the service description,
                // or an empty description when the answer is null.
                if (null == queryJson || !ResultContant.isSuccess(queryJson)) {
                    String description = queryJson != null ? queryJson.getString("description") : "";
                    result = ResultContant.createJSONObject("0102",
                            String.format(ResManager.loadKDString("查询已勾选发票明细失败：%1$s",
                                    "CurrentDeductStatisticsPlugin_57", "imc-rim-formplugin"), description));
                    // 缓存结果
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
                    return;
                }
                JSONArray arr = queryJson.getJSONArray("data");
                // A successful answer without detail rows also becomes code "0102", so
                // dialogProcess shows a tip instead of opening a file.
                if (CollectionUtils.isEmpty(arr)) {
                    result = ResultContant.createJSONObject("0102", ResManager.loadKDString("未查询到已勾选发票明细",
                            "CurrentDeductStatisticsPlugin_56", "imc-rim-formplugin"));
                    // 缓存结果
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
                    return;
                }

                // 导出
                result = DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName,
                        updateTime,
                        ResManager.loadKDString("当期抵扣发票统计表", "CurrentDeductStatisticsPlugin_58",
                                "imc-rim-formplugin"),
                        taxperiod);
                // 缓存结果
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
            } catch (Exception e) {
                // Any exception becomes code "0001" with its message, so the polling side still
                // gets a result and can end the progress bar.
                LOGGER.error("当期统计表查询报错" + taxNo, e);
                result = ResultContant.createJSONObject("0001", e.getMessage());
                // 缓存结果
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
            }
        });
    }

    /**
     * 处理确认统计表接口返回的信息
     *
     * @param result 接口返回结果
     */
    private void handleConfirmStatistics(JSONObject result, String dkType) {
        JSONObject data = result.getJSONObject("data");
        String createTjbbStatus = "05";// 无返回值时默认05
        if (data != null && StringUtils.isNotEmpty(data.getString("createTjbbStatus"))) {
            createTjbbStatus = data.getString("createTjbbStatus");
        }
        // 更新统计表状态
        setStatisticsStatus(createTjbbStatus);
        // 隐藏确认统计表按钮
        Boolean visiable = Boolean.FALSE;
        this.getView().setVisible(visiable, new String[]{CONFIRM_STATISTICS});
        // 设置步骤条
        setStep(CURRENT_WIZARDAP, 2, "finish");
        // 发票明细勾选状态变更为“已认证”
        updateInvoiceStatus("2", dkType, result);
    }

    /**
     * 发票明细勾选状态变更为authenticateFlag
     *
     * @param authenticateFlag 目标勾选状态
     */
    private void updateInvoiceStatus(String authenticateFlag, String dkType, JSONObject result) {
        boolean update = true;
        if ("3".equals(dkType) || "5".equals(dkType)) {// 异步方式需要判断是否处理完成
            update = isFinish(result);
        }
        if (update) {
            // 获取税号
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            this.getView().getPageCache().remove(BATCH_NO_CONFIRM_STATISTICS);

            // 从result中获取操作时间
            JSONObject data = result.getJSONObject("data");
            Date operateTime = null;
            if (data != null) {
                operateTime = data.getDate("operateTime");
            }

            // 将发票的authenticate_flag更新为authenticateFlag
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            // Changes authenticate_flag to the given value for invoices of this tax number in the
            // cached skssq period whose flag is currently 1 or 2.
            deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo,
                    DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"),
                    operateTime, new String[]{"1", "2"});
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes ends here; only Yes runs the operation named by the callback
        // id.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }

        if (CANCE_STATISTICS.equals(callBackId)) {
            cancelStatistics();
        } else if (CREATE_STATISTICS.equals(callBackId)) {
            createStatistics();
        } else if (CONFIRM_STATISTICS.equals(callBackId)) {
            // Confirmation without a password passes an empty secret, used by the dkTypes that
            // doOperate routes to the plain Yes/No dialog.
            confirmStatistics("");
        }
    }

    /**
     * Sends the confirm request with the secret both as password and confirmSecret; dkType "3" and
     * "5" continue in asyncConfirm through the progress bar, other dkTypes apply the result at
     * once.
     */
    private void confirmStatistics(String confirmSecret) {
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("password", confirmSecret);
        param.put("confirmSecret", confirmSecret);
        param.put("sqbz", "1");
        param.put("userId", RequestContext.get().getUserId());
        JSONObject createResult = deductService.confirmStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            // 成功后界面反显（统计表状态、隐藏确认统计表按钮、审批流程第三步）
            if ("3".equals(dkType) || "5".equals(dkType)) {// 异步处理
                // 开启进度条
                startProgress(CONFIRM_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            } else {
                // 消息提示
                this.getView().showSuccessNotification(ResManager.loadKDString("确认抵扣统计表成功",
                        "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));
                handleConfirmStatistics(createResult, dkType);
            }
            // Log operation type "8" with handle status "1" and the CREATED_CONFIRM status code,
            // written only for the synchronous dkTypes.
            inserSelectLog(taskNo, batchNo, "8", status, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
        } else {
            // 消息提示
            this.getView()
                    .showTipNotification(
                            String.format(ResManager.loadKDString("确认抵扣统计表失败:%1$s",
                                    "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin"),
                                    createResult != null ? createResult.getString("description") : ""));
        }
    }

    /**
     * Sends a create request with tjbz "1"; dkType "3" and "5" are polled by asyncCreate, other
     * dkTypes refresh the page from the returned data straight away.
     */
    private void createStatistics() {
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("tjbz", "1");
        JSONObject createResult = deductService.createStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            // 成功后界面反显（统计表状态、按钮状态、步骤条）
            if ("3".equals(dkType) || "5".equals(dkType)) {// 异步处理
                // 开启进度条
                startProgress(CREATE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            } else {
                // 消息提示
                this.getView().showSuccessNotification(ResManager.loadKDString("生成抵扣统计表成功",
                        "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
                // 更新界面
                addCurrentStatisticsModel(createResult, true);
            }
            // Log operation type "7" with the UN_CREATE status code; the async branch returns
            // before this and asyncCreate logs instead.
            inserSelectLog(taskNo, batchNo, "7", status, StatisticsStatusEnum.UN_CREATE.getCode());
        } else {
            // 消息提示
            if (null != createResult) {
                this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("生成抵扣统计表失败:%1$s",
                                        "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin"),
                                createResult.getString("description")));
            }
        }
    }

    /**
     * Sends a cancel request with tjbz "0" and the current tjbb_status; the batch number is
     * remembered in the page cache, and dkType "3" and "5" are finished by asyncCancel.
     */
    private void cancelStatistics() {
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }

        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("tjbz", "0");
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        param.put("tjbbStatus", tjbbStatus);
        JSONObject cancelResult = deductService.cancelStatisticTable(param);
        if (ResultContant.isSuccess(cancelResult)) {
            JSONObject data = cancelResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
                this.getView().getPageCache().put(BATCH_NO_CANCEL_STATISTICS, batchNo);
            }
            String status = "1";
            if ("3".equals(dkType) || "5".equals(dkType)) {// 异步处理
                status = "3";
                startProgress(CANCE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            } else {
                // 消息提示
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计",
                                "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            }

            // 成功后界面反显（统计表状态、确认按钮、生成按钮）
            boolean flag = StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus);
            // Only for dkType "5" or "6" with a CONFIRMED table does the cancel keep the table:
            // the status becomes CREATED_CONFIRM and the confirm button returns; every other case
            // resets fully to UN_CREATE.
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {// 已确认的统计表撤销后保留确认按钮
                // The cache is set before initView; initView blanks the status through
                // setStatisticsStatus(""), which leaves the cache untouched, so UN_CREATE stays
                // cached.
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                initView();
            } else {
                setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                this.getView().setVisible(Boolean.TRUE, new String[]{CONFIRM_STATISTICS});
            }
            // Runs after initView, which hid the create button, so both branches end with creation
            // available again.
            this.getView().setVisible(Boolean.TRUE, new String[]{CREATE_STATISTICS});

            // 发票明细勾选状态变更为“当期可抵扣”
            updateInvoiceStatus("1", dkType, cancelResult);

            // Log operation type "-7" with the status the table had before the cancel.
            inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        } else {
            // 消息提示
            if (null != cancelResult) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("撤销统计表失败:%1$s",
                                "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin"),
                        cancelResult.getString("description")));
            }
        }
    }

    /**
     * Moves the wizard back to the first step, asks the service for the table of this tax number
     * and, on success, rebuilds the page from it as a query.
     */
    private void queryCurrentStatistics() {
        // 设置步骤条到第1步
        setStep(CURRENT_WIZARDAP, 0, "process");

        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject queryJson = deductService.getStatisticTable(param);

        if (ResultContant.isSuccess(queryJson)) {
            // 更新界面
            addCurrentStatisticsModel(queryJson, true);
        } else {
            // 界面提示
            if (null != queryJson) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s",
                                "CurrentDeductStatisticsPlugin_48", "imc-rim-formplugin"),
                        queryJson.getString("description")));
            }
        }
    }

    /**
     * 根据统计表数据更新界面
     *
     * @param queryJson 统计表数据
     */
    private void addCurrentStatisticsModel(JSONObject queryJson, boolean isQuery) {
        JSONObject data = queryJson.getJSONObject("data");
        // 当前属期
        Label labelCurrPeriod = (Label) this.getView().getControl("label_cur_period");
        String taxPeriod = data.getString("taxPeriod");
        labelCurrPeriod.setText(String.format(ResManager.loadKDString("当前属期:%s", "CurrentDeductStatisticsPlugin_49",
                "imc-rim-formplugin", new Object[0]), taxPeriod));
        // The separate tax-period label is overwritten only when the answer carries a non-empty
        // taxPeriod; otherwise it keeps the value from setCompanyInfo.
        if (StringUtils.isNotEmpty(taxPeriod)) {
            Label labeCurrentTaxPeriod = (Label) this.getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
        }

        // 统计表更新时间
        Label labelUpdateTime = (Label) this.getView().getControl("label_cur_updatetime");
        String updateTime = data.getString("updateTime");
        updateTime = Optional.ofNullable(updateTime).orElse("");
        labelUpdateTime.setText(String.format(ResManager.loadKDString("统计表更新时间:%s",
                "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin", new Object[0]), updateTime));
        // A non-empty update time is parsed with pattern yyyy-MM-dd HH:mm:ss into the updatetime
        // field; an empty one clears the field, which exportData later reads.
        if (StringUtils.isNotEmpty(updateTime)) {
            this.getModel()
                    .setValue("updatetime", DateUtils.stringToDate(updateTime, "yyyy-MM-dd HH:mm:ss"));
        } else {
            this.getModel().setValue("updatetime", null);
        }

        // 统计表状态
        String createTjbbStatus = data.getString("createTjbbStatus");
        setStatisticsStatus(createTjbbStatus);

        String skssq = data.getString("skssq");
        // A returned skssq is cached per tax number, so later getSkssq calls in the period
        // filters, invoice updates and logs use it.
        if (StringUtils.isNotEmpty(skssq)) {
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            DeductionConstant.cacheSkssq(taxNo, skssq);
        }

        // 操作按钮可用状态，根据按钮状态展示步骤条
        Boolean show = Boolean.TRUE;
        Boolean hide = Boolean.FALSE;
        // When cancel is allowed, the wizard shows its third step finished for status "05" and its
        // second step finished for any other status.
        if ("true".equals(data.getString("isAllowQxTj"))) {// 撤销按钮可用
            this.getView().setVisible(show, new String[]{CANCE_STATISTICS});
            if ("05".equals(createTjbbStatus)) {
                setStep(CURRENT_WIZARDAP, 2, "finish");
            } else {
                setStep(CURRENT_WIZARDAP, 1, "finish");
            }
        } else {
            this.getView().setVisible(hide, new String[]{CANCE_STATISTICS});
        }

        if ("true".equals(data.getString("isAllowQrtj"))) {// 确认按钮可用
            // If the update time falls in the same yyyyMM as taxPeriod, the status is forced to
            // "25" and the confirm button stays hidden even though confirmation is allowed.
            if (checkPreStatistic(taxPeriod, updateTime)) {
                setStatisticsStatus("25");
                this.getView().setVisible(hide, new String[]{CONFIRM_STATISTICS});
            } else {
                this.getView().setVisible(show, new String[]{CONFIRM_STATISTICS});
            }
        } else {
            this.getView().setVisible(hide, new String[]{CONFIRM_STATISTICS});
        }
        // This runs after the cancel check, so when selection is allowed the wizard ends on its
        // first step in process regardless of the step set above.
        if ("true".equals(data.getString("isAllowGxInvoice"))) {// 生成统计表可用
            this.getView().setVisible(show, new String[]{CREATE_STATISTICS});
            // 设置审批流程第一步
            setStep(CURRENT_WIZARDAP, 0, "process");
            this.getView().getPageCache().remove(BATCH_NO_CANCEL_STATISTICS);
        } else {
            // The create batch number is kept only while the status is "21"; any other status
            // clears it.
            if (!"21".equals(createTjbbStatus)) {
                this.getView().getPageCache().remove(BATCH_NO_CREATE_STATISTICS);
            }
            this.getView().setVisible(hide, new String[]{CREATE_STATISTICS});
        }

        // 统计明细：优先tjxx，其次tjInfoArr，再次tjInfo字符串
        JSONArray statistics = data.getJSONArray("tjxx");
        if (CollectionUtils.isEmpty(statistics)) {
            statistics = data.getJSONArray("tjInfoArr");
        }
        // Rows are deleted first so repeated refreshes replace the table instead of adding to it.
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        if (!CollectionUtils.isEmpty(statistics)) {
            for (int i = 0; i < statistics.size(); i++) {
                JSONObject item = statistics.getJSONObject(i);
                if ("99".equals(item.getString("invoiceType"))) {
                    continue;
                }
                int row = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                this.getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                this.getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                // Amounts from the JSON array go through BigDecimalUtil.transDecimal, while the
                // tjInfo string path below sets its cells as raw strings.
                this.getModel().setValue("c_deduct_invoice_amount",
                        BigDecimalUtil.transDecimal((item.get("deductibleAmount"))), row);
                this.getModel().setValue("c_deducteffectiveamount",
                        BigDecimalUtil.transDecimal((item.get("deductibleTax"))), row);
            }
        } else if (StringUtils.isNotEmpty(data.getString("tjInfo"))) {
            // 格式：票种=份数=金额=税额;...
            String[] rows = data.getString("tjInfo").split(";");
            for (String row : rows) {
                String[] cells = row.split("=");
                int size = cells.length;
                if ("99".equals(cells[0])) {
                    continue;
                }
                // The first cell is mapped through HolytaxInvoiceTypeEnum; a code with no mapping
                // produces no row.
                String invoiceTpye = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(cells[0]);
                if (StringUtils.isEmpty(invoiceTpye)) {
                    continue;
                }
                int index = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                this.getModel().setValue("c_deduct_invoice_type", invoiceTpye, index);
                if (size > 1) {
                    this.getModel().setValue("c_deduct_num", cells[1], index);
                }
                if (size > 2) {
                    this.getModel().setValue("c_deduct_invoice_amount", cells[2], index);
                }
                if (size > 3) {
                    this.getModel().setValue("c_deducteffectiveamount", cells[3], index);
                }
            }
        } else {
            // With no statistics in any of the three sources the wizard is put back on its first
            // step.
            setStep(CURRENT_WIZARDAP, 0, "process");
        }
        // Only query refreshes continue here; asyncCreate passes false, so a finished async create
        // never starts the unselected-invoice update.
        if (isQuery) {
            // 统计表未生成时不处理
            if (StringUtils.isBlank(createTjbbStatus) || StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                return;
            }
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            String dkType = DeductionConstant.getDkType(taxNo);
            // The count is computed only for dkType "1", "2" and "4"; other dkTypes stop here.
            if (!("1".equals(dkType) || "2".equals(dkType) || "4".equals(dkType))) {
                return;
            }
            // 统计可抵扣发票份数
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            int deductNum = 0;
            // Sums c_deduct_num over rows whose type can be deducted; rows with counts 3 and 2 of
            // deductible types and 4 of a non-deductible type give 5.
            for (DynamicObject dynamicObject : entryEntity) {
                String awsType = dynamicObject.getString("c_deduct_invoice_type");
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

                if (!InputInvoiceTypeEnum.canDeduction(invoiceType)) {// 跳过不可抵扣发票
                    continue;
                }
                deductNum += dynamicObject.getInt("c_deduct_num");
            }
            queryUnSelectInvoice(taxNo, deductNum);
        }
    }

    /**
     * Runs DeductStatisticsService.updateUnselectInvoice on a pool thread for the cached period;
     * without a cached skssq nothing is started.
     */
    private void queryUnSelectInvoice(String taxNo, int deductNum) {
        LOGGER.info("检查是否需要更新表头数据:{},deductNum:{}", taxNo, deductNum);
        String skssq = DeductionConstant.getSkssq(taxNo);
        if (StringUtils.isEmpty(skssq)) {//当期属期为空，不需要统计
            return;
        }
        Date taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        // The user id is taken on the request thread and captured by the task; the org id is read
        // through getCurrentOrgId when the task runs.
        final String userId = RequestContext.get().getUserId();
        ThreadPools.executeOnceIncludeRequestContext("AsyncCurrentDeductQueryUnSelectRun",
                () -> DeductStatisticsService.updateUnselectInvoice(taxNo, taxPeriod, deductNum,
                        getCurrentOrgId(), userId));
    }

    // 统计表更新时间是否在当前属期内
    private boolean checkPreStatistic(String taxPeriod, String updateTime) {
        if (StringUtils.isEmpty(taxPeriod) || StringUtils.isEmpty(updateTime)) {
            return false;
        }
        Date updateDate = DateUtils.stringToDate(updateTime);
        return StringUtils.equals(taxPeriod, DateUtils.format(updateDate, "yyyyMM"));
    }

    private void setStep(String key, int step, String status) {
        // 0是第一步，1-第二步，2-第三步
        Wizard wizard = (Wizard) this.getControl(key);
        Map<String, Object> currentStepMap = new HashMap<String, Object>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Returns the id of the selected org, or null when the org field is empty.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * Returns the id of the selected tax org, or null when the field is empty.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    /**
     * Shows the status name in the label and stores the code in tjbb_status; only a non-empty code
     * is looked up and written to the per-tax-number status cache.
     */
    private void setStatisticsStatus(String status) {
        String statusName = "";
        if (StringUtils.isNotEmpty(status)) {
            statusName = StatisticsStatusEnum.getNameByCode(status);
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            DeductionUtils.setStatisticsStatusCahche(taxNo, status);
        }
        Label labelStatus = (Label) this.getView().getControl("label_statistics_status");
        labelStatus.setText(String.format(ResManager.loadKDString("统计表状态:%s",
                "CurrentDeductStatisticsPlugin_66", "imc-rim-formplugin", new Object[0]), statusName));
        this.getModel().setValue("tjbb_status", status);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * 插入本地操作日志记录
     *
     * @param taskNo           任务号
     * @param batchNo          批次号
     * @param operateType      操作类型
     * @param handleStatus     处理状态
     * @param statisticsStatus 统计表状态
     */
    private void inserSelectLog(String taskNo, String batchNo, String operateType, String handleStatus,
                                String statisticsStatus) {
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        // 优先核算组织，为空时取税务组织
        Long orgId = getCurrentOrgId() != null ? getCurrentOrgId() : getTaxOrgId();
        DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType,
                DeductionConstant.getSkssq(taxNo), handleStatus, "0", null, "1", null, statisticsStatus);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();

        // Create and confirm are refused while DeductStatisticsService reports an unfinished
        // selecting task for this tax number.
        if (CREATE_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)) {
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            if (DeductStatisticsService.isExistSelectingTask(taxNo)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString(
                                "存在发票勾选或撤销勾选的任务未处理完成，请待任务处理完成后再生成统计表。"
                                        + "前往“进项抵扣-税局用票操作日志列表”查看任务详情。",
                                "CurrentDeductStatisticsPlugin_79", "imc-rim-formplugin"));
                args.setCancel(true);
                return;
            }
        }

        // Query, cancel, create, confirm and change-period all require a taxpayer that is not
        // small-scale and a successful login; export and the selected-invoice update skip these
        // checks.
        if (QUERY_CURRENT_STATISTICS.equals(operationKey) || CANCE_STATISTICS.equals(operationKey)
                || CREATE_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)
                || CHANGE_TAXPERIOD.equals(operationKey)) {
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                this.getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                args.setCancel(true);
                return;
            }

            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
            JSONObject loginResult = deductService.login(taxNo, operationKey, this);
            if (!ResultContant.isSuccess(loginResult)) {
                // The description is suppressed only when both errcode and description match
                // NEED_LOGIN; the operation is cancelled either way.
                if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                    this.getView().showErrorNotification(loginResult.getString("description"));
                }
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * @param operateKey 操作标识
     */
    private void doOperate(String operateKey) {
        // 核算组织和税务组织不能同时为空
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        // The operation stops when both the org and the tax org are empty; one of them is enough
        // to continue.
        if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空",
                    "CurrentDeductStatisticsPlugin_67", "imc-rim-formplugin"));
            return;
        }

        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        switch (operateKey) {
            case QUERY_CURRENT_STATISTICS:
                queryCurrentStatistics();
                break;
            case CANCE_STATISTICS:
                this.getView().showConfirm(ResManager.loadKDString("确定要撤销统计表吗?",
                        "CurrentDeductStatisticsPlugin_68",
                        "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CANCE_STATISTICS), null);
                break;
            case CREATE_STATISTICS:
                this.getView().showConfirm(ResManager.loadKDString("确定要申请生成统计表吗?",
                        "CurrentDeductStatisticsPlugin_69",
                        "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CREATE_STATISTICS), null);
                break;
            case CONFIRM_STATISTICS:
                // dkType "4", "5" and "6" confirm with a Yes/No dialog; all others open the modal
                // rim_confirm_statistics form, which receives dkType and returns the secret to
                // closedCallBack.
                if ("5".equals(dkType) || "4".equals(dkType) || "6".equals(dkType)) {// 无需输入密码
                    this.getView().showConfirm(ResManager.loadKDString("确定要确认签名吗?",
                            "CurrentDeductStatisticsPlugin_70", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_STATISTICS), null);
                } else {// 需要输入密码
                    FormShowParameter showParameter = new FormShowParameter();
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("dkType", dkType);
                    showParameter.setCustomParams(customParams);
                    showParameter.setFormId("rim_confirm_statistics");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(this, CONFIRM_STATISTICS);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                }
                break;
            case EXPORT:
                exportData();
                break;
            case QUERY_LQ_INVOICES:
                if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                    getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName());
                    break;
                }
                // The update runs on a pool thread with the org id and tax number, and the success
                // tip is shown straight away, before that work has finished.
                ThreadPools.executeOnceIncludeRequestContext("AsyncCurrentDeductStatisticsRun",
                        () -> DeductStatisticsService.updateLqSelected(org.getLong("id"),
                                taxNo));
                getView().showSuccessNotification(
                        ResManager.loadKDString("已勾选发票更新中,请稍后刷新勾选统计清单", "CurrentDeductStatisticsPlugin_72",
                                "imc-rim-formplugin"));
                break;
            case CHANGE_TAXPERIOD:
                changeTaxPeriod(taxNo, dkType);
                break;
            default:
        }
    }

    /**
     * Fetches the current period from the service and opens the rim_change_taxperiod dialog with
     * tax number, first period and dkType; failures show a tip and open nothing.
     */
    private void changeTaxPeriod(String taxNo, String dkType) {
        Map<String, Object> map = new HashMap<>(2);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
        JSONObject taxperiodJson = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(taxperiodJson)) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("获取当前属期失败：%1$s，请稍后再试。",
                                    "CurrentDeductStatisticsPlugin_82", "imc-rim-formplugin"),
                            taxperiodJson != null ? taxperiodJson.getString("description") : ""));
            return;
        }
        JSONObject data = taxperiodJson.getJSONObject("data");
        if (data == null || StringUtils.isBlank(data.getString("skssq"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取当前属期失败，请稍后再试。", "CurrentDeductStatisticsPlugin_83", "imc-rim-formplugin"));
            return;
        }
        map.put("taxNo", taxNo);
        String skssq = data.getString("skssq");
        // skssq can hold several ";"-separated values; only the first is passed, so "X;Y" gives
        // "X".
        map.put("taxPeriod", skssq.split(";")[0]);
        map.put("dkType", dkType);
        ViewUtil.openDialog(this, map, "rim_change_taxperiod", CHANGE_TAXPERIOD);
    }

    /**
     * Applies the period chosen in the dialog: it sends tax number, period and status to
     * changeTaxperiod, caches the returned skssq and shows the resulting period.
     */
    private void changeTaxPeriod(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        Map<String, Object> rtnMap = (Map<String, Object>) returnData;
        String taxPeriod = (String) rtnMap.get("taxPeriod");
        String status = (String) rtnMap.get("status");
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taxPeriod", taxPeriod);
        param.put("status", status);
        JSONObject result = deductService.changeTaxperiod(param);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String skssq = data.getString("skssq");
            // A returned skssq is cached and its first part replaces the dialog's period in the
            // label; otherwise the label shows the period chosen in the dialog.
            if (StringUtils.isNotBlank(skssq)) {
                DeductionConstant.cacheSkssq(taxNo, skssq);
                taxPeriod = skssq.split(";")[0];
            }
            Label labeCurrentTaxPeriod = (Label) this.getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("变更税款所属期成功，当前属期为：%s。", "CurrentDeductStatisticsPlugin_80",
                            "imc-rim-formplugin"),
                    taxPeriod));
        } else {
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("变更税款所属期失败：%s。", "CurrentDeductStatisticsPlugin_81",
                                            "imc-rim-formplugin"),
                                    result != null ? result.getString("description") : ""));
        }

    }

    /**
     * True only for a successful result whose data has isFinish equal to "true"; a missing data
     * object counts as not finished.
     */
    private boolean isFinish(JSONObject result) {
        // 异步查询需要判断是否完成
        return ResultContant.isSuccess(result) && result.getJSONObject("data") != null
                && "true".equals(result.getJSONObject("data").getString("isFinish"));
    }

    /**
     * Saves everything the polling needs in the page cache, with the start time in millis for
     * isTimeout, clears any old stop flag and opens the progress bar.
     */
    private void startProgress(String operateType, String dkType, String taxNo, String taskNo, String batchNo) {
        JSONObject param = new JSONObject();
        param.put("operateType", operateType);
        param.put("dkType", dkType);
        param.put("taxNo", taxNo);
        param.put("taskNo", taskNo);
        param.put("batchNo", batchNo);
        param.put("millis", System.currentTimeMillis());
        this.getPageCache().remove(STOP_FLAG);
        this.getPageCache().put(KEY_LOADING_PARAM, SerializationUtils.toJsonString(param));
        this.startProcess(new String[]{ResManager.loadKDString("处理中", "CurrentDeductStatisticsPlugin_73",
                "imc-rim-formplugin", new Object[0])});
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

    }

    /**
     * 异步处理确认统计表状态
     *
     * @param param 进度条处理参数
     */
    private boolean asyncConfirm(JSONObject param) {
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        JSONObject result = deductService.queryConfirmStatisticTable(param);
        if (ResultContant.isSuccess(result)) {
            // An unfinished task keeps polling without logging until isTimeout is true; then a log
            // with handle status "3" is written and a tip sends the user to the log list.
            if (!isFinish(result)) {
                // 消息提示
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "确认抵扣统计表申请成功，查询异步处理结果超时，请稍后到'进项抵扣-勾选认证日志'列表查看处理结果",
                            "CurrentDeductStatisticsPlugin_77", "imc-rim-formplugin"));
                    return true;
                }
                return false;
            }
            // The stop flag is set before the page is updated, so a later dialogProcess pass stops
            // at once even if the update throws.
            this.getPageCache().put(STOP_FLAG, "1");
            // 更新界面
            handleConfirmStatistics(result, dkType);

            // 消息提示
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("确认抵扣统计表成功", "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));
        } else {
            this.getPageCache().put(STOP_FLAG, "1");
            // 消息提示
            if (null != result) {
                // A failure with a data.message text shows a message box and returns without
                // writing a log entry; other failures log handle status "2".
                String subMsg = getSubMsg(result);
                if (StringUtils.isNotEmpty(subMsg)) {
                    this.getView().showMessage(
                            String.format(
                                    ResManager.loadKDString("确认抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_61",
                                            "imc-rim-formplugin"),
                                    result.getString("description")),
                            subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("确认抵扣统计表失败:%1$s",
                                    "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin"),
                            result != null ? result.getString("description") : ""));
        }
        inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
        return true;
    }

    /**
     * 异步处理撤销统计表状态
     *
     * @param param 进度条处理参数
     */
    private boolean asyncCancel(JSONObject param) {
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        param.put("tjbz", "0");
        JSONObject result;
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        if ("5".equals(dkType) && StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            result = deductService.queryConfirmStatisticTable(param);
        } else {
            result = deductService.queryStatisticTable(param);
        }
        if (ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                // Same timeout handling as asyncConfirm, logged as operation type "-7" with handle
                // status "3".
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "撤销抵扣统计表申请成功，查询异步处理结果超时，请稍后到'进项抵扣-勾选认证日志'列表查看处理结果",
                            "CurrentDeductStatisticsPlugin_76", "imc-rim-formplugin"));
                    return true;
                }
                return false;
            }
            this.getPageCache().put(STOP_FLAG, "1");
            // 撤销成功后，已确认的统计表保留确认按钮
            boolean flag = StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus);
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            // Mirrors the synchronous cancel: only dkType "5" or "6" with a CONFIRMED table keep
            // the table as CREATED_CONFIRM with its confirm button, every other case resets to
            // UN_CREATE with the create button shown.
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {
                // 更新界面
                initView();
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                this.getView().setVisible(Boolean.TRUE, new String[]{CREATE_STATISTICS});
                // 消息提示
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计",
                                "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            } else {
                setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                this.getView().setVisible(Boolean.TRUE, new String[]{CONFIRM_STATISTICS});
                // 消息提示
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("抵扣统计表撤销确认签名成功", "CurrentDeductStatisticsPlugin_78", "imc-rim-formplugin"));
            }

            // 发票明细勾选状态变更为“当期可抵扣”
            updateInvoiceStatus("1", dkType, result);
        } else {
            this.getPageCache().put(STOP_FLAG, "1");
            status = "2";
            // 消息提示
            this.getView().showTipNotification(String.format(ResManager.loadKDString("撤销统计表失败:%1$s",
                            "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin"),
                    result != null ? result.getString("description") : ""));
        }
        inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        return true;
    }

    /**
     * 异步处理生成统计表状态
     *
     * @param param 进度条处理参数
     */
    private boolean asyncCreate(JSONObject param) {
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        String tjbbStatus = (String)this.getModel().getValue("tjbb_status");
        param.put("tjbz", "1");
        JSONObject result = deductService.queryStatisticTable(param);
        if (result != null && ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "生成抵扣统计表申请成功，查询异步处理结果超时，请稍后到'进项抵扣-勾选认证日志'列表查看处理结果",
                            "CurrentDeductStatisticsPlugin_75", "imc-rim-formplugin"));
                    return true;
                }
                return false;
            }
            this.getPageCache().put(STOP_FLAG, "1");
            // For dkType "5" a finished result with no tjxx rows gets rows built from local
            // selected invoices of the cached period, so the table shows counts anyway.
            if ("5".equals(dkType)) {
                // 返回的统计信息为空时，根据本地已勾选发票生成统计信息
                JSONObject data = result.getJSONObject("data");
                String taxNo = param.getString("taxNo");
                String taxPeriod = DeductionConstant.getSkssq(taxNo);
                if (data != null && StringUtils.isNotEmpty(taxPeriod)
                        && CollectionUtils.isEmpty(data.getJSONArray("tjxx"))) {
                    JSONArray tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
                    data.put("tjxx", tjxx);
                }
            }
            // 更新界面
            addCurrentStatisticsModel(result, false);
            // 消息提示
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("生成抵扣统计表成功", "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
        } else {
            this.getPageCache().put(STOP_FLAG, "1");
            // 消息提示
            if (null != result) {
                // Same failure handling as asyncConfirm: a data.message text ends polling through
                // a message box without a log entry.
                String subMsg = getSubMsg(result);
                if (StringUtils.isNotEmpty(subMsg)) {
                    this.getView().showMessage(
                            String.format(
                                    ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63",
                                            "imc-rim-formplugin"),
                                    result.getString("description")),
                            subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("生成抵扣统计表失败:%1$s",
                                    "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin"),
                            result != null ? result.getString("description") : ""));
        }
        inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
        return true;
    }

    /**
     * Returns data.message of the result, or null when the result or its data is missing.
     */
    private String getSubMsg(JSONObject result) {
        if (null == result || result.get("data") == null) {
            return null;
        }
        JSONObject data = result.getJSONObject("data");
        return data.getString("message");
    }

    /**
     * A null or non-positive start time never times out; otherwise the limit in seconds comes from
     * config current_async_timeout, with 120 used by default and for non-positive values, so with
     * 120 the result is true once more than 120 seconds have passed since millis.
     */
    private boolean isTimeout(Long millis) {
        if (millis == null || millis <= 0) {
            return false;
        }
        Date start = new Date(millis);
        // 默认120秒超时
        int timeout = InvoiceDownloadConstant.getPageSizeFromConfig(120, "current_async_timeout");
        if (timeout <= 0) {
            timeout = 120;
        }
        start = DateUtils.addSecond(start, timeout);
        return new Date().compareTo(start) > 0;
    }

    /**
     * Called repeatedly while the progress bar is open; each pass reads the loading parameters,
     * does one poll step for the stored operateType and stops the bar when that step reports the
     * end or the stop flag is set.
     */
    @Override
    public void dialogProcess(String eventArgs) {
        String paramStr = this.getPageCache().get(KEY_LOADING_PARAM);
        // Missing, unparsable or operation-less parameters end the bar at once, so a bar never
        // stays open without work to poll.
        if (StringUtils.isEmpty(paramStr)) {
            // 无处理参数，结束进度条
            this.stopProcess();
            return;
        }
        JSONObject param = JSONObject.parseObject(paramStr);
        if (param == null) {
            // 无处理参数，结束进度条
            this.stopProcess();
            return;
        }
        String operateType = param.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            // 无操作类型，结束进度条
            this.stopProcess();
            return;
        }
        // 加锁处理防止多次重复处理
        try (DLock dLock = DLock.create("curr_dialogprocess" + this.getView().getPageId(), "dialogProcessLock")) {
            if (dLock.tryLock()) {
                // The flag is checked under the lock so a pass that waited behind a finishing one
                // does not poll an operation that has already ended.
                String stopFlag = this.getPageCache().get(STOP_FLAG);
                if ("1".equals(stopFlag)) {
                    this.stopProcess();
                    return;
                }
                try {
                    boolean endFlag = false;
                    switch (operateType) {
                        case CREATE_STATISTICS:
                            endFlag = asyncCreate(param);
                            break;
                        case CANCE_STATISTICS:
                            endFlag = asyncCancel(param);
                            break;
                        case CONFIRM_STATISTICS:
                            endFlag = asyncConfirm(param);
                            break;
                        case EXPORT:
                            // Export polls the shared cache: while no result has arrived, endFlag
                            // stays false and the bar keeps running.
                            String batchNo = this.getPageCache().get(BATCH_NO);
                            String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
                            String resultString = CacheHelper.get(cacheKey);
                            if (!StringUtils.isEmpty(resultString)) {
                                JSONObject result = JSONObject.parseObject(resultString);
                                endFlag = true;
                                if (ResultContant.isSuccess(result)) {
                                    String urls = result.getString("data");
                                    if (StringUtils.isEmpty(urls)) {
                                        this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。",
                                                "CurrentDeductStatisticsPlugin_59", "imc-rim-formplugin"), 5000);
                                        // Falls through so the cache entry is removed and the bar
                                        // is stopped below.
                                    } else {
                                        // Before the URL is opened, the file is given a temporary
                                        // permission for this entity with a fixed key and a 5000
                                        // argument.
                                        PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(),
                                                "1O2SPYDXPUDW", 5000);
                                        this.getView().openUrl(urls);
                                    }
                                } else {
                                    this.getView().showTipNotification(result.getString("description"),
                                            5000);
                                }
                            }
                            // The cache entry is removed on every export pass, including passes
                            // that found no result yet.
                            CacheHelper.remove(cacheKey);
                            break;
                        default:
                            // An unknown operateType ends polling on its first pass.
                            endFlag = true;
                            break;
                    }
                    if (endFlag) {
                        // Setting the flag as well as stopping ensures any pass still queued
                        // behind the lock ends at once.
                        this.getPageCache().put(STOP_FLAG, "1");
                        this.stopProcess();
                    }
                } catch (Exception e) {
                    // Any exception from a poll step ends polling, is logged with tax number and
                    // operation, and shows a generic error.
                    LOGGER.error("获取结果异常" + param.getString("taxNo") + operateType, e);
                    this.getPageCache().put(STOP_FLAG, "1");
                    this.stopProcess();
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("获取结果异常", "CurrentDeductStatisticsPlugin_74", "imc-rim-formplugin"));
                }
            }
        }
    }
}
