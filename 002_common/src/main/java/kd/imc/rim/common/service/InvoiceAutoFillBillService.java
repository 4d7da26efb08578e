package kd.imc.rim.common.service;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Brings the page that opened an attachment page up to date with the bill's attachments after
 * they changed.
 */
public class InvoiceAutoFillBillService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceAutoFillBillService.class);

    /**
     * Reads the current attachments of the bill the view shows (custom params billId and
     * entityId) and hands them to the opening page through its attachment cache.
     */
    public void autoUpdateAttach(IFormView view) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String billId = (String) customParams.get("billId");
        String entityId = (String) customParams.get("entityId");
        // Either id is enough for the query; only when both are empty is there nothing to read.
        if (StringUtils.isEmpty(billId) && StringUtils.isEmpty(entityId)) {
            return;
        }
        JSONArray attaches = new AttachQueryService().queryFpzsAttach(billId, entityId, null, true);
        IFormView parentView = view.getParentView();
        // Without an opening page there is no cache to fill, and the result is dropped.
        if (parentView == null) {
            return;
        }
        LOGGER.info("单据{}附件更新:{}", billId, attaches == null ? 0 : attaches.size());
        // No attachments are sent as "[]", so the opening page always reads a list.
        FpzsMainService.setAttachDataCache(parentView.getPageId(), attaches == null ? "[]" : attaches.toJSONString());
    }
}
