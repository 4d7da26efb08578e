/*
 * Opens a read-only modal preview of one invoice in the "rim_inv_collect_edit" form. The two local
 * entry points wrap a single main id or serial number in a one-element list, fetch the invoice's
 * row groups through VerifyUtil and hand them to openView. openView merges the main, detail, file
 * and xbrl rows into one map, converts it with the converter chosen by the invoice type, and shows
 * the form. The multi-tenant entry point instead posts the id list to a remote service and passes
 * the returned JSON to the form directly, skipping both the conversion and the anonymous-user
 * event code.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class OpenInvoiceDetailService {

    /**
     * 根据发票mainId获取发票数据
     *
     * @param plugin
     * @param mainId
     */
    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        // The query takes a list of ids, so the single id is wrapped; openView later reads only
        // the first returned group.
        List<Long> idList = new ArrayList<>(1);
        idList.add(mainId);
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectByMainIds(idList);
        openView(plugin, dataList);
    }

    /**
     * 根据发票mainId获取发票数据(多租户)
     *
     * @param plugin
     * @param mainId
     */
    public static void openEditViewByMultitenantMainId(AbstractFormPlugin plugin, Long mainId) {
        List<Long> idList = new ArrayList<>(1);
        idList.add(mainId);
        Map<String, Object> param = Maps.newHashMap();
        param.put("mainIds", idList);
        MultiTenantService service = new MultiTenantService();
        // The remote result goes into the "invoice" parameter as returned, with no merging or
        // type-based conversion, unlike openView.
        JSONObject result = (JSONObject) service.doPost("VerifyRemoteApiImpl", "queryInvoiceDynamicObjectByMainIds",
            param);
        Map<String, Object> customParams = new HashMap<>(8);
        FormShowParameter showParameter = new FormShowParameter();
        customParams.put("invoice", result);
        customParams.put("editAllow", Boolean.FALSE);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter
            .setCaption(ResManager.loadKDString("发票预览", "OpenInvoiceDetailService_1", "imc-rim-formplugin"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 根据发票serialNo获取发票数据
     *
     * @param plugin
     * @param serialNo
     */
    public static void openEditViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        List<String> serialNoList = new ArrayList<>(1);
        serialNoList.add(serialNo);
        List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(serialNoList);
        openView(plugin, dataList);
    }

    private static void openView(AbstractFormPlugin plugin, List<Map<String, DynamicObject>> dataList) {
        Map<String, Object> customParams = new HashMap<>(8);
        // An empty result means nothing matched the key, so a tip is shown and the method stops
        // before dataList.get(0) could fail.
        if (CollectionUtils.isEmpty(dataList)) {
            plugin.getView()
                .showTipNotification(
                    ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        // Only the first group is shown even if the query returned several; each group holds the
        // "main", "detail", "file" and "xbrl" rows of one invoice.
        Map<String, DynamicObject> map = dataList.get(0);
        DynamicObject mainObj = map.get("main");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
        // The converter is chosen from the invoice type stored on the main row, so the main row
        // must be present in the group.
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
        Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
        // 有明细标签时取标签中的明细，否则直接合并明细数据
        if (bodyMap != null) {
            // When the detail row carries a tag, only the tag's "detail" object is merged and the
            // raw detail columns are ignored; a tag without "detail" merges nothing from the
            // detail row.
            Object uncheckTag = bodyMap.get("invoice_detail_tag");
            if (uncheckTag != null) {
                // The tag is stored as JSON text; concatenating with "" turns the value into a
                // string before parsing.
                JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                JSONObject detail = tagObject.getJSONObject("detail");
                if (detail != null) {
                    InvoiceConvertService.putAll(mainMap, detail);
                }
            } else {
                InvoiceConvertService.putAll(mainMap, bodyMap);
            }
        }
        // File and xbrl values are merged after the detail values, in that order, into the same
        // main map.
        InvoiceConvertService.putAll(mainMap, fileMap);
        InvoiceConvertService.putAll(mainMap, xbrlMap);
        JSONObject result = convertService.convert(mainMap);
        FormShowParameter showParameter = new FormShowParameter();
        customParams.put("invoice", result);
        // The form receives editAllow as false on every path in this class.
        customParams.put("editAllow", Boolean.FALSE);
        // Adds an event code tied to the current page id into the same parameter map before it is
        // attached to the form.
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter
            .setCaption(ResManager.loadKDString("发票预览", "OpenInvoiceDetailService_1", "imc-rim-formplugin"));
        plugin.getView().showForm(showParameter);
    }
}
