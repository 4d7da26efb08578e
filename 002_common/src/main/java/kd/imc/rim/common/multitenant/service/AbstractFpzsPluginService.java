package kd.imc.rim.common.multitenant.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;

/**
 * What the invoice assistant's pages need from the invoices and attachments behind them. The one
 * implementation works on this tenant's data and reaches a shared tenant through the adapters when
 * the deployment is multi-tenant.
 */
public abstract class AbstractFpzsPluginService {

    /**
     * Always returns the local implementation; the switch to the shared tenant happens inside it
     * through the adapters, not by choosing another class here.
     */
    public static AbstractFpzsPluginService newInstance() {
        return new FpzsPluginLocalService();
    }

    /**
     * Saves the invoices pushed from the WeChat card (with the files of the fids) for the
     * business; gives the ids of the invoices saved.
     */
    public abstract List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam);

    /**
     * Saves the attachments collected by the invoice cloud for the user; gives their ids.
     */
    public abstract List<Long> saveAwsAttach(JSONArray attachmentDatas, Long rimUser);

    /**
     * The attachments with the ids and those of the invoices with the serial numbers, for the
     * pages.
     */
    public abstract JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> invoiceSerialNos);

    /**
     * Saves the files uploaded as attachments (of the invoice with the serial number when given);
     * gives the attachments for the page.
     */
    public abstract JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam,
        String serialNo);

    /**
     * The ids of the invoices and attachments of the bill.
     */
    public abstract JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param);

    /**
     * The ids of the invoices with the serial numbers.
     */
    public abstract List<Long> getMainIdBySerialNo(List<String> serialNos);

    /**
     * The invoice assistant settings that apply to the organisation.
     */
    public abstract JSONObject getFpzsConfig(Long orgId);

    /**
     * The attachment as the pages show it.
     */
    public abstract JSONObject loadAttachById(Long attachId);

    /**
     * The check results of the invoices and unchecked invoices with the ids, for the pages.
     */
    public abstract JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> invoiceIds,
        List<Long> uncheckInvoiceIds);

    /**
     * The attachments of each invoice serial number.
     */
    public abstract Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialList);

    /**
     * The check of the invoices' sequence numbers for the page.
     */
    public abstract JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson);
}
