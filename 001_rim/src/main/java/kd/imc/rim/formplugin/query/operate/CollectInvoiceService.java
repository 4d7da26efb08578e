/*
 * Opens the invoice assistant from the personal invoice folder as a modal form. The assistant runs
 * for the current org and user, and the sourceSys and user fields are filled from the request
 * context. When the modal closes, closedCallBack clears the list selection and refreshes the list,
 * so newly collected invoices show. Nothing from the closed form's return data is read.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

/**
 * 发票采集：从个人票夹打开发票助手，以当前用户采集发票，关闭后刷新票夹
 */
public class CollectInvoiceService extends InvoiceOperateService {

    public CollectInvoiceService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        RequestContext context = RequestContext.get();
        // The operator id and userId both get the current user id; userType is passed as the
        // string "2".
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("sourceSys", FpzsMainService.FPZS_SOURCESYS);
        customParams.put("orgId", context.getOrgId());
        customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, context.getUserId());
        customParams.put("userId", context.getUserId());
        customParams.put("userType", "2");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_fpzs_main");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback carries type as its action id so the close comes back to this
        // service.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The refresh runs on every close, whether or not anything was collected.
        BillList billlist = plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }
}
