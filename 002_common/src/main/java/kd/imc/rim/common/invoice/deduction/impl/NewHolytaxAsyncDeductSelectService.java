/*
 * Runs one asynchronous selection for an org by overriding the parent's doSelect to call
 * NewEtaxDeductService.gxInvoices. A request whose taxNo belongs to a small-scale taxpayer gets
 * the SMALL_SCALE_TAXPAYER_DEDUCT error result instead.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.TenantUtils;

public class NewHolytaxAsyncDeductSelectService extends HolytaxAsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(NewHolytaxAsyncDeductSelectService.class);

    public NewHolytaxAsyncDeductSelectService() {
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // The taxpayer check comes first, so in that case no deduct service is built and nothing
        // is sent.
        if(TenantUtils.isSmallScaleTaxpayer(param.getString("taxNo"))){
            return ResultContant.createJSONObject(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT);
        }
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.gxInvoices(param);
    }
}
