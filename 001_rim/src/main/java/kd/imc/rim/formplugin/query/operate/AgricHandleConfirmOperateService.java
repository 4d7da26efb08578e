/*
 * Runs the agricultural-product upload confirmation from the invoice list in two phases that are
 * joined by a close callback. `operate` checks the permission, loads the selected invoices and
 * validates their statuses. If all rows pass, it opens the `rim_agric_handle_edit` modal with the
 * invoices as custom parameters, using `type` as the callback action id. When the modal returns a
 * JSON payload, `closedCallBack` hands it to `handle`. `handle` groups the edited invoices by
 * buyer tax number plus pre-handle type and submits each group through a deduction service picked
 * for that tax number. It then tallies the results, shows a summary and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class AgricHandleConfirmOperateService extends InvoiceOperateService {

    /**
     * `type` is both the `operatetype` passed to the edit form and the action id that
     * `closedCallBack` matches against.
     */
    public AgricHandleConfirmOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Without permission, nothing is queried and only an error notification is shown.
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "AgricHandleConfirmOperateService_0", "imc-rim-formplugin", new Object[0]), Integer.valueOf(2000));
                return;
            }
            // This is the parent list's own custom-parameter map. It is later filled with
            // `deductName`, `invoices`, `operatetype` and `querytype` and reused as the modal's
            // parameters.
            Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");

            // Only the selected primary keys are queried, so rows deleted since selection are
            // simply absent from the collection.
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level", new QFilter[]{filte});
            StringBuilder message = new StringBuilder();
            JSONArray invoices = new JSONArray();
            // Every invoice is converted into the `invoices` array, even one that fails a check.
            // One error line is added per failed check, so a single invoice can contribute two
            // lines.
            for (DynamicObject object : invoiceCollection) {
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                String agricHandleStatus = object.getString("agric_handle_status");
                // Only `agric_handle_status` values "2" and "3" are rejected. Any other value,
                // including null, passes this check.
                if ("3".equals(agricHandleStatus) || "2".equals(agricHandleStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s农产品处理状态为“无需处理”或“处理中”，请选择“未处理”或“已处理”状态的发票。", "AgricHandleConfirmOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                String authenticateFlag = object.getString("authenticate_flag");
                // `authenticate_flag` values "1", "2", "3" and "5" block the operation, while
                // other values such as "0" or "4" pass.
                if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag) || "5".equals(authenticateFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s勾选状态为“已勾选认证”或“处理中”，请选择“未勾选”状态的发票。", "AgricHandleConfirmOperateService_11", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
                invoices.add(invoiceMap);
            }
            String title = ResManager.loadKDString("农产品上传确认", "AgricHandleConfirmOperateService_3", "imc-rim-formplugin", new Object[0]);
            String strMsg = message.toString();
            // If any row fails, the whole batch is stopped: the collected messages are shown and
            // no edit form opens, so a partial submission is never started from here.
            if (StringUtils.isNotBlank(strMsg)) {
                ViewUtil.showMessage(this.plugin, title, strMsg, 0, invoiceCollection.size());
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                parentCustomParams.put("deductName", title);
                parentCustomParams.put("invoices", invoices);
                parentCustomParams.put("operatetype", this.type);
                parentCustomParams.put("querytype", queryType);
                showParameter.setCustomParams(parentCustomParams);
                showParameter.setFormId("rim_agric_handle_edit");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id equals `type`, which is what makes `closedCallBack` route the
                // returned payload into `handle`.
                CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "AgricHandleConfirmOperateService_4", "imc-rim-formplugin", new Object[0]), title));
                this.plugin.getView().showForm(showParameter);
            }
        } else {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“农产品上传确认”权限，请联系管理员。", "AgricHandleConfirmOperateService_1", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取动作ID
        String actionId = closedCallBackEvent.getActionId();
        // A callback whose action id differs from `type` is ignored. The return data is cast to
        // `JSONObject`, so another return type would throw `ClassCastException`.
        if (StringUtils.equals(this.type, actionId)) {
            JSONObject paramJson = (JSONObject) closedCallBackEvent.getReturnData();
            handle(paramJson);
        }
    }

    private void handle(JSONObject paramJson) {
        if (paramJson == null) {
            return;
        }
        if (StringUtils.isBlank(paramJson)) {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("参数错误", "AgricHandleConfirmOperateService_5", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("农产品处理数据不能为空", "AgricHandleConfirmOperateService_6", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // A missing task number gets a random UUID, so all groups submitted below share one
        // `taskNo`.
        if (StringUtils.isEmpty(paramJson.getString("taskNo"))) {
            paramJson.put("taskNo", UUID.randomUUID());
        }
        paramJson.put("notDateSplit", "1");
        // The array is re-parsed into fresh `JSONObject` copies before grouping. The grouping key
        // is plain concatenation; for example, tax number "A1" with pre-handle type "1" gives the
        // key "A11".
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // 按购方税号和预处理类型分组
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("buyerTaxNo")))
                .collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo") + s.getString("agricPrehandleType")));
        // Rows with an empty `buyerTaxNo` were filtered out before grouping and are never
        // submitted. This error appears only when every row lacked one.
        if (ObjectUtils.isEmpty(invoiceGroupMap)) {
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("农产品处理数据没有传入购方税号", "AgricHandleConfirmOperateService_7", "imc-rim-formplugin", new Object[0]));
            return;
        }
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // `paramJson` is one shared object. `taxNo`, `deductibleMode`, `orgId` and `invoices` are
        // overwritten on each pass before `batchSelectInvoices` is called, so each call sees only
        // the current group's values.
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            Long orgId = null;
            List<JSONObject> invoiceList = entry.getValue();
            String taxNo = invoiceList.get(0).getString("buyerTaxNo");
            // Small-scale taxpayer groups are counted as failures in full, with one message per
            // invoice, and are skipped without calling any service.
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                failNum = failNum + invoiceList.size();
                for (JSONObject invoice : invoiceList) {
                    message.append(String.format(ResManager.loadKDString("发票：%1$s 企业性质为小规模纳税人，不支持农产品处理，可根据企业在税局的信息，在星瀚发票云企业基础资料修改。", "AgricHandleConfirmOperateService_12", "imc-rim-formplugin", new Object[0]), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")))).append(ViewUtil.LINE_SEPARATOR);
                }
                continue;
            }
            // The first invoice supplies `taxNo` and `deductibleMode` for the group; this holds
            // because the grouping key already includes both values.
            paramJson.put("taxNo", taxNo);
            paramJson.put("deductibleMode", invoiceList.get(0).getString("agricPrehandleType"));
            // `buyerTaxNo` and `orgId` are removed from each invoice after being lifted to the
            // request level. `orgId` comes from the first invoice with a non-empty value, so if
            // invoices in a group carry different orgs, only that first one is sent.
            for (JSONObject invoice : invoiceList) {
                invoice.remove("buyerTaxNo");
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put("invoices", invoiceList);
            String dktype = DeductionConstant.getDkType(taxNo);

            // The service is chosen by the deduction type derived from the tax number. A null
            // service fails the whole group with the not-supported error name.
            AgricInvoiceHandleService service = DeductServiceFactory.newInstanceForAgricInvoiceHandle(dktype);
            if (service == null) {
                failNum = failNum + invoiceList.size();
                for (JSONObject invoice :
                        invoiceList) {
                    message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "AgricHandleConfirmOperateService_8", "imc-rim-formplugin", new Object[0]), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), ErrorType.AGRIC_HANDLE_NONSUPPORT.getName())).append(ViewUtil.LINE_SEPARATOR);
                }
            } else {
                // The service result must contain integer `successNum` and `failNum`. Its
                // `message` is appended as-is, which adds the text "null" if it is absent.
                JSONObject selectRtn = service.batchSelectInvoices(paramJson);
                successNum = successNum + selectRtn.getInteger("successNum");
                failNum = failNum + selectRtn.getInteger("failNum");
                message.append(selectRtn.get("message"));
            }
        }
        // Any collected message triggers the detailed dialog. Its counts are the total number of
        // submitted rows, the success count, and the total minus successes.
        if (StringUtils.isNotBlank(message.toString())) {
            this.plugin.getView().showMessage(
                    String.format(
                            ResManager.loadKDString("共%1$s条，农产品上传确认提交成功%2$s条，请前往“进项抵扣-税局用票操作日志列表”查看状态，或稍后刷新该页面查看结果。提交失败%3$s条", "AgricHandleConfirmOperateService_10", "imc-rim-formplugin", new Object[0]),
                            invoices.size(), successNum, invoices.size() - successNum),
                    message.toString(),
                    MessageTypes.Default);
        } else {
            // 提交成功，请前往“进项抵扣-税局用票操作日志列表”查看状态，或稍后刷新该页面查看结果。
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("农产品上传确认提交成功，请前往“进项抵扣-税局用票操作日志列表”查看状态，或稍后刷新该页面查看结果。", "AgricHandleConfirmOperateService_9", "imc-rim-formplugin", new Object[0]));
        }
        // Clearing the selection before refreshing keeps the processed rows from staying selected
        // for a repeat submission.
        BillList billlist = this.plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

}
