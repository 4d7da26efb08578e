/*
 * Plans invoice download applications for one tax number and submits them through
 * NewEtaxDeductService, for input data ("1") and output data ("2"). Each accepted batch is
 * recorded through dealResult. divideObject holds a distributed lock for the tax number and runs
 * five stages in a fixed order: initial history ranges, earlier months, the current month, a
 * previous-month catch-up and an optional same-day pass. Most stages first read rim_down_log
 * application records for the target window, so that invoice types or date spans already applied
 * are not requested again. They also collect ids of ignored ("7") records into a delete list,
 * which is removed only after the new requests are sent. discardTasksAndUpdate asks the service to
 * ignore partial-month tasks in status "6" so their span can be requested again, and
 * mergeDateRanges turns the spans still covered into the gaps that need a request.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 新接口进销项发票申请实现
 * 
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {
    
    private static final Log LOGGER = LogFactory.getLog(NewEtaxInputOutInvoiceApplyServiceImpl.class);
    
    @Override
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // The lock key is built from the tax number, so runs for different tax numbers do not
        // block each other. A run that cannot take the lock for the same tax number only logs and
        // does nothing.
        String lockKey = "InvoiceDownApplyLock-" + taxNo;
        // try-with-resources releases the lock after the stages finish or throw. An exception from
        // any stage is caught below, which also stops the remaining stages and data types of this
        // call.
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "NewEtaxInputOutInvoiceApply-lock");) {
            if (lock.tryLock()) {
                LOGGER.info("进销项申请:{}", taxNo);
                // Both settings are multi-value strings split by CommonUtils.getMultiValues. The
                // same raw invoice type list goes to every stage, and each stage filters it again
                // with checkDownCustom.
                List<String> dataTypes = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
                // inout：1表示进项，2表示销项
                for (String dataType : dataTypes) {
                    // Only input "1" and output "2" are processed. Any other configured download
                    // code is skipped without a log entry.
                    if (!"1".equals(dataType) && !"2".equals(dataType)) {
                        continue;
                    }
                    
                 // 初始化首次发票
                    this.batchApplyInitHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo, initDateList);
                    // 之前发票
                    this.batchApplyBeforeHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                    // 当前时间,每3天或每月1号下载上个月
                    this.batchApplyCurrentData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                    // 断点再扫描,补偿以前的任务进度
                    this.replenishApplyLastData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                    // 当天下载兜底过程，增量异常可使用
                    this.batchApplyTodayData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                }
            }else {
                LOGGER.info("InvoiceDownApplyLock-tryLock");
            }
        }catch (Exception e) {
            // Errors are logged with the tax number and not rethrown, so callers of divideObject
            // never see a failure from these stages.
            LOGGER.error("进销项申失败:"+taxNo, e);
        }
        
    }
    
    @Override
    public void replenishApplyLastData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
        // Stops at once when the inherited checkCommonReplenishApply rejects this data type and
        // tax number.
        if (!checkCommonReplenishApply(dataType, taxNo)) {
            LOGGER.info("rpa-下载类型非进项、销项全量,补偿开关未开启，或通道非乐企、rpa");
            return;
        }
        // Keeps only the types that checkDownCustom allows. Using a set also drops duplicates from
        // the configured list.
        Set<String> checkInvoiceTypes = new HashSet<>(invoiceTypes.size());
        for (String invoiceType : invoiceTypes) {
            if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                continue;
            }
            checkInvoiceTypes.add(invoiceType);
        }
        if (CollectionUtils.isEmpty(checkInvoiceTypes)) {
            LOGGER.info("rpa-补偿下载-票种不支持下载");
            return;
        }
        

        Calendar cal = Calendar.getInstance();
        // 当前系统时间
        Date dateNow = new Date();
        // A non-empty "down_date" configuration value replaces the current date, so the stage
        // behaves as if run on that day. The same override is read by the other date-driven
        // stages.
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        // 当月第一天
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        // The window is always the whole previous month. For an effective date anywhere in month
        // M, startDate is the first day of M-1 and endDate is its last day.
        Date behindMonth = DateUtils.addMonth(firstDay, -1);
        Date startDate = DateUtils.getFirstDateOfMonth(behindMonth);
        Date endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
        String awsInvoiceType = String.join(",", checkInvoiceTypes);
        
        // getNotApplyAwsType returns types that need no new application for that window, and they
        // are removed from the allowed set. For example, allowed {26, 81} with {26} returned
        // leaves {81}.
        Set<String> notApplyAwsTypeSet = getNotApplyAwsType(dataType, taxNo, startDate, endDate, awsInvoiceType);
        
        Set<String> checkAwsTypeList = checkInvoiceTypes.stream().filter(t -> !notApplyAwsTypeSet.contains(t)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(checkAwsTypeList)) {
            LOGGER.info("rpa-补偿下载-存在重复数据，需要申请的票种为空");
            return;
        }
        String checkAwsTypeStr = String.join(",", checkAwsTypeList);
        LOGGER.info("rpa-补偿下载-需要重新申请的票种：{}", checkAwsTypeStr);
     // 批量申请
        List<JSONObject> applyList = new ArrayList<>(checkAwsTypeList.size());
        // handleCustom may add a separate request for type 21 and returns the other types. Those
        // other types then go into one combined request.
        String newAwsType = this.handleCustom(applyList, dataType, checkAwsTypeStr, startDate, endDate);
        if (StringUtils.isNotBlank(newAwsType)) {
            JSONObject applyJson = this.newApplyParam(dataType, newAwsType, startDate, endDate);
            applyList.add(applyJson);
        }
        
        if (CollectionUtils.isEmpty(applyList)) {
            return;
        }
        // batchApply gives every request of this call the same serial number.
        batchApply(applyList, initDynamicObject, orgId, taxNo);
    }
    
    
    /**
     * 之前发票申请
     * @param initDynamicObject
     * @param invoiceTypes
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    private void batchApplyBeforeHistoryData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo){
        // The day of month of the effective date (now, or the down_date override) is what
        // checkDays compares with the configured trigger days below.
        Calendar cal = Calendar.getInstance();
        // 当前系统时间
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        // 当月第一天
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DATE);
        Date startDate = null;
        Date endDate = null;
        
        // 每月X号下载上个月的销项发票
        int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "new_output_apply_date");
        // 每月X号下载上个月的进项发票
        int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "new_input_apply_date");
        // 每月X号下载前两个月的发票
        int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");
        // 申请时间，判断是否重复申请，避免同一个月份多次申请
        int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "try_apply_days") ;
        // appoint_days is a multi-value list passed to checkDays together with the trigger day and
        // tryDays. Default trigger days are 2 for output, 6 for input and 12 for the
        // two-months-back pass, and tryDays defaults to 3.
        String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "appoint_days");
        List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
        // 批量申请
        List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
        
        // Drops types that checkDownCustom rejects. If none remain, this stage requests nothing.
        List<String> checkInvoiceTypes = new ArrayList<>(invoiceTypes.size());
        for (String invoiceType : invoiceTypes) {
            if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                continue;
            }
            checkInvoiceTypes.add(invoiceType);
        }
        if (CollectionUtils.isEmpty(checkInvoiceTypes)) {
            return;
        }
        LOGGER.info("票种合并-开始申请batchApplyBeforeHistoryData-历史发票,{};invoiceType:{};downType:{}", taxNo, checkInvoiceTypes.toString(), dataType);
        // Collects ids of ignored rim_down_log records from all three branches. They are deleted
        // after batchApply, and only when at least one request was built, because the method
        // returns before that otherwise.
        List<Object> deleteIdList = new ArrayList<>(16);
        String awsInvoiceType = String.join(",", checkInvoiceTypes);
        // downType "2" makes discardTasksAndUpdate accept a record only if every one of its types
        // is among the requested ones, and skips the age check used for downType "1".
        String downType = "2";
        // 销项
        if ("2".equals(dataType) && this.checkDays(day, outputApplyDate, tryDays, appointDays)) {
            // 在初始化开始时间之前，不申请下载
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            // Previous-month window: first day to last day of month M-1.
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            
            // 检查对应月份是否有重复的任务记录
            DynamicObjectCollection logcollect = this.queryLogDynamicObject(taxNo,
                    awsInvoiceType, dataType, "2",
                    startDate, endDate);
            // Before deciding what to request, partial-month status "6" tasks for the window are
            // sent to be ignored. Those that become ignored are saved as "7" (or "5"), so the
            // isApplyHistoryMerge query below sees the new status.
            if (!CollectionUtils.isEmpty(logcollect) ) {
                this.discardTasksAndUpdate(logcollect, orgId, taxNo, awsInvoiceType, deleteIdList, downType);
            }
            // Returns false when the window starts before the month of the initialisation begin
            // date, or when every type already has a live record. Otherwise the right side is the
            // comma list that still needs a request.
            Pair<Boolean, String> applyHistoryPair = this.isApplyHistoryMerge(
                    initDynamicObject, awsInvoiceType, dataType, taxNo, startDate, endDate, deleteIdList);
            
            // A "21" entry in the list becomes its own request, and the rest forms one combined
            // request.
            if (applyHistoryPair.getLeft()) {
                // 票种21单独申请
                String newAwsType = this.handleCustom(applyList, dataType, applyHistoryPair.getRight(), startDate, endDate);
                if (StringUtils.isNotBlank(newAwsType)) {
                    JSONObject applyJson = this.newApplyParam(dataType, newAwsType, startDate, endDate);
                    applyList.add(applyJson);
                }
            }
        }
        
        // Same flow as the output branch, but triggered on the configured input day.
        if ("1".equals(dataType) && this.checkDays(day, inputApplyDate, tryDays, appointDays)) {
                    
            // 在初始化开始时间之前，不申请下载
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            
            DynamicObjectCollection logcollect = this.queryLogDynamicObject(taxNo,
                    awsInvoiceType, dataType, "2",
                    startDate, endDate);
            if (!CollectionUtils.isEmpty(logcollect) ) {
                this.discardTasksAndUpdate(logcollect, orgId, taxNo, awsInvoiceType, deleteIdList, downType);
            }
            
            Pair<Boolean, String> applyHistoryPair = this.isApplyHistoryMerge(
                    initDynamicObject, awsInvoiceType, dataType, taxNo, startDate, endDate, deleteIdList);
            if (applyHistoryPair.getLeft()) {
                String newAwsType = this.handleCustom(applyList, dataType, applyHistoryPair.getRight(), startDate, endDate);
                if (StringUtils.isNotBlank(newAwsType)) {
                    JSONObject applyJson = this.newApplyParam(dataType, newAwsType, startDate, endDate);
                    applyList.add(applyJson);
                }
            }
        }
        
        // This two-months-back pass runs for either data type and discards no tasks first. Here
        // only ignored ("7") records reopen types for a new request.
        if (this.checkDays(day, before2MonthApplyDate, tryDays, appointDays)) {
            
            // 在初始化开始时间之前，不申请下载
            Date behind2Month = DateUtils.addMonth(firstDay, -2);
            // Window is the whole month M-2 for an effective date in month M.
            startDate = DateUtils.getFirstDateOfMonth(behind2Month);
            endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
            Pair<Boolean, String> applyHistoryPair = this.isApplyHistoryMerge(
                    initDynamicObject, awsInvoiceType, dataType, taxNo, startDate, endDate, deleteIdList);
            if (applyHistoryPair.getLeft()) {
                String newAwsType = this.handleCustom(applyList, dataType, applyHistoryPair.getRight(), startDate, endDate);
                if (StringUtils.isNotBlank(newAwsType)) {
                    JSONObject applyJson = this.newApplyParam(dataType, newAwsType, startDate, endDate);
                    applyList.add(applyJson);
                }
            }
        }
        if (CollectionUtils.isEmpty(applyList)) {
            return;
        }
        batchApply(applyList, initDynamicObject, orgId, taxNo);
        if (!deleteIdList.isEmpty()) {
            // Removes the ignored records collected above, after their replacements have been
            // requested.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_down_log"), deleteIdList.toArray());
        }
    }
    
    private String handleCustom(List<JSONObject> applyList, String dataType, String awsInvoiceType, Date startDate, Date endDate) {
        // Blank lists and lists without "21" pass through unchanged. "21,26" adds a request for
        // "21" alone and returns "26". "21" alone adds that request and returns "", which callers
        // treat as nothing more to request.
        if (StringUtils.isBlank(awsInvoiceType)) {
            return awsInvoiceType;
        }
        if (!awsInvoiceType.contains("21")) {
            return awsInvoiceType;
        }
        JSONObject applyJson = this.newApplyParam(dataType, "21", startDate, endDate);
        applyList.add(applyJson);
        List<String> newAwsTypeList = CommonUtils.getMultiValues(awsInvoiceType).stream().filter(t -> !"21".equals(t)).collect(Collectors.toList());
        return CollectionUtils.isEmpty(newAwsTypeList) ? "" : String.join(",", newAwsTypeList);
    }
    
    
    /**
     * 初始化首次发票申请
     */
    private void batchApplyInitHistoryData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo,
                                     List<Map<String, Date>> initDateList) {
        // Nothing to do without initial ranges. Each map carries "begin" and "end" dates.
        if (CollectionUtils.isEmpty(initDateList)) {
            return;
        }
        // A one-element list reused for each range, so saveInitApplyLog receives one range per
        // call.
        List<Map<String, Date>> initDateListNew = new ArrayList<>(1);
        InvoiceApplyLogService service = new InvoiceApplyLogService();
        for (Map<String, Date> stringDateMap : initDateList) {
            Date begin = stringDateMap.get("begin");
            Date end = stringDateMap.get("end");
            // 批量申请
            List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
            // Type filtering is repeated per range and gives the same result each time, because it
            // depends only on data type, type and tax number.
            List<String> checkInvoiceTypes = new ArrayList<>(invoiceTypes.size());
            for (String invoiceType : invoiceTypes) {
                if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                    continue;
                }
                checkInvoiceTypes.add(invoiceType);
            }
            if (CollectionUtils.isEmpty(checkInvoiceTypes)) {
                continue;
            }
            LOGGER.info("票种合并-开始申请历史发票,{};invoiceType:{};downType:{};{}-{}", taxNo, checkInvoiceTypes.toString(), dataType,
                    DateUtils.format(begin), DateUtils.format(end));
            String awsInvoiceType = String.join(",", checkInvoiceTypes);
            // Unless rim_deduction "init_down_async" is exactly "0" (an unset value also counts),
            // the range is passed to InvoiceApplyLogService.saveInitApplyLog instead of being
            // applied here, and the loop moves on.
            String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "init_down_async");
            // 默认异步
            if (!"0".equals(asyncFlag)) {
                initDateListNew.clear();
                initDateListNew.add(stringDateMap);
                service.saveInitApplyLog(orgId, taxNo, dataType, awsInvoiceType, initDateListNew);
                continue;
            }
            // On the direct path, each range has its own delete list, so ignored records are
            // deleted right after that range's requests.
            List<Object> deleteIdList = new ArrayList<>(16);
            Pair<Boolean, String> applyHistoryPair = this.isApplyHistoryMerge(initDynamicObject, awsInvoiceType, dataType, taxNo, begin, end, deleteIdList);
            if (applyHistoryPair.getLeft()) {
                String newAwsType = this.handleCustom(applyList, dataType, applyHistoryPair.getRight(), begin, end);
                                
                if (StringUtils.isNotBlank(newAwsType)) {
                    JSONObject applyJson = this.newApplyParam(dataType, newAwsType, begin, end);
                    applyList.add(applyJson);
                }
            }
            // batchApply returns at once on an empty list, for example when isApplyHistoryMerge
            // returned false.
            batchApply(applyList, initDynamicObject, orgId, taxNo);
            if (!deleteIdList.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_down_log"), deleteIdList.toArray());
            }
        }
    }

    /**
     * 当天重新申请增量下载
     * @param initDynamicObject
     * @param invoiceTypes
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    public void batchApplyTodayData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
        // The stage runs only when rim_deduction "down_today" is "1". Any other value, or no
        // value, leaves it off.
        String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "down_today");
        // 默认关闭
        if ("1".equals(asyncFlag)) {
            // 删除当天已忽略的申请记录
            Date startDate = DateUtils.trunc(new Date());
            Date endDate = startDate;
            // 批量申请
            List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
            // Before reapplying, records for this tax number and data type are deleted when they
            // have sync type "7", status "7" and a span inside today. This leaves no ignored
            // same-day entries behind.
            QFilter startFilter = new QFilter("invoice_startdate", ">=", startDate);
            QFilter endFilter = new QFilter("invoice_enddate", "<=", endDate);
            QFilter syncTypeFilter = new QFilter("sync_type", "=", "7");
            QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
            QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
            QFilter statusFilter = new QFilter("gov_status", "=", "7");
            DeleteServiceHelper.delete("rim_down_log", new QFilter[] {taxNoFilter, syncTypeFilter, 
                    dataTypeFilter, startFilter, endFilter, statusFilter});
            
            Set<String> invoiceTypeSet = new HashSet<>(8);
            for (String invoiceType : invoiceTypes) {
                if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                    continue;
                }
                invoiceTypeSet.add(invoiceType);
            }
            
            // The customs payment type (HGJKS) gets its own request and the other types share one.
            // Both requests are marked syncType "7", which applyInputOutDownInvoiceNew passes on
            // to dealResult.
            boolean haveHgjks = invoiceTypeSet.contains(InputInvoiceTypeEnum.HGJKS.getAwsType());
            if (haveHgjks) {
                invoiceTypeSet.remove(InputInvoiceTypeEnum.HGJKS.getAwsType());
                JSONObject applyJson = this.newApplyParam(dataType, InputInvoiceTypeEnum.HGJKS.getAwsType(), startDate, endDate);
                applyJson.put("syncType", "7");
                applyList.add(applyJson);
            }
            if (!invoiceTypeSet.isEmpty()) {
                String invoiceTypeStrings = String.join(",", invoiceTypeSet);
                JSONObject applyJson = this.newApplyParam(dataType, invoiceTypeStrings, startDate, endDate);
                applyJson.put("syncType", "7");
                applyList.add(applyJson);
            }
            
            if (CollectionUtils.isEmpty(applyList)) {
                return;
            }
            batchApply(applyList, initDynamicObject, orgId, taxNo);
        }
    }
    
    

    /**
     * 检查所有票种是否已申请，已申请则不再申请
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param taxNo
     * @param firstDay
     * @param endDate
     * @param deleteIdList
     * @return
     */
    public Pair<Boolean, String> isApplyHistoryMerge(DynamicObject initDynamicObject, String invoiceType, String dataType, String taxNo, Date firstDay, Date endDate, List<Object> deleteIdList) {
        LOGGER.info("rpa-开始检查申请历史发票是否需要申请, {};invoiceType:{};downType:{};{}-{}", taxNo, invoiceType, dataType,
                DateUtils.format(firstDay), DateUtils.format(endDate));
        // When an initialisation record is given, a window that starts before the first day of the
        // month of its "begin" date is never applied.
        if (initDynamicObject != null) {
            Date beginDownDate = initDynamicObject.getDate("begin");
            beginDownDate = DateUtils.getFirstDateOfMonth(beginDownDate);
            if (firstDay.before(beginDownDate)) {
                return Pair.of(Boolean.FALSE, "");
            }
        }
        // Status "7" (ignored) records add their types to the request set and are queued for
        // deletion. Records in any other status mark their types as already applied.
        DynamicObjectCollection logDynamicObjectList = this.queryLogDynamicObject(taxNo, invoiceType, dataType, "3", firstDay, endDate);
        Set<String> awsTypeParamSet = CommonUtils.getMultiValues(invoiceType).stream().collect(Collectors.toSet());
        Set<String> notApplyAwsTypeSet = new HashSet<>();
        if (!CollectionUtils.isEmpty(logDynamicObjectList)) {
            for (DynamicObject logDynamicObject : logDynamicObjectList) {
                if (logDynamicObject != null) {
                    String awsInvoiceType = logDynamicObject.getString("aws_invoice_type");
                    if ("7".equals(logDynamicObject.getString("gov_status"))) {
                        awsTypeParamSet.addAll(CommonUtils.getMultiValues(awsInvoiceType));
                        // 如果是被忽略的任务，对应任务申请的记录应当删除
                        deleteIdList.add(logDynamicObject.get("id"));
                    } else {
                        notApplyAwsTypeSet.addAll(CommonUtils.getMultiValues(awsInvoiceType));
                    }
                }
            }
            // Result = requested types plus ignored types, minus applied types. Example: requested
            // "26,81", a "26" record in status "6" and an "82" record in status "7" give {81, 82}.
            // Type 82 is added even though it was not requested.
            Set<String> checkAwsTypeList = awsTypeParamSet.stream().filter(t -> !notApplyAwsTypeSet.contains(t)).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(checkAwsTypeList)) {
                LOGGER.info("rpa-不需要重新申请，申请记录已存在");
                return Pair.of(Boolean.FALSE, "");
            }
            String checkAwsTypeStr = String.join(",", checkAwsTypeList);
            LOGGER.info("rpa-需要重新申请的票种：{}", checkAwsTypeStr);
            return Pair.of(Boolean.TRUE, checkAwsTypeStr);    
        }
        LOGGER.info("rpa-之前对应月份无申请数据，所有票种都进行申请");
        // With no records for the window, the requested list is returned unchanged.
        return Pair.of(Boolean.TRUE, invoiceType);
    }
    
    
    /**
     * 每3天或每月1号下载上个月
     * @param initDynamicObject
     * @param invoiceTypes
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    public void batchApplyCurrentData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
        // 批量申请
        List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
        // The step in days defaults to 3, and a value below 1 is reset to 3.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_inputout_days");
        if (days < 1) {
            days = 3;
        }
        
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        Date lastDate = DateUtils.getLastDateOfMonthZero(dateNow);
        // When rim_deduction "rpa_last_date_apply" is "1", the last day of the month becomes an
        // extra trigger day. The check compares the formatted strings of today and that last day.
        String lastDateApply = RimConfigUtils.getConfig("rim_deduction", "rpa_last_date_apply");
        // 设置了每月最后一天申请进销项发票
        boolean isLastDate = "1".equals(lastDateApply) && DateUtils.format(lastDate).equals(DateUtils.format(dateNow));
        int day = cal.get(Calendar.DATE);
        // With a step of 3, day 9 runs (9 % 3 == 0), day 10 is skipped, and day 1 always runs. A
        // step of 1 runs every day.
        if (days > 1 && day % days != 0 && day != 1 && !isLastDate) {
            return;
        }

        // Values above 31 turn the stage off. Only day 1 or the last-day trigger pass the check
        // above, and they stop here.
        if (days > 31) {
            return;
        }
        // The window ends yesterday and starts on the first of yesterday's month. On day 1 this is
        // the whole previous month; on other days it runs from the first of the current month to
        // yesterday.
        Date endDate = DateUtils.trunc(dateNow);
        endDate = DateUtils.addDay(endDate, -1);
        Date firstMonthDate = DateUtils.getFirstDateOfMonth(endDate);
        // On the last-day trigger, endDate becomes the month's last day, so today is included.
        if (isLastDate) {
            Date startDay = firstMonthDate;
            endDate = lastDate;
        }
        
        Set<String> invoiceTypeSet = new HashSet<>(8);
        for (String invoiceType : invoiceTypes) {
            if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                continue;
            }
            invoiceTypeSet.add(invoiceType);
        }
        // Customs payment documents are planned separately from the other types, with the same
        // window.
        boolean haveHgjks = invoiceTypeSet.contains(InputInvoiceTypeEnum.HGJKS.getAwsType());
        // 海关缴款书单独申请
        if (haveHgjks) {
            invoiceTypeSet.remove(InputInvoiceTypeEnum.HGJKS.getAwsType());
        }
        List<Object> deleteIdList = new ArrayList<>(16);
        String invoiceTypesString = String.join(",", invoiceTypeSet);
        // 海关缴款书处理
        if (haveHgjks) {
            addCurrentDateTask(dataType, orgId, taxNo, applyList, endDate, firstMonthDate, deleteIdList, InputInvoiceTypeEnum.HGJKS.getAwsType());
        }
        if (StringUtils.isNotEmpty(invoiceTypesString)) {
            addCurrentDateTask(dataType, orgId, taxNo, applyList, endDate, firstMonthDate, deleteIdList, invoiceTypesString);
        }
        if (CollectionUtils.isEmpty(applyList)) {
            return;
        }
        // Ignored records found while planning are deleted only after the requests have been sent.
        this.batchApply(applyList, initDynamicObject, orgId, taxNo);
        if (!deleteIdList.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_down_log"), deleteIdList.toArray());
        }
    }
    
    private void addCurrentDateTask(String dataType, Long orgId, String taxNo, List<JSONObject> applyList, Date endDate, Date firstMonthDate,
                                    List<Object> deleteIdList, String invoiceTypesString) {
        // Reads records for exactly this type list and window. If there are none, the whole window
        // is requested in one piece.
        DynamicObjectCollection logcollect = this.queryLogDynamicObject(taxNo, invoiceTypesString, dataType, 
                "2", firstMonthDate, endDate);
        if (logcollect == null || logcollect.isEmpty()) {
            JSONObject applyJson = this.newApplyParam(dataType, invoiceTypesString, firstMonthDate, endDate);
            applyList.add(applyJson);
            return;
        }
        // downType "1" adds an age limit to discarding. If any task was ignored, records are read
        // again with no type filter, so the status changes and records for other type lists are
        // seen.
        if(this.discardTasksAndUpdate(logcollect, orgId, taxNo, invoiceTypesString, deleteIdList, "1")) {
            // 如果忽略了本月已下载成功的任务，应当重新查询一下
            logcollect = this.queryLogDynamicObject(taxNo, null, dataType, 
                    "2", firstMonthDate, endDate);
        }
        
        // Turns the records into spans that are not yet covered. Each span becomes one request
        // with the same type list.
        List<Map<String, Date>> dateRangeList = this.mergeDateRanges(logcollect, endDate, deleteIdList, invoiceTypesString);
        for (Map<String, Date> dateRange : dateRangeList) {
            applyList.add(this.newApplyParam(dataType, invoiceTypesString, dateRange.get("startDate"), dateRange.get("endDate")));
        }
    }
    
    /**
     * 当月有下载成功发票时，处理重新申请
     * @param logcollect
     * @param orgId
     * @param taxNo
     * @param invoiceTypesString
     * @param deleteIdList
     * @return
     */
    private Boolean discardTasksAndUpdate(DynamicObjectCollection logcollect, Long orgId, String taxNo, String invoiceTypesString, 
                                          List<Object> deleteIdList, String downType) {
        
        JSONObject discardParam = new JSONObject();
        discardParam.put("taxNo", taxNo);
        List<String> batchNos = new ArrayList<>(logcollect.size());
        Map<String, DynamicObject> idMap = new HashMap<>(logcollect.size());
        // Minimum age in hours, from "repelnish_down_hour" with a default of 24, before a record
        // may be discarded under downType "1".
        int downHours = InvoiceDownloadConstant.getPageSizeFromConfig(24,
                "repelnish_down_hour");
        Date now = new Date();
        for (DynamicObject obj : logcollect) {
            String awsInvoiceType = obj.getString("aws_invoice_type");
            String govStatus = obj.getString("gov_status");
            Date createtime = obj.getDate("createtime");
            // A record is a candidate only if each of its types is in the requested list. For
            // example, requested "26,81" accepts a "26" record but not a "26,82" record.
            if (StringUtils.equals("2", downType)) {
                List<String> awsTypes = CommonUtils.getMultiValues(awsInvoiceType);
                List<String> paramInvoiceTypes = CommonUtils.getMultiValues(invoiceTypesString);
                
                boolean ignoreTask = false;
                for (String awsType : awsTypes) {
                    if (!paramInvoiceTypes.contains(awsType)) {
                        ignoreTask = true;
                        break;
                    }
                }
                
                if (ignoreTask) {
                    continue;
                }
                // Only status "6" records whose span is less than a whole month are discarded.
                if (!"6".equals(govStatus) || 
                        this.isWholeMonth(obj)) {
                    continue;
                }
                batchNos.add(obj.getString("taskno"));
                idMap.put(obj.getString("taskno"), obj);
            } else {
                // isContainsAllInvoiceTypes is given the requested list first, so the same subset
                // rule holds here. A record with no type list is not skipped by this test.
                if (awsInvoiceType != null && !isContainsAllInvoiceTypes(invoiceTypesString, awsInvoiceType)) {
                    continue;
                }
                if (!"6".equals(govStatus) || 
                        this.isWholeMonth(obj)) {
                    continue;
                }
                // Records younger than the limit are kept. With 24 hours, a record created 10
                // hours ago stays, and one created 30 hours ago is discarded.
                if (createtime != null && now.before(DateUtils.addHour(createtime, downHours))) {
                    continue;
                }
                batchNos.add(obj.getString("taskno"));
                idMap.put(obj.getString("taskno"), obj);
            }
        }
        if (CollectionUtils.isEmpty(batchNos)) {
            return false;
        }
        discardParam.put("batchNos", batchNos);
        
        // 忽略任务
        NewEtaxDeductService service = new NewEtaxDeductService(orgId);
        // All candidate batch numbers go to discardTasks in one call, together with the tax
        // number.
        JSONObject discardResult = service.discardTasks(discardParam);
        List<DynamicObject> updateList = new ArrayList<>(batchNos.size());
        // Only a successful reply changes anything. Returned items with status "02", "04" or "05"
        // become gov_status "7", and other returned statuses are left alone.
        if (ResultContant.isSuccess(discardResult)) {
            JSONArray array = discardResult.getJSONArray("data");
            List<String> rtnBatchNos = new ArrayList<>(batchNos.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                rtnBatchNos.add(item.getString("batchNo"));
                String status = item.getString("status");
                if ("02".equals(status) || "04".equals(status) || "05".equals(status)) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                    Object id = idMap.get(item.get("batchNo")).get("id");
                    deleteIdList.add(id);
                    obj.set("id", id);
                    obj.set("gov_status", "7");
                    updateList.add(obj);
                }
            }
            
            // Batch numbers that the reply did not mention are set to "5". Like the "7" ones, they
            // are queued for deletion.
            batchNos.removeAll(rtnBatchNos);
            if (!CollectionUtils.isEmpty(batchNos)) {
                for (String batchNo : batchNos) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                    Object id = idMap.get(batchNo).get("id");
                    deleteIdList.add(id);
                    obj.set("id", id);
                    obj.set("gov_status", "5");
                    updateList.add(obj);
                }
            }
        }
        
        if (updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        // True only if at least one record's status was written. addCurrentDateTask uses this to
        // decide whether to read the records again.
        return updateList.size() > 0;
    }

    /**
     * 是否整月的
     * @param obj
     * @return
     */
    private boolean isWholeMonth(DynamicObject obj) {
        // True when the start, without time, is the first day of its month and the end is the last
        // day of its month. A span from the first of one month to the last of a later month also
        // counts. A null record or a missing date gives false.
        if (obj == null) {
            return false;
        }
        Date startdate = obj.getDate("invoice_startdate");
        Date enddate = obj.getDate("invoice_enddate");
        if (startdate == null || enddate == null) {
            return false;
        }
        Date startdateNew = DateUtils.trunc(startdate);
        Date enddateNew = DateUtils.trunc(enddate);
        
        return DateUtils.trunc(DateUtils.getFirstDateOfMonth(startdate)).equals(startdateNew) && 
                DateUtils.trunc(DateUtils.getLastDateOfMonth(enddate)).equals(enddateNew);
    }

    /**
     * 已下载的任务是否包含所有的票种
     * @param awsInvoiceType
     * @param invoiceTypesString
     * @return
     */
    private boolean isContainsAllInvoiceTypes(String awsInvoiceType, String invoiceTypesString) {
        // An empty list on either side counts as contained. Otherwise every entry of the second
        // list must appear in the first: ("26,81", "26") is true and ("26", "26,81") is false.
        if (StringUtils.isEmpty(awsInvoiceType) || StringUtils.isEmpty(invoiceTypesString)) {
            return true;
        }
        
        List<String> awsTypes = CommonUtils.getMultiValues(awsInvoiceType);
        List<String> invoiceTypes = CommonUtils.getMultiValues(invoiceTypesString);
        return awsTypes.containsAll(invoiceTypes);
    }

    /**
     * 合并已申请的时间段，返回未申请的时间段
     * @param logcollect
     * @param endDate
     * @param deleteIdList
     * @param invoiceTypesString
     * @return
     */
    private List<Map<String, Date>> mergeDateRanges(DynamicObjectCollection logcollect, Date endDate, List<Object> deleteIdList, String invoiceTypesString) {
        // An empty collection gives an empty list, so the caller adds no request.
        if (logcollect == null || logcollect.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Date>> dateRangs = new ArrayList<>(logcollect.size());
        for (DynamicObject obj : logcollect) {
            String status = obj.getString("gov_status");
            String awsInvoiceType = obj.getString("aws_invoice_type");
            // Records whose types do not include every requested type do not count as coverage.
            if (!isContainsAllInvoiceTypes(awsInvoiceType, invoiceTypesString)) {
                continue;
            }
            // Statuses "6", "1", "8" and "9" count as covered spans, with the end clamped to
            // endDate. Statuses "5" and "7" are queued for deletion, and any other status is
            // ignored.
            if ("6".equals(status) || 
                    "1".equals(status) || 
                    "8".equals(status) || 
                    "9".equals(status)) {
                Map<String, Date> map = new HashMap<>(2);
                map.put("startDate", obj.getDate("invoice_startdate"));
                Date invoiceEnddate = obj.getDate("invoice_enddate");
                // 结束时间不超过本次申请的结束时间
                if (invoiceEnddate.compareTo(endDate) > 0) {
                    map.put("endDate", endDate);
                } else {
                    map.put("endDate", invoiceEnddate);
                }
                dateRangs.add(map);
            } else if ("5".equals(status) || 
                        "7".equals(status)) {
                deleteIdList.add(obj.get("id"));
            }
        }
        // With no usable coverage, one span from the first of endDate's month to endDate is
        // requested.
        if (dateRangs.isEmpty()) {
            Map<String, Date> map = new HashMap<>(2);
            map.put("startDate", DateUtils.getFirstDateOfMonth(endDate));
            map.put("endDate", endDate);
            dateRangs.add(map);
            return dateRangs;
        }
        // findMissingDateRanges returns the uncovered spans up to endDate. An empty result means
        // the window is fully covered and nothing is requested.
        List<Map<String, Date>> missingDateRanges = DateUtils.findMissingDateRanges(dateRangs, endDate);
        if (CollectionUtils.isEmpty(missingDateRanges)) {
            return missingDateRanges;
        }
        
        // For the customs payment type alone, when any gap exists, the result is the covered spans
        // plus one span from the month start to endDate.
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceTypesString)) {
            Map<String, Date> map = new HashMap<>(2);
            map.put("startDate", DateUtils.getFirstDateOfMonth(endDate));
            map.put("endDate", endDate);
            dateRangs.add(map);
            return dateRangs;
        }
        // Days of overlap, from "newetax_repeat_days" with a default of 3. A negative value is
        // reset to 3.
        int repeatDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_repeat_days");
        if (repeatDays < 0) {
            repeatDays = 3;
        }
        // 最后一段未申请时间往前补重复天数
        if (missingDateRanges.size() == 1) {
            // Only the last gap is widened backwards. With a single gap, no sorting or merging is
            // needed.
            Map<String, Date> map = missingDateRanges.get(0);
            addDayToLast(repeatDays, map);
            return missingDateRanges;
        }
        
        // Gaps are sorted by start, so the latest one is the one widened.
        // DateUtils.mergeDateRanges then joins gaps that now overlap.
        missingDateRanges.sort(Comparator.comparing(range -> range.get("startDate")));
        Map<String, Date> map = missingDateRanges.get(missingDateRanges.size() - 1);
        addDayToLast(repeatDays, map);
        return DateUtils.mergeDateRanges(missingDateRanges);
    }

    private void addDayToLast(int repeatDays, Map<String, Date> map) {
        if (map == null) {
            return;
        }
        Date startDate = map.get("startDate");
        Date endDate = map.get("endDate");
        if (startDate == null || endDate == null) {
            return;
        }
        Date firstDate = DateUtils.getFirstDateOfMonth(endDate);
        // The start moves back repeatDays - 1 days. With 3, a gap starting on day 10 starts on day
        // 8. A value of 1 leaves the start unchanged, and 0 moves it forward one day.
        startDate = DateUtils.addDay(startDate, 1 - repeatDays);
        // 往前重复时间不能超过当月开始时间
        if (startDate.before(firstDate)) {
            startDate = firstDate;
        }
        map.put("startDate", startDate);
    }

    /**
     * 申请
     * @param batchParams
     * @param initDynamicObject
     * @param orgId
     * @param taxNo
     */
    public void batchApply(List<JSONObject> batchParams, DynamicObject initDynamicObject, Long orgId, String taxNo) {
        if (CollectionUtils.isEmpty(batchParams)) {
            return;
        }
        // One random serial number is shared by every request in the call, and the requests are
        // sent one after another in list order.
        String requuid = UUID.randomUUID();
        for (JSONObject applyJson : batchParams) {
            applyJson.put("serialNo", requuid);
            this.applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
        }
    }

    public JSONObject newApplyParam(String dataType, String invoiceType, Date startTime, Date endTime) {
        JSONObject applyJson = new JSONObject();
        // dataType must be numeric text, because Integer.valueOf throws otherwise.
        applyJson.put("dataType", Integer.valueOf(dataType));
        String billType = "0";
        // A blank type list becomes "-1".
        if (StringUtils.isBlank(invoiceType)) {
            invoiceType = "-1";
        }
        // Only the customs payment type on its own gets billType "1". A list that merely contains
        // it stays "0".
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            billType = "1";
        }
                
        applyJson.put("invoiceType", invoiceType);
        // 非海关缴款书
        if ("0".equals(billType)) {
            // invoiceTypes holds the positive integer values of the list: "26,81" gives {26, 81},
            // and "-1" gives an empty set. invoiceStatus is always -1 for these requests.
            Set<Integer> invoiceTypeSet = new HashSet<>(1);
            String[] types = invoiceType.split(",");
            for (String type : types) {
                int typeInt = BigDecimalUtil.transDecimal(type).intValue();
                if (typeInt > 0) {
                    invoiceTypeSet.add(typeInt);
                }
            }
            applyJson.put("invoiceTypes", invoiceTypeSet);
            int invoiceStatus = -1;
            applyJson.put("invoiceStatus", invoiceStatus);
        }
        
        applyJson.put("billType", billType);
        // The window is written under both the Time and the Date keys with the same formatted
        // value.
        applyJson.put("startTime", DateUtils.format(startTime));
        applyJson.put("startDate", DateUtils.format(startTime));
        applyJson.put("endTime", DateUtils.format(endTime));
        applyJson.put("endDate", DateUtils.format(endTime));
        return applyJson;
    }
    
    /** 乐企申请接口
     * @param initDynamicObject
     * @param orgId
     * @param taxNo
     * @param param
     * @return
     */
    public JSONObject applyInputOutDownInvoiceNew(DynamicObject initDynamicObject, Long orgId, String taxNo, JSONObject param) {
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        param.put("taxNo", taxNo);
        JSONObject result;
        // When isSyncDown is true for the tax number, no remote call is made. A success result
        // with a batch number from UUID.getBatchNoByTaxNo is built locally and recorded the same
        // way.
        if (!InvoiceDownloadConstant.isSyncDown(taxNo)) {
            NewEtaxInOutInvoiceDownServiceImpl downService = new NewEtaxInOutInvoiceDownServiceImpl(false);
            // For input requests with a supported type, and when the download service reports file
            // download for this tax number, the same application also asks for files of all types
            // (-1).
            if (this.downEleFileFlag(param) && downService.isDownFile(taxNo)) {
                // 同时申请下载文件
                param.put("applyFileFlag", true);
                param.put("snapshotMark", true);
                Set<Integer> fileTypes = new HashSet<>(1);
                fileTypes.add(-1);
                param.put("fileTypes", fileTypes);
            }
            result = deductService.applyFullInvoice(param);
        } else {
            JSONObject data = new JSONObject();
            data.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
            result = ResultContant.createSuccessJSONObject(data);
        }
        
        // Only successful results are recorded. A null or failed result is returned unchanged.
        if (result != null && ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String rwh = data.getString("batchNo");
            String fileBatchNo = data.getString("fileBatchNo");
            
            // 申请时间，未传时按税款所属期解析
            Date startTime = Optional.ofNullable(param.getDate("startTime")).orElseGet(
                    () -> DateUtils.stringToDate(param.getString("startTaxPeriod"), "yyyyMM"));
            Date endTime = Optional.ofNullable(param.getDate("endTime")).orElseGet(
                    () -> DateUtils.stringToDate(param.getString("endTaxPeriod"), "yyyyMM"));
            // resultJson is built from the batch number, data type, type list, window and serial
            // number. fileBatchNo and account are added when present, and it is then passed to
            // dealResult with the request's logId and syncType, either of which may be null.
            JSONObject resultJson = this.convertApplyResult(rwh, param.getString("dataType"), param.getString("invoiceType"), startTime, endTime, param.getString("serialNo"));
            if (StringUtils.isNotBlank(fileBatchNo)) {
                resultJson.put("fileBatchNo", fileBatchNo);
            }
            
            String account = result.getString("account");
            if (StringUtils.isNotBlank(account)) {
                resultJson.put("account", account);
            }
            
            this.dealResult(resultJson, initDynamicObject, param.getLong("logId"), orgId, taxNo, param.getString("invoiceType"), param.getString("syncType"));

            // Copies the batch number from resultJson back into the returned result.
            result.put("batchNo", resultJson.getString("batchNo"));
        }
        return result;
    }

    private boolean downEleFileFlag(JSONObject param) {
        // 进项申请时，只有全票种及26、27、28、29票种需要下载文件
        int dataType = param.getIntValue("dataType");
        // File download applies only to input requests.
        if (1 != dataType) {
            return false;
        }
        // invoiceTypes is absent for customs payment requests, which therefore return false.
        // Otherwise any one of -1, 26, 27, 28 or 29 is enough.
        Object invoiceTypes = param.get("invoiceTypes");
        if (invoiceTypes != null) {
            Set<Integer> supportDownFileSet = new HashSet<>(4);
            supportDownFileSet.add(-1);
            supportDownFileSet.add(26);
            supportDownFileSet.add(27);
            supportDownFileSet.add(28);
            supportDownFileSet.add(29);
            Set<Integer> invoiceTypeSet = (Set<Integer>) invoiceTypes;
            for (int invoiceType : invoiceTypeSet) {
                if (supportDownFileSet.contains(invoiceType)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo,
                                               Date begin, Date end) {
        // Builds one request for a single logged range, tied to logId and given its own serial
        // number.
        JSONObject applyJson = this.newApplyParam(dataType, invoiceType, begin, end);
        applyJson.put("logId", logId);
        applyJson.put("serialNo", UUID.randomUUID());
        return this.applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
    }
    
    @Override
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // Types for which isElectricPaper is true, and the withholding type, are never downloaded
        // here. All other types follow the inherited rule.
        if (InvoiceDownloadConstant.isElectricPaper(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            return false;
        }
        return super.checkDownCustom(inout, invoiceType, taxNo);
    }

}
