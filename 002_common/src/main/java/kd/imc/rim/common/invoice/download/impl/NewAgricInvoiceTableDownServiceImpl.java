/*
 * Downloads agricultural product invoices in table form as a specialization of
 * NewEtaxDownServiceImpl. It forces temp-table rows to status and data type "9" and sends
 * downloads to NewEtaxDeductService.downAgricInvoice. Small-scale taxpayers are turned away first.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 表格方式批量下载农产品发票
 */
public class NewAgricInvoiceTableDownServiceImpl extends NewEtaxDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceTableDownServiceImpl.class);

    @Override
    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
        //状态和数据类型固定为9
        super.insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "9", "9");
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        //小规模纳税人不支持下载
        String taxNo = bodyParam.getString("taxNo");
        // A small-scale taxpayer gets the SMALL_SCALE_TAXPAYER_DOWN error result without any
        // deduct service being created.
        if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DOWN);
        }
        // A new NewEtaxDeductService is built for the given orgId on every call, and its result is
        // returned unchanged.
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downAgricInvoice(bodyParam);
    }


}
