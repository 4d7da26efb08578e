/*
 * Runs batch select and cancel-select of invoices for one tax number through the bureau channel's
 * select service. Before login, small-scale taxpayers are stopped with a cached tip. After login,
 * the code decides the sync flag and handles a login failure. Unless the deductible mode is "2" or
 * "-2", it stops when the statistics status check returns true. It then splits the invoices by
 * their "isselect" value into a select batch and a cancel batch. The same configObj is changed and
 * reused for both service calls, and each result is passed to setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 抵扣查询-登录之后的批量勾选操作
 */
public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public DeductSelectLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    @Override
    public boolean beforeLoginDoOperation(String dkType, String taxNo, JSONObject configObj) {
        // Returns true after caching the small-scale-taxpayer tip for the invoice list. Other tax
        // numbers return false.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            JSONArray invoices = configObj.getJSONArray("invoices");
            setCacheTip(taxNo, invoices, ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
            return true;
        }
        return false;
    }

    /**
     * 登录之后的批量勾选处理
     *
     * @param dkType    勾选通道
     * @param taxNo     税号
     * @param configObj 参数
     * @param failMsg 登录失败信息
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj,
                                      String failMsg) {
        String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
        String rpaSelectSyn = configObj.getString("rpa_select_syn");
        JSONArray invoices = configObj.getJSONArray("invoices");
        if (StringUtils.isBlank(rpaSelectSyn)) {
            // When no sync flag was supplied, it is worked out from isSyncDown and written back
            // into configObj, so the select service sees it too.
            rpaSelectSyn = isSyncDown(taxNo) ? "1"
                    : "0";
            configObj.put("rpa_select_syn", rpaSelectSyn);
        }
        if (StringUtils.isNotEmpty(failMsg)) {
            // The login error code and message are put into configObj. If neither flag below is
            // "1", processing goes on and the select calls receive these error fields.
            configObj.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
            configObj.put("description", failMsg);
            if ("1".equals(rpaSelectSyn)
                    || "1".equals(notSelectLoginFail)) {
                JSONObject resultParam = ResultContant.createSuccessJSONObject();
                StringBuilder resultMessage = new StringBuilder();
                resultMessage.append(taxNo).append("：").append(failMsg)
                        .append(ViewUtil.LINE_SEPARATOR);
                resultParam.put("message", resultMessage.toString());
                // Every invoice counts as failed. For example, 3 invoices give successNum 0 and
                // failNum 3, with one message line for the tax number.
                resultParam.put("successNum", 0);
                resultParam.put("failNum", invoices.size());
                setOperationResult2Cache(resultParam);
                return;
            }
        }

        //deductibleMode不为2或-2时校验统计表状态
        String deductibleMode = configObj.getString("deductibleMode");
        // With deductible mode "2" or "-2" this check is skipped. Otherwise a true result caches a
        // locked-statistics tip and nothing is sent.
        if (!"2".equals(deductibleMode) && !"-2".equals(deductibleMode) && DeductionUtils.checkStatisticsStatus(taxNo, this.currentOrgId)) {
            setCacheTip(taxNo, invoices, ErrorType.STATISTICS_STATUS_LOCKED.getName());
            return;
        }
        DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        String queryType = configObj.getString("queryType");
        // Invoices whose "isselect" is neither "1" nor "0" go into neither list. If no invoice has
        // "1" or "0", the whole configObj is sent unchanged in one call.
        JSONArray isselect = invoices.stream().filter(f -> "1".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        JSONArray noselect = invoices.stream().filter(f -> "0".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        if (isselect.size() == 0 && noselect.size() == 0) {
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            setOperationResult2Cache(selectRtn);
            return;
        }

        if (isselect.size() > 0) {
            // For the select batch, query type "undeduction" maps to mode "4" and "deduction" maps
            // to "1". Any other query type keeps the mode already in configObj.
            if ("undeduction".equals(queryType)) {
                configObj.put("deductibleMode", "4");
            } else if ("deduction".equals(queryType)) {
                configObj.put("deductibleMode", "1");
            }
            configObj.put("invoices", isselect);
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            setOperationResult2Cache(selectRtn);
        }

        if (noselect.size() > 0) {
            // The cancel batch uses the negative modes "-4" and "-1" and marks cancelSelectType
            // "1". Because configObj is shared, this overwrites the invoices and mode set for the
            // select batch.
            configObj.put("cancelSelectType", "1");
            for (int i = 0; i < noselect.size(); i++) {
                if ("undeduction".equals(queryType)) {
                    configObj.put("deductibleMode", "-4");
                } else if ("deduction".equals(queryType)) {
                    configObj.put("deductibleMode", "-1");
                }
            }
            configObj.put("invoices", noselect);
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            // When both batches exist, two calls are made and both results go to
            // setOperationResult2Cache, select first, then cancel.
            setOperationResult2Cache(selectRtn);
        }
    }

}
