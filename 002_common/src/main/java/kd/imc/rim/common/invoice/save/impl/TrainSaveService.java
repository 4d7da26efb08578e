/*
 * Copies a train ticket from its JSON form onto an invoice DynamicObject. The train number serves
 * as the invoice code, and the printed sequence number serves as the invoice number, falling back
 * to sequenceNo. getInvoiceDynamicObject, getLockKey and getBillNo pick the sequence number in the
 * same way. The record is matched on tenant, train number, sequence number and travel date, so any
 * change to how these are derived must be made in every place that uses them.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.TenantUtils;

public class TrainSaveService extends InvoiceSaveService {
    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        // The invoice date is set directly here, with no helper.
        dynamicObject.set("invoice_date",invoiceJson.getDate("invoiceDate"));
        //乘车日期优先取travelDate，为空时取invoiceDate
        Date travelDate = invoiceJson.getDate("travelDate");
        if(travelDate==null){
            travelDate = invoiceJson.getDate("invoiceDate");
        }
        dynamicObject.set("travel_date",travelDate);
        dynamicObject.set("passenger_name",invoiceJson.getString("passengerName"));

        //优先取customerIdentityNum，为空时取customerIdNo
        String customerIdNo = invoiceJson.getString("customerIdNo");
        String customerIdentityNum = invoiceJson.getString("customerIdentityNum");
        // Both "" and null count as empty, so either one falls back to customerIdNo.
        String idNum = StringUtils.isEmpty( customerIdentityNum) ? customerIdNo : customerIdentityNum;
        dynamicObject.set("customer_id_no",idNum );

        //优先取seatGrade，为空时取seat
        String seatGrade = invoiceJson.getString("seatGrade");
        String seat = invoiceJson.getString("seat");
        String seat_grade = StringUtils.isEmpty(seatGrade) ? seat : seatGrade;
        dynamicObject.set("seat_grade",seat_grade);

        //优先取printingSequenceNo，为空时取sequenceNo
        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        // Despite the variable name, this value is stored as sequence_no. setMainFieldValue writes
        // the same choice as invoice_no.
        String invoiceNo = StringUtils.isEmpty(printingSequenceNo) ? sequenceNo : printingSequenceNo;
        dynamicObject.set("sequence_no",invoiceNo);

        dynamicObject.set("station_get_off",invoiceJson.getString("stationGetOff"));
        dynamicObject.set("station_get_on",invoiceJson.getString("stationGetOn"));
        dynamicObject.set("tax_rate",invoiceJson.getBigDecimal("taxRate"));
        dynamicObject.set("total_amount",invoiceJson.getBigDecimal("totalAmount"));
        dynamicObject.set("total_tax_amount",invoiceJson.getBigDecimal("totalTaxAmount"));
        dynamicObject.set("train_num",invoiceJson.getString("trainNum"));
        dynamicObject.set("train_time",invoiceJson.getString("trainTime"));

        //业务类型：售转为1，退转为2
        dynamicObject.set("business_type",invoiceJson.getString("businessType"));
        if("\u552e".equals(invoiceJson.getString("businessType"))){
            dynamicObject.set("business_type","1");
        }
        if("\u9000".equals(invoiceJson.getString("businessType"))){
            dynamicObject.set("business_type","2");
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject){
        super.setMainFieldValue(invoiceJson,dynamicObject);

        // The train number is stored as invoice_code, and the sequence number as invoice_no.
        dynamicObject.set("invoice_code",invoiceJson.getString("trainNum"));

        dynamicObject.set("invoice_no",getJSONValue(invoiceJson, String.class, "printingSequenceNo", "sequenceNo"));

        // invoice_amount is the total minus tax. For example, 100.00 and 8.26 give 91.74. With no
        // tax the total is used as is, and a tax value needs totalAmount to be present.
        BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
        BigDecimal totalTaxAmount = invoiceJson.getBigDecimal("totalTaxAmount");
        //税额为空时直接取总金额
        dynamicObject.set("invoice_amount",totalTaxAmount==null? totalAmount : totalAmount.subtract(totalTaxAmount));
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // The entity is resolved from the inherited invoiceType.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();


        //优先取printingSequenceNo，为空时取sequenceNo
        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        String invoiceNo = StringUtils.isEmpty(printingSequenceNo) ? sequenceNo : printingSequenceNo;

        QFilter q1 = new QFilter("tenant_no", "=", tenantNo);
        // All four filters must match. The travel date uses the same fallback as
        // setInvoiceFieldValue, so a ticket saved earlier is found again.
        QFilter q2 = new QFilter("train_num", "=", invoiceJson.getString("trainNum"));
        QFilter q3 = new QFilter("sequence_no", "=", invoiceNo);
        //乘车日期优先取travelDate，为空时取invoiceDate
        Date travelDate = invoiceJson.getDate("travelDate");
        if(travelDate==null){
            travelDate = invoiceJson.getDate("invoiceDate");
        }
        QFilter q4 = new QFilter("travel_date", "=", travelDate);
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId,
                "id", new QFilter[]{q1, q2, q3, q4});
        DynamicObject invoiceDynamicObject = null;
        // A new record gets the tenant and a serial number; an existing one is loaded by id for
        // overwrite.
        if (null == idObject) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    @Override
    public String getLockKey(JSONObject invoiceJson) {
        // The key joins invoiceType, the train number and the sequence number. For example, a
        // train number G123 gives invoiceType + "G123" + the sequence number. Tickets with the
        // same train and sequence share a lock.
        return invoiceType + invoiceJson.getString("trainNum")
                + getJSONValue(invoiceJson, String.class, "printingSequenceNo", "sequenceNo");
    }

    @Override
    public String getBillNo(JSONObject invoiceJson) {
        //优先取printingSequenceNo，为空时取sequenceNo
        String printingSequenceNo = invoiceJson.getString("printingSequenceNo");
        String sequenceNo = invoiceJson.getString("sequenceNo");
        // This matches the sequence-number choice used for sequence_no and for the record lookup.
        return StringUtils.isEmpty(printingSequenceNo)? sequenceNo : printingSequenceNo;
    }

}
