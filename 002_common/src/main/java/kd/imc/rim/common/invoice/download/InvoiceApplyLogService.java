/*
 * Queues and later carries out invoice-download application requests stored as rows of
 * rim_down_apply_log. saveInitApplyLog writes one row per date range with status "2".
 * executeApply, called directly or through asyncExecuteApply on a pool thread, takes a lock, reads
 * up to a configured number of status-"2" ids and hands them to dealApply. dealApply locks per tax
 * number and submits each row through either the new-etax service or the factory-built apply
 * service. It marks a row "1" when the submission returns, and "0" when the custom check rejects
 * it or any exception is thrown.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class InvoiceApplyLogService {

    /**
     * 保存入口的申请日志
     */
    public void saveInitApplyLog(Long orgId, String taxNo, String outputDownload, String invoiceType, List<Map<String, Date>> initDateListt) {
        // A null or empty list writes nothing.
        if (CollectionUtils.isEmpty(initDateListt)) {
            return;
        }
        // Each map is one date range read from the keys "begin" and "end", and each row goes out
        // in its own save call.
        for (Map<String, Date> stringDateMap : initDateListt) {
            Long invoiceTypeLong= InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_down_apply_log");
            object.set("org", orgId);
            object.set("tax_no", taxNo);
            object.set("org", orgId);
            object.set("invoice_type", invoiceTypeLong);
            object.set("aws_invoice_type",invoiceType);
            object.set("inout",outputDownload);
            // Status "2" marks the row as pending, and executeApply selects exactly this status.
            object.set("status","2");
            object.set("invoice_startdate",stringDateMap.get("begin"));
            object.set("invoice_enddate",stringDateMap.get("end"));
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    /**
     * 异步执行申请
     */
    public void asyncExecuteApply() {
        // Runs executeApply once on a pool thread that carries the current request context, so the
        // caller returns without waiting for the applications.
        ThreadPools.executeOnceIncludeRequestContext("InvoiceApplyLogService.asyncExecuteApply", () -> executeApply());
    }

    /**
     * 从申请日志记录表里面执行待处理的申请
     */
    public void executeApply() {
        // Every call uses the same lock key, so only one scan runs at a time. When tryLock fails
        // the call does nothing, and pending rows wait for the next run.
        try (DLock lock = DLock.create("rim.executeApply", "executeApply")) {
            if (lock.tryLock()) {
                // The batch size comes from config key execute_apply_size, with a default of
                // 20000; pending rows beyond it stay at "2" for a later run.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(20000, "execute_apply_size");
                QFilter filter = new QFilter("status", "=", "2");
                List<Object> logList = QueryServiceHelper.queryPrimaryKeys("rim_down_apply_log", new QFilter[]{filter}, null, pageSize);
                dealApply(logList);
            }
        }
    }

    /**
     * Processes the given log ids one by one. Rows already at status "1" are skipped, so ids
     * passed in from elsewhere are not applied twice.
     */
    public void dealApply(List<Object> applyLogIds) {
        if (!CollectionUtils.isEmpty(applyLogIds)) {

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_apply_log");
            DynamicObject[] applyLogs = BusinessDataServiceHelper.load(applyLogIds.toArray(), mainEntityType);
            for (DynamicObject applyLog : applyLogs) {
                String taxNo = applyLog.getString("tax_no");
                String status = applyLog.getString("status");
                if("1".equals(status)){
                    continue;
                }
                // 企业级并发加锁
                String lockKey = "InvoiceDownApplyLock-" + taxNo;
                // The lock is keyed by tax number, which stops two runs from applying for the same
                // taxpayer at once. If it is held, the row keeps its current status and is left
                // for a later run.
                try (DLock dLock = LockUtils.createDLockByMd5(lockKey, "rim.execute.apply.init")) {
                    if (!dLock.tryLock()) {
                        continue;
                    }
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(applyLog.get("org"));
                    InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                    try {
                        String inout = applyLog.getString("inout");
                        // The tax number's deduction type, possibly adjusted by convertLqCollect,
                        // chooses which submission path runs below.
                        String dkType = DeductionConstant.getDkType(taxNo);
                        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
                        String invoiceType = applyLog.getString("aws_invoice_type");
                        Date startdate =applyLog.getDate("invoice_startdate");
                        Date enddate= applyLog.getDate("invoice_enddate");
                        // When the custom check rejects this inout and invoice type for the tax
                        // number, the row is marked "0" without applying.
                        boolean passEnable = applyService.checkDownCustom(inout, invoiceType, taxNo);
                        if (passEnable) {
                            List<Object> deleteIdList = new ArrayList<>(16);
                            if ("4".equals(dkType)) {
                                NewEtaxInputOutInvoiceApplyServiceImpl rpaApplyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
                                // The left value decides whether to apply, and the right value
                                // holds the invoice-type codes to request. The call also fills
                                // deleteIdList with rim_down_log ids, which are deleted afterwards
                                // even when no request is sent.
                                Pair<Boolean, String> applyHistoryPair = rpaApplyService.isApplyHistoryMerge(null, invoiceType, inout, taxNo, startdate, enddate, deleteIdList);
                                if (applyHistoryPair.getLeft()) {
                                    String awsInvoiceType = applyHistoryPair.getRight();
                                    // Code "21" is sent as its own request with a fresh serial
                                    // number, and the remaining codes go together in a second
                                    // request. For example, 21 plus two other codes gives one
                                    // request for 21 and one for the other two joined by commas.
                                    if (awsInvoiceType.contains("21")) {
                                        JSONObject applyJsonCustom = rpaApplyService.newApplyParam(inout, "21", startdate, enddate);
                                        applyJsonCustom.put("serialNo", UUID.randomUUID());
                                        rpaApplyService.applyInputOutDownInvoiceNew(null, orgId, taxNo, applyJsonCustom);
                                    }
                                    List<String> newAwsTypeList = CommonUtils.getMultiValues(awsInvoiceType).stream().filter(t -> !"21".equals(t)).collect(Collectors.toList());
                                    if (CollectionUtils.isNotEmpty(newAwsTypeList)) {

                                        JSONObject applyJson = rpaApplyService.newApplyParam(inout, String.join(",", newAwsTypeList), startdate, enddate);
                                        applyJson.put("serialNo", UUID.randomUUID());
                                        rpaApplyService.applyInputOutDownInvoiceNew(null, orgId, taxNo, applyJson);
                                    }
                                }
                                if (!deleteIdList.isEmpty()) {
                                    // 删除已申请的历史数据
                                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_down_log"), deleteIdList.toArray());
                                }
                            } else {
                                // Any other deduction type delegates to the factory-built service,
                                // passing the stored type and date range unchanged.
                                applyService.applyHistoryData(null, invoiceType, inout, orgId, taxNo,startdate,enddate);
                            }
                            // Status "1" is written only after the chosen path returns without
                            // throwing.
                            applyLog.set("status","1");
                            SaveServiceHelper.save(new DynamicObject[]{applyLog});
                        }else {
                            applyLog.set("status","0");
                            SaveServiceHelper.save(new DynamicObject[]{applyLog});
                        }
                    } catch (Exception e) {
                        // Any exception marks the row "0" and is swallowed, so the loop continues
                        // with the next row. The row is not picked up again by executeApply, since
                        // that only selects status "2".
                        applyLog.set("status","0");
                        SaveServiceHelper.save(new DynamicObject[]{applyLog});
                    }
                }

            }
        }
    }

}
