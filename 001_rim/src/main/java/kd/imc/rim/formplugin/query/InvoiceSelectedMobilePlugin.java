/*
 * Shows a mobile card list of invoices whose ids arrive in the "data" custom parameter. The ids
 * are kept as JSON in the page cache, and the list is rebuilt from that cache on creation and on
 * pull-to-refresh. The "operation" button opens a modal operation form for the first selected row;
 * when that form closes with result "Yes", the selected rows are deleted through
 * AbstractOperateService, dropped from the cached id list and the model, and every remaining row
 * is re-tagged. A row click opens a floating detail form, with a short-lived per-user cache flag
 * blocking repeat clicks, and progress events refresh the invoice class columns.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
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
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class InvoiceSelectedMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener {
    private static Log LOGGER = LogFactory.getLog(InvoiceSelectedMobilePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Registered as click listeners; click handles only the "operation" key.
     */
    private final String[] buttons = new String[]{"operation"};
    private static final String DELETE_RECORD = "deleteRecord";
    private static final String KEY_LEAVE_DAYS = "inv_detail";

    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(this.buttons);
        CardEntry cardEntry = (CardEntry)this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
        cardEntry.addPullRefreshlisteners(this);
        // The progress bar may be absent from the form layout, so its listener is added only when
        // the control exists.
        ProgressBar pb = (ProgressBar)this.getControl("probarupdateclass");
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without custom params nothing is cached and the list stays empty.
        if(MapUtils.isEmpty(customParams)) {
            return;
        }
        List<Long> ids = (List)customParams.get("data");
        LOGGER.info("入参数据，[{}]", customParams);
        // The ids are kept in the page cache so that later events, such as refresh and the delete
        // callback, can rebuild or shrink the list without the original parameters.
        getPageCache().put("invoiceIds", JSON.toJSONString(ids));
        this.fillEntryEntity();
    }

    /**
     * Returns an empty list when the cache entry is missing or blank. Parsing with the raw List
     * class yields whatever number types fastjson produces, so callers read elements through
     * Number or toString rather than as Long.
     */
    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = getPageCache().get("invoiceIds");
        if(StringUtils.isNotBlank(cacheValue)) {
            ids = JSON.parseObject(cacheValue, List.class);
        }
        return ids;
    }

    private void fillEntryEntity() {
        // Rows are cleared first, so a refresh replaces the list instead of appending to it.
        clearListData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if(CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The query is limited to cached ids and also requires field "delete" to equal "1".
        QFilter invQFilters = new QFilter("delete", "=", "1");
        invQFilters.and(new QFilter("id", "in", ids));
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(invQFilters);
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
        h5InvoiceListService.queryData(filters, null);
        if(!CollectionUtils.isEmpty(ids)) {
            List<String> idsStr = new ArrayList<>(ids.size());
            // Null ids are skipped. The rest are passed as strings in cache order, with field
            // "id", to orderListByFields before the rows are filled.
            for(Object id : ids) {
                if(id == null) {
                    continue;
                }
                idsStr.add(id.toString());
            }
            h5InvoiceListService.orderListByFields(new ArrayList<>(idsStr), "id");
        }
        h5InvoiceListService.fillEntryEntity();
    }

    private void clearListData(String entryKey) {
        this.getModel().deleteEntryData(entryKey);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Each bound row needs an invoice_info value that parses as a JSON object. Its map and the
        // row index are passed to setTag.
        e.getRows().stream().forEach(row -> {
            int index = row.getRowIndex();
            DynamicObject dynamicObject = (DynamicObject)row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            h5InvoiceListSevice.setTag(invoice, index);
        });
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operation": {
                CardEntry cardEntry = (CardEntry) this.getView().getControl(ENTRYENTITY);
                // Nothing opens when no row is selected or the list is empty.
                if(ArrayUtils.isEmpty(cardEntry.getSelectRows())) {
                    return;
                }
                if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                    return;
                }
                Map<String, Object> value = new HashMap(3);
                // Only the first selected row is sent, even if several are selected.
                DynamicObject invoice = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(cardEntry.getSelectRows()[0]);
                value.put("id", invoice.getLong("id"));
                value.put("operation", new String[]{"delete"});
                value.put("tips", ResManager.loadKDString("发票", "InvoiceSelectedMobilePlugin_0", "imc-rim-formplugin"));
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_bill_operation_mobile");
                // The "deleteRecord" action id routes this form's close result to the delete
                // branch of closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "deleteRecord"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
                showParameter.setCustomParams(value);
                this.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }


    /**
     * 页面关闭回传删除后，更新页面加载
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Acts only on the deleteRecord callback with non-null return data whose "result" is
        // "Yes"; any other close leaves the list untouched.
        if (StringUtils.equals(DELETE_RECORD, closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            String result = (String) returnData.get("result");
            if (StringUtils.equals("Yes", result)) {
//                获取id
                List<Long>[] ids = new List[]{getIdsFromPageCache()};
                CardEntry cardEntry = (CardEntry)this.getView().getControl(ENTRYENTITY);
                // Linked map keeps the selection order of id to total_amount for deleteSelected.
                Map<Long, BigDecimal> invoiceIds = Maps.newLinkedHashMap();
                //记录币种
                Map<Long, Long> currencyIds = Maps.newHashMap();
                Arrays.stream(cardEntry.getSelectRows()).forEach(c -> {
                    if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                        return;
                    }
                    DynamicObject invoice = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
                    Long id = invoice.getLong("id");
                    invoiceIds.put(id, invoice.getBigDecimal("total_amount"));
                    currencyIds.put(id, DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("currencyid")));
                    // Drops the selected id from the cached id list. For example, cached ids [11,
                    // 12, 13] with row id 12 selected become [11, 13].
                    ids[0] = ids[0].stream().filter((Object b) -> id.longValue() != ((Number) b).longValue()).collect(Collectors.toList());
                });
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // indexPageId comes from this form's own custom params, as passed by its opener.
                String indexPageId = (String) customParams.get("indexPageId");
                // getAttachIds reads the selected rows from the model, so this call has to come
                // before deleteEntryRows below.
                AbstractOperateService.deleteSelected(indexPageId, invoiceIds, getAttachIds(cardEntry.getSelectRows()), currencyIds);
                getPageCache().remove("invoiceIds");
                // Rewriting the cache keeps deleted invoices out of a later pull-to-refresh.
                getPageCache().put("invoiceIds", JSON.toJSONString(ids[0]));
                this.getModel().deleteEntryRows(ENTRYENTITY, cardEntry.getSelectRows());
                this.getView().updateView();
                // Row indexes shift after the deletion, so every remaining row is tagged again
                // with its new index.
                for(int i = 0;  i < cardEntry.getEntryData().getDataEntitys().length; ++i) {
                    DynamicObject dynamicObject = cardEntry.getEntryData().getDataEntitys()[i];
                    H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");
                    String invoiceInfoStr = dynamicObject.getString("invoice_info");
                    JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
                    Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
                    h5InvoiceListSevice.setTag(invoice, i);
                }
            }
        }
    }

    /**
     * Collects attachment ids from the comma-separated attach_ids of each selected row; for
     * example, "5,9" adds 5 and 9. Blank values are skipped, and ids repeated across rows are all
     * kept. A part that is not a number makes Long.valueOf throw NumberFormatException.
     */
    private List<Long> getAttachIds(int[] selectRows) {
        List<Long> invAttachIds = Lists.newLinkedList();
        Arrays.stream(selectRows).forEach(c -> {
            if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                return;
            }
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(c);
            String attachIds = dynamicObject.getString("attach_ids");
            if(StringUtils.isBlank(attachIds)) {
                return;
            }
            List<Long> invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
            invAttachIds.addAll(invAttachIdsTemp);
        });
        return invAttachIds;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //避免重复点
        if(StringUtils.isNotBlank(CacheHelper.get("InvoiceSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        if(CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        // The flag is written before the detail form opens, with 3 as the last CacheHelper.put
        // argument, and is not removed in this method.
        CacheHelper.put("InvoiceSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap(2);
        value.put("row", currentRow);
        DynamicObject dynamicObject  = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        // mainIds carries only the clicked row's id, as a string.
        value.put("mainIds", dynamicObject.getString("id"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        // indexPageId, showAttach and attachIds are passed through unchanged from this form's own
        // custom params.
        List<Long> attachIds = (List<Long>) customParams.get("attachIds");
        value.put("indexPageId", indexPageId);
        value.put("attachIds", attachIds);
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);
        value.put("inv_attach_cnt", "inv_attach_cnt");
        value.put("attach_ids", "attach_ids");
        // The same false value is used for both allowEdit and allowDel, while addAttach is true.
        boolean allowEdit = false;
        boolean addAttach = true;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        value.put("addAttach", addAttach);
        value.put("relationType", "3");
        value.put("showAttach", showAttach);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_update");
        showParameter.setCloseCallBack(new CloseCallBack(this, "inv_detail"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The opener's custom params are handed to setCommonParam together with the map being
        // built.
        H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
        FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        //获取数据
        this.fillEntryEntity();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each progress event refreshes the invoice_class and invoice_class_show columns of the
        // list rows, keyed by id.
        InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
    }


}
