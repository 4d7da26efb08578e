package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.collector.InvoiceCollectService;

/**
 * The invoice collecting operations of the collect edit page. Checking and saving an edited
 * invoice has no counterpart in the shared tenant's open API, so it runs on this tenant's
 * InvoiceCollectService in every deployment.
 */
public class InvoiceCollectServiceAdapter {

    /**
     * Checks the edited invoice when its type is checked and saves it; unChangedFlag tells that
     * the fields checked were not changed.
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoice, boolean unChangedFlag) {
        // A new service per call with no multi-tenant check, so in multi-tenant mode this still
        // works on this tenant's data.
        return new InvoiceCollectService().checkAndSaveInvoice(invoice, unChangedFlag);
    }
}
