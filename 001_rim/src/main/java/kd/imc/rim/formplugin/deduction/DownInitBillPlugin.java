/*
 * Backs a download-initialization bill form. On a new record it fills defaults, limits the
 * taxpayer-organization picker to permitted orgs, and fills each entry row's taxpayer name and tax
 * number from the chosen org. It tracks in the page cache whether the download conditions changed,
 * using a flag plus a snapshot of the tax numbers held before the edit. On save it requires the
 * check option when output download includes "3". After a successful save of an enabled record
 * with a pending flag, it hands the creation of initial apply logs to a thread pool, then clears
 * the per-org and per-tax-number cache entries.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @description: 下载初始化
 */
public class DownInitBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(DownInitBillPlugin.class);

    /**
     * Passed to UUID.getNumber as its cache key when the bill number is generated for an unsaved
     * record.
     */
    private static final String CACHE_KEY = "DownInitBillPluginNumber";

    private static final String ORG = "org";

    private static final String TAXNO = "taxNo";

    /**
     * Page-cache key for the comma-joined tax numbers of the entry rows as they were last bound or
     * saved. dealDate compares against it to find newly added taxpayers.
     */
    private static final String BF_TAXNO = "bf_taxNo";

    private static final String BEGIN = "begin";

    /**
     * Page-cache key for the re-init flag. "1" means redo the initialization for every taxpayer,
     * "2" means only for taxpayers missing from the snapshot, and no value means create no apply
     * logs.
     */
    private static final String INIT_FLAG_CACHE = "init_flag";

    /**
     * 影响文件下载的参数key： 1 下载条件有改变，重新初始化 2 下载条件有改变，补充初始化纳税主体
     */
    private static final String[] INIT_FILEDS = {"output_download", "invoice_type", "begin"};

    /**
     * Hooks this plugin into the taxpayer-org picker, so beforeF7Select can filter it, and into
     * both expand/collapse labels, so click can toggle the tips.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit base = this.getView().getControl("taxpayer_org");
        base.addBeforeF7SelectListener(this);

        Label openflex = this.getControl("openflex");
        openflex.addClickListener(this);

        Label closeflex = this.getControl("closeflex");
        closeflex.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = RequestContext.get().getOrgId();

        // 默认当前用户企业
        this.getModel().setValue(ORG, orgId);

        // 默认12个月前
        Date date = new Date();
        // The lenient default Calendar normalizes a negative month. Month index 2 minus 12 gives
        // -10, which becomes the same month in the previous year, so the default start date is
        // twelve months ago.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 12);
        date = calendar.getTime();
        this.getModel().setValue(BEGIN, date);

        // 默认下载频率
        this.getModel().setValue("down_frequency", "5;10;15;20;26");
    }

    /**
     * 设置生成编号
     */
    private void setNumber() {
        // The prefix is "FPYDW" plus today's date as yyyyMMdd. UUID.getNumber builds the full
        // number from the prefix, the cache key and the entity id.
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    @Override
    public void click(EventObject evt) {
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        // The two labels swap visibility. Expanding shows the tips and the collapse label and
        // hides the expand label; collapsing does the reverse.
        if ("openflex".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "text_tips", "closeflex");
            this.getView().setVisible(Boolean.FALSE, "openflex");
        } else if ("closeflex".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "text_tips", "closeflex");
            this.getView().setVisible(Boolean.TRUE, "openflex");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Looks up the orgs the user may use for the "rim_down_init" form under the given
        // permission item.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_down_init", "47150e89000000ac");
        // Users with all-org permission see the unfiltered list. Other users get an id-in filter,
        // so the picker lists only their permitted orgs.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        if ("taxpayer_org".equals(name)) {
            // 归属组织改变时
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change record is used; its row index says which entry row receives
            // the looked-up name and tax number.
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();
            // Clearing the org leaves that row's name and tax number as they were.
            if (newValue != null) {
                setOrgTaxNo(newValue, rowIndex);
            }
        } else if ("output_download".equals(name)) {
            setMustInput();
        }

        // The "2" flag is set only when no flag is pending, so it never downgrades a pending "1".
        // Setting the tax number in setOrgTaxNo also lands here, so choosing a new org asks for a
        // supplementary init.
        if ("taxpayer_tax_no".equals(name) && StringUtils.isEmpty(this.getPageCache().get(INIT_FLAG_CACHE))) {
            // 纳税主体改变，补充初始化
            this.getPageCache().put(INIT_FLAG_CACHE, "2");
        }
        // Any change to output download, invoice type or start date forces "1", replacing a
        // pending "2".
        if (Arrays.asList(INIT_FILEDS).contains(name)) {
            this.getPageCache().put(INIT_FLAG_CACHE, "1");
        }
    }

    private void setMustInput() {
        String outputDownload = (String) this.getModel().getValue("output_download");
        // The check is a substring test on the multi-value string. This only turns the must-input
        // mark on; nothing here turns it off.
        if (StringUtils.isNotEmpty(outputDownload) && outputDownload.contains("3")) {
            ComboEdit control = (ComboEdit) this.getControl("is_check");
            if (control != null) {
                control.setMustInput(true);
            }
        }
    }

    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // If no company data or tax number is found, both fields on the row are cleared; otherwise
        // name and tax number are written to that row.
        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get(TAXNO))) {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        } else {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get(TAXNO), rowIndex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkValue = (Long) dataEntity.getPkValue();
        // 生成编号
        if (pkValue <= 0L) {
            setNumber();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载频率请查看帮助页面。", "DownInitBillPlugin_26", "imc-rim-formplugin", new Object[0])).append("\n");

        // 隐藏展开按钮并设置提示
        this.getView().setVisible(Boolean.FALSE, "openflex");
        Label label = this.getControl("text_tips");
        label.setText(sb.toString());

        setMustInput();

        // Takes the snapshot at bind time so that a later save can tell which taxpayers were added
        // during the edit.
        cacheTaxnos();
    }

    private void cacheTaxnos() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObjectCollection taxNosItems = entity.getDynamicObjectCollection("userorg");
        // Joins the entry rows' tax numbers, for example "A,B". With no rows the key is removed,
        // so every taxpayer then counts as new.
        if (!CollectionUtils.isEmpty(taxNosItems)) {
            String taxNos = taxNosItems.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.joining(","));
            this.getPageCache().put(BF_TAXNO, taxNos);
        } else {
            this.getPageCache().remove(BF_TAXNO);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // 保存操作
        if ("save".equals(operationKey)) {
            String outputDownload = (String) this.getModel().getValue("output_download");
            // Repeats the rule from setMustInput at save time: when output download contains "3",
            // an empty check option cancels the save with an error.
            if (StringUtils.isNotEmpty(outputDownload) && outputDownload.contains("3")) {
                Object value = this.getModel().getValue("is_check");
                if (ObjectUtils.isEmpty(value)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择\"进项状态更新是否查验\"。", "DownInitBillPlugin_13", "imc-rim-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Switches the bill to edit status, runs the initialization, then removes the org-keyed
        // and tax-number-keyed download cache entries for each row, so later reads do not reuse
        // values from before the save.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            // 初始化下载申请
            dealDate(dynamicObject);
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            for (DynamicObject object : orgList) {
                CacheHelper.remove("down_check_config_key" + DynamicObjectUtil.getDynamicObjectLongValue(object.get("taxpayer_org")));
                CacheHelper.remove("down_org_taxno_key" + object.getString("taxpayer_tax_no"));
                CacheHelper.remove("down_file_taxno_key" + object.getString("taxpayer_tax_no"));
            }
        }
    }

    /**
     * 处理数据
     *
     * @param dynamicObject dynamicObject
     */
    private void dealDate(DynamicObject dynamicObject) {
        boolean usestate = dynamicObject.getBoolean("usestate");
        // A disabled record returns before the snapshot is refreshed or the flag is cleared, so a
        // pending flag survives until an enabled save.
        if (!usestate) {
            return;
        }
        // The flag and the old snapshot must be read before cacheTaxnos overwrites the snapshot
        // with the saved rows; reversing the order would make every taxpayer look already
        // initialized under flag "2".
        String flag = this.getPageCache().get(INIT_FLAG_CACHE);
        String bfTaxNos = this.getPageCache().get(BF_TAXNO);
        cacheTaxnos();
        this.getPageCache().remove(INIT_FLAG_CACHE);
        if (StringUtils.isNotEmpty(flag)) {
            // Runs on a thread pool that carries the request context, so the save does not wait
            // for it. The lambda uses the saved entity and the flag and snapshot captured above.
            ThreadPools.executeOnceIncludeRequestContext("DownInitBillPlugin.dealDate", () -> {
                DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
                List<Map<String, Date>> initDateList = Lists.newArrayList();
                List<String> outputDownloads = CommonUtils.getMultiValues(dynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(dynamicObject.getString("invoice_type"));
                Date begin = dynamicObject.getDate("begin");
                // The start date is raised to the first day of the month twelve months back
                // whenever it is earlier.
                Date oneYearDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -12));
                if (begin.compareTo(oneYearDate) < 0) {
                    begin = oneYearDate;
                }
                InvoiceApplyLogService service = new InvoiceApplyLogService();
                for (DynamicObject orgObj : orgList) {
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                    String taxNo = orgObj.getString("taxpayer_tax_no");
                    String dkType = DeductionConstant.getDkType(taxNo);
                    // Under flag "2", a taxpayer whose tax number appears anywhere in the old
                    // joined snapshot is skipped. This is a substring test, so "123" counts as
                    // present in "91234,X".
                    if ("2".equals(flag) && StringUtils.contains(bfTaxNos, taxNo)) {
                        continue;
                    }
                    InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                    // The month groups are built once from the clamped start date and reused for
                    // every taxpayer.
                    if (CollectionUtils.isEmpty(initDateList)) {
                        DateUtils.getMonthGroup(begin, initDateList);
                    }
                    for (String outputDownload : outputDownloads) {
                        List<String> checkInvoiceTypeList = new ArrayList<>(invoiceTypes.size());
                        for (String invoiceType : invoiceTypes) {
                            // Combinations that the tax number's apply service rejects through its
                            // custom check are skipped.
                            if (!applyService.checkDownCustom(outputDownload, invoiceType, taxNo)) {
                                //过滤出项目自定义不可申请的
                                continue;
                            }
                            // For dkType "4" the invoice types are collected and saved as one log
                            // per output-download kind. Types a and b give one call with "a,b";
                            // any other dkType gives one call per type.
                            if ("4".equals(dkType)) {
                                checkInvoiceTypeList.add(invoiceType);
                            } else {
                                // dkType为4的可批量申请，其他的一条一条提交
                                service.saveInitApplyLog(orgId, taxNo, outputDownload, invoiceType, initDateList);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(checkInvoiceTypeList)) {
                            service.saveInitApplyLog(orgId, taxNo, outputDownload, String.join(",", checkInvoiceTypeList), initDateList);
                        }
                    }
                }
                // Runs once, after the logs for all taxpayers have been saved.
                service.executeApply();
            });
        }
    }

}
