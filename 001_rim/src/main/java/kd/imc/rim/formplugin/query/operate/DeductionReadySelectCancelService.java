/*
 * Cancels the pre-selection of the invoices selected in a list view. operate() checks the
 * permission and loads the selected rim_invoice records. It then validates all of them through
 * buildDesc and aborts the whole batch with a modal error listing any invalid invoices. Otherwise
 * each invoice becomes its own ReadyDeductSelectSerive task with flag "0" and a shared batch
 * number. The path, per-invoice fields or a transport serial number, is chosen by the form's
 * "querytype" parameter. The list selection is then cleared and the list refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * 撤销预勾选操作
 */
public class DeductionReadySelectCancelService extends InvoiceOperateService {

    /**
     * Only type and plugin are set; this service does not use the organisation id or result
     * consumer.
     */
    public DeductionReadySelectCancelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {

        // 判断是否有撤销预勾选权限
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("无撤销预勾选权限，请配置发票主表的撤销预勾选权限", "DeductionReadySelectService_7", "imc-rim-formplugin"), 2000);
            return;
        }

        // The plugin must be a list plugin whose view is an IListView, or these casts throw
        // ClassCastException.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();

        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();

        DynamicObject[] invoices =
            BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                new QFilter[] {new QFilter("id", "in", invoiceIds)});

        // Only null is rejected. An empty array passes, creates no tasks and still reports
        // success.
        if (invoices == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("查无此票", "DelPersonInvoiceOpenService_1", "imc-rim-formplugin"), 2000);
            return;
        }

        StringBuilder desc = new StringBuilder();
        // Every invoice is validated before any task is created, so a single invalid invoice
        // blocks the whole selection.
        for (DynamicObject invoice : invoices) {
            buildDesc(desc, invoice);

        }

        if (StringUtils.isNotEmpty(desc)) {
            // The form is switched to modal before the failure list is shown.
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(desc.toString());
            plugin.getView().showOperationResult(operationResult);
            return;
        }

        // 根据查询类型区分新电子平台方式与其他方式
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // Concatenating with "" turns a missing parameter into the text "null", which matches none
        // of the three types and falls to the transport path.
        String queryType = customParams.get("querytype") + "";

        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // 取本次操作的批次号
        String batchNo = UUID.getBatchNo("READY");
        for (DynamicObject main : invoices) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            // These three query types submit the full invoice fields, one invoice per task.
            if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
                // 按照新电子平台方式
                JSONArray taxDeductInvoiceArray;
                JSONObject example = new JSONObject();
                example.put("serial_no", main.getString("serial_no"));
                example.put("invoice_type", invoiceType);
                if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    // 海关缴款书 电子专票 没有发票代码
                    example.put("invoice_code", main.getString("invoice_code"));
                }
                example.put("invoice_no", main.getString("invoice_no"));
                example.put("effective_tax_amount", main.get("effective_tax_amount"));
                // The tax period is sent as year plus month (yyyyMM) and is also passed as a date
                // to the task.
                example.put("tax_period", DateUtils.format(main.getDate("tax_period"), "yyyyMM"));
                example.put("authenticate_flag", "0");
                taxDeductInvoiceArray = new JSONArray();
                taxDeductInvoiceArray.add(example);
                // 创建勾选任务
                selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", main.getDate("tax_period"), batchNo);
            } else {
                // Other query types identify the invoice only by its serial number through the
                // transport deduction task.
                List<String> transportDeductSerialNos = Lists.newArrayList();
                transportDeductSerialNos.add(main.getString("serial_no"));
                // 创建勾选任务
                selectSerive.readyDeductTransport(transportDeductSerialNos, "0", main.getDate("tax_period"), batchNo);
            }
        }
        plugin.getView().showSuccessNotification(ResManager.loadKDString("撤销预勾选成功", "ReadyDudectSelectPlugin_18", "imc-rim-formplugin"));
        // 清除选中项
        BillList billlist = (BillList) plugin.getControl("billlistap");
        // Selection is cleared before refresh so that cancelled rows do not stay selected.
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * Appends "code-no:" and a reason for each invoice not in the state this path requires:
     * authenticate_flag "4" for the three query types, transport_deduction "2" otherwise. For
     * example, code "A" and number "B" give the label "A-B", and an empty code gives just the
     * number. Valid invoices append nothing, so an empty builder means the batch may proceed.
     */
    private void buildDesc(StringBuilder desc, DynamicObject invoice) {

        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        String queryType = customParams.get("querytype") + "";

        String invoiceCode = invoice.getString("invoice_code");
        String invoiceNo = invoice.getString("invoice_no");
        String invoiceInfo;
        if (StringUtils.isEmpty(invoiceCode)) {
            invoiceInfo = invoiceNo;
        } else {
            invoiceInfo = invoiceCode + "-" + invoiceNo;
        }

        StringBuilder subDescStr = new StringBuilder();
        // 新电子
        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
            String authenticateFlag = invoice.getString("authenticate_flag");

            if (!"4".equals(authenticateFlag)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票", "DeductionReadySelectService_1", "imc-rim-formplugin"))
                    .append(ViewUtil.LINE_SEPARATOR);
            }
        } else {
            String transportDeduction = invoice.getString("transport_deduction");
            if (!"2".equals(transportDeduction)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票", "DeductionReadySelectService_1", "imc-rim-formplugin"))
                    .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        if (StringUtils.isNotEmpty(subDescStr.toString())) {
            desc.append(invoiceInfo).append(":").append(subDescStr);

        }

    }
}
