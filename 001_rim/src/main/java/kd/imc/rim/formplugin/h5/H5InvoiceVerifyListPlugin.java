/*
 * Shows two card lists of invoices handed in by the caller: those that passed the import rules,
 * and those that were filtered out. The user can remove rows, open a row's detail, import or
 * cancel. Row clicks and the per-row operation buttons write the row index, the operate key and
 * the list key to the page cache before opening a child form. closedCallBack reads these back and
 * calls deleteCurrentInvoice, which removes the row and keeps the parent page's importInvoice
 * cache and the selection caches in step. Import and cancel return their key to the parent and
 * close the view.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.OperateType;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * H5 合规/非法发票导入列表页面
 */
public class H5InvoiceVerifyListPlugin extends AbstractMobFormPlugin implements RowClickEventListener,
        ProgresssListener {
    private static Log logger = LogFactory.getLog(H5InvoiceVerifyListPlugin.class);
    /**
     * Card-entry key of the list of invoices that passed the rules; its row fields have no suffix
     * (id, serial_no, total_amount), while the filtered list's fields end in 1.
     */
    public static final String LEGAL_ENTITY = "legal_entity";
    public static final String ILLEGAL_ENTITY = "illegal_entity";
    /**
     * Used only when a delete from the detail form also removes the stored invoice.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both card entries send row clicks to entryRowClick, which tells them apart by entry key.
        CardEntry cardEntry = this.getView().getControl(LEGAL_ENTITY);
        cardEntry.addRowClickListener(this);
        CardEntry cardEntry1 = this.getView().getControl(ILLEGAL_ENTITY);
        cardEntry1.addRowClickListener(this);
        this.addClickListeners("operation", "operation_1", "cancel", "import");
        // 分类 进度条
        ProgressBar pb = (ProgressBar) this.getControl("probarupdateclass");
        // The progress bar may not be on the form, so the listener is added only when the control
        // exists.
        if (pb != null) {
            pb.addProgressListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.init();
    }

    /**
     * Each list is filled from a fastjson JSONArray in the custom params, importInvoice for the
     * legal list and filterInvoice for the other; a missing or empty array leaves that list and
     * its count label untouched.
     */
    public void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("H5InvoiceVerifyListPlugin-请求参数", customParams);
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        // 合规发票入录
        JSONArray legalInvoice = (JSONArray) customParams.get("importInvoice");
        if (!CollectionUtils.isEmpty(legalInvoice)) {
            fillEntryEntity(legalInvoice, LEGAL_ENTITY);
            // The label and import button show the array size, e.g. three legal invoices give
            // "共3张" and a button text with 3.
            updateInvoiceNum("legal", legalInvoice.size());
        }
        // 非法发票入录
        JSONArray illegalInvoice = (JSONArray) customParams.get("filterInvoice");
        if (!CollectionUtils.isEmpty(illegalInvoice)) {
            fillEntryEntity(illegalInvoice, ILLEGAL_ENTITY);
            updateInvoiceNum("illegal", illegalInvoice.size());
        }
        // The warning appears only when at least one invoice was filtered out, and it names how
        // many.
        if (illegalInvoice != null && illegalInvoice.size() > 0) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("导入失败!存在%1$s张发票不符合导入规则，请点击发票详情查看失败原因", "H5InvoiceVerifyListPlugin_14", "imc-rim-formplugin"),
                    illegalInvoice.size()), 2500);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both operation buttons open the shared operate dialog as a modal offering only delete
        // and cancel. The key and the current row of the matching list are cached so that
        // closedCallBack and deleteCurrentInvoice know which list and row to act on.
        if ("operation".equals(key) || "operation_1".equals(key)) {
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_common_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().getPageCache().put("operateKey", key);
            if ("operation".equals(key)) {
                // 合规发票点击x记录  行号
                this.getView().getPageCache().put("click_row",
                        String.valueOf(control.getModel().getEntryCurrentRowIndex(LEGAL_ENTITY)));
            } else {
                this.getView().getPageCache().put("click_row",
                        String.valueOf(control.getModel().getEntryCurrentRowIndex(ILLEGAL_ENTITY)));
            }
            // The action id is the form id, which is what closedCallBack matches on.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_common_operate");
            moreForm.setCloseCallBack(closeCallBack);
            // 自定义操作，传入需要显示的操作
            moreForm.setCustomParam("showOperate", Arrays.asList(OperateType.DELETE.getCode(),
                    OperateType.CANCEL.getCode()));
            this.getView().showForm(moreForm);
        }
        if ("import".equals(key)) {
            // 没有合规发票时不允许导入
            int legalRowCount = this.getModel().getEntryRowCount(LEGAL_ENTITY);
            if (legalRowCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先导入合规数据", "H5InvoiceVerifyListPlugin_16", "imc-rim-formplugin"));
                return;
            }
            this.getView().returnDataToParent(key);
            this.getView().close();
        }
        if ("cancel".equals(key)) {
            // With a parent view, the parent's custom params, found by its page id, supply the
            // indexPageId whose selected-invoice and selected-attachment caches are cleared.
            if (this.getView().getParentView() != null) {
                String pageId = this.getView().getParentView().getPageId();
                Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
                // 清理缓存
                String indexPageId = (String) params.get("indexPageId");
                CacheHelper.remove(indexPageId + "cache_selected_invoice");
                CacheHelper.remove(indexPageId + "cache_selected_attach");
                // 判断是跳转回其他系统还是 返回上一层
                String closedCallBackUrl = (String) params.get("closedCallBackUrl");
                // A non-empty closedCallBackUrl or openType "2" leads to the callback URL;
                // otherwise "cancel" is returned to the parent's parent and the parent is closed
                // too.
                if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(params.get("openType"))) {
                    OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", params);
                } else {
                    this.getView().getParentView().returnDataToParent(key);
                    this.getView().getParentView().close();
                }
            } else {
                this.getView().returnDataToParent(key);
            }
            // This view is closed in both branches.
            this.getView().close();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Opens the detail form as a floating view for the clicked row, passing the row index,
        // indexPageId, showAttach and the row's invoice_info value (invoice_info1 for the filtered
        // list).
        CardEntry clickCardEntry = (CardEntry) evt.getSource();
        int currentRow = evt.getRow();
        Map<String, Object> param = new HashMap<>(3);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        String showAttach = (String) customParams.get("showAttach");
        param.put("row", currentRow);
        param.put("indexPageId", indexPageId);
        param.put("showAttach", showAttach);
        if (LEGAL_ENTITY.equals(clickCardEntry.getEntryKey())) {
            param.put("invoice", this.getModel().getValue("invoice_info", currentRow));
            // Caches the same operateKey values that the operation buttons use, so a delete
            // returned by the detail form takes the same path in deleteCurrentInvoice.
            this.getView().getPageCache().put("operateKey", "operation");
        } else {
            param.put("invoice", this.getModel().getValue("invoice_info1", currentRow));
            this.getView().getPageCache().put("operateKey", "operation_1");
        }
        this.getView().getPageCache().put("click_row", String.valueOf(currentRow));
        // The list key is cached for onProgress, which uses it to pick which class columns to
        // refresh.
        this.getView().getPageCache().put("entity", clickCardEntry.getEntryKey());
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("rim_h5_inv_verify_detail");
        H5PluginService.setCommonParam(param, getView().getFormShowParameter().getCustomParams());
        showParameter.setCustomParams(param);
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_h5_inv_verify_detail"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // These cache entries are written by click or entryRowClick just before a child form
        // opens, and are read once here for both actions.
        String clickOperation = this.getView().getPageCache().get("operateKey");
        String clickRow = this.getView().getPageCache().get("click_row");
        // 操作弹框事件
        if ("rim_h5_common_operate".equals(actionId)) {
            OperateType returnData = (OperateType) closedCallBackEvent.getReturnData();
            // An empty return means the dialog was closed without choosing an operation.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
                return;
            }
            // A delete from the operate dialog removes only the list row and leaves the stored
            // invoice in place.
            if (OperateType.DELETE == returnData) {
                // 仅移除列表行，不删除原发票
                this.deleteCurrentInvoice(Boolean.FALSE);
            }
        }

        if ("rim_h5_inv_verify_detail".equals(actionId)) {
            if (ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                return;
            }
            if (ObjectUtils.isEmpty(clickOperation) || ObjectUtils.isEmpty(clickRow)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
            }
            // The detail form signals a delete with the string "delete"; this path also deletes
            // the stored invoice and its attachments.
            if ("delete".equals(closedCallBackEvent.getReturnData())) {
                // 同时删除原发票
                this.deleteCurrentInvoice(Boolean.TRUE);
            }
        }

    }


    /**
     * The cached operateKey picks the list: "operation" means the legal list and any other value
     * the filtered list. The cached click_row picks the row. After removing the row and updating
     * the counts, a true deleteOriginal also deletes the stored invoice by serial number. Unless
     * that delete fails, the method then removes the invoice's id, amount, currency and attachment
     * ids from the selection caches under indexPageId.
     */
    private void deleteCurrentInvoice(Boolean deleteOriginal) {
        String clickOperation = this.getView().getPageCache().get("operateKey");
        String clickRowStr = this.getView().getPageCache().get("click_row");
        if (StringUtils.isBlank(clickOperation) || StringUtils.isBlank(clickRowStr)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("找不到点击的对象", "H5InvoiceVerifyListPlugin_17", "imc-rim-formplugin"));
            return;
        }
        Long invoiceId;
        BigDecimal invoiceAmount;
        // click_row holds the row index written as a decimal string.
        int clickRow = Integer.parseInt(clickRowStr);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String serial_no = String.valueOf(this.getModel().getValue("serial_no", clickRow));
        String serial_no1 = String.valueOf(this.getModel().getValue("serial_no1", clickRow));
        Long currencyId;
        String serialNo;
        String indexPageId = (String) customParams.get("indexPageId");
        if ("operation".equals(clickOperation)) {
            // The id, currency and amount must be read before deleteEntryRow, because afterwards
            // that index points to the next row or to none.
            invoiceId = Long.parseLong(this.getModel().getValue("id", clickRow).toString());
            currencyId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("currencyid", clickRow));
            invoiceAmount = (BigDecimal) this.getModel().getValue("total_amount", clickRow);
            this.getModel().deleteEntryRow(LEGAL_ENTITY, clickRow);
            serialNo = serial_no;
            // 更新合规发票数量
            updateInvoiceNum("legal", this.getModel().getEntryRowCount(LEGAL_ENTITY));
            // 同时更新父页面的数据
            String json = this.getView().getParentView().getPageCache().get("importInvoice");
            if (!StringUtils.isBlank(json)) {
                List<JSONObject> legalInvoices = SerializationUtils.fromJsonStringToList(json, JSONObject.class);
                for (int i = 0; i < legalInvoices.size(); i++) {
                    if (ObjectUtils.isEmpty(legalInvoices.get(i))) {
                        continue;
                    }
                    // An entry without an id gives a null Long, which never equals invoiceId.
                    if (invoiceId.equals(legalInvoices.get(i).getLong("id"))) {
                        legalInvoices.remove(i);
                        break;
                    }
                }
                this.getView().getParentView().getPageCache().put("importInvoice", JSON.toJSONString(legalInvoices));
            }
        } else {
            invoiceId = Long.parseLong(this.getModel().getValue("id1", clickRow).toString());
            currencyId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("currencyid1", clickRow));
            invoiceAmount = (BigDecimal) this.getModel().getValue("total_amount1", clickRow);
            this.getModel().deleteEntryRow(ILLEGAL_ENTITY, clickRow);
            serialNo = serial_no1;
            // 更新非法发票数量
            updateInvoiceNum("illegal", this.getModel().getEntryRowCount(ILLEGAL_ENTITY));
        }
        List<Long> deletedAttaches;
        // If delInvoice reports failure the method stops after the tip, so the selection caches
        // keep this invoice.
        if (deleteOriginal) {
            Long userId = FpzsMainService.getUserId(customParams);
            Long rimUser = FpzsMainService.getRimUser(customParams);
            boolean delResult = invoiceCollectService.delInvoice(serialNo, userId, rimUser);
            if (!delResult) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("删除失败!", "H5InvoiceVerifyListPlugin_18", "imc-rim-formplugin"), 3000);
                return;
            }
            // When the invoice is deleted, only the attachments actually removed are deselected.
            // When only the row is removed, every attachment related to the serial number is
            // deselected but kept.
            deletedAttaches = deletedAttaches(serialNo);
        } else {
            deletedAttaches = getInvoiceAttaches(serialNo);
        }
        // 如果当前发票被勾选 需要取消选择 发票、附件 内存数据
        Map<Long, BigDecimal> invoiceIds = new HashMap<>(1);
        invoiceIds.put(invoiceId, invoiceAmount);
        Map<Long, Long> currencyIds = new HashMap<>(1);
        currencyIds.put(invoiceId, currencyId);
        // 清理缓存
        AbstractOperateService.deleteSelected(indexPageId, invoiceIds, deletedAttaches, currencyIds);
    }

    /**
     * Collects attach_id from every rim_attach_relation row whose relation_id equals the serial
     * number, with no relation_type filter. It returns null, not an empty list, when none match.
     */
    private List<Long> getInvoiceAttaches(String serialNo) {
        QFilter invoiceFilters = new QFilter("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                invoiceFilters.toArray());
        if (CollectionUtils.isEmpty(attachRelations)) {
            return null;
        }
        List<Long> attachesIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : attachRelations) {
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachesIds.add(dynamicObject.getLong("attach_id"));
        }
        return attachesIds;
    }

    /**
     * 删除单张发票后，若发票附件关系无人引用该附件，则删除附件
     *
     * @param serialNo 序列号
     * @return List<Long> 返回出删除的附件id,用于缓存数据删除
     */
    private List<Long> deletedAttaches(String serialNo) {
        // A blank serial number deletes nothing and returns null.
        if (StringUtils.isBlank(serialNo)) {
            return null;
        }
        // Only relations of type "3" for this serial number are considered and later deleted.
        QFilter attachRelationFilter = new QFilter("relation_type", "=", "3").and("relation_id", "=", serialNo);
        DynamicObjectCollection attachRelations = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                attachRelationFilter.toArray());
        if (attachRelations.isEmpty()) {
            return null;
        }
        List<Long> relationAttachIds = new ArrayList<>(attachRelations.size());
        for (DynamicObject attach : attachRelations) {
            if (ObjectUtils.isEmpty(attach)) {
                continue;
            }
            relationAttachIds.add(attach.getLong("attach_id"));
        }
        // Counts every relation, of any type, that points to each of these attachments. A count of
        // 1 means the relation about to be deleted is the only reference. For example, attachment
        // A used only by this invoice has attach_num 1 and is deleted, while B shared with another
        // invoice has 2 and is kept.
        ORM orm = ORM.create();
        QFilter attachFilter = new QFilter("attach_id", "in", relationAttachIds);
        DataSet needDeleteAttach = orm
                .queryDataSet(this.getClass().getName(), "rim_attach_relation",
                        "attach_id as attach", attachFilter.toArray())
                .groupBy(new String[]{"attach"}).count("attach_num").finish();
        List<Long> deleteAttachId = new ArrayList<>(8);
        // 只删除仅被一条关系引用的附件
        while (needDeleteAttach.hasNext()) {
            Row row = needDeleteAttach.next();
            if (ObjectUtils.isEmpty(row) || row.getLong("attach") == null) {
                continue;
            }
            if (row.getInteger("attach_num") != 1) {
                continue;
            }
            deleteAttachId.add(row.getLong("attach"));
        }
        // 删除发票关联
        DeleteServiceHelper.delete("rim_attach_relation", attachRelationFilter.toArray());
        // If every attachment is shared, nothing is deleted and an empty list, not null, is
        // returned.
        if (!CollectionUtils.isEmpty(deleteAttachId)) {
            QFilter deleteAttachFilter = new QFilter("id", "in", deleteAttachId);
            DeleteServiceHelper.delete("rim_attach", deleteAttachFilter.toArray());
        }
        return deleteAttachId;
    }

    private void fillEntryEntity(JSONArray invoiceArray, String listEntity) {
        H5InvoiceListService h5InvoiceListService = null;
        // The suffix passed to the list service is "" for the legal list and "1" for the filtered
        // list, matching field names such as id and id1.
        if (LEGAL_ENTITY.equals(listEntity)) {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "");
        } else {
            h5InvoiceListService = new H5InvoiceListService(this, listEntity, "1");
        }
        List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, Boolean.FALSE);
        h5InvoiceListService.setInvoiceData(invoiceList);
        h5InvoiceListService.fillEntryEntity();

    }

    /**
     * 更新合规发票数和非法发票数量
     *
     * @param flexName 发票类型
     * @param num      数量
     */
    private void updateInvoiceNum(String flexName, Integer num) {
        // flexName is the key of the flex control whose flexabstract label becomes "共N张". For
        // "legal" the import button text is also rewritten, so after deleting one of three legal
        // rows both show 2.
        Map<String, Object> legalCtrl = new HashMap<>(1);
        legalCtrl.put("flexabstract", String.format(ResManager.loadKDString("共%1$s张", "H5InvoiceVerifyListPlugin_19", "imc-rim-formplugin"), num));
        this.getView().updateControlMetadata(flexName, legalCtrl);
        if ("legal".equals(flexName)) {
            Map<String, Object> legalButtonCtrl = new HashMap<>(1);
            legalButtonCtrl.put("text", new LocaleString(String.format(ResManager.loadKDString("导入合规发票（%1$s）", "H5InvoiceVerifyListPlugin_15",
                    "imc-rim-formplugin"), num)));
            this.getView().updateControlMetadata("import", legalButtonCtrl);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Relies on the list key cached by entryRowClick. Before any row click the key is missing,
        // and neither list is refreshed.
        if (LEGAL_ENTITY.equals(getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
        } else if (ILLEGAL_ENTITY.equals(getView().getPageCache().get("entity"))) {
            InvoiceClassService.getInstance().refreshListRow(this, "invoice_class1", "invoice_class_show1",
                    "id1");
        }
    }
}
