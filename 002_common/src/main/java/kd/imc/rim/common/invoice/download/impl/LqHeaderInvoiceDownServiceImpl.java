/*
 * Downloads invoice headers for dkType 5 by reusing TaxperiodInvoiceDownServiceImpl, supplying
 * only an LqDeductService for the org as the channel to query.
 */
package kd.imc.rim.common.invoice.download.impl;

import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;

/**
 * 乐企表头下载：乐企没有增量表头，下载当前属期已勾选的发票清单
 */
public class LqHeaderInvoiceDownServiceImpl extends TaxperiodInvoiceDownServiceImpl {

    public LqHeaderInvoiceDownServiceImpl() {
        this.dkType = "5";
    }

    @Override
    protected DeductService getDeductService(Long orgId) {
        return new LqDeductService(orgId);
    }
}
