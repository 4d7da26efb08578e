/*
 * Applies one tax-bureau invoice record, held as JSON, to a single rim_invoice header and to its
 * body row in the type-specific entity. The JSON is first normalised by DeductionUtils. The task
 * stops early when an update to flag "1" without an lqStatus would overwrite a stored "2" or "3".
 * Otherwise the task fills deduction fields, invoice status, the non-deductible flag, risk level
 * and source on the objects. It then saves header and body in one transaction together with a log
 * entry tagged with orgId and the PC_SHUIPAN collect type. call returns FALSE when it stops early
 * and TRUE after saving.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class UpdatePeriodInvoiceTask implements Callable<Boolean> {

    /**
     * 发票更新线程
     */
    private RequestContext ctx;

    /**
     * 待更新id
     */
    private Object mainId;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 待存发票
     */
    private JSONObject invoice;

    public UpdatePeriodInvoiceTask(RequestContext ctx, Object mainId, Long orgId, JSONObject invoice) {
        this.ctx = ctx;
        this.mainId = mainId;
        this.orgId = orgId;
        this.invoice = invoice;
    }


    /**
     * The JSON is changed in place: DeductionUtils edits it, and effectiveTaxAmount may be
     * replaced before the deduction fields are read from it.
     */
    @Override
    public Boolean call() throws Exception {

        // 处理税局状态字段
        DeductionUtils.setTaxDownCollectInfo(invoice);

        //查询发票
        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(mainId, EntityMetadataCache.getDataEntityType("rim_invoice"));

        //发票类型
        Long invoiceType = mainObject.getLong("invoice_type.id");

        //认证/抵扣标识
        String authenticateFlag = invoice.getString("authenticateFlag");
        //发票原状态
        String preAuthenticateFlag = mainObject.getString("authenticate_flag");
        //发票另起状态
        String lqStatus = invoice.getString("lqStatus");
        // Keeps an invoice that is already "2" or "3" from dropping back to "1" unless lqStatus is
        // present. Example: lqStatus empty, incoming "1", stored "2" returns FALSE and nothing is
        // saved or logged.
        if (StringUtils.isEmpty(lqStatus) && "1".equals(authenticateFlag) && ("2".equals(preAuthenticateFlag) || "3".equals(preAuthenticateFlag))) {
            //无另起状态且原状态为2或3时，不更新
            return Boolean.FALSE;
        }

        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType + "");

        mainObject.set("modifytime", new Date());

        //有效税额为0时，取税额填充
        BigDecimal effectiveTaxAmount = mainObject.getBigDecimal("effective_tax_amount");
        // When the stored effective tax amount is zero, the total tax amount is written into the
        // incoming JSON. This happens before the JSON is passed to setDeductionFieldValue below.
        // Example: effective 0, total 13.00 puts 13.00 into effectiveTaxAmount.
        if (BigDecimal.ZERO.compareTo(effectiveTaxAmount) == 0) {
            effectiveTaxAmount = mainObject.getBigDecimal("total_tax_amount");
            invoice.put("effectiveTaxAmount", effectiveTaxAmount);
        }

        // Covers the customs import payment book and the withholding types. For these, the status
        // is written on the header only, and the non-deductible flag is never forced.
        boolean isHgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);

        String invoiceStatus = invoice.getString("invoiceStatus");

        String serialNo = mainObject.getString("serial_no");
        List<String> serialNos = new ArrayList<>(8);
        serialNos.add(serialNo);
        //获取body对象，传了更新体字段
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

        // Only the first matching body row is used; when none is found, only the header is updated
        // and saved.
        DynamicObject[] dynamicObjects = InvoiceQueryService.loadAllBySerialNo(entity, TenantUtils.getTenantNo(), serialNos);
        DynamicObject bodyObject = null;
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            bodyObject = dynamicObjects[0];
            //费用项信息
            DeductionUtils.addInvoiceItems(invoiceType, bodyObject, invoice);
            //铁路电子客票处理业务类型
            DeductionUtils.addTrainEleBusinessType(invoiceType,bodyObject,invoice);
            bodyObject.set("modifytime", new Date());
            //填充body认证字段
            saveService.setDeductionFieldValue(invoiceType, bodyObject, invoice);
            // 非海关进口增值税专用缴款书填充发票状态
            if (!isHgjks && StringUtils.isNotEmpty(invoiceStatus)) {
                bodyObject.set("invoice_status", invoiceStatus);
                // Any status other than "0" or "7" marks the body non-deductible with "0". For
                // example, status "3" sets the deduction flag to "0".
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    //非正常非失控，需要填充不可抵扣标识
                    bodyObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                }
            }
        }
        //填充头认证字段
        saveService.setDeductionFieldValue(invoiceType, mainObject, invoice);

        // 填充发票状态
        if (StringUtils.isNotEmpty(invoiceStatus)) {
            mainObject.set("invoice_status", invoiceStatus);
            if (!isHgjks && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                //非海关缴款书且非正常非失控，需要填充不可抵扣标识
                mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                // The header also copies the forced flag into its ext info under
                // EXT_DEDUCTION_FLAG, which the body does not get.
                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
        }

        //填充风险等级和数据来源
        saveService.setSourceAndRiskLevel(invoice, mainObject);
        //填充发票头信息
        saveService.setMainInvoiceInfo(mainObject);

        try (TXHandle txHandle = TX.required()) {
            try {
                //保存
                SaveServiceHelper.save(new DynamicObject[]{mainObject});
                // The body is saved only when one was found earlier, inside the same transaction
                // as the header.
                if (bodyObject != null) {
                    SaveServiceHelper.save(new DynamicObject[]{bodyObject});
                }
                //记录日志
                JSONObject logInfo = new JSONObject();
                logInfo.put("authenticateFlag", authenticateFlag);
                logInfo.put("invoiceStatus", invoiceStatus);
                logInfo.put("traceId", ctx.getTraceId());
                InvoiceLog.insert("deduct_authenticate", mainObject.getString("serial_no"), logInfo.toJSONString(),
                        orgId, CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
            } catch (Throwable throwable) {
                // Rolls back both saves and the log insert when any step throws, then rethrows to
                // the caller of call.
                txHandle.markRollback();
                throw throwable;
            }
        }
        return Boolean.TRUE;
    }
}
