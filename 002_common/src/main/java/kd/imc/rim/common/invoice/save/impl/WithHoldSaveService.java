/*
 * Saves withholding tax receipts by mapping their JSON onto an invoice DynamicObject and deciding
 * whether to create a new record or update a stored one. getInvoiceDynamicObject looks for an
 * existing row with the same tenant, invoice number, withholding party tax number and calendar
 * day. It loads that row in full when found, and otherwise creates a new numbered one.
 * setInvoiceFieldValue and setMainFieldValue then fill the object, accepting either the general
 * invoice keys or the withholding-specific keys for party name, tax number, tax and amount.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 
 * @Description : 代扣票数据保存
 */
public class WithHoldSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject invoice) {

        super.setInvoiceFieldValue(invoiceJson, invoice);
        invoice.set("invoice_no", invoiceJson.getString("invoiceNo")); // 发票号码
        invoice.set("buyer_name", invoiceJson.getString("buyerName")); // 购方名称
        invoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo")); // 购方税号
        // getJsonValue is given the general seller key and the withholding agent key, in that
        // order, for saler_name.
        invoice.set("saler_name", CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"salerName", "withholdingAgentName"})); // 开票方名称
        invoice.set("saler_tax_no", CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"salerTaxNo", "withholdingAgentIDNum"})); // 开票方税号
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), invoice);
        // The string form is tested, so a missing or empty totalTaxAmount falls back to taxAmount.
        if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
            invoice.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));// 合计税额
        } else {
            invoice.set("total_tax_amount", invoiceJson.getBigDecimal("taxAmount"));// 合计税额
        }
        // The same fallback applies to the amount: invoiceMoney is read only when invoiceAmount is
        // missing or empty.
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            invoice.set("invoice_amount", this.getObject(invoiceJson, "invoiceAmount", BigDecimal.class));// 发票金额
        } else {
            invoice.set("invoice_amount", this.getObject(invoiceJson, "invoiceMoney", BigDecimal.class));// 发票金额
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject invoice) {

        super.setMainFieldValue(invoiceJson, invoice);
        // invoice_code is filled from the same key pair that supplies saler_tax_no.
        invoice.set("invoice_code", CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"salerTaxNo", "withholdingAgentIDNum"})); // 开票方税号
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {

        DynamicObject invoice = null;
        // invoiceType is inherited state, and it selects which entity is queried and created.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter qFtenantNo = new QFilter("tenant_no", "=", tenantNo);
        String invoiceNo = invoiceJson.getString("invoiceNo");// 发票号码
        String salerTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"salerTaxNo", "withholdingAgentIDNum"}); // 销售方税号
        // Invoice number and withholding party tax number are matched together, so the same number
        // issued by different parties stays distinct.
        QFilter qFinvoiceNo = new QFilter("invoice_no", "=", invoiceNo).and("saler_tax_no", "=", salerTaxNo);
        Date invoiceDate = invoiceJson.getDate("invoiceDate");
        QFilter qFdate = null;
        if (invoiceDate != null) {
            // Truncating and adding one day builds a whole-day range: a time of 14:30 becomes
            // midnight, and the upper bound is the next midnight, exclusive.
            invoiceDate = DateUtils.trunc(invoiceDate);// 去掉时间
            qFdate = new QFilter("invoice_date", ">=", invoiceDate);
            qFdate.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
        }

        // Only id is queried; a match is then loaded in full through loadSingle so it can be
        // updated.
        DynamicObject oldInvoice = QueryServiceHelper.queryOne(entity, "id", new QFilter[] {qFtenantNo, qFinvoiceNo, qFdate});
        if (null == oldInvoice) {
            // A new record gets the current tenant and a serial number from the inherited
            // setSerialNo before it is returned for filling.
            invoice = BusinessDataServiceHelper.newDynamicObject(entity);
            invoice.set("tenant_no", tenantNo);
            this.setSerialNo(invoiceJson, invoice);// 设置编号
        } else {
            invoice = BusinessDataServiceHelper.loadSingle(oldInvoice.get("id"), entity);
        }
        return invoice;
    }

}
