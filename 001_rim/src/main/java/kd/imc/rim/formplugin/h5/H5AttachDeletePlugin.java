/*
 * Mobile form that lists a bill's attachments in a card entry and lets the user mark some for
 * deletion; nothing is deleted from storage until the user confirms. On creation, it loads rows
 * through AttachQueryService using the billId and entityId custom parameters. del_btn removes the
 * selected rows from the view only and appends their ids to a JSON array in the page cache.
 * confirm_del sends that array to deleteFpzsAttach and closes the form. A select-all toggle state
 * is also kept in the page cache, countAttach keeps the delete button's label in step with the
 * selection, and tapping a row opens a floating detail form.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

/**
 * 附件-删除
 */
public class H5AttachDeletePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, EntryGridBindDataListener {

    private static Log LOGGER = LogFactory.getLog(H5AttachDeletePlugin.class);
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Each key registered here has its own case in click's switch.
     */
    private final String[] buttons = {"del_btn", "cardentryflexpanelap6", "confirm_del", "attach_all_check_btn"};
    public static final String DELETED_ATTACH_CACHE_KEY = "deleted_attach_cache_key";
    private static final String SELECT_STATUS_KEY = "select_key";

    @Override
    public void registerListener(EventObject event) {
        addClickListeners(buttons);
        CardEntry cardEntry = (CardEntry) getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        cardEntry.addDataBindListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        LOGGER.info("入参数据，[{}]", customParams);
        fillAttachEntryEntity();
    }

    private void fillAttachEntryEntity() {

        // The entry is emptied first so reloading never duplicates rows.
        clearListData(ENTRYENTITY);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // Loading stops only when both ids are blank; either one alone is enough to query.
        if (StringUtils.isBlank(expenseId) && StringUtils.isBlank(entityId)) {
            return;
        }

        AttachQueryService attachQueryService = new AttachQueryService();

        JSONArray jSONArray = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);

        // Maps each attachment JSON to the entry's field keys; attachId becomes the row's id,
        // which deleteAttach later reads back.
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) jSONArray.stream().map(invoiceObj -> {
            JSONObject attach = (JSONObject) invoiceObj;
            Map<String, Object> temMap = Maps.newLinkedHashMap();
            temMap.put("id", attach.getLong("attachId"));
            temMap.put("attach_name", attach.getString("attachName"));
            temMap.put("remark", attach.getString("remark"));
            temMap.put("attach_url", FpzsAttachService.getPreviewIconFullUrl(attach));
            temMap.put("create_time", attach.getString("createTime"));
            return temMap;
        }).collect(Collectors.toList());

        // Rows are created and filled in init mode, and updateView then pushes the rebuilt entry
        // to the client.
        getModel().beginInit();
        resultList.stream().forEach(map -> {
            int row = getModel().createNewEntryRow(ENTRYENTITY);
            map.entrySet().stream().forEach(modelEntry -> getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
        });
        getModel().endInit();
        this.getView().updateView(ENTRYENTITY);

        getView().setEnable(Boolean.TRUE,"attach_all_check_btn");
    }


    /**
     * 清空数据
     *
     * @param entryKey 分录key
     */
    private void clearListData(String entryKey) {
        getModel().deleteEntryData(entryKey);

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");

        RequestContext.get().getUserId();

        switch (key) {
            case "del_btn":
                int[] rows = cardEntry.getSelectRows();
                // With no rows selected it shows a tip for 2000 ms and caches nothing.
                if (rows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择附件", "H5AttachDeletePlugin_0", "imc-rim-formplugin", new Object[]{}), 2000);
                    return;
                }
                deleteAttach(rows);
                break;
            case "cardentryflexpanelap6":
                // Clicking a row panel changes the selection, so the button label is recounted.
                countAttach(cardEntry.getSelectRows());
                break;
            case "confirm_del":
                confirmDelete();
                break;
            case "attach_all_check_btn":
                selectAll();
                break;
            default:
                this.getView().close();
                break;
        }
    }

    /**
     * 确定删除附件
     */
    private void confirmDelete() {
        // With nothing cached for deletion the form just closes and no delete call is made.
        String deletedAttachesStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);
        if (StringUtils.isEmpty(deletedAttachesStr)) {
            this.getView().close();

            return;
        }
        JSONArray deletedAttachArray = JSON.parseArray(deletedAttachesStr);
        if (deletedAttachArray == null || deletedAttachArray.size() == 0) {
            this.getView().close();

            return;
        }


        // The same billId and entityId used for loading scope the delete, together with the
        // accumulated attachment ids.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");

        AttachQueryService attachQueryService = new AttachQueryService();
        //删除附件
        attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deletedAttachArray.toJavaList(String.class));

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "H5AttachDeletePlugin_1", "imc-rim-formplugin", new Object[]{}));
        this.getView().close();
    }


    /**
     * 删除附件
     *
     * @param delRows 删除行
     */
    private void deleteAttach(int[] delRows) {
        // Ids are read before deleteEntryRows because the row indexes refer to the entry as it is
        // now and shift once rows are removed.
        List<String> attachIds = new ArrayList<>(delRows.length);
        Arrays.stream(delRows).forEach(c -> {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, c);
            attachIds.add(dynamicObject.getString("id"));
        });

        this.getModel().deleteEntryRows(ENTRYENTITY, delRows);
        // Passing null resets the label to the plain delete text, since the deleted rows were the
        // selection.
        countAttach(null);

        //待删除的附件id缓存
        String deletedAttachIdsStr = this.getPageCache().get(DELETED_ATTACH_CACHE_KEY);
        JSONArray deletedAttachArray = new JSONArray();
        if (!StringUtils.isEmpty(deletedAttachIdsStr)) {
            deletedAttachArray = JSON.parseArray(deletedAttachIdsStr);
        }
        deletedAttachArray.addAll(attachIds);

        this.getPageCache().put(DELETED_ATTACH_CACHE_KEY, deletedAttachArray.toJSONString());
        // Clearing the toggle state means the next select-all click selects all rows again.
        this.getPageCache().remove(SELECT_STATUS_KEY);

    }


    /**
     * 统计附件入口中选择附件数量
     *
     * @param selectRows 选择附件行
     */
    private void countAttach(int[] selectRows) {
        Map<String, Object> ctrl = new HashMap<>();
        // For example, three selected rows put the count 3 into the formatted delete label; zero
        // or null selection shows the plain label.
        if (selectRows != null && selectRows.length > 0) {
            ctrl.put("text", new LocaleString(String.format(ResManager.loadKDString("删除（%s）", "H5AttachDeletePlugin_2", "imc-rim-formplugin", new Object[]{}), selectRows.length)));
        } else {
            ctrl.put("text", new LocaleString(ResManager.loadKDString("删除", "H5AttachDeletePlugin_3", "imc-rim-formplugin", new Object[]{})));
        }
        this.getView().updateControlMetadata("del_btn", ctrl);
    }

    /**
     * 全选
     */
    private void selectAll() {
        // An absent or "0" state means this click selects all; "1" means this click clears the
        // selection.
        String selectAll = this.getView().getPageCache().get(SELECT_STATUS_KEY);
        boolean selectAllFlag = false;
        if (StringUtils.isEmpty(selectAll) || "0".equals(selectAll)) {
            selectAllFlag = true;
        }
        CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
        cardEntry.clearEntryState();
        if (selectAllFlag) {
            List<Integer> arr = Lists.newLinkedList();
            // Selects indexes 0 to endIndex minus 1; for example, an endIndex of 4 selects rows 0,
            // 1, 2 and 3.
            int endIndex = cardEntry.getEntryData().getEndIndex();
            for (int i = 0; i < endIndex; i++) {
                arr.add(i);
            }
            int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
            cardEntry.selectRows(arr1, 1);
            this.getView().getPageCache().put(SELECT_STATUS_KEY, "1");
            Map<String, Object> map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_checkbox1_selected_40_40.png");
            this.getView().updateControlMetadata("attach_all_check_btn", map);
        } else {
            ((FormView) (this.getView())).getClientProxy().invokeControlMethod("entryentity", "clearSelRows");
            this.getView().getPageCache().remove(SELECT_STATUS_KEY);

            Map<String, Object> map = new HashMap<>(1);
            map.put("imageKey", "/icons/mobile/other/icon_radio_checkbox_default_40_40.png");
            this.getView().updateControlMetadata("attach_all_check_btn", map);
        }
        // The control is fetched again and the selection recounted so the delete label matches the
        // new state.
        cardEntry = (CardEntry) getView().getControl("entryentity");
        countAttach(cardEntry.getSelectRows());
    }



    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        // The detail form receives the row index and the attachment id, with editing and deleting
        // both turned off.
        Map<String, Object> value = new HashMap<>(4);
        value.put("row", currentRow);
        boolean allowEdit=false;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        // Only rows of the attachment entry open the detail form.
        if (StringUtils.equals(ENTRYENTITY, clickCardEntry.getEntryKey())) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
            value.put("id", dynamicObject.getLong("id"));

            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            showParameter.setCloseCallBack(new CloseCallBack(this,"abcd"));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
            showParameter.setCustomParams(value);
            this.getView().showForm(showParameter);
        }
    }
}
