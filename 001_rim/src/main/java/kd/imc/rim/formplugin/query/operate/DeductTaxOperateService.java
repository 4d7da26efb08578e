/*
 * Runs passenger-transport tax deduction, or its cancellation, on the invoices selected in the
 * list. operate checks the permission and the selection, then asks for confirmation with the count
 * and the operation name. After Yes, confirmCallBack reloads the selected invoices and rejects any
 * that fail the type, state or buyer tax number checks. It groups the rest by buyer tax number and
 * calls the deduction service once per group with that number's tax period. The success and
 * failure counts and the messages are shown together, and the list is refreshed. The operation
 * type alone picks deduct or cancel, so one class serves both buttons.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 旅客运输税额抵扣/撤销：确认后把所选旅客运输发票计入(或撤出)购方税号当前所属期的运输抵扣，
 * 按购方税号分组处理
 */
public class DeductTaxOperateService extends InvoiceOperateService {

    /**
     * These are the fields the per-invoice checks and the grouping read.
     */
    private static final String FIELDS = "id,serial_no,invoice_code,invoice_no,invoice_type,buyer_tax_no,transport_deduction";

    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("无%1$s权限", "DeductTaxOperateService_0", "imc-rim-formplugin"),
                    getItemName(type)), 2000);
            return;
        }
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductTaxOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // The dialog's listener carries type as its action id, so the Yes result comes back to
        // confirmCallBack.
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定对所选的%1$s张发票%2$s吗？", "DeductTaxOperateService_2", "imc-rim-formplugin"),
                selectCollection.size(), getItemName(type)), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(type), null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes, including Cancel, ends the operation with no change.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // The selection is read again here, after the user answered, rather than carried from
        // operate.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            return;
        }
        // Only the tax-select type deducts; every other type runs as a cancellation.
        boolean deduct = OPERATE_TYPE_TAX_SELECT.equals(type);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", FIELDS,
                new QFilter[]{new QFilter("id", "in", selectCollection.getPrimaryKeyValues())});
        StringBuilder message = new StringBuilder();
        // The map goes from buyer tax number to the serial numbers to send for that number.
        Map<String, List<String>> taxNoSerialMap = new HashMap<>(4);
        int failNum = 0;
        for (DynamicObject invoice : invoices) {
            String codeNo = InvoiceConvertUtils.getInvoiceCodeAndNo(invoice.getString("invoice_code"), invoice.getString("invoice_no"), "-");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            String transportDeduction = invoice.getString("transport_deduction");
            String error = null;
            // The checks run in order and only the first failing one is recorded, so a
            // non-transport invoice is reported as such even if its tax number is also blank.
            if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                error = ResManager.loadKDString("发票%1$s不是旅客运输发票", "DeductTaxOperateService_3", "imc-rim-formplugin");
            } else if (deduct && "1".equals(transportDeduction)) {
                error = ResManager.loadKDString("发票%1$s已抵扣", "DeductTaxOperateService_4", "imc-rim-formplugin");
            } else if (!deduct && !"1".equals(transportDeduction)) {
                error = ResManager.loadKDString("发票%1$s未抵扣，不能撤销", "DeductTaxOperateService_5", "imc-rim-formplugin");
            } else if (StringUtils.isBlank(invoice.getString("buyer_tax_no"))) {
                error = ResManager.loadKDString("发票%1$s购方税号为空", "DeductTaxOperateService_6", "imc-rim-formplugin");
            }
            if (error != null) {
                failNum++;
                // Each message keeps a %1$s slot, which is filled with the code and number joined
                // by "-".
                message.append(String.format(error, codeNo)).append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            // For example, two valid invoices with buyer tax number A and one with B give two
            // entries, A with two serial numbers and B with one.
            taxNoSerialMap.computeIfAbsent(invoice.getString("buyer_tax_no"), k -> new ArrayList<>(8)).add(invoice.getString("serial_no"));
        }
        int successNum = 0;
        DeductInvoiceOperateService service = new DeductInvoiceOperateService();
        for (Map.Entry<String, List<String>> entry : taxNoSerialMap.entrySet()) {
            // Each tax number gets its own period, so groups in one run can fall in different
            // months.
            Date taxPeriod = getTaxPeriod(entry.getKey());
            // Mode 6 deducts and -6 cancels; selectOperaType 1 marks a page operation.
            JSONObject result = deduct
                    ? service.transportDeductBySerialNo(entry.getValue(), "1", taxPeriod, "6", "1")
                    : service.transportDeductBySerialNo(entry.getValue(), "0", taxPeriod, "-6", "1");
            if (ResultContant.isSuccess(result)) {
                // A group counts as a whole: all its invoices succeed or all fail together with
                // the group's description. For example, if A's two fail and B's one succeeds, the
                // counts are 1 success and 2 failures, plus a line giving A and its description.
                successNum += entry.getValue().size();
            } else {
                failNum += entry.getValue().size();
                message.append(entry.getKey()).append(':').append(result.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // The summary shows invoices rejected by the checks and those in failed groups together in
        // failNum.
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), successNum, failNum);
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * 税号当前所属期，取不到时为当月
     */
    private Date getTaxPeriod(String taxNo) {
        // A year-month value with a hyphen has the hyphen removed and is parsed as yyyyMM. A blank
        // value falls back to the first day of the current month.
        String skssq = DeductionConstant.getSkssq(taxNo);
        if (StringUtils.isNotBlank(skssq)) {
            return DateUtils.stringToDate(skssq.replace("-", ""), "yyyyMM");
        }
        return DateUtils.getFirstDateOfMonth(new Date());
    }
}
