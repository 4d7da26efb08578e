/*
 * Replaces the remote apply step of the parent service with a result built locally by
 * convertApplyResult, and narrows which invoice types can be downloaded. A task number is derived
 * from the tax number, and the converted result goes through the inherited dealResult before it is
 * returned.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.UUID;

/**
 * 进销项申请
 */
public class ShuipanNewInputOutInvoiceApplyServiceImpl extends NewEtaxInputOutInvoiceApplyServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(ShuipanNewInputOutInvoiceApplyServiceImpl.class);
    /**
     * 进销项下载
     */
    @Override
    public JSONObject applyInputOutDownInvoiceNew(DynamicObject initDynamicObject, Long orgId, String taxNo, JSONObject params) {

        // The params keys logId, invoiceType, dataType, startTime and endTime become the
        // positional arguments of applyInputOutDownInvoice.
        return applyInputOutDownInvoice(params.getLong("logId"), initDynamicObject, params.getString("invoiceType"),
                params.getString("dataType"), orgId, taxNo, params.getDate("startTime"), params.getDate("endTime"));

    }

    /**
     * 进销项发票申请下载
     */
    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        // The task number is generated from the tax number and used as the batch number of the
        // converted result.
        String rwh = UUID.getBatchNoByTaxNo(taxNo);

        JSONObject resultJson = convertApplyResult(rwh, dataType, invoiceType, begin, end);

        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo);
        return resultJson;
    }
    @Override
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // The HGJKS type and the four electronic air, train, motor and used-car types are always
        // rejected; every other type is decided by the parent check.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            return false;
        }

        //不处理
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
            return false;
        }
        return super.checkDownCustom(inout, invoiceType, taxNo);
    }
}
