/*
 * Drives a mobile page with two tabs, one listing the user's invoices and one listing loose
 * attachments, each shown in its own card entry. Filter fields, pull-to-refresh and child-form
 * callbacks reload a list through fillEntryEntity or fillAttachEntryEntity. Every change of
 * selection goes through calculateSelectedTotal, which sums the amounts and writes the selected
 * invoice ids, their currencies and the union of attachment ids into the page cache. The save
 * buttons read those cache entries back. Depending on needUpload, they either hand the entries to
 * the parent page or push them through the operate services. Page-cache flags keyed by user id
 * plus tab id keep the all-check handlers from clearing a selection that a row-panel click has
 * just reset.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.h5.H5InvoiceListFiterService;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.HandworkOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;

/**
 * Serves as click, row-click, pull-refresh, bind-data, tab-select and progress listener at once,
 * so the control key or event source decides which branch runs; registerListener wires every
 * control to this single instance.
 */
@SuppressWarnings({"unchecked"})
public class InvoiceCollectMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, TabSelectListener, ProgresssListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceCollectMobilePlugin.class);

    // Control keys that get a click listener in registerListener; click dispatches on these keys,
    // so a key added here also needs a case there.
    private final String[] buttons = {"save_btn1", "save_btn2", "del_btn1", "del_btn2", "label_btn", "operate",
        "cardentryflexpanelap1", "cardentryflexpanelap6", "manual", "flex_invoice_filter", "flex_class_filter"};

    // Model field keys of the invoice-tab filters; propertyChanged reloads the invoice list when
    // any of these (or SORT_DROP) changes, and getqFilter turns their values into query
    // conditions.
    private static final String INVOICE_TYPE_MULDROP = "invoice_type_muldrop";
    private static final String EXPENSE_STATUS_MULDROP = "expense_status_muldrop";
    private static final String INVOICE_DATE_DROP = "invoice_date_drop";
    private static final String INVOICE_DATE_DROP2 = "invoice_date_drop2";
    // Bounds of the custom date range, read only when INVOICE_DATE_DROP holds "7"; either may be
    // empty, which leaves that side of the range open.
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String DATE_STYLE = "date_style";
    private static final String MUL_CLASS = "mul_class";


    // Sort choice; the value "invoice_date" switches both the ordering in getOrderBys and the date
    // field used by the range filter in getqFilter, so the two stay on one field.
    private static final String SORT_DROP = "sort_drop";

    // ENTRYENTITY holds invoice rows (ids in "id", data in "invoice_info"), and ENTRYENTITY1 holds
    // attachment rows, whose fields carry a "2" suffix such as "id2"; the tab keys are compared
    // with tab.getCurrentTab() to decide which list an event acts on.
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";
    public static final String TABAP = "tabap";
    public static final String INVOICE_TAB = "invoice_collect";
    public static final String ATTACH_TAB = "attachment_collect";

    // Close-callback action id shared by the invoice detail form and the attachment detail form
    // opened in entryRowClick; closedCallBack reloads invoices when the returned map contains
    // "row".
    private static final String KEY_LEAVE_DAYS = "inv_detail";
    // Set in afterCreateNewData to the result of isNeedUpload(); the click handlers call
    // isNeedUpload() again instead of reading this field.
    private boolean UPLOAD_FLAG = false;

    // Only the invoice card entry gets the bind-data listener, so entryGridBindData and its row
    // tags run for invoice rows alone; the attachment entry gets row-click and pull-refresh
    // listeners only.
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(buttons);
        addItemClickListeners("mtoolbarap1", "label_btn", "operate");
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);
        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        cardEntry1.addRowClickListener(this);
        cardEntry1.addPullRefreshlisteners(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);

        // The progress bar may be absent from the form layout, so the listener is attached only
        // when the control is found; onProgress then refreshes the class column.
        ProgressBar pb = (ProgressBar) getControl("probarupdateclass");
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    // For each row being bound, parses the row's "invoice_info" JSON and passes its inner map with
    // the row index to H5InvoiceListService.setTag, which decorates that card; a fresh service
    // bound to this plugin and ENTRYENTITY is built for each row.
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();
            DynamicObject dynamicObject = (DynamicObject) row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });
    }

    // Reloads a list when one of its filter fields changes, and applies the all-check boxes. The
    // cache key is the user id followed by the tab id, e.g. user 100 on the invoice tab gives
    // "100invoice_collect", and the flag key for the first checkbox becomes
    // "100invoice_collectall_check_btn1".
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        String cacheKey1 = RequestContext.get().getUserId() + tabId;

        // A filter edit only matters for the list on the visible tab: invoice filters reload
        // invoices only while the invoice tab is active, and INVOICE_DATE_DROP2 reloads
        // attachments only on the attachment tab.
        if (StringUtils.equals(INVOICE_TAB, tabId) && Arrays.asList(SORT_DROP, EXPENSE_STATUS_MULDROP, INVOICE_DATE_DROP, INVOICE_TYPE_MULDROP, MUL_CLASS).contains(fieldKey)) {
            fillEntryEntity();
            calculateTotalAmount();
        } else if (StringUtils.equals(ATTACH_TAB, tabId) && StringUtils.equals(INVOICE_DATE_DROP2, fieldKey)) {
            fillAttachEntryEntity();
            calculateTotalAmount();
        }

        // When the click handler for cardentryflexpanelap1 resets this checkbox, it first stores a
        // flag under this key. Consuming the flag and returning here keeps that programmatic reset
        // from wiping the user's row selection.
        if (StringUtils.equals("all_check_btn1", fieldKey)) {
            String cachevalue = getPageCache().get(cacheKey1 + "all_check_btn1");
            if (StringUtils.isNotBlank(cachevalue)) {
                getPageCache().remove(cacheKey1 + "all_check_btn1");
                return;
            }
            Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn1");
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            // Clears both the server-side entry state and the client-side selection before
            // reselecting, so unchecking leaves no rows selected and checking starts from a clean
            // set.
            cardEntry.clearEntryState();
            ((FormView) getView()).getClientProxy().invokeControlMethod(ENTRYENTITY, "clearSelRows");

            if (allCheckValue) {
                List<Integer> arr = Lists.newLinkedList();
                // Selects indices 0 to endIndex-1 of the loaded entry data, e.g. an end index of 5
                // selects rows 0, 1, 2, 3 and 4; with no rows loaded the array is empty and
                // nothing is selected.
                int endIndex = cardEntry.getEntryData().getEndIndex();
                for (int i = 0; i < endIndex; i++) {
                    arr.add(i);
                }
                int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                cardEntry.selectRows(arr1, 1);
            }
            // The control is fetched again after selectRows so the totals below read the selection
            // just applied; both entries feed calculateSelectedTotal because the attachment count
            // is the union of invoice attachments and picked attachments.
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            calculateSelectedTotal(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
        } else if (StringUtils.equals("all_check_btn2", fieldKey)) {
            // Same flag handshake as the invoice checkbox, for the attachment list; the click
            // handler for cardentryflexpanelap6 stores this flag before resetting the box.
            String cachevalue = getPageCache().get(cacheKey1 + "all_check_btn2");
            if (StringUtils.isNotBlank(cachevalue)) {
                getPageCache().remove(cacheKey1 + "all_check_btn2");
                return;
            }
            Boolean allCheckValue = (Boolean) getModel().getValue("all_check_btn2");
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY1);
            cardEntry.clearEntryState();
            ((FormView) getView()).getClientProxy().invokeControlMethod(ENTRYENTITY1, "clearSelRows");

            if (allCheckValue) {
                List<Integer> arr = Lists.newLinkedList();
                int endIndex = cardEntry.getEntryData().getEndIndex();
                for (int i = 0; i < endIndex; i++) {
                    arr.add(i);
                }
                int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
                cardEntry.selectRows(arr1, 1);
            }
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            calculateSelectedTotal(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
        }
        // Removes the bare user-plus-tab key; the suffixed flag keys are removed by the branches
        // above or by the click handler itself.
        getPageCache().remove(cacheKey1);
    }

    // Called after a list reload: totals are recomputed from whatever rows are still selected,
    // then the all-check field of the active tab is set back to false, because the reloaded list
    // no longer matches a previous "select all".
    private void calculateTotalAmount() {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        CardEntry cardEntry2 = this.getView().getControl(ENTRYENTITY1);
        calculateSelectedTotal(cardEntry.getSelectRows(), cardEntry2.getSelectRows());
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        hideAllCheckButton(tabId);
    }

    // Handles toolbar items. Every item, including relay, first requires at least one selected
    // invoice row in ENTRYENTITY; otherwise a tip is shown for 2000 ms and nothing else happens.
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selecteds = cardEntry.getSelectRows();

        if (selecteds.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        if ("label_btn".equals(item)) {
            // One selected invoice opens the single-invoice class picker and several open the
            // batch picker; the choice is made only by the selection count.
            if (selecteds.length == 1) {
                InvoiceClassService.getInstance().openSelect(this);
            } else {
                InvoiceClassService.getInstance().openSelectAll(this);
            }
        } else if ("del_btn1".equals(item)) {
            // Button captions are keyed by MessageBoxResult values, and the "bar_del" confirmation
            // is answered in confirmCallBack, which deletes from the entry of the active tab.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin", new Object[0]));
            getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个发票删除？", "InvoiceCollectMobilePlugin_4", "imc-rim-formplugin", new Object[0]), selecteds.length),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps);
        } else if ("relay_invoice".equals(item)) {
            // Only rows whose invoice_info has expense_status "1" are collected for relay; e.g.
            // three selected rows with statuses "1", "2", "1" yield two ids, and the others are
            // dropped without any message.
            List<Long> ids = Lists.newArrayList();
            for (int i : selecteds) {
                DynamicObject dynamicObject = (DynamicObject) this.getView()
                    .getModel()
                    .getEntryEntity(ENTRYENTITY)
                    .get(i);
                if (dynamicObject != null) {
                    String invoice_info = dynamicObject.getString("invoice_info");
                    JSONObject invoice = JSONObject.parseObject(invoice_info);
                    String expense_status = invoice.getString("expense_status");
                    if ("1".equals(expense_status)) {
                        ids.add(dynamicObject.getLong("id"));
                    }
                }
            }
            // If the filter above leaves no ids, the user gets a tip and no relay form opens.
            if (ids.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("非未用发票不能指派", "InvoiceCollectMobilePlugin_11", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }

            // Opens the relay form floating, with no title and no close button, passing the
            // collected ids, the event code of this page and both user ids from this page's
            // parameters; its "invoiceRelay" callback ends in the general invoice reload in
            // closedCallBack.
            MobileFormShowParameter mfsp = new MobileFormShowParameter();
            mfsp.setShowTitle(false);
            mfsp.setShowClose(false);

            mfsp.setFormId("rim_inv_relay_mb");
            mfsp.setCloseCallBack(new CloseCallBack(this, "invoiceRelay"));
            mfsp.getOpenStyle().setShowType(ShowType.Floating);

            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
            customParams.put("ids", ids);
            Map<String, Object> customParamsPage = getView().getFormShowParameter().getCustomParams();
            Long collectUser = FpzsMainService.getUserId(customParamsPage);
            Long rimUser = FpzsMainService.getRimUser(customParamsPage);

            FpzsAnonymousUserService.addEventCode(customParams, getView().getPageId());
            customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, collectUser);
            customParams.put("rim_user", rimUser);
            mfsp.setCustomParams(customParams);
            this.getView().showForm(mfsp);
        }
    }

    // Initialises the page from its custom parameters. The bill type and org id select the mobile
    // configuration, whose pocket settings, combined with the user id, decide by permission check
    // whether invoices and attachments may be shown.
    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String billType = (String) customParams.get("billType");
        String entityId = "rim_mobile_index";
        Long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
        JSONObject mobileConfig = FpzsMainService.getOperateConfigMap(billType, "mobile_config_tag", orgId);

        String attachShowType = mobileConfig.getString("mob_attach_pocket");
        Long userId = FpzsMainService.getUserId(customParams);
        Boolean showAttach = FpzsMainService.getPermissionResult(attachShowType, "2V03303Z+/X2", entityId, orgId, userId);
        String invoiceShowType = mobileConfig.getString("mob_invoice_pocket");
        Boolean showInvoice = FpzsMainService.getPermissionResult(invoiceShowType, "2VJZ+AFK7RKV", entityId, orgId, userId);

        // With needUpload the header area is shown and the incoming parameters are logged and
        // cached for the later push; otherwise the header stays hidden.
        if (isNeedUpload()) {
            LOGGER.info("【票夹】传入参数：{}", JSONObject.toJSONString(customParams));
            FpzsMainService.cacheCustomParam(this);
            this.getView().setVisible(Boolean.TRUE, "head");
            UPLOAD_FLAG = true;
        } else {
            this.getView().setVisible(Boolean.FALSE, "head");
            UPLOAD_FLAG = false;
        }

        // Without invoice permission, the invoice upload entry point, the manual-entry button and
        // the invoice tab are hidden, and the tab is also disabled.
        if (!showInvoice) {
            this.getView().setVisible(Boolean.FALSE, "list_imageap_upload");
            this.getView().setVisible(Boolean.FALSE, "manual");
            this.getView().setVisible(Boolean.FALSE, "invoice_collect");
            this.getView().setEnable(Boolean.FALSE, "invoice_collect");
        }
        if (!showAttach) {
            this.getView().setVisible(Boolean.FALSE, "list_imageap_attach");
            this.getView().setVisible(Boolean.FALSE, "attachment_collect");
        }

        // Only permitted lists are queried. The "0" stored when attachments are hidden is later
        // passed by entryRowClick to the invoice detail form as "showAttach".
        if (showInvoice) {
            fillEntryEntity();
        }
        if (showAttach) {
            fillAttachEntryEntity();
        } else {
            getPageCache().put("showAttach", "0");
        }
        // When only attachments are allowed, the attachment tab is activated because the invoice
        // tab has been hidden.
        if (!showInvoice && showAttach) {
            Tab tab = this.getView().getControl(TABAP);
            tab.activeTab(ATTACH_TAB);
        }

        new InvoiceListOperateService("imageap_invoicelist", this).refreshSelectedInfo("close");

        // The "rim_fpzs" configuration controls the upload plugin, e.g. whether the scan panel is
        // shown.
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        loadUploadPlugin(fpzsConfig);

        // Both sum fields start hidden; showSummary shows them once rows are selected.
        this.getView().setVisible(false, "sum_amount", "sum_amount2");
    }

    /**
     * 填充多行发票
     */
    private void fillEntryEntity() {
        // Loads invoices in two steps: first up to 2000 primary keys matching getqFilter in the
        // chosen order, then the list service loads the rows whose id is in that key list, with
        // the same ordering. The 2000 cap therefore limits how many invoices the page can show.
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{getqFilter(null)}, getOrderBys(), 2000);
        // No matching keys means the entry is emptied directly, so rows from a previous filter do
        // not stay on screen.
        if (CollectionUtils.isEmpty(pks)) {
            clearListData(ENTRYENTITY);
            return;
        }
        QFilter filter = new QFilter("id", "in", pks);
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        h5InvoiceListService.loadList(filters, getOrderBys());
    }

    /**
     * 过滤条件
     */
    private QFilter getqFilter(MobileSearch mobileSearch) {
        // Builds the invoice query. The base condition is delete = "1". Ownership then depends on
        // rim_user: a positive value filters by the collect entry's rim_user, otherwise by
        // collect_user, using the operate-user parameter or, when that is not positive, the
        // current request user.
        QFilter qFilters = new QFilter("delete", "=", "1");

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        if (rim_user > 0) {
            qFilters.and(new QFilter("collect_user_entry.rim_user", "=", rim_user));
        } else {
            Long operUser = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
            if (operUser <= 0) {
                operUser = Long.valueOf(RequestContext.get().getUserId());
            }
            qFilters.and(new QFilter("collect_user_entry.collect_user", "=", operUser));
        }

        // The multi-select value is a comma-separated id list and blank pieces are skipped, e.g.
        // ",2,5," becomes [2, 5] and adds "invoice_type in (2, 5)". A list containing 0 adds no
        // type condition, so 0 acts as "all".
        if (StringUtils.isNotBlank(getView().getModel().getValue(INVOICE_TYPE_MULDROP))) {//发票种类
            //查询被选中的原发票类型
            String invoiceTypes = (String) getView().getModel().getValue(INVOICE_TYPE_MULDROP);
            List<Long> invoiceTypeList = Arrays.stream(invoiceTypes.split(","))
                    .filter(b -> StringUtils.isNotBlank(b)).map(c -> Long.valueOf(c)).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(invoiceTypeList) && !invoiceTypeList.contains(0L)) {
                QFilter qFilter2 = new QFilter("invoice_type", "in", invoiceTypeList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        // Same scheme for expense status, but the pieces stay strings; a list containing "0" adds
        // no status condition.
        if (StringUtils.isNotBlank(getView().getModel().getValue(EXPENSE_STATUS_MULDROP))) {//报销状态
            //查询被选中的报销状态项
            String expenseStatus = (String) getView().getModel().getValue(EXPENSE_STATUS_MULDROP);
            List<String> expenseStatusList = Arrays.stream(expenseStatus.split(","))
                    .filter(b -> StringUtils.isNotBlank(b)).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(expenseStatusList) && !expenseStatusList.contains("0")) {
                QFilter qFilter2 = new QFilter("expense_status", "in", expenseStatusList);
                qFilters = qFilter2.and(qFilters);
            }
        }

        // The date range applies to the field the list is sorted by, createtime by default or
        // invoice_date when that sort is chosen. Codes 1 to 3 cover today, this week and this
        // month. Codes 4 to 6 start three months, half a year or a year back, and each ends at the
        // last day of the current month.
        if (!ObjectUtils.isEmpty(getView().getModel().getValue(INVOICE_DATE_DROP))) {//日期范围
            String orderByFiled = "createtime";
            if (!ObjectUtils.isEmpty(getView().getModel().getValue(SORT_DROP))
                    && StringUtils.equals("invoice_date", (String) getView().getModel().getValue(SORT_DROP))) {
                orderByFiled = "invoice_date";
            }
            String invoiceDate = (String) getView().getModel().getValue(INVOICE_DATE_DROP);
            if (StringUtils.equals("1", invoiceDate)) {//今天
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getDayEnd(new Date()));

                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("2", invoiceDate)) {//本周
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("3", invoiceDate)) {//本月
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("4", invoiceDate)) {//最近三个月
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("5", invoiceDate)) {//最近半年
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("6", invoiceDate)) {//最近一年
                QFilter qFilter2 = new QFilter(orderByFiled, ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter(orderByFiled, "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("7", invoiceDate)) {//自定义
                Date startDate = (Date) getView().getModel().getValue(STARTDATE);
                if (startDate != null) {
                    QFilter dateQF = new QFilter(orderByFiled, ">=", startDate);
                    qFilters = dateQF.and(qFilters);
                }
                Date endDate = (Date) getView().getModel().getValue(ENDDATE);
                if (endDate != null) {
                    QFilter dateQF = new QFilter(orderByFiled, "<=", endDate);
                    qFilters = dateQF.and(qFilters);
                }
            }
        }

        // Collects each selected class's "fbasedataid_id" from the multi-base-data field and keeps
        // invoices whose mul_class contains any of them.
        if (!ObjectUtils.isEmpty(getView().getModel().getValue(MUL_CLASS))) {
            DynamicObjectCollection mulClass = (DynamicObjectCollection) getView().getModel().getValue(MUL_CLASS);

            // 筛选基础资料
            List<Object> fbasedataid_id = (List<Object>) mulClass.stream()
                    .map(v -> v.get("fbasedataid_id"))
                    .collect(Collectors.toList());

            QFilter mulClassQF = new QFilter("mul_class.fbasedataid_id", "in", fbasedataid_id);
            qFilters = qFilters.and(mulClassQF);
        }
        return qFilters;
    }

    // Hides the scan panel when the config's "scan" entry is "0"; with no config the scan panel is
    // left as it is. The flex keys are then joined in insertion order, e.g.
    // "list_imageap_upload,list_imageap_attach" when neither optional file control exists in the
    // layout.
    private void loadUploadPlugin(Map<String, String> fpzsConfig) {
        if (fpzsConfig != null) {
            if ("0".equals(fpzsConfig.get("scan"))) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap_scan");
            }
        }
        CustomControl uploadCustomControlAp = this.getControl("customcontrolap_upload");
        Set<String> flexKeySet = new LinkedHashSet<>(4);
        flexKeySet.add("list_imageap_upload");
        flexKeySet.add("list_imageap_attach");
        Control control1 = this.getControl("imageap_upload_file");
        if (control1 != null) {
            flexKeySet.add("imageap_upload_file");
        }
        Control control2 = this.getControl("imageap_attach_file");
        if (control2 != null) {
            flexKeySet.add("imageap_attach_file");
        }
        String flexKey = String.join(",", flexKeySet);
        InvoiceAttachCaremaService.loadPlugin(fpzsConfig, uploadCustomControlAp, flexKey);
    }

    /**
     * 删除所有行
     */
    private void clearListData(String entryKey) {
        // Deletes every row of the given entry from the model.
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * 填充附件列表
     */
    private void fillAttachEntryEntity() {
        // Rebuilds the attachment list. It clears the entry, queries at most 200 attachments
        // newest first, and maps each one to a small map holding its id, name, remark, preview
        // icon URL and a formatted create time.
        clearListData(ENTRYENTITY1);
        AttachQueryService attachQueryService = new AttachQueryService();
        DynamicObjectCollection attachList = attachQueryService.queryByFilter(getAttachqFilter(null), getAttachOrderBys(), 200);
        final List<Map<String, Object>> resultList = (List<Map<String, Object>>) attachList
            .stream()
            .map(attach -> {
                final Map<String, Object> temMap = Maps.newLinkedHashMap();
                temMap.put("id", attach.getLong("id"));
                temMap.put("attach_name", attach.getString("attach_name"));
                temMap.put("remark", attach.getString("remark"));
                temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
                temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                return temMap;
            }).collect(Collectors.toList());
        // Rows are written between beginInit and endInit. Each map key gets a "2" suffix to match
        // the attachment entry's fields, e.g. "attach_name" is written to "attach_name2".
        // updateView then sends the rebuilt entry to the client.
        this.getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = this.getModel().createNewEntryRow(ENTRYENTITY1);
            map.entrySet().stream().forEach(modelEntry -> this.getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row));
        });
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY1);
    }

    /**
     * 获取排序字段
     */
    private String getOrderBys() {
        // Keeps the list order on the same field that getqFilter uses for its date range.
        if (!ObjectUtils.isEmpty(getModel().getValue(SORT_DROP))
                && StringUtils.equals("invoice_date", (String) getModel().getValue(SORT_DROP))) {
            return "invoice_date desc";
        }
        return "createtime desc";
    }

    private String getAttachOrderBys() {
        return "create_time desc";
    }

    /**
     * 获取附件列表查询条件
     */
    public QFilter getAttachqFilter(MobileSearch mobileSearch) {
        // Attachment query: rows belonging to the current request user and whose rim_user equals
        // the page parameter. Unlike the invoice query, the operate-user parameter is not
        // consulted here.
        QFilter qFilters = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long rim_user = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        qFilters = qFilters.and(new QFilter("rim_user", "=", rim_user));
        // Uses codes 1 to 6 with the same ranges as the invoice filter, applied to create_time;
        // any other value, including "7", adds no date condition.
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_DATE_DROP2))) {
            String invoiceDate = (String) getModel().getValue(INVOICE_DATE_DROP2);
            if (StringUtils.equals("1", invoiceDate)) {
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getDayStart(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getDayEnd(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("2", invoiceDate)) {//本周
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDayOfWeek());
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDayOfWeek());
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("3", invoiceDate)) {//本月
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("4", invoiceDate)) {//最近三个月
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("5", invoiceDate)) {//最近半年
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfHalfYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            } else if (StringUtils.equals("6", invoiceDate)) {//最近一年
                QFilter qFilter2 = new QFilter("create_time", ">=", DateUtils.getFirstDateOfOneYear(new Date()));
                QFilter qFilter3 = new QFilter("create_time", "<=", DateUtils.getLastDateOfMonth(new Date()));
                qFilters = qFilter2.and(qFilter3).and(qFilters);
            }
        }
        return qFilters;
    }

    // Pull-to-refresh reloads only the list on the active tab and then recomputes totals and
    // resets that tab's all-check box.
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        Tab tab = this.getView().getControl(TABAP);

        String tabId = tab.getCurrentTab();
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            fillEntryEntity();
            calculateTotalAmount();
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
            fillAttachEntryEntity();
            calculateTotalAmount();
        }
    }

    // Dispatches on the action id of the child form that closed. Every path that does not return
    // early ends in the final fillEntryEntity, so the invoice list is reloaded even after
    // attachment or relay callbacks.
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("imageap_upload".equals(actionId) || "imageap_handwork".equals(actionId)) {
            fillEntryEntity();
        } else if ("imageap_attach".equals(actionId)) {
            fillAttachEntryEntity();
        } else if ("push_pc".equals(actionId)) {
            // For the push-to-PC dialog, "import" hands the event to the push_pc operate service
            // and "cancel" closes this page; both return before the final reload, while any other
            // result falls through to it.
            if ("import".equals(closedCallBackEvent.getReturnData())) {
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.closedCallBack(closedCallBackEvent);
                return;
            } else if ("cancel".equals(closedCallBackEvent.getReturnData())) {
                this.getView().close();
                return;
            }
        } else if (returnData != null && KEY_LEAVE_DAYS.equals(actionId)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            Object rowObj = returnDataMap.get("row");
            if (rowObj != null) {
                fillEntryEntity();
            }
        } else if ("openInvoiceFilter".equals(actionId) || "openInvoiceClassFilter".equals(actionId)) {
            H5InvoiceListFiterService.getInstance().closeCallBack(this, returnData);
            fillEntryEntity();
        } else if ("select_class".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            JSONObject classObj = JSONObject.parseObject(returnData + "");
            JSONArray classArr = classObj.getJSONArray("classId");

            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

            int[] selectRows = cardEntry.getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            List<Object> invoiceIds = Lists.newArrayList();
            for (int i : selectRows) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel()
                        .getEntryEntity(ENTRYENTITY)
                        .get(i);
                if (dynamicObject != null) {
                    String id = dynamicObject.getString("id");
                    invoiceIds.add(Long.parseLong(id));
                }
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class", new QFilter[]{new QFilter("id", "in", invoiceIds)});

            Set<Object> classIds = Sets.newHashSet();
            if (invoices != null) {
                for (DynamicObject invoice : invoices) {
                    DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
                    mul_class.clear();
                    for (Object classid : classArr) {
                        if (classIds.add(classid)) {
                            DynamicObject classInfo = mul_class.addNew();
                            classInfo.set("fbasedataid_id", classid);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] {invoice});
                    classIds.clear();
                }
            }


            fillEntryEntity();
        } else if ("invoiceRelay".equals(actionId)) {
        }
        fillEntryEntity();
    }

    // Front-end custom events, such as those from camera or upload components, go to whichever
    // operate service getCameraService picks for the event name and arguments; if none matches,
    // the event is only logged.
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        LOGGER.info("MobileIndexPlugin.customEvent:{},{}", eventName, eventArgs);
        AbstractOperateService service = AbstractOperateService.getCameraService(eventName, e.getEventArgs(), this);
        if (service != null) {
            service.customEvent(e);
        }
    }

    // Dispatches control clicks. cacheBaseKey is the user id plus the active tab id, the same
    // prefix propertyChanged uses for its all-check flags.
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

        Tab tab = this.getView().getControl(TABAP);

        String tabId = tab.getCurrentTab();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;
        switch (key) {
            case "save_btn1":

                // Saving requires at least one selected invoice row and a positive invoice or
                // attachment counter, both of which calculateSelectedTotal keeps in sync. It then
                // either pushes to the bill (needUpload) or returns the cached selection to the
                // parent and closes.
                int[] rows = cardEntry.getSelectRows();
                String invSelectedCnt = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt = (String) getModel().getValue("attach_selected_cnt");
                if (!(rows.length >= 1 && (Integer.parseInt(invSelectedCnt) >= 1 || Integer.parseInt(attachSelectedCnt) >= 1))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }

                if (isNeedUpload()) {
                    pushBill();
                } else {
                    this.getView().returnDataToParent(getReturnDataToParent());
                    getView().close();
                }
                break;
            case "save_btn2":

                // Same check on the attachment entry. Because attach_selected_cnt also counts
                // attachments of selected invoices, selected attachment rows alone make it
                // positive.
                cardEntry = this.getView().getControl(ENTRYENTITY1);
                int[] rows1 = cardEntry.getSelectRows();
                String invSelectedCnt1 = (String) getModel().getValue("inv_selected_cnt");
                String attachSelectedCnt1 = (String) getModel().getValue("attach_selected_cnt");
                if (!(rows1.length >= 1 && (Integer.parseInt(invSelectedCnt1) >= 1 || Integer.parseInt(attachSelectedCnt1) >= 1))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择附件", "InvoiceCollectMobilePlugin_1", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
                if (isNeedUpload()) {
                    pushBill();
                } else {
                    this.getView().returnDataToParent(getReturnDataToParent());
                    getView().close();
                }
                break;
            case "del_btn1":
                // Deletion only asks for confirmation. The actual delete happens in
                // confirmCallBack, which picks the entry from the active tab rather than from the
                // button pressed.
                int[] rows2 = cardEntry.getSelectRows();
                if (rows2.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceCollectMobilePlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }

                Map<Integer, String> btnNameMaps1 = new HashMap<>(2);
                btnNameMaps1.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin", new Object[0]));
                btnNameMaps1.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin", new Object[0]));
                getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个发票删除？", "InvoiceCollectMobilePlugin_4", "imc-rim-formplugin", new Object[0]), rows2.length),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps1);
                break;
            case "del_btn2":
                cardEntry = this.getView().getControl(ENTRYENTITY1);
                int[] rows3 = cardEntry.getSelectRows();
                if (rows3.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择附件", "InvoiceCollectMobilePlugin_1", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }

                Map<Integer, String> btnNameMaps2 = new HashMap<>(2);
                btnNameMaps2.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想", "InvoiceCollectMobilePlugin_2", "imc-rim-formplugin", new Object[0]));
                btnNameMaps2.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("删除", "InvoiceCollectMobilePlugin_3", "imc-rim-formplugin", new Object[0]));
                getView().showConfirm(String.format(ResManager.loadKDString("确认将这%s个附件删除？", "InvoiceCollectMobilePlugin_5", "imc-rim-formplugin", new Object[0]), rows3.length),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bar_del"), btnNameMaps2);
                break;
            // Row-panel clicks change the selection, so totals are recomputed. The all-check box
            // is then reset with the flag set, so propertyChanged returns early instead of
            // clearing the selection the user just made.
            case "cardentryflexpanelap1":

                CardEntry attachCardEntry = this.getView().getControl(ENTRYENTITY1);
                calculateSelectedTotal(cardEntry.getSelectRows(), attachCardEntry.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn1", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn1");
                break;
            case "cardentryflexpanelap6":

                CardEntry attachCardEntry1 = this.getView().getControl(ENTRYENTITY1);
                calculateSelectedTotal(cardEntry.getSelectRows(), attachCardEntry1.getSelectRows());
                getPageCache().put(cacheBaseKey + "all_check_btn2", "1");
                hideAllCheckButton(tabId);
                getPageCache().remove(cacheBaseKey + "all_check_btn2");
                break;
            // Before opening manual entry, the index page's cached parameters are copied into this
            // page's cache. They come from this page's id when it is the invoice box and from the
            // parent page's id otherwise. The handwork service is built with "imageap_handwork",
            // the action id after which closedCallBack reloads invoices.
            case "manual":
                Map<String, Object> indexCacheParam;
                if (isInvoiceBox()) {
                    indexCacheParam = FpzsMainService.getCustomParam(this.getView().getPageId());
                    FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(indexCacheParam));
                } else {
                    IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    indexCacheParam = FpzsMainService.getCustomParam(pView.getPageId());
                    FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(indexCacheParam));
                }
                new HandworkOperateService("imageap_handwork", this).operate();
                break;
            case "flex_class_filter":
                H5InvoiceListFiterService.getInstance().openInvoiceClassFiter(this);
                break;
            case "flex_invoice_filter":
                H5InvoiceListFiterService.getInstance().openInvoiceFilter(this);
                break;
            // Any clicked key without its own case closes the page.
            default:
                this.getView().close();
        }
    }

    /**
     * 获取传给父级页面的数据
     */
    private Map<String, Object> getReturnDataToParent() {
        Map<String, Object> data = new LinkedHashMap<>(2);
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
        List<Long> attachIds = Lists.newArrayList();
        Map<Long, Long> currencyIds = new HashMap<>();
        String cacheValue = getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            invoiceIds = JSON.parseObject(cacheValue, LinkedHashMap.class);
        }
        String cacheValue1 = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue1)) {
            attachIds = JSON.parseObject(cacheValue1, List.class);
        }
        String cacheCurrencyIds = getPageCache().get("currencyIds");
        if (StringUtils.isNotBlank(cacheCurrencyIds)) {
            currencyIds = JSON.parseObject(cacheCurrencyIds, HashMap.class);
        }

        data.put("invoiceIds", invoiceIds);
        data.put("attachIds", attachIds);
        data.put("currencyIds", currencyIds);

        return data;
    }


    // Any tab other than the invoice tab resets the attachment all-check box. The setValue calls
    // fire propertyChanged, which is why callers that want to keep the selection set a flag first.
    private void hideAllCheckButton(String tabId) {
        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            getModel().setValue("all_check_btn1", Boolean.FALSE);
        } else {
            getModel().setValue("all_check_btn2", Boolean.FALSE);
        }
    }

    // Handles the "bar_del" confirmation. Only a Yes answer with at least one selected row acts.
    // Attachment rows are deleted by their "id2" values. Invoices are unlinked through delInvoices
    // with the collect user and rim user from the page parameters, and the list is then reloaded.
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        if (StringUtils.equals(ATTACH_TAB, tabId)) {
            cardEntry = this.getView().getControl(ENTRYENTITY1);
        }

        int[] delRows = cardEntry.getSelectRows();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if (delRows.length < 1) {
                return;
            }

            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long collectUser = FpzsMainService.getUserId(customParams);
            Long rimUser = FpzsMainService.getRimUser(customParams);

            List<Long> ids = new ArrayList<>(delRows.length);
            if (StringUtils.equals(ATTACH_TAB, tabId)) {
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel()
                            .getEntryEntity(ENTRYENTITY1)
                            .get(c);
                    ids.add(dynamicObject.getLong("id2"));
                });
                AttachSaveService.deleteAttach(ids);
                fillAttachEntryEntity();
            } else {
                Arrays.stream(delRows).forEach(c -> {
                    DynamicObject dynamicObject = (DynamicObject) this.getModel()
                            .getEntryEntity(ENTRYENTITY)
                            .get(c);
                    ids.add(dynamicObject.getLong("id"));
                });
                delInvoices(ids, collectUser, rimUser);
                fillEntryEntity();
            }

            // After the reload, totals are recomputed from the selections that remain, the
            // all-check box of the tab is reset and a success tip is shown.
            cardEntry = this.getView().getControl(ENTRYENTITY);
            CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
            calculateSelectedTotal(cardEntry.getSelectRows(), cardEntry1.getSelectRows());

            hideAllCheckButton(tabId);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InvoiceCollectMobilePlugin_6", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
    }

    /**
     * 删除发票
     */
    private void delInvoices(List<Long> ids, Long collectUser, Long rimUser) {
        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
        ids.stream().forEach(c -> invoiceSaveService.deleteRelation(c, collectUser, rimUser));
    }

    // Opens a detail form for the tapped card and then recomputes totals. A per-entry, per-user
    // CacheHelper key is stored with a lifetime argument of 3. While that key exists, further taps
    // on the same entry open no second form but still recompute totals.
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        value.put("freshAttachNum", true);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey())
                && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put(ENTRYENTITY + "RowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = (DynamicObject) this.getModel()
                    .getEntryEntity(ENTRYENTITY)
                    .get(currentRow);
            // The invoice detail form receives the invoice id as "mainIds" and the names of this
            // page's fields ("inv_attach_cnt", "attach_ids") to write into. Relation type "3", the
            // showAttach flag and the user parameters are also passed.
            value.put("mainIds", dynamicObject.getString("id"));
            value.put("inv_attach_cnt", "inv_attach_cnt");
            value.put("attach_ids", "attach_ids");
            value.put("relationType", "3");
            String showAttach = getPageCache().get("showAttach");
            value.put("showAttach", showAttach);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            H5PluginService.setCommonParam(value, customParams);
            value.put(InvoiceSaveConstant.OPERATE_USER_ID, customParams.get(InvoiceSaveConstant.OPERATE_USER_ID));
            value.put("rim_user", customParams.get("rim_user"));

            FpzsAnonymousUserService.addEventCode(value, getView().getPageId());
            showParameter.setFormId("rim_h5_inv_update");
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(ENTRYENTITY1, clickCardEntry.getEntryKey())
                && StringUtils.isBlank(CacheHelper.get(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId()))) {
            CacheHelper.put(ENTRYENTITY1 + "RowClick" + RequestContext.get().getUserId(), "1", 3);
            DynamicObject dynamicObject = (DynamicObject) this.getModel()
                    .getEntryEntity(ENTRYENTITY1)
                    .get(currentRow);
            // The attachment detail form gets the attachment id from "id2" plus the entry and
            // field names ("attach_name2", "remark2") it can update; it uses the same close
            // callback as the invoice form.
            value.put("id", dynamicObject.getLong("id2"));
            value.put("entryentity", ENTRYENTITY1);
            value.put("attach_name", "attach_name2");
            value.put("attach_remark", "remark2");
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_LEAVE_DAYS));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
            H5PluginService.setCommonParam(value, customParams);
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        }

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        CardEntry cardEntry1 = this.getView().getControl(ENTRYENTITY1);
        calculateSelectedTotal(cardEntry.getSelectRows(), cardEntry1.getSelectRows());
    }

    /**
     * 计算总金额
     */
    private void calculateSelectedTotal(int[] selectRows, int[] attachSelectRows) {
        BigDecimal[] totalAmount = {BigDecimal.ZERO};
        Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>();
        Map<Long, Long> currencyIds = new HashMap<>();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            BigDecimal invoiceAmount = dynamicObject.getBigDecimal("amount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("amount");
            totalAmount[0] = totalAmount[0].add(invoiceAmount);
            invoiceIds.put(dynamicObject.getLong("id"), invoiceAmount);

            long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("currencyid"));
            if (currencyId == 0) {
                currencyId = CurrencyUtils.FpzsMainService_100_id;
            }
            currencyIds.put(dynamicObject.getLong("id"), currencyId);
        });

        // The attachment count is the distinct union of attachments of selected invoices and
        // selected attachment rows. The three cache entries written here are what
        // getReturnDataToParent and pushBill later read.
        List<Long> attachIds = getAttachIdUnion(selectRows, attachSelectRows);
        getPageCache().remove("invoiceIds");
        getPageCache().put("invoiceIds", JSON.toJSONString(invoiceIds));
        getPageCache().remove("attachIds");
        getPageCache().put("attachIds", JSON.toJSONString(attachIds));
        getPageCache().put("currencyIds", JSON.toJSONString(currencyIds));

        Label labelap = this.getView().getControl("labelap1");
        labelap.setText(String.format(ResManager.loadKDString("已选%s张发票，", "InvoiceCollectMobilePlugin_12", "imc-rim-formplugin", new Object[0]), selectRows.length));
        Label invAmountLabel = this.getView().getControl("inv_amount_label");
        invAmountLabel.setText(String.valueOf(selectRows.length));

        // Distinct currencies decide in showSummary whether one total can be displayed.
        Set<Long> currencyIdSet = new HashSet<>(currencyIds.values());
        showSummary(selectRows, currencyIdSet);

        getModel().setValue("sum_amount", totalAmount[0]);
        getModel().setValue("sum_amount2", totalAmount[0]);
        getModel().setValue("inv_selected_cnt", selectRows.length);
        labelap = this.getView().getControl("labelap2");
        labelap.setText(String.format(ResManager.loadKDString("%s张附件", "InvoiceCollectMobilePlugin_8", "imc-rim-formplugin", new Object[0]), attachIds.size()));

        Label attAmountLabel = this.getView().getControl("att_amount_label");
        attAmountLabel.setText(String.valueOf(attachIds.size()));
        getModel().setValue("attach_selected_cnt", attachIds.size());

        Tab tab = this.getView().getControl(TABAP);
        String tabId = tab.getCurrentTab();
        // The active tab's button text is refreshed with the count of its selected rows.
        String cacheValue = getPageCache().get(RequestContext.get().getUserId() + tabId + "edit_btn1");
        setButtonStyle(tabId, cacheValue);
    }

    // With no selection, the zero labels replace the sum fields. With more than one currency, e.g.
    // one invoice in each of two currencies, the totals and sums are hidden, since a single sum
    // would mix currencies. With exactly one currency, total_currencyid is set to it.
    private void showSummary(int[] selectRows, Set<Long> currencyIdSet) {
        if (selectRows.length > 0) {
            this.getView().setVisible(true, "sum_amount", "sum_amount2");
            this.getView().setVisible(false, "zero_labelap1", "zero_labelap");
        } else {
            this.getView().setVisible(false, "sum_amount", "sum_amount2");
            this.getView().setVisible(true, "zero_labelap1", "zero_labelap");
        }

        if (currencyIdSet.size() > 1) {
            this.getView().setVisible(false, "total_labelap1", "sum_amount", "comma_labelap", "total_labelap", "sum_amount2");

        } else {
            if (currencyIdSet.size() == 1) {
                Long currencyId = currencyIdSet.iterator().next();
                getModel().setValue("total_currencyid", currencyId);
            }
            // This branch also covers an empty currency set, when nothing is selected; the labels
            // show, but the sums appear only when rows are selected.
            this.getView().setVisible(true, "total_labelap1", "comma_labelap", "total_labelap");
            if (selectRows.length > 0) {
                this.getView().setVisible(true, "sum_amount", "sum_amount2");
            }
        }
    }

    /**
     * 获取发票附件的并集
     */
    private List<Long> getAttachIdUnion(int[] selectRows, int[] attachSelectRows) {
        List<Long> invAttachIds = Lists.newLinkedList();
        Arrays.stream(selectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            String attachIds = dynamicObject.getString("attach_ids");
            if (StringUtils.isBlank(attachIds)) {
                return;
            }
            List<Long> invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ","))
                    .map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
            invAttachIds.addAll(invAttachIdsTemp);
        });

        Arrays.stream(attachSelectRows).forEach(c -> {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY1).get(c);
            invAttachIds.add(dynamicObject.getLong("id2"));
        });
        List<Long> collect = invAttachIds.stream().distinct().collect(Collectors.toList());
        return collect;
    }

    // Sets the confirm button's caption to include the number of selected rows on the active tab,
    // e.g. 3 rows give the count 3. Only save_btn1 is updated, and only while the invoice tab is
    // active.
    private void setButtonStyle(String tabId, String cacheValue) {
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        if (StringUtils.equals(ATTACH_TAB, tabId)) {
            cardEntry = this.getView().getControl(ENTRYENTITY1);
        }
        int[] selectRows = cardEntry.getSelectRows();
        Map<String, Object> ctrl = new HashMap<>();
        if (selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format(ResManager.loadKDString("确定添加（%s）", "InvoiceCollectMobilePlugin_9", "imc-rim-formplugin", new Object[0]), selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString(ResManager.loadKDString("确定添加", "InvoiceCollectMobilePlugin_10", "imc-rim-formplugin", new Object[0])));
        }

        if (StringUtils.equals(INVOICE_TAB, tabId)) {
            this.getView().updateControlMetadata("save_btn1", ctrl);
        } else if (StringUtils.equals(ATTACH_TAB, tabId)) {
        }
    }

    // Colours save_btn1 when a tab is selected, using the edit_btn1 flag cached for the user and
    // the new tab. The flag being present gives "#ff5257"; its absence gives "#276ff5".
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabId = tabSelectEvent.getTabKey();
        Map<String, Object> ctrl = new HashMap<>();
        String cacheBaseKey = RequestContext.get().getUserId() + tabId;
        String cacheValue = getPageCache().get(cacheBaseKey + "edit_btn1");
        if (StringUtils.isNotBlank(cacheValue)) {
            ctrl.put("bc", "#ff5257");
            this.getView().updateControlMetadata("save_btn1", ctrl);
        } else {
            ctrl.put("bc", "#276ff5");
            this.getView().updateControlMetadata("save_btn1", ctrl);
        }
    }

    // Pushes the cached selection to the index page through the "imageap_invoicelist" operate
    // service. It uses the service's own "indexPageId" parameter and refreshes that page's
    // selected info. The push_pc operation runs afterwards in every case, and its dialog result is
    // handled in closedCallBack.
    private void pushBill() {
        Map<String, Object> data = getReturnDataToParent();
        AbstractOperateService operate = AbstractOperateService.newInstance("imageap_invoicelist", this);

        if (operate != null && !CollectionUtils.isEmpty(data)) {
            Map<Long, BigDecimal> invoiceIds = (LinkedHashMap) data.get("invoiceIds");
            List<Long> attachIds = (List) data.get("attachIds");
            Map<Long, Long> currencyIds = (HashMap) data.get("currencyIds");
            String indexPageId = (String) operate.getCustomParams().get("indexPageId");

            operate.addSelected(indexPageId, invoiceIds, attachIds, isInvoiceBox(), currencyIds);
            operate.refreshSelectedInfo("close");
        }

        AbstractOperateService pushPcOperate = AbstractOperateService.newInstance("push_pc", this);
        pushPcOperate.operate();
    }

    // The page counts as the invoice box only when the "invoiceBox" parameter is the string "1";
    // any other value or absence gives false.
    public boolean isInvoiceBox() {
        String invoiceBox = (String) this.getView().getFormShowParameter().getCustomParam("invoiceBox");
        if (StringUtils.equals("1", invoiceBox)) {
            return true;
        } else {
            return false;
        }
    }

    // Accepts "needUpload" as either a Boolean or a String, the latter parsed by
    // Boolean.parseBoolean so only "true" in any case counts. Any other type or a missing value
    // means false.
    public boolean isNeedUpload() {
        Object needUploadObj = this.getView().getFormShowParameter().getCustomParams().get("needUpload");
        if (needUploadObj instanceof String) {
            return Boolean.parseBoolean((String) needUploadObj);
        } else if (needUploadObj instanceof Boolean) {
            return (Boolean) needUploadObj;
        }

        return false;
    }

    // Each progress tick refreshes the invoice class columns of the list rows, matched by "id", so
    // class changes appear without a full reload.
    @Override
    public void onProgress(ProgressEvent evt) {
        InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
    }
}
