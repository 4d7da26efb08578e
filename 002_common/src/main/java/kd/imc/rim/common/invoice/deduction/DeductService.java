/*
 * Base class for one channel's connection to the tax platform. Subclasses must supply the period
 * query, the invoice query, statistic-table get/create/cancel/confirm, and gxInvoices. Most other
 * operations answer "0203" not-supported, or a dedicated ErrorType for agricultural and
 * invoice-head requests, unless overridden. The shared flows here are built only on the abstract
 * methods: login through a period query, period lookup with a cache fallback, history queries
 * assembled into queryInvoices or getStatisticTable requests, and statistic result queries that
 * re-read the table.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣通道服务：每个收票通道（税盘、证书、航信、新电子税局、乐企、百望）对接税局平台的方式不同，
 * 由子类实现各自的请求；这里放通道共用的流程和通道不支持时的统一答复。
 */
public abstract class DeductService {

    private static Log LOGGER = LogFactory.getLog(DeductService.class);

    /**
     * 发票入账-每批次默认最大数量
     */
    private static final int RECORDED_DEFAULT_SIZE = 500;

    /**
     * Nothing in this class assigns it; getTaxPeriod reads it to find the tax number.
     */
    protected Long orgId;

    /**
     * 发起操作的页面插件，需要打开登录页或回显属期时使用，可为空
     */
    protected AbstractFormPlugin plugin;

    /**
     * 发票入账每批次最大数量
     */
    public int maxSizeRecorded = RECORDED_DEFAULT_SIZE;

    public Long getOrgId() {
        return orgId;
    }

    /**
     * 当前通道不支持的操作统一返回该结果
     */
    protected JSONObject createNotSupportResult() {
        // Every unsupported operation shares this one code, so callers can tell "not supported"
        // apart from a failed call.
        return ResultContant.createJSONObject("0203",
                ResManager.loadKDString("当前收票通道不支持该操作", "DeductService_0", "imc-rim-common"));
    }

    /**
     * 登录税局
     */
    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return login(param);
    }

    /**
     * 登录税局，需要手工登录时打开登录页面，页面关闭回调为 "loginAfter"+operationKey
     */
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        JSONObject loginResult = login(taxNo);
        // A failed login is returned unchanged, and no page is opened.
        if (!ResultContant.isSuccess(loginResult)) {
            return loginResult;
        }
        JSONObject data = loginResult.getJSONObject("data");
        // Without a plugin the page cannot be shown, so the success result is returned as it is.
        // With one, the errcode is rewritten to NEED_LOGIN so callers stop and wait for the close
        // callback.
        if (plugin != null && needOpenLoginPage(data)) {
            // Added because showLoginPage reads taxNo from the same object.
            data.put("taxNo", taxNo);
            showLoginPage(data, plugin, "loginAfter" + operationKey);
            loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
            loginResult.put("description", ErrorType.NEED_LOGIN.getName());
        }
        return loginResult;
    }

    /**
     * 证书类通道没有交互登录，能取到当前属期即视为已连通税局
     */
    public JSONObject login(JSONObject param) {
        if (param == null || StringUtils.isBlank(param.getString("taxNo"))) {
            // A null param or a blank tax number fails before the channel is called.
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxNo = param.getString("taxNo");
        // A failed period query is returned as is. Only a null reply becomes a login failure.
        JSONObject result = queryTaxperiod(taxNo);
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL);
        }
        LOGGER.info("登录结果:{},{}", taxNo, result);
        return result;
    }

    /**
     * 平台返回了登录页面地址时，需要打开登录页面手工登录
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // A null data object means no page is needed.
        return data != null && StringUtils.isNotEmpty(data.getString("loginWebUrl"));
    }

    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdm_tax_login");
        showParameter.setCustomParam("taxNo", param.getString("taxNo"));
        showParameter.setCustomParam("loginWebUrls", param.getString("loginWebUrl"));
        showParameter.setCustomParam("longLinkName", param.getString("longLinkName"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        // Plugin must be non-null. The modal form calls back into the plugin with actionId when it
        // closes.
        plugin.getView().showForm(showParameter);
    }

    /**
     * 清除登录失败计数
     */
    public void clearLoginState(String taxNo) {
        // Removes only the cache entry under this key prefix for the tax number.
        CacheHelper.remove("e_down_login_" + taxNo);
    }

    /**
     * 查询当前组织税号的属期，并缓存供页面读取
     */
    public String getTaxPeriod() {
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            // Returns null when the org has no tax number, without querying the channel.
            return null;
        }
        return syncGetTaxperiod(taxNo);
    }

    /**
     * 同步获取当前属期(yyyyMM)，获取失败时取缓存的属期
     */
    public String syncGetTaxperiod(String taxNo) {
        JSONObject result = queryTaxperiod(taxNo);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String skssq = data == null ? null : data.getString("skssq");
            if (StringUtils.isNotEmpty(skssq)) {
                // The full value is cached, but only the part before the first ";" is returned.
                // For example, "A;B" caches "A;B" and returns "A".
                DeductionConstant.cacheSkssq(taxNo, skssq);
                return skssq.split(";")[0];
            }
        }
        LOGGER.info("同步获取属期失败:{},{}", taxNo, result);
        // When the query fails or has no period, the last cached value is used, split the same
        // way; null if nothing is cached.
        String skssq = DeductionConstant.getSkssq(taxNo);
        if (StringUtils.isNotEmpty(skssq)) {
            return skssq.split(";")[0];
        }
        return null;
    }

    public abstract JSONObject queryTaxperiod(String taxNo);

    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        return createNotSupportResult();
    }

    public abstract JSONObject queryInvoices(JSONObject bodyJson);

    public abstract JSONObject getStatisticTable(JSONObject bodyJson);

    public abstract JSONObject createStatisticTable(JSONObject bodyJson);

    public abstract JSONObject cancelStatisticTable(JSONObject bodyJson);

    public abstract JSONObject confirmStatisticTable(JSONObject paramJson);

    /**
     * 异步生成/撤销统计表的结果查询，同步通道生成时已返回统计表，这里重新查询统计表
     */
    public JSONObject queryStatisticTable(JSONObject paramJson) {
        JSONObject result = getStatisticTable(paramJson);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            // isFinish is set only when missing, so a value supplied by the channel is kept.
            if (data != null && data.get("isFinish") == null) {
                data.put("isFinish", Boolean.TRUE);
            }
        }
        return result;
    }

    /**
     * 异步确认统计表的结果查询，同步通道确认后已完成，这里重新查询统计表
     */
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        return queryStatisticTable(paramJson);
    }

    public abstract JSONObject gxInvoices(JSONObject bodyJson);

    /**
     * 异步勾选提交，不支持异步提交的通道直接同步勾选
     */
    public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
        // Channels without asynchronous submission make a synchronous call, so the caller gets the
        // full reply at once.
        return gxInvoices(paramJson);
    }

    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        return createNotSupportResult();
    }

    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        return queryHistoryStatistics(taxNo, taxPeriod, "");
    }

    /**
     * 查询历史属期(yyyy-MM)已勾选的发票
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("invoiceType", invoiceType);
        // taxPeriod must not be null. "yyyy-MM" becomes "yyyyMM", and only authenticate flags "1"
        // and "2" are requested.
        searchOpt.put("taxPeriod", taxPeriod.replace("-", ""));
        searchOpt.put("authenticateFlags", "1,2");
        bodyJson.put("searchOpt", searchOpt);
        return queryInvoices(bodyJson);
    }

    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        // synctype is ignored at this level.
        return queryHistoryStatistics(taxNo, taxPeriod, invoiceType);
    }

    /**
     * 查询历史属期的发票，需要时一并返回该属期的统计表
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        JSONObject tableResult = null;
        if (queryStatistics) {
            tableResult = queryHistoryStatisticsTable(taxNo, taxPeriod);
            if (!ResultContant.isSuccess(tableResult)) {
                // When statistics are requested, a failed table query is returned before any
                // invoice query is made.
                return tableResult;
            }
        }
        JSONObject invoiceResult = queryHistoryStatistics(taxNo, taxPeriod);
        if (tableResult != null && ResultContant.isSuccess(invoiceResult)) {
            JSONObject data = tableResult.getJSONObject("data");
            if (data != null) {
                // tjxx is preferred over tjInfoArr, and the chosen value is copied under both
                // names so either reader finds it.
                Object statistics = data.get("tjxx") != null ? data.get("tjxx") : data.get("tjInfoArr");
                invoiceResult.put("tjxx", statistics);
                invoiceResult.put("tjInfoArr", statistics);
                invoiceResult.put("tjInfo", data.get("tjInfo"));
            }
        }
        return invoiceResult;
    }

    /**
     * 查询历史属期(yyyy-MM)的统计表
     */
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // Same period format as the invoice history query: hyphens are removed.
        param.put("taxPeriod", taxPeriod.replace("-", ""));
        return getStatisticTable(param);
    }

    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject downFullInvoice(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject downInvoiceFile(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject recordedCommit(JSONObject paramJson) {
        return createNotSupportResult();
    }

    public JSONObject queryRecordedCommitResult(JSONObject param) {
        return createNotSupportResult();
    }

    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        return createNotSupportResult();
    }

    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        return createNotSupportResult();
    }

    public JSONObject applyDownAgricInvoice(JSONObject paramJson) {
        // Agricultural and invoice-head operations answer with their own error types, not "0203".
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    public JSONObject downAgricInvoice(JSONObject paramJson) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    public JSONObject getDownInvoiceHeadResult(JSONObject paramJson) {
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }

    public JSONObject downInvoiceHeadApply(JSONObject paramJson) {
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }

    public JSONObject discardTasks(JSONObject bodyJson) {
        return createNotSupportResult();
    }

    public JSONObject agricInvoiceHandle(JSONObject param) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    public JSONObject agricInvoiceHandleQuery(JSONObject paramJson) {
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    public JSONObject batchTaskHandleQuery(JSONObject paramJson) {
        return createNotSupportResult();
    }
}
