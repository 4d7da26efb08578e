/*
 * Queries the current tax period for a tax number. After the taxpayer check, it passes only taxNo
 * to the DeductService chosen by tax number and org, and converts the JSON reply to an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class DqtjcxService extends AbstractFpdkService {

    public DqtjcxService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);

        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject resultData = deductService.queryTaxperiod(taxNo);
        return RimApiHelper.convertApiResult(resultData);
    }
}
