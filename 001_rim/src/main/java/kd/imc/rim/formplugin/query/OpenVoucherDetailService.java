/*
 * Finds and maintains the voucher records linked to invoices. openVoucherViewByMainId and
 * openVoucherViewBySerialNo read the invoice's serial number, load its rim_vouch_relation rows,
 * and show either the rim_vouch_list dialog when any row has resource "1" (manually maintained) or
 * the gl_voucher bill or list for numeric voucher ids. openAddVouch prepares the add-voucher
 * dialog by caching the selected serial numbers in the page cache; updateVouch applies the
 * dialog's returned data, either re-dating existing manual rows or deleting old relations and the
 * old voucher before saving a new one. deleteVouch removes relation rows, deletes the voucher
 * entries per voucher id and refreshes the invoices' main records.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class OpenVoucherDetailService {

    /**
     * Only id, serial_no and vouch_no are read; when no invoice matches, queryOne yields null and
     * openView does nothing.
     */
    public static void openVoucherViewByMainId(AbstractFormPlugin plugin, Long mainId, String type) {
        QFilter filter = new QFilter("id", "=", mainId);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice",
            "id,serial_no,vouch_no", new QFilter[] {filter});
        openView(plugin, invoice, type);
    }

    public static void openVoucherViewBySerialNo(AbstractFormPlugin plugin, String serialNo, String type) {
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice",
            "id,serial_no,vouch_no", new QFilter[] {filter});
        openView(plugin, invoice, type);
    }

    /**
     * 打开入账信息
     *
     * @param plugin
     * @param invoice
     */
    private static void openView(AbstractFormPlugin plugin, DynamicObject invoice, String type) {
        // A missing invoice or an empty serial number ends the method silently, with no tip.
        if (invoice != null) {
            String serialNo = invoice.getString("serial_no");
            if (StringUtils.isNotEmpty(serialNo)) {
                // Relation rows are linked to the invoice through its serial number stored in
                // billid.
                QFilter billidFilter = new QFilter("billid", "=", serialNo);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_vouch_relation",
                    "resource,vouch_no,vouchid,billid,account_date,account_time",
                        new QFilter[] {billidFilter});
                if (CollectionUtils.isEmpty(list)) {
                    plugin.getView().showTipNotification(
                        ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin"),
                        2000);
                } else {
                    List<Long> voucherIdList = new ArrayList<Long>(list.size());
                    List<String> voucherEnterList = new ArrayList<String>(list.size());
                    for (DynamicObject vouch : list) {
                        String vouchid = vouch.getString("vouchid");
                        // Rows with resource "1" are manual and keep their vouchid as text; other
                        // ids are parsed as decimals and kept only when positive, so "1234"
                        // becomes 1234 while "0" is dropped.
                        if ("1".equals(vouch.getString("resource"))) {
                            voucherEnterList.add(vouchid);
                        } else {
                            Long pkId = BigDecimalUtil.transDecimal(vouchid).longValue();
                            if (pkId > 0) {
                                voucherIdList.add(pkId);
                            }
                        }
                    }
                    // 优先打开企业自定义入账单
                    if (!voucherEnterList.isEmpty()) {
                        // The whole relation list is passed, including non-manual rows, and
                        // standard vouchers are not opened when any manual row exists.
                        showEnterVouch(plugin, list, serialNo, type);
                        return;
                    }
                    // 打开标准入账单
                    showStandardVouch(plugin, voucherIdList);
                }
            }
        }
    }

    /**
     * 显示企业自定义入账单
     *
     * @param plugin
     * @param list  凭证信息
     * @param serialNo
     * @param type
     */
    private static void showEnterVouch(AbstractFormPlugin plugin, DynamicObjectCollection list, String serialNo, String type) {
        if (CollectionUtils.isEmpty(list)) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin"),
                2000);
            return;
        }
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        // The "openInvoice" key is added only when type is exactly "openInvoice"; type is also
        // passed as the last argument of openDialog.
        if ("openInvoice".equals(type)) {
            customParams.put("openInvoice", type);
        }
        customParams.put("serials", serialNo);
        // Rows are converted to plain maps so the dialog receives them as a custom parameter.
        List<Map<String, Object>> vouchList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
        customParams.put("vouch", vouchList);
        ViewUtil.openDialog(plugin, null, customParams, "rim_vouch_list", type);
    }

    /**
     * 打开标准入账单
     *
     * @param plugin
     * @param voucherIdList 入账单id列表
     */
    private static void showStandardVouch(AbstractFormPlugin plugin, List<Long> voucherIdList) {
        if (CollectionUtils.isEmpty(voucherIdList)) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin"),
                2000);
            return;
        }
        QFilter filter1 = new QFilter("id", "in", voucherIdList);
        // Only ids still present in gl_voucher come back, capped at the number requested, so stale
        // ids drop out here.
        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[] {filter1},
            null, voucherIdList.size());
        if (CollectionUtils.isEmpty(pkList)) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin"),
                2000);
            return;
        }
        // A single voucher opens as a bill in view status; several open as a gl_voucher list
        // restricted to the found keys, with filter panels hidden.
        if (pkList.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkList.get(0));
            showParameter.setFormId("gl_voucher");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            plugin.getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gl_voucher");
            List<QFilter> qFilters = new ArrayList<>(1);
            qFilters.add(new QFilter("id", "in", pkList));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            // org and booktype are passed as empty strings to the list form.
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 更新入账信息
     *
     * @param returnData
     */
    public static void updateVouch(Map<String, Object> returnData) {
        // A null map does nothing; the keys read below are the values returned by the voucher
        // dialog.
        if (returnData != null) {
            String oldVouchid = (String) returnData.get("old_vouchid");
            String vouchid = (String) returnData.get("vouchid");
            String vouchNo = (String) returnData.get("vouch_no");
            String serials = (String) returnData.get("serials");
            // serials is a multi-value string split into a list, which is extended below and used
            // for invoice refresh and logging.
            List<String> serialNos = CommonUtils.getMultiValues(serials);
            // 如果原凭证单是手工维护，不需要调用凭证单接口，只需要更新手工维护的凭证单信息即可
            if (StringUtils.isNotEmpty(oldVouchid) && oldVouchid.equals(vouchid)) {
                QFilter vouchidFilter = new QFilter("vouchid", "=", oldVouchid);
                QFilter billidFilter = new QFilter("resource", "=", "1");
                DynamicObject[] vouchRelation = BusinessDataServiceHelper.load("rim_vouch_relation",
                        "id,account_date,account_time,billid",
                        new QFilter[] {vouchidFilter, billidFilter});
                // Finding no manual rows for that voucher id raises a MsgException instead of
                // falling through to the replace path.
                if (!ObjectUtils.isEmpty(vouchRelation)) {
                    Date accountDate = (Date) returnData.get("account_date");
                    if (accountDate != null) {
                        // The account date is normalised to the first day of its month, so any day
                        // chosen maps to that month's start.
                        accountDate = DateUtils.getFirstDateOfMonth(accountDate);
                    }
                    Date accountTime = getAccountTime(accountDate, (Date) returnData.get("account_time"));
                    for (DynamicObject dynamicObject : vouchRelation) {
                        dynamicObject.set("account_date", accountDate);
                        dynamicObject.set("account_time", accountTime);
                        String serial = dynamicObject.getString("billid");
                        // Serial numbers of every row on this voucher are added, so invoices
                        // sharing the voucher are refreshed too, without duplicates.
                        if (!serialNos.contains(serial)) {
                            serialNos.add(serial);
                        }
                    }
                    SaveServiceHelper.save(vouchRelation);
                    ExpenseService expenseService = new ExpenseService();
                    expenseService.updateInvoiceMain(serialNos, null);
                    return;
                } else {
                    throw new MsgException("0101",
                        ResManager.loadKDString("凭证信息数据为空", "OpenVoucherDetailService_2", "imc-rim-formplugin"));
                }
            }
            // 删除原来的入账信息
            String isVouchSerialsStr = (String) returnData.get("isVouchSerials");
            // isVouchSerials is a comma-separated list of already-vouched invoices whose relations
            // are removed before the new voucher is saved.
            if (StringUtils.isNotEmpty(isVouchSerialsStr)) {
                String[] isVouchSerials = isVouchSerialsStr.split(",");
                deleteVouch(isVouchSerials);
            }
            // 删除原凭证单
            VoucherService voucherService = new VoucherService();
            // The previous voucher is deleted as a manual one (resource "1") for the same serial
            // numbers before the replacement is saved.
            if (StringUtils.isNotEmpty(oldVouchid)) {
                JSONObject delParam = new JSONObject();
                delParam.put("vouchId", oldVouchid);
                delParam.put("resource", "1");
                delParam.put("serialNoArray", serialNos);
                voucherService.deleteVoucher(delParam);
            }
            // 插入新的入账信息
            Map<String, Object> param = new HashMap<String, Object>(8);
            param.put("serialNoArray", serialNos);
            JSONObject voucherInfo = new JSONObject();
            voucherInfo.put("vouchId", vouchid);
            voucherInfo.put("vouchNo", vouchNo);
            // The account date stays an empty string when none was returned, while the account
            // time is always computed and formatted.
            String accountDateStr = "";
            Date accountDate = (Date) returnData.get("account_date");
            if (accountDate != null) {
                accountDate = DateUtils.getFirstDateOfMonth(accountDate);
                accountDateStr = DateUtils.format(accountDate);

            }
            Date accountTime = getAccountTime(accountDate, (Date) returnData.get("account_time"));
            voucherInfo.put("accountTime", DateUtils.format(accountTime));
            voucherInfo.put("accountDate", accountDateStr);
            voucherInfo.put("resource", "1");
            param.put("voucherInfo", voucherInfo);
            voucherService.saveVoucher(param);
            // The log records the new voucher number for each serial number.
            InvoiceLog.insert("voucher", serialNos, vouchNo);
        }
    }

    /**
     * 获取入账时间，如果未指定入账时间或入账时间晚于当月最后一天，默认为当月的第一天
     *
     * @param accountDate 入账日期
     * @param accountTime 入账时间
     * @return
     */
    private static Date getAccountTime(Date accountDate, Date accountTime) {
        // A time later than the month's last date is replaced by the month's first date, and a
        // null time also gets the first date; an earlier time is returned unchanged.
        if (accountTime != null) {
            if (accountTime.compareTo(DateUtils.getLastDateOfMonth(accountDate)) > 0) {
                return DateUtils.getFirstDateOfMonth(accountDate);
            }
            return accountTime;
        }
        return DateUtils.getFirstDateOfMonth(accountDate);
    }

    public static void showVouchDetail(AbstractFormPlugin plugin, Map<String, Object> returnData, String type) {
        if (returnData != null) {
            String resource = (String) returnData.get("resource");
            String vouchid = (String) returnData.get("vouchid");
            // Manual vouchers open rim_add_vouch prefilled with the returned values; any other
            // resource opens the gl_voucher view by numeric id.
            if ("1".equals(resource)) {
                // 如果凭证是手工维护
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("vouchid", vouchid);
                customParams.put("vouch_no", returnData.get("vouch_no"));
                customParams.put("serials", returnData.get("serials"));
                Date accountDate = (Date) returnData.get("account_date");
                String accountDateStr = accountDate != null ? DateUtils.format(accountDate) : "";
                customParams.put("account_date", accountDateStr);
                Date accountTime = (Date) returnData.get("account_time");
                // A missing account time falls back to the account date; when both are missing
                // both parameters are empty strings.
                if (accountTime == null) {
                    accountTime = accountDate;
                }
                String accountTimeStr = accountTime != null ? DateUtils.format(accountTime) : "";
                customParams.put("account_time", accountTimeStr);
                customParams.put("openInvoice", returnData.get("openInvoice"));
                ViewUtil.openDialog(plugin,
                    ResManager.loadKDString("查看入账信息", "OpenVoucherDetailService_1", "imc-rim-formplugin"),
                        customParams, "rim_add_vouch", type);
            } else {
                List<Long> voucherIdList = new ArrayList<Long>(1);
                // A non-positive id leaves the list empty, so showStandardVouch only shows the
                // tip.
                Long pkId = BigDecimalUtil.transDecimal(vouchid).longValue();
                if (pkId > 0) {
                    voucherIdList.add(pkId);
                }
                showStandardVouch(plugin, voucherIdList);
            }
        }
    }

    /**
     * 删除发票的入账信息
     *
     * @param isVouchSerials
     */
    public static void deleteVouch(String[] isVouchSerials) {
        // A null or empty array returns before any query or delete runs.
        if (ObjectUtils.isEmpty(isVouchSerials)) {
            return;
        }
        QFilter serialNoFilter = new QFilter("billid", "in", isVouchSerials);
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_vouch_relation",
            "id,vouchid,vouch_no,resource,billid", new QFilter[] {serialNoFilter});
        List<Object> pkIds = new ArrayList<Object>(billList.size());
        // Serial numbers are grouped by voucher id; vouchNoMap keeps the last voucher number seen
        // for each id, used in the log below.
        Map<String, List<String>> vouchMap = new HashMap<>(billList.size());
        Map<String, String> vouchNoMap = new HashMap<>(billList.size());
        for (DynamicObject obj : billList) {
            pkIds.add(obj.get("id"));
            String vouchid = obj.getString("vouchid");
            List<String> serialNos = vouchMap.get(vouchid);
            if (serialNos == null) {
                serialNos = new ArrayList<>(8);
            }
            serialNos.add(obj.getString("billid"));
            // Putting the list back each time also stores the new list the first time a voucher id
            // is met.
            vouchMap.put(vouchid, serialNos);
            vouchNoMap.put(vouchid, obj.getString("vouch_no"));
        }
        QFilter deleteFlilter = new QFilter("id", "in", pkIds);
        // All matched relation rows are deleted in one call before the entries of each voucher are
        // removed.
        DeleteServiceHelper.delete("rim_vouch_relation", deleteFlilter.toArray());
        VoucherService voucherService = new VoucherService();
        for (Map.Entry<String, List<String>> entry : vouchMap.entrySet()) {
            List<String> serialNos = entry.getValue();
            String vouchid = entry.getKey();
            // 删除发票的凭证分录
            voucherService.deleteInvoiceVouchEntry(serialNos, "1", vouchid);
            // The log falls back to the voucher id when no number was recorded for it.
            InvoiceLog.insert("voucher", serialNos, "delete:" + vouchNoMap.getOrDefault(vouchid, vouchid));
        }
        ExpenseService expenseService = new ExpenseService();
        // Every input serial number is refreshed, including those that had no relation rows.
        expenseService.updateInvoiceMain(Arrays.asList(isVouchSerials), null);
    }

    /**
     * 展示添加的凭证单信息
     *
     * @param plugin
     * @param callBackKey
     * @param mainInvoiceKeys
     */
    public static void openAddVouch(AbstractFormPlugin plugin, String callBackKey, Object[] mainInvoiceKeys) {
        QFilter filte = new QFilter("id", "in", mainInvoiceKeys);
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
            "id,serial_no,expense_status,total_amount,billno",
                new QFilter[] {filte});
        // 将发票号存入缓存
        StringBuilder serialNos = new StringBuilder();
        // 将已入账的发票号放入缓存
        Set<String> vouchSerialNos = new HashSet<String>(8);
        // 用于记录已经放入到缓存的号码，因为多次查询会重复
        Map<String, String> invoiceMap = new HashMap<String, String>(invoiceCollection.size());
        // Duplicates are skipped through invoiceMap, so each serial appears once; the built string
        // ends with a comma, e.g. "A,B,". Status "65" marks an already-vouched invoice.
        for (DynamicObject object : invoiceCollection) {
            String expense_status = object.getString("expense_status");// 企业报销状态
            String serial_no = object.getString("serial_no");
            // 已入账的发票
            if (!StringUtils.isEmpty(expense_status) && "65".equals(expense_status)) {
                vouchSerialNos.add(serial_no);
            }
            if (!invoiceMap.containsKey(serial_no)) {
                serialNos.append(serial_no).append(',');
                invoiceMap.put(serial_no, object.getString("billno"));
            }
        }
        // Both lists are stored in the page cache under these keys; the vouched list is empty when
        // no invoice has status "65".
        plugin.getPageCache().put("add_vouch_serials", serialNos.toString());
        plugin.getPageCache().put("is_vouch_serials", String.join(",", vouchSerialNos));
        if (!CollectionUtils.isEmpty(vouchSerialNos)) {
            VoucherService voucherService = new VoucherService();
            // Unless the EDIT_ALL_VOUCHER config is "1", any vouched invoice whose relation is not
            // manual blocks the edit with a message naming its billno.
            if (!"1".equals(ImcConfigEnum.EDIT_ALL_VOUCHER.getConfigValue())) {
                DynamicObjectCollection collection = voucherService
                    .queryVouchRelationBySerialNos(JSONArray.parseArray(JSON.toJSONString(vouchSerialNos)));
                StringBuilder message = new StringBuilder();
                if (!CollectionUtils.isEmpty(collection)) {
                    for (DynamicObject dynamicObject : collection) {
                        String resource = dynamicObject.getString("resource");
                        // 如果凭证单不是手工维护,则不允许修改，直接返回
                        if (!"1".equals(resource)) {
                            String msg = String.format(
                                ResManager.loadKDString("发票“%1$s”非全票池手工维护入账信息,不能修改。",
                                    "OpenVoucherDetailService_3",
                                    "imc-rim-formplugin"),
                                    invoiceMap.get(dynamicObject.getString("billid")));
                            message.append(msg).append(ViewUtil.LINE_SEPARATOR);
                        }
                    }
                }
                String str = message.toString();
                if (StringUtils.isNotBlank(str)) {
                    ViewUtil.showMessage(plugin, message.toString());
                    return;
                }
            }
            // With vouched invoices present, the dialog is not opened here; the confirm reports
            // through a listener registered under callBackKey.
            plugin.getView().showConfirm(ResManager.loadKDString("存在部分发票已入账，请确认是否修改入账信息?",
                "OpenVoucherDetailService_4", "imc-rim-formplugin"), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackKey), null);
        } else {
            // With no vouched invoice, the add dialog opens directly with the cached serial
            // string.
            Map<String, Object> customParams = new HashMap<String, Object>(1);
            customParams.put("serials", serialNos.toString());
            ViewUtil.openDialog(plugin, null, customParams, "rim_add_vouch", callBackKey);
        }
    }
}
