/*
 * Checks the invoices selected in a list before they are submitted for pre-selection, then either
 * reports every problem or opens a batch dialog. operate checks the permission and the selection,
 * loads a fixed set of invoice fields, and runs buildDesc on each invoice to build up one message
 * text. Only an empty text lets the batch form open. The invoice ids reach the dialog inside the
 * list view's custom parameters, and closedCallBack shows the message the dialog returns and
 * resets the list. buildDesc reads the list's "querytype" parameter, so which flag it checks
 * depends on how the list was opened.
 */
package kd.imc.rim.formplugin.query.operate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 提交预勾选
 */
public class DeductionReadySelectService extends InvoiceOperateService {

    /**
     * Stores the action key and the hosting plugin in inherited fields; type is also used as the
     * close callback's action id.
     */
    public DeductionReadySelectService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Stops before the selection is read when checkPermission rejects type.
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无预勾选权限，请配置发票主表的提交预勾选权限",
                    "DeductionReadySelectService_6", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // The cast assumes the hosting plugin is a list plugin, since the selected rows come from
        // its list view.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
        // Only these fields are loaded, so any new check in buildDesc needs its field added to
        // this list.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, invoice_code, invoice_no, invoice_type, authenticate_flag, transport_deduction, buyer_tax_no, invoice_status, org_id, invoice_amount, invoice_risk_level",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        if (invoices == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("查无此票", "DelPersonInvoiceOpenService_1", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        StringBuilder desc = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            buildDesc(desc, invoice);
        }
        // Any non-empty text blocks the whole batch: no invoice is submitted, and all messages
        // show together in one failed operation result.
        if (StringUtils.isNotEmpty(desc)) {
            plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(desc.toString());
            plugin.getView().showOperationResult(operationResult);
        } else {
            // 参数设置
            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            // The ids are written into the list view's own custom parameter map, which is then
            // passed whole to the batch form under "param"; the entry stays in that map after the
            // dialog opens.
            customParams.put("invoiceIds", invoiceIds);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_batch_ready_select");
            // 页面id
            showParameter.setParentPageId(plugin.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback is tagged with type so that the close event can be matched to this
            // action.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCustomParam("param", customParams);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * Appends nothing for an invoice that passes every check. Otherwise it appends the invoice's
     * code-number label, a colon, and each failed message followed by a line separator. For
     * example, code 1100 and number 42 failing two checks give "1100-42:" followed by two message
     * lines.
     */
    private void buildDesc(StringBuilder desc, DynamicObject invoice) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        // Joining with "" turns a missing parameter into the text "null", which falls to the else
        // branch below.
        String queryType = customParams.get("querytype") + "";
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
        String invoiceCode = invoice.getString("invoice_code");
        String invoiceNo = invoice.getString("invoice_no");
        String invoiceInfo;
        if (StringUtils.isEmpty(invoiceCode)) {
            invoiceInfo = invoiceNo;
        } else {
            invoiceInfo = invoiceCode + "-" + invoiceNo;
        }
        StringBuilder subDescStr = new StringBuilder();
        // For these three query types the authenticate flag is checked; any other query type
        // checks transport_deduction instead, with the same message.
        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
            String authenticateFlag = invoice.getString("authenticate_flag");
            if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag)
                    || "3".equals(authenticateFlag) || "5".equals(authenticateFlag)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
                        "DeductionReadySelectService_1", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
        } else {
            String transportDeduction = invoice.getString("transport_deduction");
            if ("1".equals(transportDeduction)) {
                subDescStr.append(ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票，或撤销预勾选勾选状态为“预勾选”的发票",
                        "DeductionReadySelectService_1", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // The amount, status and risk checks are skipped for invoices of the HGJKS type.
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("invoice_amount"));
            // Only a strictly negative amount fails; zero passes.
            if (BigDecimal.ZERO.compareTo(invoiceAmount) > 0) {
                subDescStr.append(ResManager.loadKDString("开票金额必须大于等于0，请下载更新发票",
                        "DeductionReadySelectService_2", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
            String invoiceStatus = invoice.getString("invoice_status");
            // An empty status passes; a status that is set and is neither "0" nor "7" fails.
            if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                subDescStr.append(ResManager.loadKDString("只允许勾选发票状态为“正常”和“部分红冲”的发票，请下载更新发票",
                        "DeductionReadySelectService_3", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
            String invoiceRiskLevel = invoice.getString("invoice_risk_level");
            if (StringUtils.isNotEmpty(invoiceRiskLevel) && "3".equals(invoiceRiskLevel)) {
                subDescStr.append(ResManager.loadKDString("请勿勾选异常凭证，若状态有误请下载更新",
                        "DeductionReadySelectService_4", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // 小规模纳税人不支持抵扣类勾选
        String taxNo = invoice.getString("buyer_tax_no");
        // Falls back from the buyer tax number to the invoice's org, and from an org id of 0 to
        // the org of the current request.
        if (StringUtils.isEmpty(taxNo)) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org_id"));
            if (orgId == 0) {
                orgId = RequestContext.get().getOrgId();
            }
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            subDescStr.append(ResManager.loadKDString("小规模纳税人不支持抵扣类勾选，可根据企业在税局的信息，在星瀚发票云企业基础资料修改",
                    "DeductionReadySelectService_5", "imc-rim-formplugin", new Object[0])).append(ViewUtil.LINE_SEPARATOR);
        }
        if (StringUtils.isNotEmpty(subDescStr.toString())) {
            desc.append(invoiceInfo).append(":").append(subDescStr);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null result means the dialog closed without returning data, so the list keeps its
        // selection and is not refreshed.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Success is recognised only by an exact match with the localized success text; any other
        // returned text is shown as a tip.
        if (ResManager.loadKDString("提交预勾选成功", "ReadyDudectSelectPlugin_15", "imc-rim-formplugin", new Object[0]).equals(returnData + "")) {
            plugin.getView().showSuccessNotification(returnData + "");
        } else {
            plugin.getView().showTipNotification(returnData + "");
        }
        // In both cases the selection is cleared and the rows are reloaded, so the next action
        // starts from an empty selection.
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
