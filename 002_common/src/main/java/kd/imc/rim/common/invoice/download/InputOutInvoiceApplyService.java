/*
 * Schedules invoice download applications for one tax number, for input data (type "1") and output
 * data (type "2"), and records each one in rim_down_log. divideObject takes a per-tax-number
 * distributed lock and, for each allowed pair of data type and invoice type, runs four phases in
 * order: initial history ranges, whole previous-month or two-months-earlier ranges on configured
 * days, a replenish hook for last month, and growing current-month ranges on configured frequency
 * days. Each phase checks existing rim_down_log rows through queryLogDynamicObject before calling
 * the abstract applyInputOutDownInvoice, which subclasses implement. Successful responses, often
 * built by convertApplyResult, are persisted by dealResult.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

// 进销项申请抽象类
public abstract class InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(InputOutInvoiceApplyService.class);

    /**
     * 申请入口-<br>
     * 1、进销项申请 <br>
     * 2、根据参数：抵扣勾选下载频率 进行申请
     * @param initDynamicObject
     * @param orgId
     * @param taxNo
     * @param initDateList
     */
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // The key holds the tax number, so two runs for the same tax number cannot apply at once,
        // while different tax numbers do not block each other.
        String lockKey = "InvoiceDownApplyLock-" + taxNo;
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, ResManager.loadKDString("InvoiceDownApplyLock锁", "InputOutInvoiceApplyService_0", "imc-rim-common"))) {
            // tryLock does not wait: if another node holds the lock, this run only logs and does
            // nothing. The try-with-resources block releases the lock on every path.
            if (lock.tryLock()) {
                LOGGER.info("进销项申请:{}", taxNo);
                // Both fields are multi-value strings split by CommonUtils.getMultiValues, and
                // every data type is paired with every invoice type.
                List<String> outputDownloads = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));

                for (String outputDownload : outputDownloads) {
                    for (String invoiceType : invoiceTypes) {
                        // Pairs that checkDownCustom rejects are skipped, for example output data
                        // with invoice type "13", or invoice type "88" with either data type.
                        if (!checkDownCustom(outputDownload, invoiceType, taxNo)) {
                            continue;
                        }
                        // 申请初始化历史数据
                        applyInitHistoryData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo, initDateList);
                        // 申请前两月
                        applyBeforeHistoryData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo);
                        // 补偿下载上一月申请并下发
                        List<String> invoiceTypeList = new ArrayList<>(1);
                        invoiceTypeList.add(invoiceType);
                        // replenishApplyLastData takes a list, so the single current type is
                        // wrapped in a one-element list; the base implementation only logs.
                        replenishApplyLastData(initDynamicObject, invoiceTypeList, outputDownload, orgId, taxNo);
                        // 根据配置的下载频率下载
                        applyCurrentData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo);
                    }
                }
            } else {
                LOGGER.info("InvoiceDownApplyLock-tryLock");
            }
        } catch (Exception e) {
            // An exception from any phase ends the loop, so the remaining pairs for this tax
            // number are not applied in this run; the lock is still released.
            LOGGER.error("进销项申失败:" + taxNo, e);
        }
    }


    /**
     * 前两月发票全量下载申请
     *
     * @param dataType      数据类型，1=进项，2=销项
     */
    public void applyBeforeHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {

        // A non-empty down_date setting replaces today for the schedule checks below, so a run can
        // act as if it were another day. The same override appears in applyCurrentData and
        // checkCommonReplenishApply.
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date startDate = null;
        Date endDate = null;
        // 试点天数
        int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "try_apply_days");
        // 补申请指定日期
        int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "output_apply_date");
        // appoint_days holds extra days of the month, as strings, on which every window check
        // below passes regardless of the configured start day and try days.
        String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "appoint_days");
        List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
        // 销项下载是否在指定日期
        if ("2".equals(dataType) && checkDays(day, outputApplyDate, tryDays, appointDays)) {
            // Covers the whole previous month. For example, if the output apply day is 2 and try
            // days is 3, checkDays passes on days 2, 3 and 4.
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            // The bounds must be computed the same way on every run: isApplyHistory finds earlier
            // applications by exact equality on invoice_startdate and invoice_enddate, so a
            // different end value would not match and the month would be applied again.
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }

        int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "input_apply_date");
        // 进项
        if ("1".equals(dataType) && checkDays(day, inputApplyDate, tryDays, appointDays)) {
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }

        // 2个月前
        int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");
        // Unlike the two checks above, the two-months-earlier range does not depend on dataType,
        // so it applies to both input and output data on its configured days.
        if (checkDays(day, before2MonthApplyDate, tryDays, appointDays)) {
            Date behind2Month = DateUtils.addMonth(firstDay, -2);
            startDate = DateUtils.getFirstDateOfMonth(behind2Month);
            endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }

    }

    /**
     * Passes when nowDay is in the half-open window from configDay up to configDay + tryDay, or
     * when its decimal string is listed in appointDays. For example, configDay 12 and tryDay 3
     * give days 12, 13 and 14, but not 15. A tryDay of 0 or less leaves only the appointed days.
     */
    protected boolean checkDays(int nowDay, int configDay, int tryDay, List<String> appointDays) {
        boolean isDays = nowDay >= configDay && nowDay < configDay + tryDay;
        boolean isAppointDays = (appointDays != null && appointDays.contains(String.valueOf(nowDay)));
        return isDays || isAppointDays;
    }

    /**
     * 当前时间到初始化时间，历史数据申请-<br>
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param initDateList-     发票补发申请结果中提供-未申请时间-<br>
     */
    public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // 未申请发票时间集合-发票补发申请结果中提供-未申请时间-<br>
        if (!CollectionUtils.isEmpty(initDateList)) {
            // 非同步模式下只记录初始化申请日志
            String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "init_down_async");
            // Any init_down_async value other than "0", including an unset one, only stores the
            // pending ranges through InvoiceApplyLogService and returns without applying. Only "0"
            // applies each range here, one after another.
            if (!"0".equals(asyncFlag)) {
                InvoiceApplyLogService service = new InvoiceApplyLogService();
                service.saveInitApplyLog(orgId, taxNo, dataType, invoiceType, initDateList);
                return;
            }
            for (Map<String, Date> stringDateMap : initDateList) {
                // Each map carries its range under the keys "begin" and "end".
                applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, stringDateMap.get("begin"), stringDateMap.get("end"));
            }
        }
    }

    /**
     * The right side of the pair is an existing log id to reuse on a reapply, or null, in which
     * case the subclass is called without a log id.
     */
    public void applyHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date firstDay, Date endDate) {
        Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, firstDay, endDate);
        Boolean isApply = applyHistoryPair.getLeft();
        if (isApply) {
            applyInputOutDownInvoice(applyHistoryPair.getRight(), initDynamicObject,invoiceType, dataType, orgId, taxNo, firstDay, endDate);
        }
    }

    /**
     * 判断历史发票是否需要申请，需要重新申请时返回已有日志id
     *
     * @param invoiceType
     * @param initDynamicObject
     * @param dataType
     * @param taxNo
     * @param firstDay
     * @param endDate
     * @return
     */
    public Pair<Boolean, Long> isApplyHistory(DynamicObject initDynamicObject, String invoiceType, String dataType, String taxNo, Date firstDay, Date endDate) {
        LOGGER.info("开始检查申请历史发票是否需要申请,{};invoiceType:{};downType:{};{}-{}", taxNo, invoiceType, dataType, DateUtils.format(firstDay), DateUtils.format(endDate));

        // With no init record the init-date check is skipped. The init begin date is moved back to
        // the first day of its month, so any range starting in that month or later passes.
        if (initDynamicObject != null) {
            Date beginDownDate = initDynamicObject.getDate("begin");
            beginDownDate = DateUtils.getFirstDateOfMonth(beginDownDate);
            //初始化日期后的 才可以通过历史表申请
            if (firstDay.before(beginDownDate)) {
                return Pair.of(false, null);
            }
        }
        // syncType "3" matches only history logs with exactly this range; rows come newest
        // invoice_enddate first, and only the first row is examined.
        Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "3", firstDay, endDate);
        DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
        if (logDynamicObject != null) {
            // Taken together, a reapply happens only when gov_status is "7" and apply_date is
            // before the first day of the real current month (down_date is not used here). The
            // download_errcode values alone never lead to a reapply because the inner check still
            // needs the earlier apply_date.
            boolean isTimeBefore = logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date()))
                    || "7".equals(logDynamicObject.getString("download_errcode"))
                    || "10".equals(logDynamicObject.getString("download_errcode"));
            if (isTimeBefore && "7".equals(logDynamicObject.getString("gov_status"))) {
                if (logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date()))) {
                    return Pair.of(true, logDynamicObject.getLong("id"));
                }
            }
            // Any other existing log for this exact range, whatever its status, blocks a new
            // application.
            return Pair.of(false, null);
        }
        // No log exists for this range, so a new application is made with no log id.
        return Pair.of(true, null);
    }

    /**
     * Rebuilds the original request from the stored log and passes logId, so dealResult updates
     * that same row rather than creating one. A stored aws_invoice_type takes priority; otherwise
     * it is derived from the invoice_type id. Passing no init record means the init end date is
     * left as it is. Failures are only logged.
     */
    public void againApply(Long logId) {
        try {
            QFilter qFilter = new QFilter("id", "=", logId);
            DynamicObject logObj = QueryServiceHelper.queryOne("rim_down_log",
                    "id,invoice_type.id AS invoice_type,inout,invoice_startdate,invoice_enddate,org.id AS org,tax_no,apply_date,batch_no,aws_invoice_type", qFilter.toArray());
            String invoiceType = logObj.getString("aws_invoice_type");
            if (StringUtils.isEmpty(invoiceType)) {
                invoiceType = InputInvoiceTypeEnum.getAwsType(logObj.get("invoice_type"));
            }
            applyInputOutDownInvoice(logId, null, invoiceType, logObj.getString("inout"),
                    logObj.getLong("org"), logObj.getString("tax_no"), logObj.getDate("invoice_startdate"),
                    logObj.getDate("invoice_enddate"));
        } catch (Exception e) {
            LOGGER.error("重新申请失败", e);
        }

    }

    /**
     * Same lookup as againApply, but logId is null, so dealResult creates a new log row, and the
     * subclass result is returned to the caller. Any exception becomes an error result with code
     * "0201".
     */
    public JSONObject reapply(Long logId) {
        JSONObject result = ResultContant.createSuccessJSONObject();
        try {
            QFilter qFilter = new QFilter("id", "=", logId);
            DynamicObject logObj = QueryServiceHelper.queryOne("rim_down_log",
                    "id,invoice_type.id AS invoice_type,inout,invoice_startdate,invoice_enddate,org.id AS org,tax_no,apply_date,batch_no,aws_invoice_type", qFilter.toArray());
            String invoiceType = logObj.getString("aws_invoice_type");
            if (StringUtils.isEmpty(invoiceType)) {
                invoiceType = InputInvoiceTypeEnum.getAwsType(logObj.get("invoice_type"));
            }
            result = applyInputOutDownInvoice(null, null, invoiceType, logObj.getString("inout"),
                    logObj.getLong("org"), logObj.getString("tax_no"), logObj.getDate("invoice_startdate"),
                    logObj.getDate("invoice_enddate"));
        } catch (Exception e) {
            LOGGER.error("重新申请失败", e);
            result = ResultContant.createJSONObject("0201", ResManager.loadKDString("全量下载-重新申请失败", "InputOutInvoiceApplyService_1", "imc-rim-common"));
        }
        return result;
    }

    /**
     * 按下载频率申请当月发票，频率取配置 rim_deduction/down_frequency 或初始化数据中的 down_frequency，
     * 未设置时默认为 5;10;15;20;26，-1 表示当月最后一天的前一天。
     *
     * @param dataType   数据类型，1=进项，2=销项
     * @param initDynamicObject
     */
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {

        // Works from today, or the down_date override, and applies a range that starts on the
        // first day of the month and grows as frequency days pass.
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        Date lastDate = DateUtils.getLastDateOfMonth(dateNow);
        // Dates are compared as formatted strings, so the time of day does not matter; on the last
        // day of the month nothing is applied.
        if (Objects.equals(DateUtils.format(dateNow), DateUtils.format(lastDate))) {
            return;
        }
        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date endDate = null;
        // Precedence: the rim_deduction down_frequency setting wins only if it contains ";".
        // Otherwise the init record's down_frequency is used, and the built-in list applies when
        // both are empty. A value containing "," is split on commas, otherwise on semicolons.
        String[] downFrequencyArray = "5;10;15;20;26".split(";");
        String downFrequency = initDynamicObject.getString("down_frequency");
        String downFrequencyConfig = RimConfigUtils.getConfig("rim_deduction", "down_frequency");
        if (StringUtils.isNotEmpty(downFrequencyConfig) && downFrequencyConfig.contains(";")) {
            downFrequency = downFrequencyConfig;
        }
        if (StringUtils.isNotEmpty(downFrequency)) {
            if (StringUtils.contains(downFrequency, ",")) {
                downFrequencyArray = downFrequency.split(",");
            } else {
                downFrequencyArray = downFrequency.split(";");
            }
        }
        List<Integer> frequencyList = Lists.newArrayList();
        for (String frequency : downFrequencyArray) {
            // "-1" becomes the day before the month's last day; for example 29 in a 30-day month,
            // or 30 in a 31-day month.
            if ("-1".equals(frequency)) {
                Date date1 = DateUtils.getLastDateOfMonth(dateNow);
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date1);
                frequencyList.add(cal1.get(Calendar.DAY_OF_MONTH) - 1);
            } else {
                // Entries that do not parse are dropped, which can leave fewer than five days and
                // lead to the error log below.
                try {
                    frequencyList.add(Integer.parseInt(frequency));
                } catch (NumberFormatException e) {
                    // 忽略无法解析的频率
                }
            }
        }

        int index = 0;

        // Only the first five days are used, compared in list order. If they are not ascending,
        // some days match no branch, endDate stays null and the method returns.
        if (frequencyList.size() >= 5) {
            if (day < frequencyList.get(0)) {
                return;
            }
            // index counts the frequency days already reached, and endDate is the latest reached
            // frequency day itself. For example, with 5;10;15;20;26 and today the 17th, 15 <= 17 <
            // 20 gives index 3 and endDate = firstDay + 14, the 15th.
            if (day >= frequencyList.get(0) && day < frequencyList.get(1)) {
                index = 1;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(0) - 1);
            } else
                if (day >= frequencyList.get(1) && day < frequencyList.get(2)) {
                    index = 2;
                    endDate = DateUtils.addDay(firstDay, frequencyList.get(1) - 1);
                } else
                    if (day >= frequencyList.get(2) && day < frequencyList.get(3)) {
                        index = 3;
                        endDate = DateUtils.addDay(firstDay, frequencyList.get(2) - 1);
                    } else if (day >= frequencyList.get(3) && day < frequencyList.get(4)) {
                        index = 4;
                        endDate = DateUtils.addDay(firstDay, frequencyList.get(3) - 1);
                    } else if (day >= frequencyList.get(4)) {
                        index = 5;
                        endDate = DateUtils.addDay(firstDay, frequencyList.get(4) - 1);
                    }
            if (endDate == null) {
                return;
            }
            // 已申请日志中，按截止日期倒序
            Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstDay, endDate);
            DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
            Integer count = logDynamicObjectPair.getRight();
            // 已申请次数不小于当前下载次数
            if (index <= count) {
                return;
            }

            if (logDynamicObject != null) {
                // Uses the log with the latest invoice_enddate. A new application needs that end
                // date to be before the new endDate, and either a later year or a day-of-year gap
                // above 1. For example, a log applied on the 16th blocks an application on the
                // 17th but not on the 18th.
                Date downEndDate = logDynamicObject.getDate("invoice_enddate");
                Date applyDate = logDynamicObject.getDate("apply_date");
                Calendar applyDateCal = Calendar.getInstance();
                applyDateCal.setTime(applyDate);
                int applyDays = applyDateCal.get(Calendar.DAY_OF_YEAR);
                int nowDays = cal.get(Calendar.DAY_OF_YEAR);

                int applyYear = applyDateCal.get(Calendar.YEAR);
                int nowYear = cal.get(Calendar.YEAR);
                if (downEndDate.before(endDate) && (nowYear > applyYear || (nowDays - applyDays) > 1)) {
                    applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
                }
            } else {
                applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
            }
        } else {
            // Fewer than five usable frequency days: nothing is applied for this pair.
            LOGGER.info("下载频率配置错误:{},{}", taxNo, downFrequency);
        }

    }

    /**
     * Returns the first row, which has the latest invoice_enddate, and the number of distinct
     * taskno values; rows without a taskno share a single null entry. An empty result gives (null,
     * 0).
     */
    public Pair<DynamicObject, Integer> getLogDynamicObject(String taxNo, String invoiceType, String dataType, String syncType, Date startDate, Date endDate) {
        DynamicObjectCollection collection = queryLogDynamicObject(taxNo, invoiceType, dataType, syncType, startDate, endDate);
        if (!CollectionUtils.isEmpty(collection)) {
            Set<String> tasknoSet = collection.stream().map(s -> s.getString("taskno")).collect(Collectors.toSet());
            return Pair.of(collection.get(0), tasknoSet.size());
        }
        return Pair.of(null, 0);
    }

    public DynamicObjectCollection queryLogDynamicObject(String taxNo, String invoiceType, String dataType, String syncType, Date startDate, Date endDate) {
        QFilter awsTypeFilter = null;
        QFilter invoiceTypeFilter = null;
        // The invoice-type filters are built only when invoiceType is non-empty and either the
        // channel type is not "4" or the type is the HGJKS type. In other cases every invoice type
        // of the tax number matches.
        String dkType = DeductionConstant.getDkType(taxNo);
        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);

        if (StringUtils.isNotEmpty(invoiceType) && (!"4".equals(dkType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType))) {
            Long invoiceTypeLong = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);

            // 如果需要查询的发票类型是电票 则需要区分aws的发票类型
            if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
                awsTypeFilter = new QFilter("aws_invoice_type", "=", invoiceType);
            } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType().equals(invoiceType)) {
                awsTypeFilter = new QFilter("aws_invoice_type", "!=", "85");
            } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType)) {
                awsTypeFilter = new QFilter("aws_invoice_type", "!=", "86");
            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType().equals(invoiceType)) {
                awsTypeFilter = new QFilter("aws_invoice_type", "!=", "87");
            } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType().equals(invoiceType)) {
                awsTypeFilter = new QFilter("aws_invoice_type", "!=", "88");
            }

            invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceTypeLong);
        }
        QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        QFilter startFilter = null;
        QFilter endFilter = null;
        QFilter syncTypeFilter = null;
        // 本月数据
        if ("2".equals(syncType)) {
            startFilter = new QFilter("invoice_startdate", ">=", startDate);
            endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
            syncTypeFilter = new QFilter("sync_type", "in", new String[]{"2", "3"});
        } else {
            syncTypeFilter = new QFilter("sync_type", "=", "3");
            startFilter = new QFilter("invoice_startdate", "=", startDate);
            endFilter = new QFilter("invoice_enddate", "=", endDate);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
                "id,createtime,taskno,invoice_type,gov_status,invoice_startdate,invoice_enddate,download_errcode,apply_date" + ",aws_invoice_type",
                new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter, awsTypeFilter, syncTypeFilter}, "invoice_enddate desc");
        return collection;
    }

    /**
     * 补偿申请上一个月的发票，默认实现只记录日志
     */
    public void replenishApplyLastData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
        // This base version applies nothing for last month; the only effect is this log line.
        LOGGER.info("当前只有乐企和新电子税务平台通道，支持补偿下载上一个月的发票");
    }

    /**
     * Each channel implements the actual application. A non-null logId marks a reapply of that log
     * row, and initDynamicObject may be null. Only reapply passes the returned JSON on to its
     * caller.
     */
    public abstract JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject,
                                                        String invoiceType, String dataType, Long orgId, String taxNo, Date startDate, Date endDate);


    /**
     * 处理下载申请结果
     *
     * @param resultJson
     * @param initDynamicObject
     * @param logId
     * @param orgId
     * @param taxNo
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {
        // With no applyInvoiceType or syncType, the stored aws type comes from the response and
        // sync_type is worked out from the start month.
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, null, null);
    }

    /**
     * 处理下载申请结果，申请成功时保存申请日志
     *
     * @param resultJson
     * @param initDynamicObject
     * @param logId
     * @param orgId
     * @param taxNo
     * @param applyInvoiceType
     * @param syncType
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo, String applyInvoiceType, String syncType) {
        // Failed results store nothing, so the same range stays open to apply again on a later
        // run.
        if (!ResultContant.isSuccess(resultJson)) {
            return;
        }

        // Only the first entry of data is read, so a successful result must carry at least one
        // entry.
        JSONArray data = resultJson.getJSONArray("data");
        JSONObject datum = data.getJSONObject(0);
        // 申请成功后生成批次号
        String batchNo = UUID.getBatchNo("DOWN");

        DynamicObject applyData = null;
        // On a reapply, the row's current requestid and taskno are copied into json_tag before the
        // new values overwrite them below. A json_tag that cannot be parsed is left unchanged.
        if (logId != null) {
            applyData = BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
            String json = applyData.getString("json_tag");
            if (StringUtils.isNotEmpty(json)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    jsonObject.put("requestid", applyData.get("requestid"));
                    jsonObject.put("taskno", applyData.get("taskno"));
                    applyData.set("json_tag", jsonObject.toJSONString());
                } catch (Exception e) {
                    // json_tag 无法解析时保持原值
                }

            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requestid", applyData.get("requestid"));
                jsonObject.put("taskno", applyData.get("taskno"));
                applyData.set("json_tag", jsonObject.toJSONString());
            }
        } else {
            applyData = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        }
        applyData.set("createtime", new Date());
        // Runs after the json_tag update above, so fileBatchNo is merged into the same JSON rather
        // than replacing it.
        setFileBatchNo(resultJson, logId, applyData);
        String awsType = "";
        // The response's invoiceType takes priority; otherwise the type is mapped from fplx. The
        // stored aws_invoice_type prefers the caller's applyInvoiceType, which may be a
        // multi-value string, as getNotApplyAwsType splits it.
        if (StringUtils.isNotEmpty(datum.getString("invoiceType"))) {
            awsType = datum.getString("invoiceType");
        } else {
            awsType = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(datum.getString("fplx"));
        }
        Long invoiceType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(awsType);
        applyData.set("invoice_type", invoiceType);
        if (StringUtils.isNotEmpty(applyInvoiceType)) {
            applyData.set("aws_invoice_type", applyInvoiceType);
        } else {
            applyData.set("aws_invoice_type", awsType);
        }

        String account = resultJson.getString("account");
        if (StringUtils.isNotBlank(account)) {
            applyData.set("account", account);
        }

        applyData.set("taskno", datum.get("rwh"));
        // Falls back to the current time when the response has no sqrq value.
        Date applyDate = CommonUtils.getJsonValue(datum, Date.class, "sqrq");
        if (applyDate == null) {
            applyDate = new Date();
        }
        applyData.set("apply_date", applyDate);
        // gov_status "6" and apply_step 1 mark a fresh application. Clearing download_errcode and
        // description removes any error left from an earlier attempt on a reused row.
        applyData.set("gov_status", "6");
        applyData.set("apply_step", 1);
        applyData.set("inout", datum.get("sjlx"));
        applyData.set("requestid", datum.get("requuid"));

        Date startDate = DateUtils.stringToDate(datum.getString("kprqq"));
        Date endDate = DateUtils.stringToDate(datum.getString("kprqz"));
        applyData.set("invoice_startdate", startDate);
        applyData.set("invoice_enddate", endDate);

        // 记录申请日志批次号
        if (StringUtils.isEmpty(applyData.getString("batch_no"))) {
            applyData.set("batch_no", batchNo);
        }
        applyData.set("tax_no", taxNo);
        applyData.set("org", orgId);
        applyData.set("download_errcode", "");
        applyData.set("description", "");
        // An explicit syncType wins. Otherwise a range starting in the real current month, not the
        // down_date one, gets sync type 2 and any other range gets 3, which is what the two query
        // modes of queryLogDynamicObject look for.
        if (StringUtils.isNotEmpty(syncType)) {
            applyData.set("sync_type", syncType);
        } else if (DateUtils.format(new Date(), "yyyyMM").equals(DateUtils.format(startDate, "yyyyMM"))) {
            applyData.set("sync_type", 2);
        } else {
            applyData.set("sync_type", 3);
        }

        applyData.set("modifytime", new Date());

        // The init record's end only moves forward: it is set when empty or earlier than the new
        // endDate, and saved before the log row.
        if (initDynamicObject != null && (null == initDynamicObject.getDate("end") || initDynamicObject.getDate("end").compareTo(endDate) < 0)) {
            initDynamicObject.set("end", endDate);
            SaveServiceHelper.save(new DynamicObject[]{initDynamicObject});
        }
        SaveServiceHelper.save(new DynamicObject[]{applyData});
        // Callers read the new batch number from the same result object.
        resultJson.put("batchNo", batchNo);
    }

    /**
     * Passes only if every gate holds: data type "1" or "2", channel type "4" or "5", the
     * open_replenish_last_month switch set to "1", and today inside the replenish window. For
     * example, with a start day of 10 and 1 try day, only day 10 passes, plus any day listed in
     * repelnish_appoint_days.
     */
    public boolean checkCommonReplenishApply(String dataType, String taxNo) {
        if (!"1".equals(dataType)&& !"2".equals(dataType)) {
            LOGGER.info("下载类型非进项、销项全量");
            return false;
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
        if (!"4".equals(dkType) && !"5".equals(dkType)) {
            LOGGER.info("通道非乐企、rpa");
            return false;
        }
        // 补偿开关
        String openReplenishFlag = ImcConfigUtil.getValue("rim_download", "open_replenish_last_month");
        if (!StringUtils.equals("1", openReplenishFlag)) {
            LOGGER.info("补偿开关未开启");
            return false;
        }
        // 限制每月固定几天补偿申请
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int repelnishDownDate = InvoiceDownloadConstant.getPageSizeFromConfig(10, "repelnish_down_date");
        // 试点天数
        int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(1, "repelnish_try_apply_days");
        String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "repelnish_appoint_days");
        List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
        // 查看当前日期是否在补偿申请日期内
        if (!checkDays(day, repelnishDownDate, tryDays, appointDays)) {
            LOGGER.info("当前日期不支持下载：{}", day);
            return false;
        }
        return true;
    }

    /**
     * Adds fileBatchNo to json_tag, creating the JSON when it is empty. A json_tag that cannot be
     * parsed is left unchanged and only logged.
     */
    private void setFileBatchNo(JSONObject resultJson, Long logId, DynamicObject applyData) {
        if (resultJson == null || applyData == null) {
            return;
        }
        String fileBatchNo = resultJson.getString("fileBatchNo");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(fileBatchNo)) {
            String json = applyData.getString("json_tag");
            if (StringUtils.isNotEmpty(json)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    jsonObject.put("fileBatchNo", fileBatchNo);
                    applyData.set("json_tag", jsonObject.toJSONString());
                } catch (Exception e) {
                    LOGGER.info("rpa全量下载--存储文件下载批次号异常, json_tag异常，logId:{}", logId);
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileBatchNo", fileBatchNo);
                applyData.set("json_tag", jsonObject.toJSONString());
            }
        }
    }

    /**
     * 检查进销项与发票类型的组合是否需要下载
     */
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // Empty values, or data types other than "1" and "2", are rejected. Output data also
        // excludes the listed invoice types, and type "88" is rejected for both data types.
        if (StringUtils.isEmpty(inout) || StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        // 进、销项
        if (!"1".equals(inout) && !"2".equals(inout)) {
            return false;
        }
        if ("2".equals(inout) && ("21".equals(invoiceType) || "13"
                .equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType) || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType))) {
            return false;
        }
        if ("88".equals(invoiceType)) {
            return false;
        }
        return true;
    }

    /**
     * 返回下载时限内已申请且未失败的发票类型，这些类型无需再次申请
     */
    public Set<String> getNotApplyAwsType(String dataType, String taxNo, Date firstDay, Date endDate, String awsInvoiceType) {
        // Returns the aws types of sync type "3" logs with exactly this range whose createtime is
        // within the last repelnish_down_hour hours and whose gov_status is not "7". For example,
        // with 24 hours, a log created 5 hours ago counts but one created 30 hours ago does not.
        // Logs without a createtime are ignored.
        DynamicObjectCollection logDynamicObjectList = queryLogDynamicObject(taxNo, awsInvoiceType, dataType, "3", firstDay, endDate);

        Set<String> notApplyAwsTypeSet = new HashSet<>();
        int downHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, "repelnish_down_hour");
        if (!CollectionUtils.isEmpty(logDynamicObjectList)) {
            Date now = new Date();
            for (DynamicObject logDynamicObject : logDynamicObjectList) {
                if (logDynamicObject != null) {
                    Date createtime = logDynamicObject.getDate("createtime");
                    if (createtime != null) {
                        boolean isFail = "7".equals(logDynamicObject.getString("gov_status"));
                        Date date = DateUtils.addHour(createtime, downHours);
                        if (now.after(createtime) && now.before(date) && !isFail) {
                            String awsTypeDB = logDynamicObject.getString("aws_invoice_type");
                            notApplyAwsTypeSet.addAll(CommonUtils.getMultiValues(awsTypeDB));
                        }
                    }
                }
            }
        }
        return notApplyAwsTypeSet;
    }

    /**
     * Leaves requuid null, so dealResult stores a null requestid.
     */
    protected JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end) {
        return convertApplyResult(rwh, dataType, invoiceType, begin, end, null);
    }

    /**
     * Builds the success shape that dealResult reads: a one-entry data array with rwh, requuid,
     * sjlx, invoiceType and dates formatted by DateUtils.format, which dealResult parses back with
     * DateUtils.stringToDate.
     */
    protected JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end, String requuid) {
        JSONArray data = new JSONArray();
        JSONObject applyData = new JSONObject();
        applyData.put("rwh", rwh);
        applyData.put("requuid", requuid);
        applyData.put("kprqq", DateUtils.format(begin));
        applyData.put("sjlx", dataType);
        applyData.put("invoiceType", invoiceType);
        applyData.put("kprqz", DateUtils.format(end));
        data.add(applyData);
        return ResultContant.createSuccessJSONObject(data);
    }
}
