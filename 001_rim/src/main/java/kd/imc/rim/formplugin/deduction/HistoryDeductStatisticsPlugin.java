/*
 * Lets a user pick an organization and tax period, fetch the historical deduction statistics and
 * invoice list for the company's tax number, show them, and export them to Excel. A query or
 * export operation passes `beforeDoOperation`, which checks the taxpayer and logs in, then
 * `afterDoOperation` and `doOperate`. `downInvoice` then stores a batch id and parameters in the
 * page cache, opens the progress dialog and runs the work on a pool thread. That thread writes its
 * JSON result to a shared cache under a key built from the page id and batch id. `dialogProcess`
 * picks the result up, renders it through `queryHistoryStatistics` or opens the export URL, then
 * ends the progress. Tax numbers whose type is async show a bill list, and the rest show the
 * invoice entry grid.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.plugin.ProgressFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * @Description 历史抵扣发票
 */
public class HistoryDeductStatisticsPlugin extends ProgressFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    /**
     * Logger shared by the form thread and the pool worker, which logs query failures per tax
     * number.
     */
    private static Log LOGGER = LogFactory.getLog(HistoryDeductStatisticsPlugin.class);
    private static final String HISTORY_STATISTICSE_NTRYENTITY = "entryentity_his";
    /**
     * Entry grid of invoice rows, used for tax numbers whose type is not async.
     */
    private static final String HISTORY_INVOICES_NTRYENTITY = "entryentity_his_invoice";
    /**
     * Used as the operation key and operateType for exporting the statistics table.
     */
    private static final String HISTORY_EXPORT_NTRYENTITY = "export_history_entry";
    /**
     * Used both as the operation key for exporting the invoice list and as a control key shown
     * only in async mode.
     */
    private static final String EXPORT_LIST = "export_list";
    /**
     * Page-cache key holding the raw JSON of the last query, so an export can reuse it instead of
     * querying again.
     */
    private static final String HISTORY_INVOICES_CACHE = "invoices";
    /**
     * Page-cache key for the id of the latest run; each `downInvoice` call replaces it, so results
     * stored under an older batch id are never read.
     */
    private static final String BATCH_NO = "batch_no";
    /**
     * Prefix of the shared-cache key, completed with page id and batch id, e.g. "result_cache:" +
     * pageId + batchNo.
     */
    private static final String RESULT_CACHE = "result_cache:";
    /**
     * Page-cache key for the JSON {operateType, batchNo, taxNo} that `dialogProcess` needs to know
     * how to render the result.
     */
    private static final String KEY_LOADING_PARAM = "loading_param";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    public static final String BILL_LIST_AP = "billlistap";
    /**
     * Page-cache flag set to "1" once a result has been handled, so later `dialogProcess` calls
     * stop at once.
     */
    private static final String STOP_FLAG = "stop_flag";
    /**
     * Used both as the operation key that starts a query and as the operateType passed to the
     * worker.
     */
    public static final String QUERY_HISTORY_STATISTICS = "query_history_statistics";


    /**
     * Hooks the toolbar clicks, the org F7 picker and the progress bar to this plugin; the
     * controls must exist on the form or the casts fail.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap1"});

        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);

        ProgressBar progressbar = (ProgressBar) getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Defaults the org to the user's current org and the period to the first day of the previous
     * month, e.g. any day in month M becomes day 1 of month M-1, and a day in January becomes the
     * 1st of December of the prior year; the progress bar stays hidden until a run starts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        getModel().setValue("his_tax_period", calendar.getTime());
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PROGRESSBAR});
    }


    /**
     * Reloads company name and tax number for the selected org and tax org (either id may be null)
     * and resets every result shown. A missing or empty value becomes "", so the labels read e.g.
     * "纳税人识别号:" with nothing after it.
     */
    private void setCompanyInfo() {
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(getCurrentOrgId(), getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labelHistoryName = (Label) getView().getControl("label_his_name");
        labelHistoryName.setText(String.format(ResManager.loadKDString("纳税人名称:%s", "HistoryDeductStatisticsPlugin_29", "imc-rim-formplugin", new Object[0]), companyName));
        Label labelHistoryTaxNo = (Label) getView().getControl("label_his_taxno");
        labelHistoryTaxNo.setText(String.format(ResManager.loadKDString("纳税人识别号:%s", "HistoryDeductStatisticsPlugin_30", "imc-rim-formplugin", new Object[0]), taxNo));
        // Setting these fields fires `propertyChanged` again, but only org and taxorg changes call
        // back here, so there is no loop.
        getModel().setValue("tax_no", taxNo);
        getModel().setValue("company_name", companyName);

        // A new company invalidates the old results, so both grids, the cached query JSON and the
        // bill list are emptied.
        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);
        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);
        getPageCache().remove(HISTORY_INVOICES_CACHE);
        loadData(false);

        // Async tax numbers view invoices in the bill list with the list export, and the others
        // use the entry grid, the count label and the statistics export; the two sets are shown
        // exclusively.
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean asyncRequest = DeductionConstant.isAsyncRequest(dkType);
        if (asyncRequest) {
            this.getView().setVisible(Boolean.TRUE, new String[]{BILL_LIST_AP, EXPORT_LIST});
            this.getView().setVisible(Boolean.FALSE, new String[]{HISTORY_INVOICES_NTRYENTITY, "label_his_invoicenum", "export"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{HISTORY_INVOICES_NTRYENTITY, "label_his_invoicenum", "export"});
            this.getView().setVisible(Boolean.FALSE, new String[]{BILL_LIST_AP, EXPORT_LIST});
        }


    }

    /**
     * Only org and taxorg changes refresh the company header; other fields are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            setCompanyInfo();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }


    /**
     * Starts a background run for one operation. The result reaches `dialogProcess` only through
     * the shared cache under key prefix + pageId + batchNo. A fresh batch id per run and the
     * removal of the old key keep an earlier run's result from being shown.
     */
    private void downInvoice(Date tax_period, String operateType, String showTip) {

        String taxNo = (String) getModel().getValue("tax_no");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");
        String batchNo = UUID.randomUUID();
        getPageCache().put(BATCH_NO, batchNo);

        String dkType = DeductionConstant.getDkType(taxNo);
        // In async mode the cached invoice JSON is dropped so `queryList` fetches fresh data. In
        // sync mode it is kept, because `exportData` there reads only that cache.
        if (DeductionConstant.isAsyncRequest(dkType)) {
            getPageCache().remove(HISTORY_INVOICES_CACHE);
        }
        // Clears the flag left by the previous run; otherwise `dialogProcess` would stop the new
        // progress immediately.
        getPageCache().remove(STOP_FLAG);
        JSONObject param = new JSONObject();
        param.put("operateType", operateType);
        param.put("batchNo", batchNo);
        param.put("taxNo", taxNo);
        String cacheKey = RESULT_CACHE + getView().getPageId() + batchNo;
        getPageCache().put(KEY_LOADING_PARAM, SerializationUtils.toJsonString(param));
        CacheHelper.remove(cacheKey);
        this.startProcess(new String[]{showTip});
        // The request context is captured on the form thread and copied into the worker, so
        // services called there see the same user and tenant.
        RequestContext requestContext = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("HistoryDeductionRun", () -> {
            RequestContext.copyAndSet(requestContext);
            JSONObject result = null;
            try {
                if (QUERY_HISTORY_STATISTICS.equals(operateType)) {
                    result = queryData(taxNo, taxPeriod);

                } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateType)) {
                    result = exportData(taxNo, taxPeriod);

                } else if (EXPORT_LIST.equals(operateType)) {
                    result = exportListData(taxNo, taxPeriod);
                }


            } catch (Exception e) {
                LOGGER.error("历史统计表查询报错" + taxNo, e);
                result = ResultContant.createJSONObject("0001", e.getMessage());
            }
            // The result is stored with a lifetime of 60 passed to `CacheHelper`; `dialogProcess`
            // must read it before it expires.
            CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
        });

    }

    /**
     * Chooses the query path by dk type code: codes "4" and "1" call the three-argument
     * `queryHistoryStatistics` with true, and codes "5" and "3" build the statistics locally and
     * wrap them as a success result under "tjxx". Every other code calls the two-argument variant.
     */
    private JSONObject queryData(String taxNo, String taxPeriod) {
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        JSONObject result = null;
        if ("4".equals(dkType) || "1".equals(dkType)) {
            result = deductService.queryHistoryStatistics(taxNo, taxPeriod, true);
        } else if ("5".equals(dkType) || "3".equals(dkType)) {
            JSONArray statistics = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
            result = ResultContant.createSuccessJSONObject();
            result.put("tjxx", statistics);
        } else {
            result = deductService.queryHistoryStatistics(taxNo, taxPeriod);
        }
        return result;
    }

    /**
     * Renders a query result on the form thread. It first clears both grids, the cached JSON and
     * the update time, so a null result leaves an empty form with no message. A failed result
     * reloads the empty bill list in async mode. In sync mode it shows zero invoices and the
     * description from the result.
     */
    private void queryHistoryStatistics(JSONObject queryJson) {
        long start = System.currentTimeMillis();
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");
        Label periodLabel = (Label) getView().getControl("label_his_period");
        periodLabel.setText(String.format(ResManager.loadKDString("当前属期:%s", "HistoryDeductStatisticsPlugin_31", "imc-rim-formplugin", new Object[0]), taxPeriod));

        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);
        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);
        getPageCache().remove(HISTORY_INVOICES_CACHE);
        getModel().setValue("updatetime", null);
        String taxNo = (String) getModel().getValue("tax_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean asyncRequest = DeductionConstant.isAsyncRequest(dkType);

        Label invoiceNumLabel = (Label) getView().getControl("label_his_invoicenum");
        if (queryJson == null || !ResultContant.isSuccess(queryJson)) {
            if (queryJson != null) {
                if (asyncRequest) {
                    loadData(false);
                } else {
                    invoiceNumLabel.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]), "0"));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s", "HistoryDeductStatisticsPlugin_28", "imc-rim-formplugin", new Object[0]), queryJson.getString("description")));
                }

            }

        } else {
            // 下载的发票明细
            JSONArray invoices = queryJson.getJSONArray("data");
            // 下载的统计表
            JSONArray statistics = CommonUtils.getJsonValue(queryJson, JSONArray.class, "tjxx", "tjxx");
            Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();

            // Async mode filters the bill list to the chosen period, in addition to the grid
            // filling below.
            if (asyncRequest) {
                loadData(true);
            }
            if (!CollectionUtils.isEmpty(invoices)) {
                invoiceNumLabel.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]), invoices.size() + ""));
                // The raw JSON is cached here so a later export can reuse this download without
                // querying again.
                getPageCache().put(HISTORY_INVOICES_CACHE, queryJson.toJSONString());
                // The update time comes from the first invoice only, preferring
                // selectAuthenticateTime and falling back to selectTime; it is stored in the model
                // only when non-empty.
                String updateTime = invoices.getJSONObject(0).getString("selectAuthenticateTime");
                if (StringUtils.isEmpty(updateTime)) {
                    updateTime = invoices.getJSONObject(0).getString("selectTime");
                }
                if (StringUtils.isNotEmpty(updateTime)) {
                    getModel().setValue("updatetime", DateUtils.stringToDate(updateTime));
                }

                Label updateTimeLabel = (Label) getView().getControl("label_his_updatetime");
                updateTimeLabel.setText(String.format(ResManager.loadKDString("统计表更新时间:%s", "HistoryDeductStatisticsPlugin_33", "imc-rim-formplugin", new Object[0]), updateTime));

                // Falls back to the request's org when no org is selected, since the tax org alone
                // can drive the query.
                Long orgId = this.getCurrentOrgId();
                if (orgId == null) {
                    orgId = RequestContext.get().getOrgId();
                }
                String userId = RequestContext.get().getUserId();
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                // Downloaded invoices are saved unless the result carries saveFlag "0"; the export
                // paths set that flag on their own copies.
                if (!"0".equals(queryJson.getString("saveFlag"))) {
                    deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId, taxNo);
                }
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);
                    String invoiceType = item.getString("invoiceType");
                    // Totals are accumulated only when the server sent no statistics, so the two
                    // sources never add up twice.
                    if (CollectionUtils.isEmpty(statistics)) {
                        StatisticService.getStatictMapData(statisticMap, item, invoiceType);
                    }

                    int row = getModel().createNewEntryRow(HISTORY_INVOICES_NTRYENTITY);
                    getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), row);
                    getModel().setValue("invoice_code", item.getString("invoiceCode"), row);
                    getModel().setValue("invoice_no", item.getString("invoiceNo"), row);
                    getModel().setValue("invoice_date", item.get("invoiceDate"), row);
                    getModel().setValue("saler_name", item.get("salerName"), row);
                    getModel().setValue("invoice_amount", item.get("invoiceAmount"), row);
                    getModel().setValue("effective_tax_amount", item.get("effectiveTaxAmount"), row);
                    getModel().setValue("invoice_status", item.get("invoiceStatus"), row);
                    getModel().setValue("select_time", item.get("selectTime"), row);
                    getModel().setValue("manage_status", item.get("manageStatus"), row);

                    String deductionPurpose = item.getString("deductionPurpose");
                    getModel().setValue("deduction_purpose", deductionPurpose, row);
                    // The non-deductible type is filled only for rows whose deductionPurpose is
                    // "2"; other rows leave it blank.
                    if ("2".equals(deductionPurpose)) {
                        getModel().setValue("not_deductible_type", item.get("notDeductibleType"), row);
                    }
                    String authenticateFlag = item.getString("authenticateFlag");
                    getModel().setValue("authenticate_flag", authenticateFlag, row);
                }
            } else {
                invoiceNumLabel.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]), "0"));
                // With no invoices the count reads 0, and for dk type "1" a tip says the invoice
                // list is not supported in that mode.
                if ("1".equals(dkType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("税盘模式暂不支持查询已认证发票清单", "HistoryDeductStatisticsPlugin_34", "imc-rim-formplugin", new Object[0]));

                }
            }
            LOGGER.info("更新历史统计表,taxNo:{}-数量:{}-耗时:{}", taxNo, getModel().getEntryEntity(HISTORY_INVOICES_NTRYENTITY).getRowCount(),
                    System.currentTimeMillis() - start);
            if (!CollectionUtils.isEmpty(statistics)) {
                for (int i = 0; i < statistics.size(); i++) {
                    JSONObject item = statistics.getJSONObject(i);
                    // Rows with invoice type "99" are skipped; only the deductible columns are
                    // filled from server statistics.
                    if (!"99".equals(item.getString("invoiceType"))) {
                        int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                        getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                        getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                        getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")), row);
                        getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")), row);
                    }

                }
            } else {
                // Fallback table built from the invoices: one row per map entry, including the
                // non-deductible columns that the server path leaves empty.
                for (Map.Entry<String, JSONObject> entry : statisticMap.entrySet()) {
                    JSONObject itemJson = entry.getValue();
                    int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);

                    getModel().setValue("c_deduct_invoice_type", entry.getKey(), row);
                    getModel().setValue("c_deduct_num", itemJson.get("deductibleNum"), row);
                    getModel().setValue("c_deduct_invoice_amount", itemJson.get("deductibleAmount"), row);
                    getModel().setValue("c_deducteffectiveamount", itemJson.get("deductibleTax"), row);

                    getModel().setValue("c_undeduct_num", itemJson.get("unDeductibleNum"), row);
                    getModel().setValue("c_undeduct_invoice_amount", itemJson.get("unDeductibleAmount"), row);
                    getModel().setValue("c_undeducteffectiveamount", itemJson.get("unDeductibleTax"), row);
                }

            }
        }

    }


    /**
     * Returns the selected org's id, or null when no org is chosen.
     */
    private Long getCurrentOrgId() {

        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;

    }

    /**
     * Returns the selected tax org's id, or null when none is chosen.
     */
    private Long getTaxOrgId() {

        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Re-runs an operation only when the action id starts with "loginAfter" and data came back,
     * e.g. "loginAfterquery_history_statistics" runs "query_history_statistics".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.indexOf("loginAfter") == 0 && StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
            this.doOperate(actionId.replace("loginAfter", ""));
        }
    }

    /**
     * Gate for the query operation only: small-scale taxpayers are refused with an error, and a
     * failed login cancels the operation. The error text is shown unless both errcode and
     * description equal the NEED_LOGIN pair; in that case the operation is cancelled silently.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (QUERY_HISTORY_STATISTICS.equals(operationKey)) {
            String taxNo = (String) getModel().getValue("tax_no");
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                this.getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                args.setCancel(true);
                return;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
            JSONObject loginResult = service.login(taxNo, operationKey, this);
            if (!ResultContant.isSuccess(loginResult)) {
                if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                    this.getView().showErrorNotification(loginResult.getString("description"));

                }
                args.setCancel(true);

            }
        }
    }

    /**
     * Runs after every operation; `doOperate` ignores keys other than the three it knows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        this.doOperate(operateKey);
    }

    /**
     * Only the query checks its inputs: it needs a tax period and at least one of org or tax org.
     * The two exports go straight to `downInvoice` with the "数据导出中" tip.
     */
    private void doOperate(String operateKey) {
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        if (QUERY_HISTORY_STATISTICS.equals(operateKey)) {
            if (null == tax_period) {
                this.getView().showErrorNotification(ResManager.loadKDString("税控所属期不能为空", "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin", new Object[0]));
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
            if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "HistoryDeductStatisticsPlugin_37", "imc-rim-formplugin", new Object[0]));
                return;
            }
            downInvoice(tax_period, operateKey, ResManager.loadKDString("查询中", "HistoryDeductStatisticsPlugin_35", "imc-rim-formplugin", new Object[0]));
        } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateKey)) {
            downInvoice(tax_period, operateKey, ResManager.loadKDString("数据导出中", "HistoryDeductStatisticsPlugin_38", "imc-rim-formplugin", new Object[0]));
        } else if (EXPORT_LIST.equals(operateKey)) {
            downInvoice(tax_period, operateKey, ResManager.loadKDString("数据导出中", "HistoryDeductStatisticsPlugin_38", "imc-rim-formplugin", new Object[0]));
        }

    }


    /**
     * Exports the invoice list with no statistics entry, no company name and no update time. It
     * returns code "0102" when the query fails or has no "data" rows.
     */
    private JSONObject exportListData(String taxNo, String taxPeriod) {
        JSONObject queryJson = queryList(taxNo, "", taxPeriod);
        if (queryJson != null && ResultContant.isSuccess(queryJson)
                && !CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
            // saveFlag "0" marks this data as not to be saved again as downloaded invoices.
            queryJson.put("saveFlag", "0");
            return DeductStatisticsService.exportData(null, queryJson,
                    getCurrentOrgId(), taxNo, "", null,
                    ResManager.loadKDString("历史属期发票清单", "HistoryDeductStatisticsPlugin_42", "imc-rim-formplugin",
                            new Object[0]), taxPeriod);
        }
        return ResultContant.createJSONObject("0102",
                ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin",
                        new Object[0]));
    }

    /**
     * Returns the cached query JSON when present; otherwise it queries with the two-argument
     * `queryHistoryStatistics` and caches the result for later exports. An empty dkType is derived
     * from the tax number.
     */
    private JSONObject queryList(String taxNo, String dkType, String taxperiod) {
        String invoiceCache = getPageCache().get(HISTORY_INVOICES_CACHE);
        if (StringUtils.isNotEmpty(invoiceCache)) {
            return JSONObject.parseObject(invoiceCache);
        }

        if (StringUtils.isEmpty(dkType)) {
            dkType = DeductionConstant.getDkType(taxNo);
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);
        JSONObject result = deductService.queryHistoryStatistics(taxNo, taxperiod);
        getPageCache().put(HISTORY_INVOICES_CACHE, result.toJSONString());
        return result;
    }

    /**
     * Exports the statistics table shown on the form together with the matching invoices. It
     * returns code "0102" when the statistics grid is empty or no invoice data can be found.
     */
    private JSONObject exportData(String taxNo, String taxperiod) {
        // 下载的统计表

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(HISTORY_STATISTICSE_NTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ResultContant.createJSONObject("0102", ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin", new Object[0]));
        }
        Date updateTime = (Date) getModel().getValue("updatetime");
        Long orgId = this.getCurrentOrgId();
        // Falls back to the request's org when none is selected, as in `queryHistoryStatistics`.
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        String companyName = (String) getModel().getValue("company_name");

        JSONObject queryJson = null;
        String dkType = DeductionConstant.getDkType(taxNo);
        // Async mode may query again through `queryList` if the cache is empty. Sync mode relies
        // only on the JSON cached by the last query, so it needs a query to have run first.
        if (DeductionConstant.isAsyncRequest(dkType)) {
            queryJson = queryList(taxNo, dkType, taxperiod);
            if (queryJson == null
                    || !ResultContant.isSuccess(queryJson)
                    || CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
                return ResultContant.createJSONObject("0102",
                        ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin",
                                new Object[0]));
            }
        } else {
            String invoiceCache = getPageCache().get(HISTORY_INVOICES_CACHE);
            if (StringUtils.isEmpty(invoiceCache)) {
                return ResultContant.createJSONObject("0102",
                        ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin",
                                new Object[0]));
            }
            queryJson = JSONObject.parseObject(invoiceCache);
        }
        queryJson.put("saveFlag", "0");
        // 调导出导出数据
        return DeductStatisticsService.exportData(entryEntity, queryJson,
                orgId, taxNo, companyName, updateTime,
                ResManager.loadKDString("历史属期抵扣发票统计表", "HistoryDeductStatisticsPlugin_40",
                        "imc-rim-formplugin", new Object[0]), taxperiod);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    /**
     * Checks whether the worker from `downInvoice` has posted its result. Missing batch id,
     * parameters or operateType end the progress at once.
     */
    @Override
    public void dialogProcess(String eventArgs) {
        String batchNo = (String) getPageCache().get(BATCH_NO);
        if (StringUtils.isEmpty(batchNo)) {
            this.stopProcess();
            return;
        }
        String paramStr = (String) getPageCache().get(KEY_LOADING_PARAM);
        if (StringUtils.isEmpty(paramStr)) {
            this.stopProcess();
            return;
        }
        JSONObject param = JSONObject.parseObject(paramStr);
        if (param == null) {
            this.stopProcess();
            return;
        }
        String operateType = param.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            this.stopProcess();
            return;
        }

        // A lock named per page lets only one call handle the result at a time. A call that fails
        // `tryLock` does nothing, leaving the result to another call.
        try (DLock dLock = DLock.create("his_" + "dialogprocess" + getView().getPageId(), "hiddialogProcessLock")) {
            if (dLock.tryLock()) {
                // After a result has been handled the flag is "1", so further calls just stop the
                // progress.
                if ("1".equals(getPageCache().get(STOP_FLAG))) {
                    this.stopProcess();
                    return;
                }
                String cacheKey = RESULT_CACHE + getView().getPageId() + batchNo;
                String resultString = CacheHelper.get(cacheKey);
                // An empty value means the worker has not finished yet; the call returns and waits
                // for a later one.
                if (!StringUtils.isEmpty(resultString)) {
                    try {
                        JSONObject result = JSONObject.parseObject(resultString);
                        if (QUERY_HISTORY_STATISTICS.equals(operateType)) {
                            queryHistoryStatistics(result);
                        } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateType)) {
                            if (ResultContant.isSuccess(result)) {
                                String urls = result.getString("data");
                                if (StringUtils.isEmpty(urls)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "HistoryDeductStatisticsPlugin_41",
                                            "imc-rim-formplugin", new Object[0]), 5000);
                                    return;
                                }

                                // Grants temporary access to the exported file before opening its
                                // URL, passing the same 5000 value as the notifications.
                                PermissionUtils.addTempFilePermission(urls, getView().getEntityId(), "1O2SPYDXPUDW", 5000);
                                this.getView().openUrl(urls);
                            } else {
                                this.getView().showTipNotification(result.getString("description"), 5000);
                            }
                        } else if (!EXPORT_LIST.equals(operateType)) {

                        } else if (!ResultContant.isSuccess(result)) {
                            this.getView().showTipNotification(result.getString("description"), 5000);
                        } else {
                            String urls = result.getString("data");
                            if (!StringUtils.isEmpty(urls)) {
                                PermissionUtils.addTempFilePermission(urls, getView().getEntityId(), "1O2SPYDXPUDW", 5000);
                                this.getView().openUrl(urls);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "HistoryDeductStatisticsPlugin_41",
                                        "imc-rim-formplugin", new Object[0]), 5000);
                                return;
                            }
                        }
                    } finally {
                        getPageCache().put(STOP_FLAG, "1");
                        this.stopProcess();
                    }
                    // Drops the handled result so the same batch cannot be rendered twice.
                    CacheHelper.remove(cacheKey);
                }
            }
        }
    }


    /**
     * Sets the bill list filter to the current tax number. In query mode it also matches the first
     * day of the chosen month, authenticate_flag 1, 2 or 3, and the deduction invoice types.
     * Otherwise it adds id = -1, so only a row with that id could match and the list is empty in
     * practice.
     */
    private void loadData(boolean query) {

        String taxNo = (String) getModel().getValue("tax_no");
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        if (query) {
            Date taxperiod = (Date) getModel().getValue("his_tax_period");
            // Without a period the list keeps its previous filter and is not refreshed.
            if (taxperiod == null) {
                return;
            }
            taxperiod = DateUtils.getFirstDateOfMonth(taxperiod);
            filter.and("tax_period", "=", taxperiod);
            filter.and("authenticate_flag", "in", new String[]{"1", "2", "3"});
            filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        } else {
            filter.and("id", "=", -1L);
        }
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }


}
