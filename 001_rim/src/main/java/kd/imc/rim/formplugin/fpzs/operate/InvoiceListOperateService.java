/*
 * Lets the user pick stored invoices from the company pool or the personal folder in a modal list
 * and adds them to the assistant. operate opens rim_fpzs_invoice_list with the list type, org,
 * users and event code, and uses the list type as the callback id so the close comes back here.
 * closedCallBack wraps each returned id as a mainId object, hands the array to cacheInvoiceList,
 * and redraws the grid when a result object comes back. OverseaInvoiceEnterOperateService reuses
 * closedCallBack with a null list type.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 从企业票池(operate_company_invoice)或个人票夹(operate_person_invoice)选择已采集的发票，
 * 导入到发票助手的发票列表
 */
public class InvoiceListOperateService extends FpzsOperateService {

    /** 列表类型：企业票池或个人票夹 */
    private final String listType;

    public InvoiceListOperateService(AbstractFormPlugin plugin, String listType) {
        this.plugin = plugin;
        this.listType = listType;
    }

    @Override
    public void operate() {
        Map<String, Object> fpzsParams = FpzsMainService.getCustomParam(plugin.getView().getPageId());
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("listType", listType);
        // isPerson is true only for operate_person_invoice; any other list type, including null,
        // gives false.
        customParams.put("isPerson", "operate_person_invoice".equals(listType));
        if (fpzsParams != null) {
            customParams.put("orgId", fpzsParams.get("orgId"));
            customParams.put("rim_user", fpzsParams.get("rim_user"));
            customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, fpzsParams.get(InvoiceSaveConstant.OPERATE_USER_ID));
        }
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_fpzs_invoice_list");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list type doubles as the callback id, for example operate_company_invoice. It is not
        // in the main page's child form map, so it reaches newInstance as the button key.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, listType));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Object invoiceIds = ((Map<?, ?>) returnData).get("invoiceIds");
        // invoiceIds must be a non-empty List; an array or an empty list ends here.
        if (!(invoiceIds instanceof List) || ((List<?>) invoiceIds).isEmpty()) {
            return;
        }
        // Stored invoices are handed to the assistant by their main id.
        JSONArray invoiceArray = new JSONArray();
        for (Object id : (List<?>) invoiceIds) {
            JSONObject invoice = new JSONObject();
            // Ids are stored as strings; for example 123 becomes {mainId: "123"}.
            invoice.put("mainId", String.valueOf(id));
            invoiceArray.add(invoice);
        }
        String pageId = plugin.getView().getPageId();
        // Only the left side of the returned pair is used. A null left skips the grid refresh.
        Pair<JSONObject, Boolean> result = FpzsMainService.cacheInvoiceList(pageId, FpzsMainService.getCustomParam(pageId), invoiceArray, null);
        if (result.getLeft() != null) {
            FpzsMainService.updateInvoiceGrid(plugin, result.getLeft());
        }
    }
}
