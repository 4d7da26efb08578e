/*
 * Downloads invoice headers for dkType 3 by paging AisinoInOutInvoiceDownServiceImpl.query over
 * invoice dates from a start date up to now. Each page is recorded with insertHeaderSyncLog under
 * SYNC_TYPE_TAXPERIOD. A failed page stops the loop and its result is returned, and an exception
 * becomes a FAIL result.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 航信(爱信诺)表头下载：下载从初始化开始日期(最多上月初)到今天开具的进项发票表头
 */
public class AisinoHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(AisinoHeaderInvoiceDownServiceImpl.class);

    private static final int PAGE_SIZE = 500;

    public AisinoHeaderInvoiceDownServiceImpl() {
        this.dkType = "3";
    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // A null or zero org falls back to the org of the request context.
        if (orgId == null || orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        Date end = new Date();
        // The window starts on day one of the previous month. A start date later than that
        // replaces it, and an earlier one is ignored.
        Date begin = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(end, -1));
        if (startDate != null && startDate.after(begin)) {
            begin = startDate;
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            int pageNo = 1;
            int downNum = 0;
            while (true) {
                Map<String, Object> postMap = new LinkedHashMap<>(8);
                postMap.put("nsrsbh", taxNo);
                postMap.put("fplx", "");
                postMap.put("sjlx", "1");
                postMap.put("kprqq", DateUtils.format(begin));
                postMap.put("kprqz", DateUtils.format(end));
                postMap.put("yh", pageNo);
                postMap.put("mysl", PAGE_SIZE);
                resultJson = AisinoInOutInvoiceDownServiceImpl.query(orgId, taxNo, postMap);
                if (!ResultContant.isSuccess(resultJson)) {
                    return resultJson;
                }
                int size = resultJson.getJSONArray("data").size();
                // A sync log is written for every page, including an empty one; it gets the
                // original startDate, which may be null, while begin and end hold the clamped
                // window.
                insertHeaderSyncLog(orgId, taxNo, startDate, getDownBatchNo(), SYNC_TYPE_TAXPERIOD, resultJson, begin, end);
                downNum += size;
                // The loop stops on an empty page or when the running count reaches totalElement;
                // with totalElement 1200 and 500 per page, it ends after page 3 (500+500+200).
                if (size == 0 || downNum >= resultJson.getIntValue("totalElement")) {
                    break;
                }
                pageNo++;
            }
        } catch (Exception e) {
            LOGGER.error("航信表头下载失败:" + taxNo, e);
            // Only an exception replaces the last page's success result; otherwise that result is
            // returned as is.
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("表头下载失败", "AisinoHeaderInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return resultJson;
    }
}
