/*
 * Downloads input or output invoices for one download log, page by page, through a deduct service
 * created for the organisation, and records progress and outcome on that log. invoiceDown builds
 * one request object whose nested searchOpt holds the filters and page number, takes a distributed
 * lock keyed by the log id, fetches page 1 and derives the page count from its totalElement. Pages
 * 2 onward are fetched by downSurplusInvoice, which rewrites pageNo in that same searchOpt object,
 * so the request must be built before it is called. applyInputTable is overridden to queue a
 * tax-period apply task for deductible input downloads from scheduled or same-period syncs.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

public class ShuipanNewInOutInvoiceDownServiceImpl extends NewEtaxInOutInvoiceDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(ShuipanNewInOutInvoiceDownServiceImpl.class);

    public ShuipanNewInOutInvoiceDownServiceImpl(boolean login) {
        super(login);
        // dkType is the inherited field that invoiceDown passes to checkOffFlag together with the
        // tax number.
        dkType="1";
    }


    /**
     * 下载进销项发票
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", taxNo, downLog.get("batch_no"));
        //发票类型
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        // An orgId of 0 falls back to the organisation of the current request context.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        //检测下载关闭标识
        boolean flag = checkOffFlag(dkType, taxNo);
        // When downloading is switched off for this tax number, the NEED_LOGIN code is returned
        // before any lock is taken or request sent.
        if (flag) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }

        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        String inout = downLog.getString("inout");
        String syncType = downLog.getString("sync_type");

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);

        JSONObject searchOpt = new JSONObject();
        // The invoice type id on the log is mapped to the remote type string, and the log's inout
        // value is sent unchanged as dataType.
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("dataType",inout);
        searchOpt.put("invoiceCode", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceStatus", "");
        // 开票日期
        String startTime = DateUtils.format(startDate);
        String endTime = DateUtils.format(endDate);
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        //每页条数
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
        // 请求页
        searchOpt.put("pageNo", 1);
        searchOpt.put("pageSize", pageSize);
        param.put("searchOpt", searchOpt);

        // Keying the lock on the log id lets only one caller download a given batch at a time; a
        // caller that cannot get it receives a FAIL result.
        String key = getLockKey(downLog.get("id"));
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        // The status from before this run is kept so the exception path can pass it to
        // saveFailByException.
        String preGovStatus = downLog.getString("gov_status");
        try (DLock lock = LockUtils.createDLockByMd5(key, "ShuipanNewInOutInvoiceDownServiceImpl.lock")) {
            if (lock.tryLock()) {
                try {
                    resultJson = downLoadInvoices(param,orgId);
                    if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                        downLog.set("total_num", 0);
                        //总页数
                        int totalElement = resultJson.getIntValue("totalElement");
                        // Ceiling division: totalElement 1001 with pageSize 500 gives 2 remainder
                        // 1, so 3 pages; 1000 gives exactly 2; 0 gives 0.
                        int totalPages = totalElement % pageSize == 0 ? totalElement / pageSize : totalElement / pageSize + 1;
                        LOGGER.info("totalElement:{},totalPages:{},pageSize:{}", totalElement, totalPages, pageSize);
                        //下载详情完成
                        downLog.set("gov_status", "8");
                        downLog.set("download_errcode", "3");
                        // Only input downloads (inout "1") of a type that allows deduction can
                        // trigger the apply and deduction steps.
                        boolean isCanDeduction = "1".equals(inout) && InputInvoiceTypeEnum.canDeduction(invoiceType);
                        if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                            //当发票有数据的时候才发送
                            applyInputTable(requestContext, orgId, taxNo, startDate, endDate, isCanDeduction, syncType);
                            addExtInfoAndSave(downLog, resultJson, inout);
                            boolean downSurplusInvoice = downSurplusInvoice(downLog, param, totalPages, orgId,inout);
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                            //完成下载发票
                            if (downSurplusInvoice) {
                                setDescription(downLog, (String) null);
                                downLog.set("apply_step", 1);
                            } else {
                                downLog.set("gov_status", "6");
                            }
                        } else {
                            // With no data on page 1, applyInputTable and the extra-page download
                            // are skipped, but applyTaxperiod still runs.
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                            setDescription(downLog, (String) null);
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                        }
                        // The log is saved here only on the success path; an unsuccessful response
                        // is recorded by saveFailStatus instead.
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    } else {
                        saveFailStatus(downLog, resultJson);
                    }
                } catch (Exception e) {
                    LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                    // Any exception in the download steps is logged with the batch number and
                    // turned into the returned result by saveFailByException.
                    resultJson = saveFailByException(downLog, preGovStatus, e);
                }
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
            }
        }
        return resultJson;

    }

    /**
     * 进项发票 申请抵扣数据
     * @param syncType 处理同步类型
     */
    @Override
    protected void applyInputTable(RequestContext requestContext, Long orgId, String taxNo, Date startDate, Date endDate, boolean isCanDeduction, String syncType) {
        // Nothing is created unless the download is deductible and the sync type is "2" or "3".
        if (isCanDeduction) {
            if ("2".equals(syncType) || "3".equals(syncType)) {
                //周期任务或者同期数据任务生成申请抵扣任务
                NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
                // An existing task for the same tax number and date range stops a second one from
                // being created.
                if (taxperiodDownService.existTask(taxNo, startDate, endDate, 0L, "1", false)) {
                    return;
                }
                DynamicObject downLog = taxperiodDownService.getDownLogDynamicObject(getDownBatchNo(), null, orgId, taxNo, 0, "1");
                downLog.set("invoice_startdate", startDate);
                downLog.set("invoice_enddate", endDate);
                // The new tax-period log starts with gov_status 6 and the same invoice date range
                // as this download.
                downLog.set("gov_status", "6");
                ImcSaveServiceHelper.save(downLog);
            }
        }
    }

    /**
     * Fetches pages 2 to page and saves each non-empty page; returns true when page is 1 or less,
     * and false when any page came back unsuccessful.
     */
    private boolean downSurplusInvoice(DynamicObject downLog, JSONObject paramJson, int page, Long orgId, String inout) {
        if (page <= 1) {
            return true;
        }
        JSONObject resultJson = null;
        boolean flag = true;
        // 请求页
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
            // This writes into the caller's searchOpt, so after the loop the request object points
            // at the last page.
            searchOpt.put("pageNo", currentPage);
            resultJson = downLoadInvoices(paramJson,orgId);
            if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                    //当发票有数据的时候才发送
                    addExtInfoAndSave(downLog, resultJson, inout);
                }
            } else {
                setDescription(downLog, resultJson);
                flag = false;
            }
        }
        return flag;
    }


    /**
     * 下载进销项发票
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam,Long orgId) {
        // A new ShuipanNewDeductService is built for the given organisation on every call,
        // including once per extra page.
        DeductService deductService = new ShuipanNewDeductService(orgId);
        return deductService.downFullInvoice(bodyParam);
    }
}
