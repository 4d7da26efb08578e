/*
 * Rechecks one invoice from the list row and shows its audit outcome. The row's primary key is
 * sent to the verify utility as a one-element list. The first entry's verifyResult is turned into
 * text by VerifyService and shown in a message box.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 审核结果链接：对该发票重新做合规性校验，显示每项校验结果
 */
public class AuditResultHyperLinkService extends InvoiceOperateService {

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        if (listSelectedRow == null) {
            return;
        }
        Long mainId = (Long) listSelectedRow.getPrimaryKeyValue();
        // Only the clicked row's id is verified, with a fresh empty map passed as the first
        // argument.
        JSONArray verifyList = VerifyUtil.verifyByMainIds(new HashMap<>(4), Collections.singletonList(mainId), false);
        // A null or empty list is read as the invoice no longer existing.
        if (verifyList == null || verifyList.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票已删除", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = verifyList.getJSONObject(0);
        // One id was sent, so only the first entry is read.
        String message = VerifyService.getResultMsg(invoice.get("verifyResult"));
        plugin.getView().showMessage(String.format(ResManager.loadKDString("审核结果：%1$s", "AuditResultHyperLinkService_0", "imc-rim-formplugin"), message));
    }
}
