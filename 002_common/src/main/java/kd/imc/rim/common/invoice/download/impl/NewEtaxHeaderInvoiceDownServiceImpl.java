/*
 * Runs header downloads for one tax number under a lock keyed on that tax number, so a concurrent
 * call for the same number does nothing and still reports success. While holding the lock, it
 * requests a header list for statuses 2, 7 and 8 over a configurable number of days. It then makes
 * two agricultural-invoice requests, with processing status "0" and "1", over separate windows.
 * Each request is skipped when a download log created today already records the same request.
 * Exceptions are logged and returned as a failure JSON.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;

public class NewEtaxHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {
    private static Log logger = LogFactory.getLog(NewEtaxHeaderInvoiceDownServiceImpl.class);
    /**
     * These statuses are joined into "2,7,8", which serves both as the request parameter and as
     * the value notExist compares against.
     */
    private static final String[] INVOICE_STATUS = {"2", "7", "8"};

    public NewEtaxHeaderInvoiceDownServiceImpl() {
        super();
        this.dkType = "4";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        logger.info("开始下载rpa发票状态{}", taxNo);
        JSONObject resultJson = ResultContant.createSuccessJSONObject();

        String cacheKey = "newEleTax_header-" + taxNo;
        try {
            DLock lock = LockUtils.createDLockByMd5(cacheKey, "NewEtaxHeaderInvoiceDownServiceImpl.lock");
            Throwable primaryException = null;

            try {
                // If tryLock fails, nothing runs and the untouched success object is returned.
                if (lock.tryLock()) {
                    InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
                    // The window is measured from the truncated current date. With the default of
                    // 365 days, the start is 365 days before that date.
                    Date endTime = DateUtils.trunc(new Date());
                    int downDays = InvoiceDownloadConstant.getPageSizeFromConfig(365, "new_etax_header_days");
                    Date startTime = DateUtils.trunc(DateUtils.addDay(endTime, -downDays));
                    String multInvoiceStatus = String.join(",", INVOICE_STATUS);
                    if (this.notExist(taxNo, startTime, endTime, multInvoiceStatus)) {
                        invoiceHeaderDownService.applyUnSelectTable(taxNo, "0", DateUtils.format(startTime), DateUtils.format(endTime), multInvoiceStatus);
                    }

                    // The "0" request covers a default of 7 days and the "1" request a default of
                    // 3 months, both ending at the truncated current date.
                    int undownDays = InvoiceDownloadConstant.getPageSizeFromConfig(7, "new_etax_agric_days");
                    startTime = DateUtils.trunc(DateUtils.addDay(endTime, -undownDays));
                    this.downAgricInvoice(taxNo, orgId, startTime, endTime, "0");
                    int downMons = InvoiceDownloadConstant.getPageSizeFromConfig(3, "new_etax_agriced_mons");
                    startTime = DateUtils.trunc(DateUtils.addMonth(endTime, -downMons));
                    this.downAgricInvoice(taxNo, orgId, startTime, endTime, "1");
                }
            } catch (Throwable t) {
                // This catch-and-finally closes the lock on every path and attaches any close
                // failure to the primary exception as suppressed. The rethrown exception is then
                // caught by the outer handler.
                primaryException = t;
                throw t;
            } finally {
                if (lock != null) {
                    if (primaryException != null) {
                        try {
                            lock.close();
                        } catch (Throwable suppressed) {
                            primaryException.addSuppressed(suppressed);
                        }
                    } else {
                        lock.close();
                    }
                }

            }
        } catch (Exception e) {
            logger.error("表头下载失败:" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("表头下载失败", "HeaderInvoiceDownServiceImpl_2", "imc-rim-common", new Object[0]));
        }

        return resultJson;
    }

    /**
     * Skips the request when any log created today with inout "9" and the same dates has a
     * json_tag with farmProductType "-1", invoiceStatus "-1" and an equal processingStatus.
     * Otherwise it sends those same values to InvoiceHeaderDownService.
     */
    private void downAgricInvoice(String taxNo, Long orgId, Date startTime, Date endTime, String processingStatus) {
        QFilter qFilter = (new QFilter("tax_no", "=", taxNo)).and("createtime", ">=", DateUtils.trunc(new Date())).and("inout", "=", "9").and("invoice_startdate", "=", startTime).and("invoice_enddate", "=", endTime);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "json_tag", qFilter.toArray());
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                String jsonTag = dynamicObject.getString("json_tag");
                JSONObject object = JSON.parseObject(jsonTag);
                if (object != null) {
                    String farmProductType = object.getString("farmProductType");
                    String invoiceStatus = object.getString("invoiceStatus");
                    String processingStatusOld = object.getString("processingStatus");
                    if ("-1".equals(farmProductType) && "-1".equals(invoiceStatus) && StringUtils.equals(processingStatusOld, processingStatus)) {
                        return;
                    }
                }
            }
        }

        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("farmProductType", "-1");
        param.put("invoiceStatus", "-1");
        param.put("processingStatus", processingStatus);
        param.put("startDate", DateUtils.format(startTime));
        param.put("endDate", DateUtils.format(endTime));
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        invoiceHeaderDownService.downAgricInvoice(taxNo, orgId, param);
    }

    /**
     * Returns true unless a log created today with sync_type "8", invoice_type 0, inout "3" and
     * the same dates has a searchOpt whose invoiceStatus is "-1" or equals the requested status,
     * or whose multInvoiceStatus equals it. Logs without json_tag or searchOpt are ignored. For
     * example, a log with multInvoiceStatus "2,7,8" makes the "2,7,8" request return false.
     */
    private boolean notExist(String taxNo, Date startTime, Date endTime, String invoiceStatus) {
        QFilter qFilter = (new QFilter("tax_no", "=", taxNo)).and("createtime", ">=", DateUtils.trunc(new Date())).and("sync_type", "=", "8").and("invoice_type", "=", 0L).and("inout", "=", "3").and("invoice_startdate", "=", startTime).and("invoice_enddate", "=", endTime);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "json_tag", qFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return true;
        } else {
            for (DynamicObject dynamicObject : collection) {
                String jsonTag = dynamicObject.getString("json_tag");
                JSONObject object = JSON.parseObject(jsonTag);
                if (object != null) {
                    JSONObject searchOpt = object.getJSONObject("searchOpt");
                    if (searchOpt != null) {
                        String status = searchOpt.getString("invoiceStatus");
                        String multInvoiceStatus = searchOpt.getString("multInvoiceStatus");
                        if (!"-1".equals(status) && !StringUtils.equals(invoiceStatus, status) && !StringUtils.equals(multInvoiceStatus, invoiceStatus)) {
                            continue;
                        }

                        return false;
                    }
                }
            }

            return true;
        }
    }
}
