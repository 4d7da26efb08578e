package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Look-ups for the electronic accounting vouchers (电子会计凭证) of invoices.
 */
public class ElectAccVoucherHelper {

    private ElectAccVoucherHelper() {
    }

    /**
     * The stored invoice (id, serial_no) with the invoice number and, when given, the invoice
     * code; null when there is none.
     */
    public static DynamicObject queryInvoiceMain(String invoiceCode, String invoiceNo) {
        // A blank number returns null without querying.
        if (StringUtils.isBlank(invoiceNo)) {
            return null;
        }
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo);
        // Without a code, the invoice number alone selects the row.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and(new QFilter("invoice_code", "=", invoiceCode));
        }
        return QueryServiceHelper.queryOne("rim_invoice", "id,serial_no", new QFilter[] {filter});
    }
}
