/*
 * Looks up invoice file rows and invoice entities by serial number or by stored file URL. The URL
 * methods let a caller see whether an OFD or PDF address is in use and by how many distinct serial
 * numbers. getInvoiceDynamicObject loads a row from any invoice entity, but only after confirming
 * a matching rim_invoice row exists.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FpzsViewInvoiceService {

    /**
     * When the OFD URL is empty the PDF URL is used, even if it is empty as well.
     */
    public boolean existInvoiceUrl(String ofdUrl, String pdfUrl){
        if (StringUtils.isNotEmpty(ofdUrl)) {
            return QueryServiceHelper.exists("rim_invoice_file", new QFilter[]{new QFilter("ofd_url", "=", ofdUrl)});
        }
        return QueryServiceHelper.exists("rim_invoice_file", new QFilter[]{new QFilter("pdf_url", "=", pdfUrl)});
    }

    // 统计引用该文件地址的不同发票流水号数量
    public int getInvoiceUrlCount(String ofdUrl, String pdfUrl) {
        Map<Object, DynamicObject> dynamicObjectMap = null;
        // The OFD URL takes priority; when both URLs are empty no query runs and the count is 0.
        if (StringUtils.isNotEmpty(ofdUrl)) {
            dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("rim_invoice_file", "id,serial_no", new QFilter[]{new QFilter("ofd_url", "=", ofdUrl)});
        } else if (StringUtils.isNotEmpty(pdfUrl)) {
            dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("rim_invoice_file", "id,serial_no", new QFilter[]{new QFilter("pdf_url", "=", pdfUrl)});
        }

        if (dynamicObjectMap != null && dynamicObjectMap.size() > 0) {
            // Serial numbers are collected into a set, so several file rows for one invoice count
            // once: three rows spread over two serial numbers give 2.
            Set<String> serialNos = dynamicObjectMap.values().stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());
            return serialNos.size();
        }

        return 0;
    }

    public DynamicObject getInvoiceDynamicObject(String entity, Object serialNo, String selectProperties) {
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        String mainFields = "invoice_type";
        // Only invoice_type is read, since this query just checks that the main invoice exists; if
        // it does not, null is returned without loading the requested entity.
        DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", mainFields, new QFilter[]{serialFilter});
        if (mainInvoice == null){
            return mainInvoice;
        }
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, new QFilter[]{serialFilter});
    }

}
