/*
 * Drives a list of collected invoices for either one user or one organisation. On creation it
 * picks which remark columns to show, sets the date range to the last year and builds a filter
 * from the header fields. Changes to status, dates, search text or original state rebuild that
 * filter and refresh the list. Toolbar item baritemap1 returns the selected invoice ids to the
 * parent view and closes. The "donothing" operation opens a delete confirmation whose callback
 * removes the current invoice's link to the user. Package-data handlers reformat amount columns by
 * currency precision and fill the remark label column.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceInfoLabelService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class FpzsInvoiceLisNewtPlugin extends AbstractListPlugin implements Consumer<PackageDataEvent> {
    /**
     * Key of the bill list control that every handler here reads, filters and refreshes.
     */
    public static final String BILL_LIST_AP = "billlistap";

    /**
     * Serves as the confirm callback id that ties the dialog opened in afterDoOperation to the
     * branch handled in confirmCallBack.
     */
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILL_LIST_AP);
        // Registering this plugin routes row double-clicks to listRowDoubleClick, which opens the
        // invoice detail.
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    public void initialize() {
        BillList billList = this.getControl(BILL_LIST_AP);
        // Routes each cell's package-data event to packageData so amount columns get
        // currency-specific precision.
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 是否显示发票备注
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            // The raw remark column is hidden here when configuration disables invoice info,
            // independent of the label check below.
            this.getView().setVisible(Boolean.FALSE, new String[] {"invoice_info"});
        }

        InvoiceInfoLabelService service = new InvoiceInfoLabelService();
        // When labels are shown, the raw invoice_info column is hidden and the label column stays;
        // otherwise the label column is hidden, so both can end up hidden if the config check
        // above also hid invoice_info.
        if (service.isShowLabel()) {
            this.getView().setVisible(false, new String[] {"invoice_info"});
        } else {
            this.getView().setVisible(false, new String[] {"invoice_info_label"});
        }

        // The defaults are set between beginInit and endInit, and loadData is then called
        // explicitly, so the list is filtered once with the full range from one year ago to today.
        getModel().beginInit();
        getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        getModel().setValue("end_date", new Date());
        getModel().endInit();
        loadData();
        initDeleteOperateColumnVisible();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    /**
     * 将选中的发票返回给父页面并关闭当前页面
     */
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        // Only baritemap1 is handled; other toolbar items fall through with no effect here.
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> customParams = new HashMap<>(8);
            // 校验 rows 是否必录
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作",
                    "FpzsInvoiceLisNewtPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // Empty rows are skipped and each primary key is cast to Long, so keys of another type
            // would fail the cast.
            List<Long> primaryKeys = new ArrayList<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                if (ObjectUtils.isEmpty(selectedRow)) {
                    continue;
                }
                primaryKeys.add((Long)selectedRow.getPrimaryKeyValue());
            }
            // If no ids were collected, the parent still receives the map, empty and without
            // isPerson.
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);
                Map<String, Object> preCustomParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("isPerson", preCustomParams.get("isPerson"));
            }
            // Data goes to the parent before the view closes, so the parent sees invoiceIds and
            // the caller's isPerson flag.
            this.getView().returnDataToParent(customParams);

            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only these five header fields rebuild the filter; other property changes leave the list
        // as it is.
        if ("status".equals(name) || "start_date".equals(name) || "end_date".equals(name)
            || "search_text".equals(name) || "original_state".equals(name)) {
            loadData();
        }
    }

    private void loadData() {
        // 时间筛选
        Date start = (Date)getModel().getValue("start_date");
        Date end = (Date)getModel().getValue("end_date");
        String status = (String)getModel().getValue("status");
        String originalState = (String)getModel().getValue("original_state");
        String searchText = (String)getModel().getValue("search_text");
        // Every query starts from delete = "1" and is then narrowed by owner, state, status, date
        // and seller.
        QFilter filter = new QFilter("delete", "=", "1");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long userId = FpzsMainService.getUserId(customParams);
        // A company list filters by collecting org; an orgId below 1 falls back to the org of the
        // current request.
        if ("operate_company_invoice".equals(customParams.get("listType"))) {
            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
        } else {
            // Any other list type filters by collecting user, and by rim_user too when the caller
            // passed one.
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
            Object rimUser = customParams.get("rim_user");
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }
        // 原始状态
        if (StringUtils.isNotEmpty(originalState)) {
            filter = filter.and(new QFilter("original_state", "=", originalState));
        }
        // 费用占用状态
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", "1"));
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", "1"));
        }
        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The end bound is midnight after the end day, e.g. end day 10 gives createtime <= day
            // 11 00:00, so the whole end day is included.
            filter = filter.and(new QFilter("createtime", "<=", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }
        // 销方搜索
        if (!StringUtils.isEmpty(searchText)) {
            // Seller search is a substring match on saler_name, with the text inserted between
            // wildcards as typed.
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }

        BillList billList = this.getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        // Newest invoices by creation time come first.
        fp.setOrderBy("createtime desc");
        billList.setFilterParameter(fp);
        billList.refresh();
        // The serialized filter is kept in the page cache under "filters" so it can be read back
        // later in the session.
        this.getPageCache().put("filters", filter.toSerializedString());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 设置价格、税额精度
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String key = columnDesc.getKey();
        // 价税合计和合计税额精度
        if ("total_amount".equals(key) || "total_tax_amount".equals(key)) {
            DynamicObject rowData = e.getRowData();
            BigDecimal amount = rowData.getBigDecimal(key);
            long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(rowData.get("currencyid"));
            Integer amtPrecision = CurrencyUtils.getAmtPrecision(currencyId);
            if (null != amtPrecision && 2 != amtPrecision) {
                String format = CurrencyUtils.getDeliFormatByPrecision(amtPrecision);
                String result = BigDecimalUtil.format(amount, format);
                e.setFormatValue(result);
            }
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // The clicked row's primary key is cast to Long and used as the main id of the invoice to
        // open.
        OpenInvoiceDetailService.openEditViewByMainId(this, (Long)currentListSelectedRow.getPrimaryKeyValue());
    }

    private void initDeleteOperateColumnVisible() {
        // The delete column is shown only for a personal invoice list.
        this.getView().setVisible(isPersonInvoice(), new String[]{"listdeletenap"});
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The "donothing" operation is the delete trigger; company lists get a tip and nothing is
        // deleted.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (!isPersonInvoice()) {
                this.getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除发票",
                        "FpzsInvoiceLisNewtPlugin_1", "imc-rim-formplugin"));
                return;
            }
            BillList billList = this.getControl(BILL_LIST_AP);
            // Only the current row is used, not the whole multi-selection, so one invoice is
            // deleted per confirmation.
            ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
            if (currentListSelectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                        "FpzsInvoiceLisNewtPlugin_2", "imc-rim-formplugin"), 2000);
                return;
            }
            // Custom captions replace the default Yes/No button texts with confirm and cancel.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "FpzsInvoiceLisNewtPlugin_4", "imc-rim-formplugin", new Object[0]));

            this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？",
                    "FpzsInvoiceLisNewtPlugin_5", "imc-rim-formplugin", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    new ConfirmCallBackListener(DELETE_USER_INVOICE_BUTTON, this), btnNameMaps);
        }
    }

    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing listType into "null", so a list opened without it counts
        // as non-personal.
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only this callback id with a Yes result deletes; closing or choosing No leaves data
        // unchanged.
        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                BillList billList = this.getControl(BILL_LIST_AP);
                // The current row is read again at confirm time, and deleteRelation removes the
                // link between that invoice and the user and rim user taken from the show
                // parameters.
                Long primaryKeyValue = (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Long userId = FpzsMainService.getUserId(customParams);
                Long rimUser = FpzsMainService.getRimUser(customParams);
                invoiceSaveService.deleteRelation(primaryKeyValue, userId, rimUser);
                // 清除列表选中
                billList.clearSelection();
                // 刷新列表
                billList.refresh();

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "FpzsInvoiceLisNewtPlugin_6", "imc-rim-formplugin", new Object[0]), 2000);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

        BillList billList = this.getControl(BILL_LIST_AP);
        InvoiceInfoLabelService service = new InvoiceInfoLabelService();
        // The label listener is registered only when labels are shown; it fills invoice_info_label
        // cells by converting the row's invoice_info text through the label service.
        if (service.isShowLabel()) {
            billList.addPackageDataListener(new Consumer<PackageDataEvent>() {
                @Override
                public void accept(PackageDataEvent e) {
                    Object col = e.getSource();
                    if (col instanceof DynamicTextColumnDesc) {
                        DynamicTextColumnDesc column = (DynamicTextColumnDesc)col;
                        if ("invoice_info_label".equals(column.getFieldKey())) {
                            String label = service.getInvoiceInfoText(e.getRowData().getString("invoice_info"));
                            e.setFormatValue(label);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void accept(PackageDataEvent packageDataEvent) {

    }
}
