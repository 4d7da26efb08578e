/*
 * Forwards the tax-login request unchanged to the deduction message service created for the
 * tax-login message type, and returns that service's result as it is.
 */
package kd.imc.rim.formplugin.message.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

/**
 * 接口,税局免登录：按税号登录税局抵扣平台，由抵扣报文的登录服务处理
 */
public class TaxLoginOpenService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        return AbstractFpdkService.newInstance(AbstractFpdkService.MSG_TAX_LOGIN).doBusiness(reqObject);
    }
}
