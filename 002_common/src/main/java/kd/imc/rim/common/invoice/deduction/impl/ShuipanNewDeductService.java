/*
 * Sends deduction requests through the MSG_SHUIPAN push channel while NewEtaxDeductService still
 * builds them. allEPostAppJson is the send step overridden here: it adds taxNo and a fresh reqid,
 * marks the body as encrypted, and retries on COLLECT_ERRCODE. login does not sign in to any
 * account and counts a non-null queryTaxperiod answer as logged in. Selection and full download
 * are forced onto synchronous paths: gxInvoicesAsyn goes to gxInvoices, which strips asyncFlag
 * before calling the parent, and downFullInvoice goes to downFullInvoiceSync.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.UUID;

/**
 * 税盘通道：请求与新电子税局相同(按 request_path 推送)，经发票云的税盘推送通道(fpdk_type=1)送到税盘客户端；
 * 税盘不需要登录税局账号，勾选、下载都同步返回
 */
public class ShuipanNewDeductService extends NewEtaxDeductService {

    private static Log LOGGER = LogFactory.getLog(ShuipanNewDeductService.class);

    public ShuipanNewDeductService(Long orgId) {
        super(orgId);
    }

    /**
     * 税盘推送：密文请求，失败时按采集错误码重试
     */
    @Override
    public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        // The flag is written into the caller's own bodyJson, so it stays on that object after
        // this method returns.
        bodyJson.put("body_encrypt", "1");
        // The defaults of 3 attempts and a 3000 pause are passed along with the config keys that
        // may override them.
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        // The lambda runs again on each retry, but params is built once, so every attempt sends
        // the same reqid.
        JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(AwsFpyConstant.MSG_SHUIPAN,
                orgId, bodyJson, params, taxNo, true), COLLECT_ERRCODE, retryTime, sleepTime);
        LOGGER.info("税盘请求{}返回:{}-{}", bodyJson.getString("request_path"), taxNo, resultJson);
        return resultJson;
    }

    /**
     * 税盘无需登录税局账号，能取到当前属期即可用
     */
    @Override
    public JSONObject login(JSONObject param) {
        if (param == null || StringUtils.isBlank(param.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject result = queryTaxperiod(param.getString("taxNo"));
        // Only a null answer becomes ALl_E_LOGIN_FAIL; any non-null answer, including an error
        // reply, is returned unchanged.
        return result == null ? ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL) : result;
    }

    /**
     * 税盘勾选同步返回结果，不走异步提交
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        if (bodyJson != null) {
            // A null body is passed to the parent unchanged.
            bodyJson.remove("asyncFlag");
        }
        return super.gxInvoices(bodyJson);
    }

    @Override
    public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
        // Both entry points end in the same synchronous call, so callers of either one get the
        // final result directly.
        return gxInvoices(paramJson);
    }

    /**
     * 按开票日期分页同步下载进销项发票
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        return downFullInvoiceSync(paramJson);
    }
}
