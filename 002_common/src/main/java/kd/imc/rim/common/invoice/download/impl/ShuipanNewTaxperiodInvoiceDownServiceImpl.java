/*
 * Reuses the parent's tax-period download flow and changes only two things: dkType becomes "1" and
 * getDeductService supplies a ShuipanNewDeductService.
 */
package kd.imc.rim.common.invoice.download.impl;

import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;

/**
 * 按属期下载(税盘通道)
 */
public class ShuipanNewTaxperiodInvoiceDownServiceImpl extends TaxperiodInvoiceDownServiceImpl {

    public ShuipanNewTaxperiodInvoiceDownServiceImpl() {
        this.dkType = "1";
    }

    @Override
    protected DeductService getDeductService(Long orgId) {
        return new ShuipanNewDeductService(orgId);
    }
}
