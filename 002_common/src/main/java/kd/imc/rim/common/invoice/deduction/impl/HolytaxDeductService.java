/*
 * Implements DeductService over the invoice-cloud certificate interface. Each operation checks the
 * tax number, sends the caller's JSON body largely unchanged through post under a fixed message
 * type, and returns the reply as it comes. post adds the test flag and request id, and turns a
 * missing reply into error code 0202. Invoice queries page through results until the reported
 * total is reached, and statistic-table operations reply at once with a batch number when
 * asynchronous. Successful replies carrying a tax period refresh the per-tax-number cache. Bodies
 * are changed in place, so callers see the added keys.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 航信托管(证书版)通道：经发票云证书版接口(fpdk_* 证书消息)访问税局，勾选、统计同步返回结果
 */
public class HolytaxDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(HolytaxDeductService.class);

    /**
     * Used when the holytax_query_pagesize setting is absent or not positive.
     */
    private static final int DEFAULT_PAGE_SIZE = 500;

    public HolytaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 证书版接口请求
     */
    private JSONObject post(String msgType, JSONObject body) {
        // Both helpers work on the caller's body, so the flag and request id are set on that
        // object before it is sent.
        DeductionConstant.setUnittestFlag(body);
        body.put("requestId", DeductionConstant.getRequestId(body));
        AwsFpyService service = AwsFpyService.newInstance();
        // The orgId given to the constructor is passed along with every call.
        JSONObject resultJson = service.postAppJson(msgType, orgId, body);
        LOGGER.info("证书版接口{}返回:{}-{}", msgType, body.getString("taxNo"), resultJson);
        // A null reply is the only case turned into an error here; any other reply, failed or not,
        // is returned unchanged.
        if (resultJson == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("调用税局接口失败", "HolytaxDeductService_0", "imc-rim-common"));
        }
        return resultJson;
    }

    /**
     * Returns null when the body is usable, otherwise the error result; every caller must test for
     * null before going on.
     */
    private JSONObject checkTaxNo(JSONObject bodyJson) {
        if (bodyJson == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        if (StringUtils.isBlank(bodyJson.getString("taxNo"))) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        return null;
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD, body);
        cacheTaxperiod(taxNo, resultJson);
        return resultJson;
    }

    /**
     * Caches skssq only from a successful reply with a non-empty period; failures leave the cache
     * as it was.
     */
    private void cacheTaxperiod(String taxNo, JSONObject resultJson) {
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            if (data != null && StringUtils.isNotEmpty(data.getString("skssq"))) {
                DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
            }
        }
    }

    /**
     * 查询发票：synctype 06 增量下载(分批返回，continueFlag 为 Y 时还有数据)，07 增量回执，
     * 其他按 searchOpt 条件分页查询全部结果
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        JSONObject checkResult = checkTaxNo(bodyJson);
        if (checkResult != null) {
            return checkResult;
        }
        String synctype = bodyJson.getString("synctype");
        // Sync types 06 and 07 go through in a single call, with no searchOpt check and no paging
        // here.
        if ("06".equals(synctype) || "07".equals(synctype)) {
            return post(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, bodyJson);
        }
        if (bodyJson.getJSONObject("searchOpt") == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String asyncFlag = bodyJson.getString("asyncFlag");
        // asyncFlag 1 only returns a batch number; the query itself is not sent.
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), asyncFlag,
                    UUID.getBatchNoByTaxNo(bodyJson.getString("taxNo")));
        }
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_PAGE_SIZE, "holytax_query_pagesize");
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        // pageSize and pageNo are written into the caller's body, which is resent on every round.
        bodyJson.put("pageSize", pageSize);
        JSONArray invoices = new JSONArray();
        JSONObject resultJson;
        int pageNo = 1;
        while (true) {
            bodyJson.put("pageNo", pageNo);
            // Each page gets a new requestId in the body before post applies its own request-id
            // step.
            bodyJson.put("requestId", UUID.randomUUID());
            resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, bodyJson);
            // A failed page ends the loop, and the failed reply is returned with its data replaced
            // by the invoices from earlier pages.
            if (!ResultContant.isSuccess(resultJson)) {
                break;
            }
            JSONArray data = resultJson.getJSONArray("data");
            if (!CollectionUtils.isEmpty(data)) {
                invoices.addAll(data);
            }
            // A missing totalElement reads as 0, which ends the loop after the first page.
            int totalElement = resultJson.getIntValue("totalElement");
            // Stops on an empty page or once the collected count reaches the total: a total of
            // 1200 at 500 per page takes pages 1, 2 and 3, ending at 500, 1000 and 1200.
            if (CollectionUtils.isEmpty(data) || invoices.size() >= totalElement) {
                break;
            }
            pageNo++;
        }
        // The returned object is the last page's reply, so its other fields come from that page
        // while data holds every page.
        resultJson.put("data", invoices);
        return resultJson;
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        JSONObject checkResult = checkTaxNo(bodyJson);
        if (checkResult != null) {
            return checkResult;
        }
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE, bodyJson);
        cacheTaxperiod(bodyJson.getString("taxNo"), resultJson);
        return resultJson;
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        JSONObject checkResult = checkTaxNo(bodyJson);
        if (checkResult != null) {
            return checkResult;
        }
        String taxNo = bodyJson.getString("taxNo");
        // The batch number is made before the async check, so the same kind of value comes back
        // whether the call is deferred or sent now.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        if ("1".equals(bodyJson.getString("asyncFlag"))) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), "1", batchNo);
        }
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, bodyJson);
        cacheTaxperiod(taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, bodyJson.getString("asyncFlag"), batchNo);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        JSONObject checkResult = checkTaxNo(bodyJson);
        if (checkResult != null) {
            return checkResult;
        }
        String batchNo = UUID.getBatchNoByTaxNo(bodyJson.getString("taxNo"));
        if ("1".equals(bodyJson.getString("asyncFlag"))) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), "1", batchNo);
        }
        // Unlike create and confirm, cancel leaves the cached tax period untouched.
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, bodyJson);
        return DeductionUtils.setBatchNo2Result(resultJson, bodyJson.getString("asyncFlag"), batchNo);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        JSONObject checkResult = checkTaxNo(paramJson);
        if (checkResult != null) {
            return checkResult;
        }
        String taxNo = paramJson.getString("taxNo");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        if ("1".equals(paramJson.getString("asyncFlag"))) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), "1", batchNo);
        }
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, paramJson);
        cacheTaxperiod(taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, paramJson.getString("asyncFlag"), batchNo);
    }

    /**
     * 勾选发票，税局逐张返回 success/fail
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        JSONObject checkResult = checkTaxNo(bodyJson);
        if (checkResult != null) {
            return checkResult;
        }
        if (CollectionUtils.isEmpty(bodyJson.getJSONArray("invoices"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR);
        }
        if ("2".equals(bodyJson.getString("billType"))) {
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }
        Pair<String, String> purposePair = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        // Both values replace anything the caller put under these keys.
        bodyJson.put("authenticateFlag", purposePair.getLeft());
        bodyJson.put("deductionPurpose", purposePair.getRight());
        JSONObject resultJson = post(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES, bodyJson);
        // The tax period is refreshed from the reply for every purpose except 3.
        if (!"3".equals(purposePair.getRight())) {
            cacheTaxperiod(bodyJson.getString("taxNo"), resultJson);
        }
        return resultJson;
    }

    /**
     * 申请下载进销项发票：fplxs 发票类型，sjlxs 数据类型(1进项2销项)，kprqq/kprqz 开票日期起止
     */
    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        JSONObject checkResult = checkTaxNo(paramJson);
        if (checkResult != null) {
            return checkResult;
        }
        // Only the tax number is checked; type, data kind and date fields go through as sent.
        return post(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, paramJson);
    }

    /**
     * 按申请的任务号(batchNo)分页取下载结果
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        JSONObject checkResult = checkTaxNo(paramJson);
        if (checkResult != null) {
            return checkResult;
        }
        if (StringUtils.isBlank(paramJson.getString("batchNo"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("批次号不能为空", "HolytaxDeductService_1", "imc-rim-common"));
        }
        // The task number is sent under rwh, and batchNo stays in the body as well.
        paramJson.put("rwh", paramJson.getString("batchNo"));
        return post(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, paramJson);
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        JSONObject checkResult = checkTaxNo(paramJson);
        if (checkResult != null) {
            return checkResult;
        }
        // Like the confirm below, this passes the body through with only the tax-number check.
        return post(AwsFpyConstant.MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY, paramJson);
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        JSONObject checkResult = checkTaxNo(paramJson);
        if (checkResult != null) {
            return checkResult;
        }
        return post(AwsFpyConstant.MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC, paramJson);
    }
}
