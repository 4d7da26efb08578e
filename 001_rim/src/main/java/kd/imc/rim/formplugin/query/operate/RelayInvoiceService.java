/*
 * Reassigns selected invoices to another user. operate checks that rows are selected and opens a
 * user list form whose close callback is keyed by type. closedCallBack reads the invoice selection
 * again, takes the first user returned, loads each invoice and, when its expense status allows it,
 * either adds a collector entry for that user or rewrites the entry that belongs to the current
 * user. Each invoice ends up in a success or failure list; failures are turned into one line each
 * and shown with the counts, after which the list selection is cleared and the list refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @Description 发票指派
 */
public class RelayInvoiceService extends InvoiceOperateService {



    /**
     * Stores the key and plugin in the inherited fields; the key must be relay_invoice for operate
     * to act.
     */
    public RelayInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if ("relay_invoice".equals(type)) {
            AbstractListPlugin listplugin = (AbstractListPlugin) plugin;
            IListView listView = (IListView) listplugin.getView();
            ListSelectedRowCollection selectCollection = listView.getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // The user picker is the bos_user list; its selected rows come back as the return data
            // of closedCallBack.
            ListShowParameter lsp = (ListShowParameter) ShowFormHelper.createShowListForm("bos_user", false);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 校验选中
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        // The selection is read again here, after the picker closes, because operate keeps no
        // state between the two calls.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // 获取用户查询参数
        ListSelectedRowCollection userList = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A null return means the picker was closed without choosing a user, so nothing is changed
        // and no message is shown.
        if (userList == null) {
            return;
        }
        Object[] usersId = userList.getPrimaryKeyValues();

        List<Map<String, Object>> successList = Lists.newArrayList();
        List<Map<String, Object>> failList = Lists.newArrayList();
        if (usersId != null) {
            // Only the first chosen user is used; any further users are ignored.
            Long userId = (Long) usersId[0];
            // 添加发票记录
            Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
            // Invoices are loaded as full objects so their collector entry rows can be edited and
            // saved.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(invoiceIds, EntityMetadataCache.getDataEntityType("rim_invoice"));
            for (DynamicObject invoice : invoices) {
                String expenseStatus = invoice.getString("expense_status");
                // Allowed when expense_status is "1" or empty; any other value, such as "2", sends
                // the invoice to the failure list unchanged.
                if (!"1".equals(expenseStatus) && !StringUtils.isEmpty(expenseStatus)) {
                    // 报销状态为未用(1)或为空时才可以指派
                    failList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                    continue;
                }

                DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");

                // When the entry has no rows, the new user becomes both collect_user and rim_user
                // and the whole invoice is saved.
                if (CollectionUtils.isEmpty(users)) {
                    // 归集人实体一条记录为空直接添加
                    DynamicObject object = users.addNew();
                    object.set("collect_user", userId);
                    object.set("rim_user", userId);
                    SaveServiceHelper.save(new DynamicObject[] {invoice});
                    successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                } else {
                    // The current user id is needed only when rows already exist; without one a
                    // MsgException stops the loop, while invoices saved earlier in the loop stay
                    // saved.
                    String currentUserId = null != RequestContext.get() ? RequestContext.get().getUserId() : null;
                    if (currentUserId == null) {
                        throw new MsgException("1001", "current user is null");
                    }
                    // 将当前用户的归集记录改为指派的用户
                    boolean relayed = false;
                    for (DynamicObject user : users) {
                        DynamicObject collectUser = user.getDynamicObject("collect_user");
                        if (collectUser == null) {
                            continue;
                        }
                        // Ids are compared as strings, since RequestContext gives a String and the
                        // entry holds a referenced object whose pk is turned into text with
                        // toString.
                        Object pkValue = collectUser.getPkValue();
                        String collectUserId = pkValue != null ? pkValue.toString() : null;
                        if (currentUserId.equals(collectUserId)) {
                            user.set("collect_user", userId);
                            user.set("rim_user", userId);
                            SaveServiceHelper.update(new DynamicObject[]{user});
                            successList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                            relayed = true;
                            // Only the first row owned by the current user is reassigned, and only
                            // that entry row is updated, not the whole invoice.
                            break;
                        }
                    }
                    // An invoice whose rows all belong to other users counts as a failure.
                    if (!relayed) {
                        failList.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                    }
                }
            }
        }
        // 构建消息详情
        StringBuilder message = new StringBuilder();
        if (failList.size() > 0) {
            for (Map<String, Object> map : failList) {
                Object invoice_type = map.get("invoice_type");
                String msg = "";
                // Invoices of the other-invoice type are described by their total amount, shown as
                // a whole number via intValue; all other types are described by invoice code and
                // number joined with "-".
                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice_type)) {
                    Object total_amount = map.get("total_amount");
                    // 异常单据信息
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：金额%1$s", "RelayInvoiceService_10", "imc-rim-formplugin"), BigDecimalUtil.transDecimal(total_amount).intValue());
                } else {
                    // 异常单据信息
                    msg = String.format(ResManager.loadKDString("非未用发票不能指派：发票%1$s", "RelayInvoiceService_1", "imc-rim-formplugin"), InvoiceConvertUtils.getInvoiceCodeAndNo((String) map.get("invoice_code"), (String) map.get("invoice_no"), "-"));
                }
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // 无异常数据时弹窗提示
        if (failList.size() == 0) {
            // Shown whenever the failure list is empty, as a plain notice instead of the detail
            // dialog.
            plugin.getView().showSuccessNotification(ResManager.loadKDString("发票指派成功", "RelayInvoiceService_2", "imc-rim-formplugin"));
        } else {
            // The detail dialog gets the joined failure lines and both counts, e.g. 3 succeeded
            // and 1 failed.
            ViewUtil.showMessage(plugin, ResManager.loadKDString("发票指派详情", "RelayInvoiceService_3", "imc-rim-formplugin"),
                    message.toString(), successList.size(), failList.size());
        }
        // 刷新并清空选择
        BillList billlist = (BillList) plugin.getControl("billlistap");
        // Clears and refreshes the list for every outcome that reaches this point.
        billlist.clearSelection();
        billlist.refresh();
    }
}
