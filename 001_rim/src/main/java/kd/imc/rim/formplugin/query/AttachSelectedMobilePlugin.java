/*
 * Shows a mobile card list of attachments whose ids arrive in the caller's custom parameter
 * "data", and lets the user delete them or open their details. The ids are stored as JSON under
 * the page-cache key "attachIds", and every reload reads them from there, both on first load and
 * on pull-to-refresh. The "operation" button opens a modal operation form for the selected card.
 * When that form closes with result "Yes", the selected ids are dropped from the cache, passed to
 * AbstractOperateService.deleteSelected together with the caller's indexPageId, and the rows are
 * removed. A row click opens a floating detail form, and repeat clicks are throttled per user
 * through CacheHelper.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AttachSelectedMobilePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener {
    private static Log LOGGER = LogFactory.getLog(AttachSelectedMobilePlugin.class);

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Keys registered for click events; click only acts on "operation".
     */
    private final String[] buttons = {"operation"};
    /**
     * Action id linking the modal opened in click to the branch handled in closedCallBack.
     */
    private static final String DELETE_RECORD = "deleteRecord";

    @Override
    public void registerListener(EventObject event) {
        // The card entry listeners are needed for entryRowClick, pullRefesh and the data-bind
        // callbacks to reach this plugin.
        this.addClickListeners(buttons);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
        cardEntry.addPullRefreshlisteners(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With no parameters the cache stays unset, so the list and any later refresh stay empty.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        List<Long> ids = (List<Long>) customParams.get("data");
        LOGGER.info("入参数据，[{}]", customParams);
        // The ids are serialized into the page cache so that later refreshes and deletions can
        // read them without the show parameters.
        getPageCache().put("attachIds", JSON.toJSONString(ids));
        queryAttach();
    }

    private void queryAttach() {
        fillAttachEntryEntity();
    }

    /**
     * Returns an empty list when nothing is cached. Otherwise it parses the cached JSON array with
     * fastjson as a raw List.
     */
    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        String cacheValue = getPageCache().get("attachIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            ids = JSON.parseObject(cacheValue, List.class);
        }
        return ids;
    }

    /**
     * Clears the entry first so that repeated calls, such as pull-to-refresh, do not duplicate
     * rows. It then loads the cached ids sorted by create_time descending, so cards show newest
     * first rather than in cached id order. Each record becomes an ordered map keyed by entry
     * field names, with create_time as a formatted string and attach_url as the preview icon URL.
     */
    private void fillAttachEntryEntity() {
        clearListData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        QFilter attachQFilters = new QFilter("id", "in", ids);
        DynamicObject[] invoiceObjects = attachQueryService.loadByFilterOrderBy(attachQFilters, "create_time desc");
        List<Map<String, Object>> resultList = Arrays.stream(invoiceObjects).map(attach -> {
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("id"));
            temMap.put("attach_name", attach.getString("attach_name"));
            temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            temMap.put("remark", attach.getString("remark"));
            temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
            return temMap;
        }).collect(Collectors.toList());
        // Rows are created and filled between beginInit and endInit, then the entry is pushed to
        // the client with updateView.
        this.getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            map.entrySet().stream().forEach(modelEntry -> {
                getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row);
            });
        });
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);
    }


    /**
     * Sends only the first selected row's id, the allowed operation list ["delete"] and a tip text
     * to the operation form. It does nothing when no card is selected or the entry is empty.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "operation":
                CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                if (ArrayUtils.isEmpty(cardEntry.getSelectRows())) {
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    return;
                }
                Map<String, Object> value = new HashMap<>(3);
                DynamicObject attach = dynamicObjectCollection.get(cardEntry.getSelectRows()[0]);
                value.put("id", attach.getLong("id"));
                value.put("operation", new String[]{"delete"});
                value.put("tips", ResManager.loadKDString("附件", "AttachSelectedMobilePlugin_0", "imc-rim-formplugin"));

                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_bill_operation_mobile");
                showParameter.setCloseCallBack(new CloseCallBack(this, DELETE_RECORD));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParams(value);
                this.getView().showForm(showParameter);
                break;
        }
    }

    /**
     * Ignores other action ids, such as "attach_detail" from row clicks, so closing the detail
     * form does not reload the list. It also ignores a null return, and otherwise expects a map
     * whose "result" is "Yes".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (!StringUtils.equals(DELETE_RECORD, closedCallBackEvent.getActionId())) {
            return;
        }
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }
        HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
        String result = (String) returnData.get("result");
        if (StringUtils.equals("Yes", result)) {
            // A one-element array lets the lambda below replace the filtered list.
            List<Long>[] ids = new List[]{getIdsFromPageCache()};
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            List<Long> attachIds = Lists.newLinkedList();
            Arrays.stream(cardEntry.getSelectRows()).forEach(c -> {
                if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
                    return;
                }
                DynamicObject object = getModel().getEntryEntity(ENTRYENTITY).get(c);
                Long id = object.getLong("id");
                attachIds.add(object.getLong("id"));
                // Removes every occurrence of the row's id from the cached list. For example, a
                // cache of [5, 7, 9] with the selected row holding 7 becomes [5, 9].
                ids[0] = ids[0].stream().filter(b -> id.longValue() != b.longValue()).collect(Collectors.toList());
            });
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String indexPageId = (String)customParams.get("indexPageId");
            // The second argument is passed as null, and only attachment ids are handed over.
            AbstractOperateService.deleteSelected(indexPageId,null,attachIds);
            getPageCache().remove("attachIds");
            // The cache is rewritten so that a later pull refresh does not bring deleted rows
            // back.
            getPageCache().put("attachIds", JSON.toJSONString(ids[0]));
            // Rows are deleted only after their ids have been read, because the selected indexes
            // must still point at the original rows during the loop above.
            this.getModel().deleteEntryRows(ENTRYENTITY, cardEntry.getSelectRows());
            this.getView().updateView();
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The per-user key acts as a short lock, so a click is ignored while the key from a
        // previous click is still present. The key is set before the empty-entry check, so even a
        // click that does nothing blocks the next one.
        if (StringUtils.isNotBlank(CacheHelper.get("AttachSelectedRowClick" + RequestContext.get().getUserId()))) {
            return;
        }
        CacheHelper.put("AttachSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        int currentRow = evt.getRow();
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        DynamicObject dynamicObject = getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("id", dynamicObject.getLong("id"));
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String)customParams.get("indexPageId");
        boolean freshAttachNum = true;
        value.put("freshAttachNum",freshAttachNum);
        // The detail form receives the field keys of this form's entry, alongside the row index,
        // id, indexPageId and freshAttachNum.
        value.put("entryentity", "entryentity");
        value.put("attach_name", "attach_name");
        value.put("attach_remark", "remark");
        value.put("indexPageId", indexPageId);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_attach_detail");
        showParameter.setCloseCallBack(new CloseCallBack(this, "attach_detail"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Adds an event code tied to this page and copies common parameters from this form's own
        // show parameters.
        FpzsAnonymousUserService.addEventCode(value, getView().getPageId());
        H5PluginService.setCommonParam(value,getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    private static final String KEY_LEAVE_DAYS = "attach_detail";

    /**
     * Reloads from the cached ids, which deletions have already pruned.
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        queryAttach();
    }
}
