/*
 * Handles a request to change the tax period. It validates the request fields first, then picks a
 * DeductService for the tax number and org, passes the whole request to its changeTaxperiod call
 * and converts the returned JSON to an ApiResult. Validation throws MsgException with the
 * PARAM_ERROR code, so a bad request never reaches the DeductService lookup.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class ChangeTaxperiodService extends AbstractFpdkService {

    public ChangeTaxperiodService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        // 校验传入参数
        checkParam(reqObject);
        // taxNo is read again here because checkParam only validates. By this point it has already
        // been passed through checkSmallScaleTaxpayer.
        String taxNo = reqObject.getString("taxNo");

        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject resultData = deductService.changeTaxperiod(reqObject);
        return RimApiHelper.convertApiResult(resultData);
    }

    /**
     * 校验传入参数
     */
    private void checkParam(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        // The taxpayer check runs before any field check, so its outcome comes before an
        // empty-period error.
        checkSmallScaleTaxpayer(taxNo);
        String taxPeriodStr = reqObject.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("变更后的属期不允许为空", "ChangeTaxperiodService_7", "imc-rim-formplugin", new Object[0]));
        }
        // A period that is present but does not match yyyyMM is rejected. The error message echoes
        // the rejected value and the expected pattern.
        if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "ChangeTaxperiodService_6", "imc-rim-formplugin", new Object[0]), taxPeriodStr, "yyyyMM"));
        }
        String status = reqObject.getString("status");
        String dkType = DeductionConstant.getDkType(taxNo);
        // status is required, and limited to "1" or "2", only when the tax number's dkType is "4".
        // For any other dkType, status is not checked and is forwarded as it is.
        if ("4".equals(dkType)) {
            if (StringUtils.isEmpty(status)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("status不允许为空", "ChangeTaxperiodService_8", "imc-rim-formplugin", new Object[0]));
            }
            checkValue(status, "status", new String[]{"1", "2"});
        }
    }

}
