/*
 * Handles a download log by looking up the tax number's dkType, getting a DeductService for it
 * from DeductServiceFactory, and querying invoices with synctype 04 over the log's invoice date
 * range. The query runs under a distributed lock keyed by the log id. Results are written back to
 * the log. With no channel the log gets 7/7. Rows found give 8/3 and are saved with the ledger by
 * insertHeaderSyncAccount; no rows give 9/4. On other errors the status stays as it is unless
 * checkTaskStop sets 5.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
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
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 抵扣表下载(下载日志 inout 为3)：按日志的开票日期范围从税号所在通道查询发票及其勾选状态，写入表头台账
 */
public class InvoiceTableDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceTableDownServiceImpl.class);

    public InvoiceTableDownServiceImpl(boolean login) {
        this.login = login;
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        if (orgId == null || orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        // dkType is assigned again on every call, so an instance holds the type of the last tax
        // number it handled.
        this.dkType = DeductionConstant.getDkType(taxNo);
        if (checkOffFlag(dkType, taxNo)) {
            // This returns the NEED_LOGIN code, which InvoiceDownServiceTask treats as a reason to
            // stop its loop when the result reaches it.
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "InvoiceTableDownServiceImpl_0", "imc-rim-common"));
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        if (deductService == null) {
            // A null service means the channel has no deduct support, so the log is closed as
            // failed and saved at once.
            JSONObject result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), String.format(
                    ResManager.loadKDString("税号[%s]的收票通道不支持抵扣表下载", "InvoiceTableDownServiceImpl_1", "imc-rim-common"), taxNo));
            downLog.set("gov_status", "7");
            downLog.set("download_errcode", "7");
            setDescription(downLog, result);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return result;
        }
        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("synctype", "04");
        // billType is "1" only for HGJKS; every other type, including none, sends "0".
        param.put("billType", InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ? "1" : "0");
        JSONObject searchOpt = new JSONObject();
        // A type of zero or below sends an empty invoiceType filter.
        searchOpt.put("invoiceType", invoiceType > 0 ? InputInvoiceTypeEnum.getAwsType(invoiceType) : "");
        searchOpt.put("startTime", DateUtils.format(startDate));
        searchOpt.put("endTime", DateUtils.format(endDate));
        searchOpt.put("authenticateFlags", "");
        param.put("searchOpt", searchOpt);

        JSONObject resultJson;
        String lockKey = getLockKey(downLog.get("id"));
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InvoiceTableDownServiceImpl.lock")) {
            // tryLock does not wait, so a log already in progress returns FAIL and is left
            // untouched.
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在下载中，请稍后再试。", "InvoiceTableDownServiceImpl_2", "imc-rim-common"));
            }
            resultJson = deductService.queryInvoices(param);
            if (ResultContant.isSuccess(resultJson)) {
                JSONArray data = resultJson.getJSONArray("data");
                downLog.set("modifytime", new Date());
                // Clearing the description here removes the text of any earlier failed attempt.
                setDescription(downLog, (String) null);
                if (CollectionUtils.isEmpty(data)) {
                    downLog.set("gov_status", "9");
                    downLog.set("download_errcode", "4");
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                } else {
                    downLog.set("gov_status", "8");
                    downLog.set("download_errcode", "3");
                    // 保存台账时一并保存日志
                    insertHeaderSyncAccount(downLog, startDate, data);
                }
            } else {
                // Other errors leave gov_status as it is, unless checkTaskStop reports that the
                // task should stop, in which case it becomes 5.
                if (checkTaskStop(dkType, resultJson)) {
                    downLog.set("gov_status", "5");
                }
                setDescription(downLog, resultJson);
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            }
        } catch (Exception e) {
            LOGGER.error("抵扣表下载失败:" + downLog.get("batch_no"), e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("抵扣表下载失败", "InvoiceTableDownServiceImpl_3", "imc-rim-common"));
            // The log is saved with only the exception message as its description.
            setDescription(downLog, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        // On a normal run this is the channel reply, success or error, so callers can read its
        // errcode.
        return resultJson;
    }
}
