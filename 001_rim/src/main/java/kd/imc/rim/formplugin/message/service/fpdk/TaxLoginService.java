/*
 * Logs in to the tax side through the deduction service chosen for the tax number and
 * organisation. The login result is converted into the API result and passed with a tax-login
 * action name.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文免登录：用税号对应的抵扣通道登录税局，返回登录结果
 */
public class TaxLoginService extends AbstractFpdkService {

    public TaxLoginService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject result = deductService.login(taxNo);
        return RimApiHelper.convertApiResult(result, ResManager.loadKDString("税局登录", "TaxLoginService_0", "imc-rim-formplugin", new Object[0]));
    }
}
