/*
 * Lets a user remove attachments of an expense bill in a dialog, holding the deletions back until
 * the dialog is submitted. On creation it lists the bill's attachments, skipping serial numbers
 * the caller marked as deleted. Single deletes (delete_attach operation) and multi deletes
 * (del_attach toolbar item) both ask for confirmation. They then remove the grid rows and add the
 * attachment ids to a JSON list in the page cache. Submit sends that list to the attachment
 * service, logs it, refreshes the attachment data and returns "submit" to the parent. Cancel
 * returns "close" and deletes nothing.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;

/**
 * 删除附件页面
 *
 */
public class AttachDelAttachPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(AttachDelAttachPlugin.class);

    private static final String DELETE_ATTACH = "del_attach";

    /**
     * Key of the entry grid that lists attachments. Its attachid column carries the id that goes
     * into the pending-deletion list.
     */
    private static final String ENTRY_ATTACH = "entry_attach";

    private static final String CANCEL_BUTTON = "cancelbutton";

    private static final String SUBMIT_BUTTON = "submitbutton";

    /**
     * Page-cache key for the JSON array of attachment ids removed from the grid but not yet
     * deleted on the server. The list is dropped when the dialog closes.
     */
    private static final String DELETED_KEY = "deleted_attach";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The submit and cancel keys are registered both as toolbar items and as clickable
        // buttons. itemClick reacts only to del_attach, so their handling lives in click.
        this.addItemClickListeners("toolbarap_attach", SUBMIT_BUTTON, CANCEL_BUTTON);
        this.addClickListeners(SUBMIT_BUTTON, CANCEL_BUTTON);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        showAttachList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        if ("del_attach".equals(item)) {
            multiDelete();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The cast assumes only the two registered buttons reach this handler.
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        Map<String, String> map = Maps.newHashMap();
        // Cancel does not touch the cached ids here; beforeClosed discards them, so nothing is
        // deleted on the server.
        if (CANCEL_BUTTON.equals(key)) {
            map.put("optType", "close");
            this.getView().returnDataToParent(map);
            getView().close();
        }
        if (SUBMIT_BUTTON.equals(key)) {
            // Server-side deletion happens only here, on submit, and only when the cache holds
            // ids.
            if (!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))) {
                List<String> needDeleteAttachIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY),String.class);
                delete(needDeleteAttachIds);
            }
            // autoUpdateAttach runs after the deletions, and the parent receives "submit" only
            // once both have finished.
            returnAttachInfo();
            map.put("optType", "submit");
            this.getView().returnDataToParent(map);
            getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The row-level delete operation removes nothing by itself. It opens a confirmation whose
        // callback id, delSingle, leads to singleDelete.
        if ("delete_attach".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);

            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin", new Object[0]));


            this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delSingle"), btnNameMaps);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Dropping the pending list means ids that were never submitted are never deleted.
        this.getPageCache().remove(DELETED_KEY);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer acts; a No answer leaves the grid and the cache unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            if ("delSingle".equals(callBackId)) {
                singleDelete();
            }

            if ("delMulti".equals(callBackId)) {
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ATTACH);
                int[] selectRows = entryGrid.getSelectRows();
                List<String> deleteAttachIds = new ArrayList<String>(selectRows.length);

                // Ids are read from the selected rows before deleteEntryRows runs, because
                // removing rows shifts the indices that selectRows refers to.
                for (int i = 0; i < selectRows.length; i++) {
                    deleteAttachIds.add(this.getModel().getValue("attachid", selectRows[i]).toString());
                }

                // Newly selected ids come first and previously cached ids follow. The merged list
                // is not deduplicated.
                if (!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))) {
                    List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY),String.class);
                    deleteAttachIds.addAll(deletedAttachIds);
                }

                this.getPageCache().put(DELETED_KEY, SerializationUtils.toJsonString(deleteAttachIds));
                this.getModel().deleteEntryRows(ENTRY_ATTACH, selectRows);
                updateAtachNum();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {

        }
    }

    private void multiDelete() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ATTACH);
        int[] selectRows = entryGrid.getSelectRows();
        // An empty or null selection only shows a tip and never opens the confirmation.
        if (selectRows == null || selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的附件。", "AttachDelAttachPlugin_3", "imc-rim-formplugin", new Object[0]), 2000);
        } else {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);

            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "AttachDelAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AttachDelAttachPlugin_1", "imc-rim-formplugin", new Object[0]));


            this.getView().showConfirm(ResManager.loadKDString("确认要删除该附件？", "AttachDelAttachPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delMulti"), btnNameMaps);
        }
    }

    private void singleDelete() {

        // The row removed is the grid's current row when the confirmation is answered.
        int attachIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ATTACH);
        String attachId = this.getModel().getValue("attachid", attachIndex).toString();

        List<String> attachIds = new ArrayList<String>(16);
        attachIds.add(attachId);

        if (!ObjectUtils.isEmpty(this.getPageCache().get(DELETED_KEY))) {
            List<String> deletedAttachIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DELETED_KEY),String.class);
            attachIds.addAll(deletedAttachIds);
        }

        this.getPageCache().put(DELETED_KEY, SerializationUtils.toJsonString(attachIds));
        this.getModel().deleteEntryRow(ENTRY_ATTACH, attachIndex);
        updateAtachNum();
    }

    private void delete(List<String> deleteAttachIds) {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // The same billId and entityId that chose the listed attachments identify the bill whose
        // attachments are deleted. billNo only labels the log entry.
        String expenseId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");
        // 调用删除附件
        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.deleteFpzsAttach(expenseId, entityId, null, deleteAttachIds);
        // The log stores the deleted ids as one comma-separated string, for example "a1,a2".
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("删除附件", "AttachDelAttachPlugin_5", "imc-rim-formplugin", new Object[0]),
                expenseId, (String) customParam.get("billNo"), String.join(",", deleteAttachIds));
    }

    private void showAttachList() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        String expenseId = (String) customParam.get("billId");
        String entityId = (String) customParam.get("entityId");
        Object delSerialNos = customParam.get("delSerialNos");
        // Listing is skipped only when both ids are empty; either one alone is enough to query.
        if (StringUtils.isEmpty(expenseId) && StringUtils.isEmpty(entityId)) {
            return;
        }

        JSONArray delSerials = new JSONArray();
        if (delSerialNos != null) {
            try {
                // delSerialNos is parsed from its string form as a JSON array. If parsing fails
                // the empty array stays, so no attachments are filtered out.
                delSerials = JSON.parseArray(delSerialNos + "");
            } catch (Exception e) {
            }
        }
        // 调用查询附件接口
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray attaches = attachQueryService.queryFpzsAttach(expenseId, entityId, null, true);
        if (!CollectionUtils.isEmpty(attaches)) {
            for (int i = 0; i < attaches.size(); i++) {
                JSONObject jsonObject = attaches.getJSONObject(i);
                if (!ObjectUtils.isEmpty(jsonObject)) {
                    String serialNo = jsonObject.getString("serialNo");
                    // Attachments whose serialNo appears in delSerialNos are hidden. The lookup
                    // uses the JSON array's contains, so the entries must appear there as strings
                    // to match.
                    if (!delSerials.contains(serialNo)) {
                        int attachIndex = this.getModel().createNewEntryRow(ENTRY_ATTACH);
                        this.getModel().setValue("attach_name", jsonObject.get("attachName"), attachIndex);
                        this.getModel().setValue("attach_type", jsonObject.get("attachType"), attachIndex);
                        this.getModel().setValue("upload_date", jsonObject.get("createTime"), attachIndex);
                        this.getModel().setValue("attach_remark", jsonObject.get("remark"), attachIndex);
                        this.getModel().setValue("attachid", jsonObject.get("attachId"), attachIndex);
                    }
                }
            }
            // The count label is set only when the query returned attachments; otherwise it keeps
            // its initial text.
            updateAtachNum();
        }
    }

    private void updateAtachNum() {
        Label labelapAttachMsgCount = (Label) this.getView().getControl("labelap_attach_msg_count");
        // The label shows the grid's current row count, so it reflects rows removed but not yet
        // submitted.
        int rowCount = this.getModel().getEntryRowCount("entry_attach");
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s张","AttachDelAttachPlugin_4","imc-rim-formplugin",new Object[0]),  rowCount));
    }

    private void returnAttachInfo() {
        new InvoiceAutoFillBillService().autoUpdateAttach(this.getView());
    }
}
