/*
 * Downloads invoice headers for dkType 6 by reusing TaxperiodInvoiceDownServiceImpl, supplying
 * only a BwDeductService for the org as the channel to query.
 */
package kd.imc.rim.common.invoice.download.impl;

import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductService;

/**
 * 百望表头下载：下载当前属期已勾选的发票
 */
public class BwHeaderInvoiceDownServiceImpl extends TaxperiodInvoiceDownServiceImpl {

    public BwHeaderInvoiceDownServiceImpl() {
        this.dkType = "6";
    }

    @Override
    protected DeductService getDeductService(Long orgId) {
        return new BwDeductService(orgId);
    }
}
