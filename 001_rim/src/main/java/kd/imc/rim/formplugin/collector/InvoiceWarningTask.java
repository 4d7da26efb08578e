/*
 * Builds invoice warning statistics on a schedule. It reads the rim_invoice entity and the
 * t_rim_invoice table, then rewrites per-org counts and amounts in rim_inv_warning_data and
 * per-invoice serial numbers in rim_inv_warning_detail. execute runs countBaseData twice, first
 * for all invoices (data_period "1") and then for the current month ("0"), and then runs
 * sumCardData once for the "1" period. Each category follows the same pattern: delete the old rows
 * for its data types or warning types, then save freshly built ones, so every run replaces the
 * previous figures. Within countBaseData, the per-category counters must run before countAllRisk,
 * because countAllRisk reads the detail rows they have just written.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.utils.BatchDataUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票预警任务
 */
public class InvoiceWarningTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(InvoiceWarningTask.class);
    private static final String DBROUTE = "taxc";
    public static final String RIM_INVOICE = "rim_invoice";
    private static final String CREATE_TIME = "createtime";
    /**
     * data_period value for statistics over every non-deleted invoice; MONTHLY_INVOICE is the
     * value that restricts each query to invoices created since the first day of the current
     * month.
     */
    private static final String ALL_INVOICE = "1";
    private static final String MONTHLY_INVOICE = "0";
    private static final String QUERY_TYPE_INVOICE_STATUS = "1";
    private static final String QUERY_TYPE_CHECK_FAIL = "2";
    private static final String QUERY_TYPE_EINVOICE_UNORIGINAL = "3";
    /**
     * warning_type codes that buildWarningDetailNew writes for invoice_status "1" to "4", in the
     * same order; buildMapResultNew also uses them to clear old detail rows.
     */
    private static final String[] invoiceStatusType = new String[]{"9", "10", "11", "12"};
    /**
     * invoice_status values that buildMapResultNew accepts; rows with any other status are not
     * turned into status details.
     */
    private static final String[] statusFinal = new String[]{"1", "2", "3", "4"};
    /**
     * Default number of serial numbers per "not in" chunk in countSpecialUncomplete, used only
     * when invoice_warn_batch_enable is "1" and invoice_warn_batch is blank or not a number.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Entry point called by the scheduler. Nothing is computed unless the rim_config entry
     * invoice_warn is exactly "1"; any other value, or none, only logs the elapsed time. The start
     * time is cached before the work begins, so the cached value marks when a run began, not when
     * it finished.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Long startTime = System.currentTimeMillis();
        // Any value other than "1" (including null) turns the whole task into a no-op.
        String run = RimConfigUtils.getConfig("rim_config", "invoice_warn");
        if ("1".equals(run)) {
            // Stores the run start as a formatted string under rim_warning_execute_time, with the
            // timeout given as the third argument.
            CacheHelper.put("rim_warning_execute_time", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), 90000000);
            logger.info("[InvoiceWarningTask]发票预警定时任务执行开始...");
            // 计算基础数据
            this.countBaseData(ALL_INVOICE);
            // The monthly pass reruns every counter with period "0"; each delete is filtered by
            // period, so this pass does not wipe the "1" rows written just before it.
            this.countBaseData(MONTHLY_INVOICE);
            // 统计账龄、大额、抵扣未认证、采集未签收的发票
            sumCardData();
        }
        // Timing is logged on every call, including the disabled case, where it measures only the
        // config lookup.
        Long endTime = System.currentTimeMillis();
        logger.info("[InvoiceWarningTask]发票预警定时任务执行结束...，耗时:" + (endTime - startTime));

    }
    /**
     * Computes the dashboard card figures, always for period "1": invoices more than 60 or 90 days
     * old when created, large-amount invoices, the deducted-but-not-authenticated category and the
     * collected-but-not-received category. Each block deletes and then saves its own data types
     * and warning types. Detail rows for codes "20", "21" and "22" are saved org by org inside the
     * loops, while the per-org aggregates are collected and saved after their delete.
     */
    private void sumCardData() {
        Long org = null;
        // The card figures exist only for the all-invoices period; no monthly variant is built
        // here.
        String data_period = "1";
        // When true, every query below is narrowed to check_status '1'; see getCheckFlag.
        boolean checkFlag = getCheckFlag();
        //发票账龄统计
        String beyond60Sql = "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        // The 90-day query uses the same conditions as the 60-day one except the threshold. Every
        // row it returns is also returned by the 60-day query, so beyond90Array is never longer
        // than beyond60Array.
        String beyond90Sql = "select forg_id as org, fserial_no as serial_no from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60')";
        // The check clause is appended before any group by, because these plain queries have none;
        // the count queries below add it in the same order.
        if (checkFlag){
            beyond60Sql = beyond60Sql.concat(" and fcheck_status = '1'");
            beyond90Sql = beyond90Sql.concat(" and fcheck_status = '1'");
        }
        // No bind parameters are passed, because both statements are plain text with literal
        // values.
        JSONArray beyond60Array = DBUtils.queryJSONArray(beyond60Sql, new Object[0]);
        JSONArray beyond90Array = DBUtils.queryJSONArray(beyond90Sql, new Object[0]);
        List<DynamicObject> beyondDetails = new ArrayList<>(16);

        List<DynamicObject> saveBeyondDeadLine = new ArrayList<>(16);
        // Count rows are built only when at least one invoice passes the 60-day test; otherwise
        // both count lists stay empty, and the deletes below still clear the old figures.
        if (beyond60Array != null && beyond60Array.size() > 0) {
            for (int i = 0; i < beyond60Array.size(); i++) {
                JSONObject beyond60Obj = beyond60Array.getJSONObject(i);
                JSONObject beyond90Obj = null;
                // The two arrays are walked by one index. Each detail takes its serial number and
                // org from its own row, so pairing row i of one array with row i of the other does
                // not mix data. Because the 90-day result is a subset, index i stays within bounds
                // for the 90-day array whenever it does for the 60-day array.
                if (i < beyond90Array.size()) {
                    beyond90Obj = beyond90Array.getJSONObject(i);
                }
                if (beyond60Obj != null) {
                    DynamicObject beyond60Detail = buildWarningDetail(beyond60Obj, "6", data_period);
                    beyondDetails.add(beyond60Detail);
                }
                if (beyond90Obj != null) {
                    DynamicObject beyond90Detail = buildWarningDetail(beyond90Obj, "7", data_period);
                    beyondDetails.add(beyond90Detail);
                }
            }
            // Same conditions as the detail queries, grouped per org, giving one count60 or
            // count90 row per org that has matching invoices.
            String beyond60CountSql = "select forg_id as org, count(1) as count60 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 60 and fdelete = '1' and fexpense_status in('1', '30', '60')";
            String beyond90CountSql = "select forg_id as org, count(1) as count90 from t_rim_invoice where DATEDIFF(day, finvoice_date, fcreatetime) > 90 and fdelete = '1' and fexpense_status in('1', '30', '60')";
            if (checkFlag){
                beyond60CountSql = beyond60CountSql.concat(" and fcheck_status = '1'");
                beyond90CountSql = beyond90CountSql.concat(" and fcheck_status = '1'");
            }
            // group by has to come last, after the optional check clause, or the SQL text would be
            // malformed.
            beyond60CountSql = beyond60CountSql.concat(" group by forg_id");
            beyond90CountSql = beyond90CountSql.concat(" group by forg_id");
            JSONArray beyond60CountArray = DBUtils.queryJSONArray(beyond60CountSql, new Object[0]);
            JSONArray beyond90CountArray = DBUtils.queryJSONArray(beyond90CountSql, new Object[0]);
            // As above, the 90-day count rows are read by the same index. Each row carries its own
            // ORG, so the org stored with each count comes from that row, not from its position.
            if (beyond60CountArray != null && beyond60CountArray.size() > 0) {
                for (int i = 0; i < beyond60CountArray.size(); i++) {
                    JSONObject beyond60CountObj = beyond60CountArray.getJSONObject(i);
                    JSONObject beyond90CountObj = null;
                    if (i < beyond90CountArray.size()) {
                        beyond90CountObj = beyond90CountArray.getJSONObject(i);
                    }
                    if (beyond60CountObj != null) {
                        // Values are read under upper-case keys although the SQL aliases are lower
                        // case. If an alias is renamed, the key read here has to change as well.
                        org = beyond60CountObj.getLong("ORG");
                        int beyond60Count = beyond60CountObj.getInteger("COUNT60");
                        DynamicObject beyond60DaysObj = createDynamicObject(org, data_period, "beyond_60days", beyond60Count);
                        saveBeyondDeadLine.add(beyond60DaysObj);
                    }
                    if (beyond90CountObj != null) {
                        org = beyond90CountObj.getLong("ORG");
                        int beyond90Count = beyond90CountObj.getInteger("COUNT90");
                        DynamicObject beyond90DaysObj = createDynamicObject(org, data_period, "beyond_90days", beyond90Count);
                        saveBeyondDeadLine.add(beyond90DaysObj);
                    }
                }
            }
        }
        // Old beyond_60days/beyond_90days rows for this period are removed before saving, so an
        // org with no old invoices now simply has no row, not a stale count.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"beyond_60days", "beyond_90days"})
                        .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveBeyondDeadLine)) {
            ImcSaveServiceHelper.saveMassBatchList(saveBeyondDeadLine);
            saveBeyondDeadLine.clear();
        }

        // Detail rows "6" (over 60 days) and "7" (over 90 days) are replaced the same way. An
        // invoice over 90 days gets both codes.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "in", new String[]{"6","7"})
                        .and("detail_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(beyondDetails)){
            ImcSaveServiceHelper.saveMassBatchList(beyondDetails);
            beyondDetails.clear();
        }
        //大额发票的 发票列表和金额
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "21").toArray());
        // Per-org count and sum rows for large invoices, saved after their delete further down.
        List<DynamicObject> saveBigAmountInvoice = new ArrayList<>(16);
        //大额发票标准金额
        // 不低于该金额的发票为大额发票，可通过配置修改
        BigDecimal largeAmount = BigDecimal.valueOf(100000);
        String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");
        if (!StringUtils.isEmpty(largeAmountStr)) {
            // A non-numeric large_amount makes the BigDecimal constructor throw
            // NumberFormatException, which ends this run before any large-amount rows are saved.
            largeAmount = new BigDecimal(largeAmountStr);
        }
        // Deleted invoices (delete other than "1") and the OTHER_INVOICE type are left out
        // whatever their amount.
        QFilter bigAmountInvoiceFilter = new QFilter("total_amount", ">=", largeAmount)
                .and("delete", "=", "1")
                .and("invoice_type", "!=", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
        if (checkFlag) {
            bigAmountInvoiceFilter = bigAmountInvoiceFilter.and("check_status", "=", "1");
        }
        // The query runs on a copy, so the filter built above is not changed by the query call.
        QFilter newBigAmountInvoiceFilter = bigAmountInvoiceFilter.copy();
        DynamicObjectCollection bigAmountCollect = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", newBigAmountInvoiceFilter.toArray());
        if (!CollectionUtils.isEmpty(bigAmountCollect)) {
            // Groups the returned rows by org, giving one entry per org with at least one large
            // invoice.
            Map<Long, List<DynamicObject>> orgInvoiceMap = bigAmountCollect.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                Long org_id = entry.getKey();
                List<DynamicObject> list = entry.getValue();
                int bigAmountNum = list.size();
                // Sums total_amount per org; for example, two invoices of 150000 and 200000 give
                // big_amount_num 2 and big_amount_sum 350000. A sum of 10^13 or more is capped by
                // createDynamicObject.
                BigDecimal bigAmountSum = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //大额发票的 发票列表和金额
                DynamicObject bigAmountNumObj = createDynamicObject(org_id, data_period, "big_amount_num", bigAmountNum);
                DynamicObject bigAmountSumObj = createDynamicObject(org_id, data_period, "big_amount_sum", bigAmountSum);
                saveBigAmountInvoice.add(bigAmountNumObj);
                saveBigAmountInvoice.add(bigAmountSumObj);
                List<DynamicObject> saveObjects = new ArrayList<>(8);
                for (DynamicObject obj : list) {
                    String serialNo = obj.getString("serial_no");
                    saveObjects.add(buildWarningDetail(serialNo, org_id, "21", data_period));
                }
                // Details are saved per org inside the loop. The "21" rows were already deleted
                // above, before the query, so they are not removed again.
                ImcSaveServiceHelper.saveMassBatchList(saveObjects);
            }
        }
        // The aggregate delete comes after the loop but before the save, so the old and new rows
        // never exist together once the save has run.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"big_amount_num", "big_amount_sum"})
                        .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveBigAmountInvoice)) {
            ImcSaveServiceHelper.saveMassBatchList(saveBigAmountInvoice);
            saveBigAmountInvoice.clear();
        }
        //抵扣未认证的 发票列表和金额
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail", new QFilter("warning_type", "=", "20").toArray());
        // Per-org num/amount rows for the deducted-but-not-authenticated category; their detail
        // code "20" was cleared on the line above.
        List<DynamicObject> saveUndeduction = new ArrayList<>(16);
        // 【抵扣未认证】: 已勾选已抵扣但是未认证的发票；
        QFilter undeductionFilter = new QFilter("expense_status", "=", "65")
                .and("authenticate_flag", "=", "0")
                .and("delete", "=", "1")
                .and("invoice_type", "in", new Long[]{
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.HGJKS.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
        // The same optional check narrowing as the other card queries.
        if (checkFlag) {
            undeductionFilter = undeductionFilter.and("check_status", "=", "1");
        }
        // Only org, serial_no and total_amount are read; counts and sums are computed in memory.
        DynamicObjectCollection undeductCollet = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", undeductionFilter.toArray());
        if (!CollectionUtils.isEmpty(undeductCollet)) {
            Map<Long, List<DynamicObject>> orgInvoiceMap = undeductCollet.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                Long org_id = entry.getKey();
                List<DynamicObject> list = entry.getValue();
                int undeductionNum = list.size();
                // Worked the same way as the large-amount sum: per-org count of rows and total of
                // total_amount, starting from zero.
                BigDecimal undeductionAmount = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //抵扣未认证的 发票列表和金额
                DynamicObject undeductionNumObj = createDynamicObject(org_id, data_period, "undeduction_num", undeductionNum);
                DynamicObject undeductionAmountObj = createDynamicObject(org_id, data_period, "undeduction_amount", undeductionAmount);
                saveUndeduction.add(undeductionNumObj);
                saveUndeduction.add(undeductionAmountObj);
                List<DynamicObject> saveObjects = new ArrayList<>(8);
                for (DynamicObject obj : list) {
                    String serialNo = obj.getString("serial_no");
                    saveObjects.add(buildWarningDetail(serialNo, org_id, "20", data_period));
                }
                // Detail rows with code "20" are saved one org at a time.
                ImcSaveServiceHelper.saveMassBatchList(saveObjects);
            }
        }
        // The undeduction aggregates are replaced only after all detail rows for this category are
        // saved.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"undeduction_num", "undeduction_amount"})
                        .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveUndeduction)) {
            ImcSaveServiceHelper.saveMassBatchList(saveUndeduction);
            saveUndeduction.clear();
        }
        //采集未签收的 发票列表和金额
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail", new QFilter("warning_type", "=", "22").toArray());
        // Per-org num/amount rows for the collected-but-not-received category, stored as
        // selected_unsigned_num and selected_unsigned_amount with detail code "22".
        List<DynamicObject> saveUnreceiveInvoice = new ArrayList<>(16);
        // 【采集未签收】：已认证但未收到原票的发票；
        QFilter unreceiveFilter = new QFilter("authenticate_flag", "!=", "0")
                .and("original_state", "=", "0")
                .and("invoice_type", "in", new Long[]{
                        InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.HGJKS.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
                }).and("delete", "=", "1");
        // The filter above has no expense_status condition, unlike the undeduction filter; only
        // authenticate_flag, original_state, type, delete and this optional check apply.
        if (checkFlag) {
            unreceiveFilter = unreceiveFilter.and("check_status", "=", "1");
        }
        // Rows are grouped per org below exactly as in the two previous blocks.
        DynamicObjectCollection unreceiveCollet = QueryServiceHelper.query(RIM_INVOICE, "org, serial_no, total_amount", unreceiveFilter.toArray());
        if (!CollectionUtils.isEmpty(unreceiveCollet)) {
            Map<Long, List<DynamicObject>> orgInvoiceMap = unreceiveCollet.stream().collect(Collectors.groupingBy(x -> x.getLong("org")));
            for (Map.Entry<Long, List<DynamicObject>> entry : orgInvoiceMap.entrySet()) {
                Long org_id = entry.getKey();
                List<DynamicObject> list = entry.getValue();
                int unreceiveNum = list.size();
                BigDecimal unReceiveAmount = list.stream().map(m -> m.getBigDecimal("total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                //采集未签收的 发票列表和金额
                DynamicObject unreceiveNumObj = createDynamicObject(org_id, data_period, "selected_unsigned_num", unreceiveNum);
                DynamicObject unreceiveAmountObj = createDynamicObject(org_id, data_period, "selected_unsigned_amount", unReceiveAmount);
                saveUnreceiveInvoice.add(unreceiveNumObj);
                saveUnreceiveInvoice.add(unreceiveAmountObj);
                List<DynamicObject> saveObjects = new ArrayList<>(8);
                for (DynamicObject obj : list) {
                    String serialNo = obj.getString("serial_no");
                    saveObjects.add(buildWarningDetail(serialNo, org_id, "22", data_period));
                }
                ImcSaveServiceHelper.saveMassBatchList(saveObjects);
            }
        }
        // Last delete-then-save pair of the card figures.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"selected_unsigned_num", "selected_unsigned_amount"})
                        .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveUnreceiveInvoice)) {
            ImcSaveServiceHelper.saveMassBatchList(saveUnreceiveInvoice);
            saveUnreceiveInvoice.clear();
        }
    }
    /**
     * Rebuilds every per-org risk statistic for one period: first the per-status risk counts,
     * which need no org list, then the distinct orgs of non-deleted invoices, and then each
     * per-org counter. It returns early, without touching the per-org rows, when no org is found.
     */
    private void countBaseData(String data_period) {
        // A blank period falls back to "1", the all-invoices period.
        if (StringUtils.isBlank(data_period)) {
            data_period = "1";
        }
        // 计算风险发票数量
        this.countRiskInvoiceStatus(data_period);
        // 获取所有主体
        QFilter orgFilter = new QFilter("delete", "=", "1");
        // Grouping on org alone yields one row per distinct org that has at least one non-deleted
        // invoice.
        DataSet dynamicObjects = QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE, "org", orgFilter.toArray(), null)
            .groupBy(new String[] {"org"}).finish();
        // Rows with a null org are skipped, so an org list made only of nulls leads to the early
        // return below.
        if (dynamicObjects == null){
            return;
        }
        List<Long> orgList = new ArrayList<>();
        while (dynamicObjects.hasNext()){
            Row row = dynamicObjects.next();
            Long org = row.getLong("org");
            if (org!=null){
                orgList.add(org);
            }
        }

        // When no org remains, the per-org categories and the combined risk totals are left as
        // they were from the last run.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        // 根据主体id分别计算黑名单、敏感词、未原票电票、特票未齐全、超过报销期限及全部风险的发票数量和金额
        this.countBlackAndSensitive(orgList, data_period);
        // These counters only write detail rows for warning types "1", "2", "3" and "5" and their
        // aggregates. countAllRisk must run after them because it reads exactly those detail rows
        // for this period.
        this.countEinviceUnoriginal(data_period, orgList);
        this.countSpecialUncomplete(data_period, orgList);
        this.countBeyondExpense(data_period, orgList);
        // Must stay last: it combines its own status, check and unoriginal details with the detail
        // rows saved by the counters above.
        this.countAllRisk(data_period, orgList);
    }

    /**
     * Creates a rim_inv_warning_data row with only create_time, org and period set. The caller
     * sets data_type and data_value itself, so no amount capping applies to rows made here.
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        return dynamicObject;
    }

    /**
     * Creates a complete warning data row. A BigDecimal value of 10^13 or more is replaced before
     * storing, while Integer counts and smaller amounts pass through unchanged.
     */
    private DynamicObject createDynamicObject(Long org, String dataPeriod, String dataType, Object dataValue) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_data");
        dynamicObject.set("create_time", new Date());
        dynamicObject.set("org", org);
        dynamicObject.set("data_period", dataPeriod);
        dynamicObject.set("data_type", dataType);
        //金额超过13位整数时，取13位的最大值
        if (dataValue instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal)dataValue;
            // For example, 12345678901234.50 compares >= 10000000000000 and is stored as
            // 9999999999999, while 9999999999999.99 is below the limit and kept as is.
            if (amount.compareTo(BigDecimal.valueOf(10000000000000L)) >= 0) {
                dataValue = BigDecimal.valueOf(9999999999999L);
            }
        }
        dynamicObject.set("data_value", dataValue);
        return dynamicObject;
    }

    /**
     * 计算风险发票数量
     *
     * @param data_period 1 全部发票，0 本月发票
     */
    private void countRiskInvoiceStatus(String data_period) {
        // Counts risk invoices per org with two SQL queries. The first groups the VAT-type
        // invoices with invoice_status 1 to 4 by status and org and turns each row into a
        // num/amount pair. The second groups the VAT-type invoices with check_status '2' by org.
        // For period "0", both queries add fcreatetime >= the first day of the current month as a
        // bind parameter.
        boolean checkFlag = getCheckFlag();
        JSONArray abnormalStatusArray = null;
        // 查询本月第一天，用于计算本月风险发票
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        // Comma-separated VAT type codes placed straight into the IN clause, for example codes 1,
        // 2 and 3 give "in(1,2,3)".
        String vatType = this.getVatType();
        // The two branches differ only in the month condition. Only the monthly one has a "?",
        // which is why only it passes a parameter array.
        if ("1".equals(data_period)) {
            String abnormalStatusSql = "select forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in("+vatType+") and fdelete = '1' and finvoice_status in('1','2','3','4') ";
            if (checkFlag){
                abnormalStatusSql = abnormalStatusSql.concat("and fcheck_status = '1' ");
            }
            // The optional check clause ends in a space so that group by can follow it directly.
            abnormalStatusSql = abnormalStatusSql.concat("group by finvoice_status, forg_id");
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, null);
        } else {
            String abnormalStatusSql = "select forg_id as org, finvoice_status as status, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in("+vatType+") and fdelete = '1' and finvoice_status in('1','2','3','4') and fcreatetime >= ? ";
            if (checkFlag){
                abnormalStatusSql = abnormalStatusSql.concat("and fcheck_status = '1' ");
            }
            abnormalStatusSql = abnormalStatusSql.concat("group by finvoice_status, forg_id");
            // Only the month start is bound; all other values are literals in the SQL text.
            Object[] abnormalStatusParam = {firstDateOfTheMonth};
            abnormalStatusArray = DBUtils.queryJSONArray(abnormalStatusSql, abnormalStatusParam);
        }
        List<DynamicObject> saveRiskInvoiceList = new ArrayList<>(16);
        // Each result row is one (status, org) group. An org with both status "1" and status "4"
        // invoices yields two rows and four data objects.
        if (abnormalStatusArray != null && abnormalStatusArray.size() > 0) {
            for (int i = 0; i < abnormalStatusArray.size(); i++) {
                JSONObject abnormalObj = abnormalStatusArray.getJSONObject(i);
                String status = abnormalObj.getString("STATUS");
                Long org = abnormalObj.getLong("ORG");
                // Rows with an empty status or org are skipped rather than saved with a null org.
                if (ObjectUtils.isEmpty(abnormalObj) || StringUtils.isEmpty(status) || ObjectUtils.isEmpty(org)) {
                    continue;
                }
                // Each status maps to a fixed pair of data types with NUM as the count and TOTAL
                // as the sum. Any other status adds nothing, although the SQL already restricts
                // statuses to "1" to "4".
                switch (status) {
                    case "1": // 已失控
                        DynamicObject lostControlNumObj = createDynamicObject(org, data_period, "lost_control_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(lostControlNumObj);
                        DynamicObject lostControlAmountObj = createDynamicObject(org, data_period, "lost_control_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(lostControlAmountObj);
                        break;
                    case "2": // 已作废
                        DynamicObject aboundedNumObj = createDynamicObject(org, data_period, "abounded_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(aboundedNumObj);
                        DynamicObject aboundedAmountObj = createDynamicObject(org, data_period, "abounded_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(aboundedAmountObj);
                        break;
                    case "3": // 冲红
                        DynamicObject redNumObj = createDynamicObject(org, data_period, "red_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(redNumObj);
                        DynamicObject redAmountObj = createDynamicObject(org, data_period, "red_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(redAmountObj);
                        break;
                    case "4": // 异常
                        DynamicObject abnormalNumObj = createDynamicObject(org, data_period, "abnormal_num", abnormalObj.getInteger("NUM"));
                        saveRiskInvoiceList.add(abnormalNumObj);
                        DynamicObject abnormalAmountObj = createDynamicObject(org, data_period, "abnormal_amount", abnormalObj.getBigDecimal("TOTAL"));
                        saveRiskInvoiceList.add(abnormalAmountObj);
                        break;
                    default:
                        break;
                }
            }
        }
        JSONArray checkFailArray = null;
        if ("1".equals(data_period)) {
            // This query never takes the check narrowing, because it selects rows by check_status
            // itself ('2'). Delete and check values are bound as parameters here, unlike the first
            // query.
            String checkFailSql = "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in("+vatType+") and fdelete = ? and fcheck_status = ? group by forg_id";
            Object[] checkFailParam = {"1", "2"};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        } else {
            String checkFailSql = "select forg_id as org, sum(ftotal_amount) as total, count(1) as num from t_rim_invoice where finvoice_type in("+vatType+") and fdelete = ? and fcheck_status = ? and fcreatetime >= ? group by forg_id";
            Object[] checkFailParam = {"1", "2", firstDateOfTheMonth};
            checkFailArray = DBUtils.queryJSONArray(checkFailSql, checkFailParam);
        }
        if (checkFailArray != null && checkFailArray.size() > 0) {
            for (int i = 0; i < checkFailArray.size(); i++) {
                JSONObject checkFailObj = checkFailArray.getJSONObject(i);
                Long org = checkFailObj.getLong("ORG");
                if (ObjectUtils.isEmpty(checkFailObj) || org == null) {
                    continue;
                }
                DynamicObject checkFailNum = createDynamicObject(org, data_period, "check_fail_num", checkFailObj.getInteger("NUM"));
                saveRiskInvoiceList.add(checkFailNum);
                DynamicObject checkFailAmount = createDynamicObject(org, data_period, "check_fail_amount", checkFailObj.getBigDecimal("TOTAL"));
                saveRiskInvoiceList.add(checkFailAmount);
            }
        }
        // All ten status and check-fail data types for this period are removed together, even
        // those for which no new row was built. An org whose risk invoices disappeared therefore
        // loses its old figures.
        QFilter deleteFilter = new QFilter("data_type", "in", 
             new String[]{"lost_control_num", "abounded_num", "red_num", "abnormal_num", "check_fail_num",
             "lost_control_amount", "abounded_amount", "red_amount", "abnormal_amount", "check_fail_amount"})
             .and("data_period", "=", data_period);
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data", deleteFilter.toArray());
        // Nothing is saved when no org had risk invoices; the delete above still ran.
        if (!CollectionUtils.isEmpty(saveRiskInvoiceList)) {
            ImcSaveServiceHelper.saveMassBatchList(saveRiskInvoiceList);
        }
        saveRiskInvoiceList.clear();
    }

    /**
     * Returns true when the show_uncheck config is blank or "0". Callers then restrict their
     * invoice queries to check_status '1', so that only invoices with that check status are
     * counted. Any other config value counts invoices regardless of check status.
     */
    private boolean getCheckFlag(){
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        return  StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig);
    }

    /**
     * Builds the combined risk figure per org. It collects status and e-invoice details through
     * buildMapResultNew, check-fail details with code "13", and the serial numbers already saved
     * under codes "1", "2", "3" and "5" for this period. Each serial enters one map with its
     * amount, so an invoice in several categories is counted once; for example, an invoice that is
     * both on a black list and has status "1" adds 1 to exception_count and its amount once to
     * exception_amount.
     */
    private void countAllRisk(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        QFilter commonFilter = new QFilter("delete", "=", "1");
        // For period "0", only invoices created since the first day of the current month are
        // considered.
        if (MONTHLY_INVOICE.equals(data_period)) {
            commonFilter = commonFilter.and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }
        // Copied before the check narrowing is added, so the check-fail query can still see
        // check_status '2' invoices that the narrowed filter would hide.
        QFilter checkFailFilter = commonFilter.copy();
        boolean checkFlag = getCheckFlag();
        // Only the status and e-invoice query uses this narrowed filter.
        if (checkFlag){
            commonFilter = commonFilter.and( "check_status", "=" ,"1");
        }
        // A null or empty org list leaves the exception rows from the previous run untouched.
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        List<DynamicObject> saveDetailObjs = new ArrayList<>(16);
        List<DynamicObject> saveWarningObjs = new ArrayList<>(16);
        for (Long org : orgList) {
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            Map<String, BigDecimal> invoiceAmountMap = new HashMap<>(16);
            // Copying per org keeps the shared filter free of earlier orgs' conditions.
            QFilter orgFilter = commonFilter.copy().and("org", "=", org);
            DynamicObjectCollection queryResult = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, invoice_status, check_status, invoice_type, original_state",
                    orgFilter.toArray());

            // buildMapResultNew deletes this org's detail codes "9" to "14", including "13", for
            // the period. It must run before the "13" rows below are saved, or it would delete
            // them.
            invoiceAmountMap = buildMapResultNew(queryResult, org, data_period);

            // Same base conditions without the check narrowing, limited to this org.
            QFilter checkFailOrgFilter = checkFailFilter.copy().and("org", "=", org);
            DynamicObjectCollection checkFailResult = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, check_status, invoice_type",
                    checkFailOrgFilter.toArray());
            // The check_status and VAT type tests are applied in memory on the returned rows, not
            // in the query filter.
            List<DynamicObject> checkStatusList = checkFailResult.stream().filter(f -> "2".equals(f.getString("check_status"))
                    && Arrays.asList(kd.imc.rim.common.constant.InputInvoiceTypeEnum.getVatTypes()).contains(f.getLong("invoice_type"))
            ).collect(Collectors.toList());

            int index = 0;
            List<DynamicObject> saveObjects = new ArrayList<>(8);
            // Adds each check-fail invoice to the map as well, so it counts toward exception_count
            // and exception_amount.
            for (DynamicObject obj : checkStatusList) {
                saveObjects.add(buildWarningDetail(obj.getString("serial_no"), org, "13", data_period));
                invoiceAmountMap.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
            }
            // Saves this org's "13" detail rows right away, after buildMapResultNew has cleared
            // the old ones.
            ImcSaveServiceHelper.saveMassBatchList(saveObjects);


            // Reads the detail rows written earlier in this run by countBlackAndSensitive,
            // countSpecialUncomplete and countBeyondExpense for this org and period.
            QFilter blackListAndSoOnFilter = new QFilter("org", "=", org).and("detail_period","=", data_period)
                    .and("warning_type","in", new String[]{"1","2","3","5"});
            queryResult = QueryServiceHelper.query("rim_inv_warning_detail", "serial_no", blackListAndSoOnFilter.toArray());
            if (!queryResult.isEmpty()){
                List<String> serialNos = Lists.newArrayList();
                for (DynamicObject dynamicObject : queryResult) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    String serialNo = dynamicObject.getString("serial_no");
                    if (StringUtils.isBlank(serialNo)) {
                        continue;
                    }
                    serialNos.add(serialNo);
                }

                // Amounts are looked up by serial number alone, without an org condition. Because
                // the map is keyed by serial, an invoice found here that is already in the map
                // just keeps one entry.
                QFilter serialNoFilter = new QFilter("serial_no" , "in" , serialNos);
                DynamicObjectCollection serialNoObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount", serialNoFilter.toArray());
                if (!CollectionUtils.isEmpty(serialNoObjs)){
                    for (DynamicObject obj : serialNoObjs) {
                        invoiceAmountMap.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
                    }
                }
            }

            // Orgs whose map is empty get no exception rows at all, not zero-valued ones.
            if (invoiceAmountMap.size() > 0) {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (Map.Entry<String, BigDecimal> entry : invoiceAmountMap.entrySet()) {
                    if (ObjectUtils.isEmpty(entry)) {
                        continue;
                    }
                    // One "8" detail row per distinct serial in the map. These are collected
                    // across all orgs and saved after the loop.
                    DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    detailObj.set("serial_no", entry.getKey());
                    detailObj.set("org", org);
                    detailObj.set("warning_type", "8");
                    detailObj.set("detail_period", data_period);
                    saveDetailObjs.add(detailObj);
                    sumAmount = sumAmount.add(entry.getValue());
                }

                // The count is the map size, so duplicates across categories are already gone; the
                // amount goes through createDynamicObject's cap.
                DynamicObject allRiskCount = createDynamicObject(org, data_period, "exception_count", invoiceAmountMap.size());
                saveWarningObjs.add(allRiskCount);
                DynamicObject allRiskAmount = createDynamicObject(org, data_period, "exception_amount", sumAmount);
                saveWarningObjs.add(allRiskAmount);
            }
        }
        // Exception aggregates for this period are replaced only after every org has been
        // processed.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"exception_count", "exception_amount"})
                        .and("data_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveWarningObjs)) {
            ImcSaveServiceHelper.saveMassBatchList(saveWarningObjs);
            saveWarningObjs.clear();
        }
        // The "8" details are deleted by period across all orgs and then saved together.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "8")
                        .and("detail_period", "=", data_period).toArray());
        if (!CollectionUtils.isEmpty(saveDetailObjs)) {
            ImcSaveServiceHelper.saveMassBatchList(saveDetailObjs);
            saveDetailObjs.clear();
        }
    }

    /**
     * Rebuilds one org's status details ("9" to "12") and e-invoice unoriginal details ("14") from
     * rows that the caller has already filtered, and returns a map from serial number to
     * total_amount for every invoice it recorded. The org's detail codes "9" to "14" for the
     * period are cleared first, even when queryResult is empty.
     */
    private Map<String, BigDecimal> buildMapResultNew(DynamicObjectCollection queryResult, Long org, String dataPeriod) {
        Map<String, BigDecimal> result = Maps.newHashMapWithExpectedSize(10);

        // Extends the four status codes with "13" and "14", giving the delete list "9", "10",
        // "11", "12", "13", "14".
        String[] types = Arrays.copyOf(invoiceStatusType, invoiceStatusType.length + 2);
        types[invoiceStatusType.length] = "13";
        types[invoiceStatusType.length + 1] = "14";
        // This clears "13" as well, which is why countAllRisk saves its check-fail details only
        // after this method returns.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "in", types)
                        .and("detail_period", "=", dataPeriod).and("org", "=", org).toArray());

        // An empty query still leaves the old details deleted and returns an empty map.
        if (CollectionUtils.isEmpty(queryResult)){
            return result;
        }

        // Keeps rows whose status is one of statusFinal and whose type is a VAT type, grouped by
        // status; a row with status "3" ends up under key "3".
        Map<String, List<DynamicObject>> invoiceStatus = queryResult.stream().filter(f -> {
            String invoice_status = f.getString("invoice_status");
            Long invoiceType = f.getLong("invoice_type");
            return StringUtils.isNotEmpty(invoice_status.trim()) && Arrays.asList(statusFinal).contains(invoice_status)
                    && Arrays.asList(kd.imc.rim.common.constant.InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType);
        }).collect(Collectors.groupingBy(x -> x.getString("invoice_status")));

        // One batch save per status group. The serial is put into the result with its amount so
        // the caller can total it.
        for (Map.Entry<String, List<DynamicObject>> entry : invoiceStatus.entrySet()) {
            String status = entry.getKey();
            List<DynamicObject> saveObjects = new ArrayList<>(8);
            for (DynamicObject obj : entry.getValue()) {
                saveObjects.add(buildWarningDetailNew(obj.getString("serial_no"), org, status, dataPeriod));
                result.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
            }
            ImcSaveServiceHelper.saveMassBatchList(saveObjects);
        }

        // Types treated as electronic invoices for the unoriginal check; an invoice of these types
        // with original_state "0" gets code "14".
        Long[] eletypes = new Long[]{kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                kd.imc.rim.common.constant.InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                kd.imc.rim.common.constant.InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()};
        // Uses the same queryResult, so the delete, period and check conditions of the caller
        // already apply to these rows.
        List<DynamicObject> unOriginalList =   queryResult.stream().filter(f ->  Arrays.asList(eletypes).contains(f.getLong("invoice_type"))
                && "0".equals(f.getString("original_state"))
        ).collect(Collectors.toList());

        List<DynamicObject> unOriginalSaveObjects = new ArrayList<>(8);
        for (DynamicObject obj : unOriginalList) {
            unOriginalSaveObjects.add(buildWarningDetail(obj.getString("serial_no"), org, "14", dataPeriod));
            result.put(obj.getString("serial_no"), obj.getBigDecimal("total_amount"));
        }

        // Called even when the list is empty.
        ImcSaveServiceHelper.saveMassBatchList(unOriginalSaveObjects);


        // A serial that is both a status invoice and an unoriginal e-invoice appears once in the
        // map, with the same amount.
        return result;
    }

    /**
     * Same as buildWarningDetail, but derives warning_type from invoice_status.
     */
    private DynamicObject buildWarningDetailNew(String serialNo, Long singleOrg, String status, String detailPeriod) {
        DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        detailObj.set("serial_no", serialNo);
        detailObj.set("org", singleOrg);
        String warningType = "";
        // Status "1" to "4" become "9" to "12". Any other status leaves an empty warning_type;
        // buildMapResultNew only passes statuses from statusFinal, so that case does not arise
        // there.
        switch (status) {
            case "1":
                warningType = "9";
                break;
            case "2":
                warningType = "10";
                break;
            case "3":
                warningType = "11";
                break;
            case "4":
                warningType = "12";
                break;
            default:
                break;
        }
        detailObj.set("warning_type", warningType);
        detailObj.set("detail_period", detailPeriod);
        return detailObj;
    }

    private void buildMapResult(Map<String, BigDecimal> invoiceAmountMap, DynamicObjectCollection queryResult, String queryType, Long org, String dataPeriod) {
        if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
            ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                    new QFilter("warning_type", "in", invoiceStatusType)
                            .and("detail_period", "=", dataPeriod)
                            .and("org", "=", org).toArray());
        } else if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
            ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                    new QFilter("warning_type", "=", "13")
                            .and("detail_period", "=", dataPeriod)
                            .and("org", "=", org).toArray());
        } else if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
            ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                    new QFilter("warning_type", "=", "14")
                            .and("detail_period", "=", dataPeriod)
                            .and("org", "=", org).toArray());
        }
        if (!queryResult.isEmpty()) {
            List<DynamicObject> detailObjs = new ArrayList<>(16);
            String warningType = "99";
            for (DynamicObject dynamicObj : queryResult) {
                if (ObjectUtils.isEmpty(dynamicObj)) {
                    continue;
                }
                if (QUERY_TYPE_INVOICE_STATUS.equals(queryType)) {
                    String invoiceStatus = dynamicObj.getString("invoice_status");
                    switch (invoiceStatus) {
                        case "1":
                            warningType = "9";
                            break;
                        case "2":
                            warningType = "10";
                            break;
                        case "3":
                            warningType = "11";
                            break;
                        case "4":
                            warningType = "12";
                            break;
                        default:
                            break;
                    }
                }
                if (QUERY_TYPE_CHECK_FAIL.equals(queryType)) {
                    warningType = "13";
                }
                if (QUERY_TYPE_EINVOICE_UNORIGINAL.equals(queryType)) {
                    warningType = "14";
                }
                String serialNo = dynamicObj.getString("serial_no");
                DynamicObject detailObj = buildWarningDetail(serialNo, org, warningType, dataPeriod);
                detailObjs.add(detailObj);
                invoiceAmountMap.put(serialNo, dynamicObj.getBigDecimal("total_amount"));
            }
            if (!CollectionUtils.isEmpty(detailObjs)) {
                ImcSaveServiceHelper.saveMassBatchList(detailObjs);
                detailObjs.clear();
            }
        }
    }

    /**
     * Counts, per org, invoices whose seller name is on a black list and invoices with a sensitive
     * word in an item's goods name. The black list combines the org's black_list_value from
     * VerifyService with company names from rim_black_list_data. Serials of deleted invoices, and
     * of invoices with check_status other than '1' when the check flag is set, are gathered once
     * and passed to the sensitive-word queries as an exclusion list.
     */
    private void countBlackAndSensitive(List<Long> orgList, String data_period) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());

        boolean checkFlag = getCheckFlag();
        List<DynamicObject> saveBlackListObjs = new ArrayList<>(16);
        List<DynamicObject> saveSensitiveWordsObjs = new ArrayList<>(16);
        // The set removes repeated company names from rim_black_list_data.
        Set<String> outerBlackListSet = new HashSet<>(16);
        // Rows with black_list_type "4" are not loaded.
        QFilter blackListFilter = new QFilter("company_name", "is not null", null);
        blackListFilter = blackListFilter.and("black_list_type", "!=", "4");
        DynamicObjectCollection blackListCollection = QueryServiceHelper.query("rim_black_list_data", "company_name", blackListFilter.toArray());
        if (!CollectionUtils.isEmpty(blackListCollection)){
            for (DynamicObject dynamicObject : blackListCollection) {
                if (ObjectUtils.isEmpty(dynamicObject) || !StringUtils.isNotBlank(dynamicObject.getString("company_name"))) {
                    continue;
                }
                outerBlackListSet.add(dynamicObject.getString("company_name"));
            }
        }

        // Invoice types whose deleted (and, with the check flag, non-'1' check) serials are
        // excluded from the sensitive-word counts.
        Long[] needCheckTypes = {kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), kd.imc.rim.common.constant.InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),kd.imc.rim.common.constant.InputInvoiceTypeEnum.ORDINARY_PAPER.getCode()
                ,kd.imc.rim.common.constant.InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()};

        // The sensitive-word filters below carry no delete or check condition. This exclusion list
        // is how deleted or non-'1' invoices of these types are kept out of those counts.
        QFilter deleteFilter= new QFilter("delete", "!=" , "1").and("invoice_type" , "in" , needCheckTypes);
        DynamicObjectCollection deletedSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE,"serial_no",deleteFilter.toArray());
        DynamicObjectCollection uncheckSpecialInvoice =null;
        // Invoices with check_status other than '1' are looked up only when getCheckFlag is true.
        if (checkFlag){
            QFilter uncheckFilter= new QFilter("check_status", "!=" , "1").and("invoice_type" , "in" , needCheckTypes);
            uncheckSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE,"serial_no",uncheckFilter.toArray());
        }
        // Stays null when no deleted invoice of these types exists; getSensitiveWordsList treats
        // null like an empty list.
        List<String>deletedSerialNo =null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)){
            if (!CollectionUtils.isEmpty(uncheckSpecialInvoice)){
                deletedSpecialInvoice.addAll(uncheckSpecialInvoice);
            }
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }

        // All black-list and sensitive-word aggregates and their "1" and "2" details for this
        // period are removed before any org is processed, so each org's rows are written fresh.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"sensitive_words", "sensitive_words_amount", "black_list", "black_list_amount"})
                        .and("data_period", "=", data_period).toArray());
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "in", new String[]{"1", "2"})
                        .and("detail_period", "=", data_period).toArray());
        // Each org has its own verify config, so both lists and the sensitive words are resolved
        // org by org.
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            Map<String,Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", singleOrg);
            // The config is looked up with a map holding only orgId.
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            JSONArray blackListArray = verifyConfig.getJSONArray("black_list_value");
            List<String> localBlackList = new  ArrayList<>(16);
            // The shared company names are added to the org's own list when that list is
            // non-empty.
            if (blackListArray != null && blackListArray.size() > 0){
                localBlackList = blackListArray.toJavaList(String.class);
                localBlackList.addAll(outerBlackListSet);
            }

            // Empty entries are skipped; each remaining word becomes a "%word%" like condition on
            // items.goods_name, joined with or.
            JSONArray sensitiveWords = verifyConfig.getJSONArray("sensitive_word_value");
            List<QFilter> sensitiveWordFilters = new ArrayList<>(16);
            if (sensitiveWords != null && sensitiveWords.size() > 0) {
                QFilter wordFilter = null;
                // The first non-empty word creates the filter and is then or'ed in again. Every
                // later word is or'ed onto the same filter.
                for (int i = 0; i < sensitiveWords.size(); i++) {
                    if (!ObjectUtils.isEmpty(sensitiveWords.get(i))) {
                        if (wordFilter == null) {
                            wordFilter = new QFilter("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                        }
                        wordFilter.or("items.goods_name", "like", "%" + sensitiveWords.get(i) + "%");
                    }
                }
                if (wordFilter != null) {
                    sensitiveWordFilters.add(wordFilter);
                }
            }

            // The org condition, and for period "0" the month condition, are added as separate
            // filters in the list; the query combines them with the word filter.
            QFilter orgFilter = new QFilter("org", "=", singleOrg);
            sensitiveWordFilters.add(orgFilter);
            // blackListFilter is reused here for rim_invoice, replacing the rim_black_list_data
            // filter that is no longer needed.
            if ("1".equals(data_period)) {
                blackListFilter = new QFilter("delete", "=", "1").and("org", "=", singleOrg);
            } else {
                blackListFilter = new QFilter("delete", "=", "1").and(CREATE_TIME, ">=", firstDateOfTheMonth)
                        .and("org", "=", singleOrg);
                QFilter monthlyFilter = new QFilter(CREATE_TIME, ">=", firstDateOfTheMonth);
                sensitiveWordFilters.add(monthlyFilter);
            }
            // The check narrowing applies to the black-list query directly, while sensitive words
            // rely on the exclusion list built above.
            if (checkFlag){
                blackListFilter = blackListFilter.and("check_status", "=" ,"1");
            }
            BigDecimal blackListAmount = BigDecimal.ZERO;
            int blackListNum = 0;
            // The seller name is loaded so the black-list match can be done in memory.
            DynamicObjectCollection allBlackListObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, total_amount, saler_name", blackListFilter.toArray());
            if (!CollectionUtils.isEmpty(allBlackListObjs)) {
                // The black_list and black_list_amount rows are written for every org that has
                // invoices in the period, with 0 values when none of them match.
                DynamicObject blackListObj = createDynamicObject(singleOrg, data_period);
                List<DynamicObject> blackListDetails = new ArrayList<>(16);
                for (DynamicObject allBlackListObj : allBlackListObjs) {
                    if (ObjectUtils.isEmpty(allBlackListObj)) {
                        continue;
                    }
                    String salerName = allBlackListObj.getString("saler_name");
                    if (StringUtils.isBlank(salerName)){
                    	continue;
					}
                    // Exact, case-sensitive string match on the whole seller name; a name that
                    // only contains a listed company does not match.
                    if (!localBlackList.contains(salerName)) {
                        continue;
                    }
                    blackListAmount = blackListAmount.add(allBlackListObj.getBigDecimal("total_amount"));
                    blackListNum++;
                    DynamicObject blackListDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                    blackListDetail.set("serial_no", allBlackListObj.getString("serial_no"));
                    blackListDetail.set("org", singleOrg);
                    blackListDetail.set("warning_type", "1");
                    blackListDetail.set("detail_period", data_period);
                    blackListDetails.add(blackListDetail);
                }
                // Set directly rather than through the four-argument createDynamicObject, so this
                // amount is not capped.
                blackListObj.set("data_type", "black_list");
                blackListObj.set("data_value", blackListNum);
                saveBlackListObjs.add(blackListObj);
                DynamicObject blackListObjAmount = createDynamicObject(singleOrg, data_period);
                blackListObjAmount.set("data_type", "black_list_amount");
                blackListObjAmount.set("data_value", blackListAmount);
                saveBlackListObjs.add(blackListObjAmount);
                if (!CollectionUtils.isEmpty(blackListDetails)) {
                    ImcSaveServiceHelper.saveMassBatchList(blackListDetails);
                }
            }
            // Accumulator shared by the four getSensitiveWordsList calls. Each call adds its count
            // and amount to these starting zeros.
            JSONObject sensitiveObj = new JSONObject();
            sensitiveObj.put("sensitive_words", 0);
            sensitiveObj.put("sensitive_words_amount", BigDecimal.ZERO);
            // Sensitive-word rows are written only for orgs that have a sensitive_word_value entry
            // in their config.
            if (!ObjectUtils.isEmpty(sensitiveWords)) {
                this.getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_ordinary", sensitiveObj,deletedSerialNo);
                this.getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_special", sensitiveObj,deletedSerialNo);
                this.getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_toll", sensitiveObj,deletedSerialNo);
                this.getSensitiveWordsList(singleOrg, data_period, sensitiveWordFilters, "rim_inv_electric", sensitiveObj,deletedSerialNo);
                DynamicObject saveSensitiveNumObj = createDynamicObject(singleOrg, data_period, "sensitive_words", sensitiveObj.getInteger("sensitive_words"));
                saveSensitiveWordsObjs.add(saveSensitiveNumObj);
                DynamicObject saveSensitiveAmountObj = createDynamicObject(singleOrg, data_period, "sensitive_words_amount", sensitiveObj.getBigDecimal("sensitive_words_amount"));
                saveSensitiveWordsObjs.add(saveSensitiveAmountObj);
            }
        }
        // Aggregates for all orgs are saved together after the loop, while detail rows were saved
        // org by org.
        if (!CollectionUtils.isEmpty(saveBlackListObjs)) {
            ImcSaveServiceHelper.saveMassBatchList(saveBlackListObjs);
            saveBlackListObjs.clear();
        }

        if (!CollectionUtils.isEmpty(saveSensitiveWordsObjs)) {
            ImcSaveServiceHelper.saveMassBatchList(saveSensitiveWordsObjs);
            saveSensitiveWordsObjs.clear();
        }
        // The exclusion list is local, so clearing it only releases its entries before the method
        // returns.
        if (null != deletedSerialNo){
            deletedSerialNo.clear();
        }
    }

    /**
     * Counts, per org, the electronic invoices whose original_state is "0", together with their
     * total amount, and writes the unoriginal_einvoice pair. Every non-null org in the list gets
     * the pair, with a count of 0 when it has no such invoice.
     */
    private void countEinviceUnoriginal(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());

        List<DynamicObject> saveEinvoiceUnoriginalObjs = new ArrayList<>(16);
        // 【采集电票未原票】: 发票类型是专电、普电或通行费电票且原票状态是未收到原票
        QFilter einvoiceFilter = new QFilter("invoice_type", "in", new Long[]
                {kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                 kd.imc.rim.common.constant.InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                 kd.imc.rim.common.constant.InputInvoiceTypeEnum.TOLL_ELECTRON.getCode()})
                .and("delete", "=", "1").and("original_state", "=", "0")
                ;
        // Any period other than "1" gets the month condition.
        if (!"1".equals(data_period)) {
            einvoiceFilter = einvoiceFilter.and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }
        boolean checkFlag = getCheckFlag();
        if (checkFlag){
            einvoiceFilter = einvoiceFilter.and("check_status","=","1");
        }
        // One aggregate query per org, instead of one grouped query.
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            // Copied so that the org condition of one iteration does not carry into the next.
            QFilter newInvoiceFilter = einvoiceFilter.copy().and("org", "=", singleOrg);
            // count and sum without a group by return a single row, so the loop below reads at
            // most one row.
            DataSet einvoiceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), RIM_INVOICE, "count (1) as unoriginal_einvoice, sum (total_amount) as unoriginal_einvoice_amount",
                    newInvoiceFilter.toArray(), null);
            int unoriginalEinvoice = 0;
            BigDecimal unoriginalEinvoiceAmount = BigDecimal.ZERO;
            // The default values 0 and ZERO remain when the DataSet is null or has no row.
            while (einvoiceDataSet != null && einvoiceDataSet.hasNext()) {
                Row row = einvoiceDataSet.next();
                if (ObjectUtils.isEmpty(singleOrg)) {
                    continue;
                }
                unoriginalEinvoice = row.getInteger("unoriginal_einvoice");
                unoriginalEinvoiceAmount = row.getBigDecimal("unoriginal_einvoice_amount");
            }
            // The count is an Integer and is never capped; the amount goes through the cap in
            // createDynamicObject.
            DynamicObject einvoiceUnoriginal = createDynamicObject(singleOrg, data_period, "unoriginal_einvoice", unoriginalEinvoice);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginal);
            DynamicObject einvoiceUnoriginalAmount = createDynamicObject(singleOrg, data_period, "unoriginal_einvoice_amount", unoriginalEinvoiceAmount);
            saveEinvoiceUnoriginalObjs.add(einvoiceUnoriginalAmount);
        }
        // The delete happens after all orgs are computed, just before the save, so the old figures
        // remain readable while the queries run.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"unoriginal_einvoice", "unoriginal_einvoice_amount"})
                        .and("data_period", "=", data_period).toArray());
        // Saved without an empty check; with an empty org list, an empty list is passed.
        ImcSaveServiceHelper.saveMassBatchList(saveEinvoiceUnoriginalObjs);
        saveEinvoiceUnoriginalObjs.clear();
    }

    /**
     * Counts, per org, special invoices with incomplete buyer data. Two entities are queried: the
     * one that InputInvoiceTypeEnum.getEntity gives for SPECIAL_ELECTRON, using the full
     * empty-field test, and the one it gives for ELECTRIC_SPECIAL, testing only the buyer tax
     * number. Deleted invoices of the three special types, plus those with check_status other than
     * '1' when the check flag is set, are kept out either by a single "not in" filter or, for
     * large lists, by chunked queries whose overlap is handled by replenishWarnData.
     */
    private void countSpecialUncomplete(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveSpecialUncomplete = new ArrayList<>(16);
        // 【特票未齐全】：专票类发票的购方识别号、购方开户行及账号、购方地址电话任一为空；数电专票只判断购方识别号
        Long[] specialElectricType = { kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()};
        // Deleted invoices of these types are collected so their serials can be excluded from the
        // per-entity queries, which carry no delete condition of their own.
        QFilter deleteFilter= new QFilter("delete", "!=" , "1").and("invoice_type" , "in" , specialElectricType);
        DynamicObjectCollection deletedSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE,"serial_no",deleteFilter.toArray());
        DynamicObjectCollection uncheckSpecialInvoice =null;
        boolean checkFlag = getCheckFlag();
        if (checkFlag){
            QFilter uncheckFilter= new QFilter("check_status", "!=" , "1").and("invoice_type" , "in" , specialElectricType);
            uncheckSpecialInvoice = QueryServiceHelper.query(RIM_INVOICE,"serial_no",uncheckFilter.toArray());
        }
        List<String>deletedSerialNo =null;
        if (!CollectionUtils.isEmpty(deletedSpecialInvoice)){
            if (!CollectionUtils.isEmpty(uncheckSpecialInvoice)){
                deletedSpecialInvoice.addAll(uncheckSpecialInvoice);
            }
            deletedSerialNo = new ArrayList<>(deletedSpecialInvoice.size());
            for (DynamicObject dynamicObject : deletedSpecialInvoice) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                deletedSerialNo.add(dynamicObject.getString("serial_no"));
            }
        }

        // Two filter lists share the same month, org and exclusion filters but differ in their
        // empty-field test.
        List<QFilter> specialFilters= new ArrayList<>(2);
        List<QFilter> specialFilters1= new ArrayList<>(2);
        // Matches an invoice where any of the buyer address/phone, account or tax number is null
        // or an empty string.
        QFilter nullFilter = new QFilter("buyer_address_phone", "is null", null).or("buyer_account", "is null", null)
                .or("buyer_tax_no", "is null", null)
                .or("buyer_address_phone", "=", "").or("buyer_account", "=", "")
                .or("buyer_tax_no", "=", "");
        // Used for the ELECTRIC_SPECIAL entity, where only the buyer tax number is checked.
        QFilter nullFilter1 = new QFilter("buyer_tax_no", "is null", null).or("buyer_tax_no", "=", "");
        specialFilters.add(nullFilter);
        specialFilters1.add(nullFilter1);
        // For period "0", the same month filter object goes into both lists.
        if (MONTHLY_INVOICE.equals(data_period)) {
            QFilter monthlyFilter = new QFilter("createtime",">=",firstDateOfTheMonth);
            specialFilters.add(monthlyFilter);
            specialFilters1.add(monthlyFilter);
        }
        // Stays empty unless chunking is turned on and the exclusion list is larger than the chunk
        // size.
        List<List<String>> deletedSerialNobatch=new ArrayList<>();
        List<String> deletedSerialNoFilter= new ArrayList<String>();
        List<String> deletedSerialNoFilter1= new ArrayList<String>();
        // Both copies are seeded with the excluded serials. replenishWarnData also adds the
        // serials it counts to them, so each copy becomes a per-org exclusion and dedup set.
        if (!CollectionUtils.isEmpty(deletedSerialNo)){
            deletedSerialNoFilter.addAll(deletedSerialNo);
            deletedSerialNoFilter1.addAll(deletedSerialNo);
            int batchSize = 0;
            // Chunking is off unless invoice_warn_batch_enable is "1". With batchSize left at 0,
            // the single "not in" branch below is always taken.
            String InvoiceWarnBatchEnable = RimConfigUtils.getConfig("invoice_warn_batch_enable");
            if ("1".equals(InvoiceWarnBatchEnable)){
                //默认每500条 循环一次；
                batchSize=BATCH_SIZE;
                String InvoiceWarnBatch = RimConfigUtils.getConfig("invoice_warn_batch");
                if (StringUtils.isNotBlank(InvoiceWarnBatch)){
                    try{
                        // A numeric invoice_warn_batch replaces BATCH_SIZE; for example "200" with
                        // 450 excluded serials splits them into chunks of 200, 200 and 50.
                        Integer integer = Integer.valueOf(InvoiceWarnBatch);
                        batchSize=integer;
                    }catch (NumberFormatException e){
                        // A non-numeric value is logged and the default of 500 is kept.
                        logger.error("发票预警分批参数必须为数字类型，当前参数，invoice_warn_batch： "+ InvoiceWarnBatch);
                        e.printStackTrace();
                    }
                }
            }
            // Chunking is used only when the exclusion list is strictly larger than batchSize;
            // with exactly 500 serials and batchSize 500, the single filter is used.
            if (deletedSerialNo != null && batchSize>0 && deletedSerialNo.size()>batchSize) {
                deletedSerialNobatch = BatchDataUtil.splitBatches(batchSize, deletedSerialNo);
            } else {
                // One "not in" filter with all excluded serials, added to both lists once and kept
                // for every org.
                QFilter deletedFilter = new QFilter("serial_no", "not in", deletedSerialNo);
                specialFilters.add(deletedFilter);
                specialFilters1.add(deletedFilter);
            }
        }
        // Old aggregates and "3" details for this period are cleared before the org loop; nothing
        // is saved until after it.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"special_uncompelete", "special_uncompelete_amount"})
                        .and("data_period", "=", data_period).toArray());
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "3").and("detail_period", "=", data_period).toArray());
        List<DynamicObject> specialUncompeleteDetails = new ArrayList<>(16);
        // The shared filter lists are changed in place per org, so the org filter has to be
        // removed at the end of each pass.
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            QFilter orgFilter = new QFilter("org", "=", singleOrg);
            // Added to both lists for this pass and removed again further down.
            specialFilters.add(orgFilter);
            specialFilters1.add(orgFilter);
            // Restores the seeded exclusion lists, which the previous org's pass cleared after
            // replenishWarnData had added its counted serials to them.
            if (!CollectionUtils.isEmpty(deletedSerialNo)){
                if (CollectionUtils.isEmpty(deletedSerialNoFilter)){
                    deletedSerialNoFilter.addAll(deletedSerialNo);
                }
                if (CollectionUtils.isEmpty(deletedSerialNoFilter1)){
                    deletedSerialNoFilter1.addAll(deletedSerialNo);
                }
            }
            // In chunked mode, each chunk runs both entity queries with "not in" that chunk only.
            // Rows from other chunks, or rows counted in an earlier chunk for this org, are then
            // skipped by replenishWarnData's list check.
            if (!CollectionUtils.isEmpty(deletedSerialNobatch)){
                for (List<String> serialNoList : deletedSerialNobatch) {
                    if(!CollectionUtils.isEmpty(serialNoList)){
                        // The chunk filter is added for the SPECIAL_ELECTRON query only and
                        // removed right after it, so it does not build up across chunks.
                        QFilter deletedFilter = new QFilter("serial_no", "not in", serialNoList);
                        specialFilters.add(deletedFilter);
                        DataSet specialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                InputInvoiceTypeEnum.getEntity(kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()), "serial_no, total_amount as special_uncompelete_amount",
                                specialFilters.toArray(new QFilter[specialFilters.size()]), null);
                        this.replenishWarnData(data_period, saveSpecialUncomplete, specialUncompeleteDetails, singleOrg, specialDataSet, deletedSerialNoFilter);

                        // The same chunk filter is then used for the ELECTRIC_SPECIAL query and
                        // removed afterwards.
                        specialFilters.remove(deletedFilter);
                        // Each entity has its own exclusion list, so a serial counted from one
                        // entity does not block the other entity's rows.
                        specialFilters1.add(deletedFilter);
                        DataSet specialDataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                InputInvoiceTypeEnum.getEntity(kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()), "serial_no, total_amount as special_uncompelete_amount",
                                specialFilters1.toArray(new QFilter[specialFilters1.size()]), null);
                        this.replenishWarnData(data_period, saveSpecialUncomplete, specialUncompeleteDetails, singleOrg, specialDataSet1, deletedSerialNoFilter1);
                        // With this removal, both lists again hold only the empty-field, month,
                        // org and optional full exclusion filters before the next chunk.
                        specialFilters1.remove(deletedFilter);
                    }
                }
            } else {
                // Without chunking, each entity is queried once per org; exclusion happens in the
                // query itself through the "not in" filter added before the loop.
                DataSet specialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        InputInvoiceTypeEnum.getEntity(kd.imc.rim.common.constant.InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode()), "serial_no, total_amount as special_uncompelete_amount",
                        specialFilters.toArray(new QFilter[specialFilters.size()]), null);
                this.replenishWarnData(data_period, saveSpecialUncomplete, specialUncompeleteDetails, singleOrg, specialDataSet, deletedSerialNoFilter);

                DataSet specialDataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        InputInvoiceTypeEnum.getEntity(kd.imc.rim.common.constant.InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()), "serial_no, total_amount as special_uncompelete_amount",
                        specialFilters1.toArray(new QFilter[specialFilters1.size()]), null);
                this.replenishWarnData(data_period, saveSpecialUncomplete, specialUncompeleteDetails, singleOrg, specialDataSet1, deletedSerialNoFilter1);
            }
            // Removing the org filter is required; otherwise the next org's query would require
            // both org values and return nothing.
            specialFilters.remove(orgFilter);
            specialFilters1.remove(orgFilter);
            // Clearing drops the serials counted for this org, so the next org starts again from
            // the plain exclusion list.
            deletedSerialNoFilter.clear();
            deletedSerialNoFilter1.clear();

        }
        // Details for all orgs and both entities are saved after the loop, followed by the
        // aggregates.
        if (!CollectionUtils.isEmpty(specialUncompeleteDetails)) {
            ImcSaveServiceHelper.saveMassBatchList(specialUncompeleteDetails);
            specialUncompeleteDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveSpecialUncomplete)) {

            ImcSaveServiceHelper.saveMassBatchList(saveSpecialUncomplete);
            saveSpecialUncomplete.clear();
        }
        if (null != deletedSerialNo){
            deletedSerialNo.clear();
        }

    }

    /**
     * Consumes one query result, adds a "3" detail row for each serial not already in
     * deletedSerialNo, and appends a special_uncompelete count and amount pair. When the list is
     * non-empty, each counted serial is added to it, so a later chunk or call skips it. The pair
     * is appended only if this call added at least one serial or the list is empty. With chunking,
     * one org can therefore get several pairs, one per chunk that found new serials.
     */
    private void replenishWarnData(String data_period, List<DynamicObject> saveSpecialUncomplete, List<DynamicObject> specialUncompeleteDetails, Long singleOrg, DataSet specialDataSet, List<String> deletedSerialNo) {
        boolean addDataFlag =false;
        DynamicObject specialUncompeleteObj = createDynamicObject(singleOrg, data_period);
        // An empty DataSet adds nothing; the half-built object created above is dropped.
        if (!specialDataSet.isEmpty()) {
            int specialUncompeleteNum = 0;
            BigDecimal specialUncompeleteAmount = BigDecimal.ZERO;
            while (specialDataSet.hasNext()) {
                Row row = specialDataSet.next();
                if (ObjectUtils.isEmpty(singleOrg)) {
                    continue;
                }
                // Skips serials that are excluded or already counted in an earlier chunk for this
                // org.
                if (!CollectionUtils.isEmpty(deletedSerialNo) && deletedSerialNo.contains(row.getString("serial_no")) ){
                    continue;
                }
                // Serials are recorded only when the list is already non-empty; an empty list
                // stays empty, which keeps the final check true.
                if (!CollectionUtils.isEmpty(deletedSerialNo)){
                    deletedSerialNo.add(row.getString("serial_no"));
                    addDataFlag =true;
                }
                DynamicObject specialUncompeleteDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                specialUncompeleteDetail.set("serial_no", row.getString("serial_no"));
                specialUncompeleteDetail.set("org", singleOrg);
                specialUncompeleteDetail.set("warning_type", "3");
                specialUncompeleteDetail.set("detail_period", data_period);
                specialUncompeleteDetails.add(specialUncompeleteDetail);
                specialUncompeleteAmount = specialUncompeleteAmount.add(row.getBigDecimal("special_uncompelete_amount"));
                specialUncompeleteNum++;
            }
            // Example: a chunk whose rows were all counted in an earlier chunk leaves addDataFlag
            // false and adds no pair, while a chunk with two new serials of 100 and 50 adds
            // special_uncompelete 2 and amount 150.
            if (addDataFlag || CollectionUtils.isEmpty(deletedSerialNo)){
                specialUncompeleteObj.set("data_type", "special_uncompelete");
                specialUncompeleteObj.set("data_value", specialUncompeleteNum);
                saveSpecialUncomplete.add(specialUncompeleteObj);
                DynamicObject specialUncompeleteAmountObj = createDynamicObject(singleOrg, data_period);
                specialUncompeleteAmountObj.set("data_type", "special_uncompelete_amount");
                specialUncompeleteAmountObj.set("data_value", specialUncompeleteAmount);
                saveSpecialUncomplete.add(specialUncompeleteAmountObj);
            }
        }
    }

    /**
     * Counts, per org, invoices whose expense time is past the allowed reimbursement window in
     * that org's verify config. An invoice counts as late when any of three rules applies, checked
     * in this order: the day gap exceeds deadline_date; the expense falls in a later year and
     * expense_next_year is "0"; or, with expense_next_year "1", the expense falls in a later year
     * and after the month given by next_year_month. Each late invoice adds to the count and amount
     * and gets a "5" detail row.
     */
    private void countBeyondExpense(String data_period, List<Long> orgList) {
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        List<DynamicObject> saveBeyondExpenses = new ArrayList<>(16);
        QFilter beyondExpenseFilter;
        // The two filters differ only in the month condition applied for period "0".
        if ("1".equals(data_period)) {
            beyondExpenseFilter = new QFilter("expense_status", "in", new String[]{"60", "30"})
                    .and("delete", "=", "1");
        } else {
            beyondExpenseFilter = new QFilter("expense_status", "in", new String[]{"60", "30"})
                    .and(CREATE_TIME, ">=", firstDateOfTheMonth).and("delete", "=", "1");
        }
        boolean checkFlag = getCheckFlag();
        if (checkFlag){
            beyondExpenseFilter= beyondExpenseFilter.and("check_status","=","1");
        }
        List<DynamicObject> beyondExpenseDetails = new ArrayList<>(16);
        // 查询是否超过报销期限
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_data",
                new QFilter("data_type", "in", new String[]{"beyond_expense_date", "beyond_expense_date_amount"})
                        .and("data_period", "=", data_period).toArray());
        // Both the aggregates and the "5" details for this period are cleared before the loop, and
        // saved only after it.
        ImcSaveServiceHelper.deleteMassBatch("rim_inv_warning_detail",
                new QFilter("warning_type", "=", "5").and("detail_period", "=", data_period).toArray());
        // Each org always gets a beyond_expense_date pair, with 0 values when nothing is late.
        for (Long singleOrg : orgList) {
            if (singleOrg == null) {
                continue;
            }
            QFilter newBeyondExpenseFilter = beyondExpenseFilter.copy().and("org", "=", singleOrg);
            DynamicObjectCollection beyondExpenseObjs = QueryServiceHelper.query(RIM_INVOICE, "serial_no, invoice_date,expense_time,total_amount,org", newBeyondExpenseFilter.toArray());
            DynamicObject beyondExpenseObj = createDynamicObject(singleOrg, data_period);
            Map<String,Object> orgMap = new HashMap<>(1);
            orgMap.put("orgId", singleOrg);
            // An empty config causes every row to be skipped, so such an org gets 0 values.
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(orgMap);
            int beyondExpenseNum = 0;
            BigDecimal beyondExpenseAmount = BigDecimal.ZERO;
            for (DynamicObject expenseObj : beyondExpenseObjs) {
                // The config check runs per row, but its result is the same for every row of this
                // org.
                if (ObjectUtils.isEmpty(expenseObj) || ObjectUtils.isEmpty(verifyConfig)) {
                    continue;
                }
                Date invoiceDate = expenseObj.getDate("invoice_date");
                Date expenseTime = expenseObj.getDate("expense_time");
                BigDecimal invoiceAmount = expenseObj.getBigDecimal("total_amount");
                if (ObjectUtils.isEmpty(expenseTime) || ObjectUtils.isEmpty(invoiceDate)) {
                    continue;
                }
                // A missing deadline_date skips the row entirely, including the next-year rules.
                String deadLineStr = verifyConfig.getString("deadline_date");
                if (StringUtils.isEmpty(deadLineStr)) {
                    continue;
                }
                // A non-numeric deadline_date throws NumberFormatException and stops the task.
                int deadLine = Integer.parseInt(deadLineStr);
                // Whole days by integer division of the millisecond gap. For example, a 65-day gap
                // with deadline 60 counts, while exactly 60 days does not, because the test is
                // strictly greater.
                if ((expenseTime.getTime() - invoiceDate.getTime()) / (1000 * 60 * 60 * 24) > deadLine) {
                    beyondExpenseNum++;
                    beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                    beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                } else {
                    // Only reached when the day gap is within the deadline.
                    String expenseNextYear = verifyConfig.getString("expense_next_year");
                    if (expenseTime.getYear() - invoiceDate.getYear() > 0 && "0".equals(expenseNextYear)) {
                        beyondExpenseNum++;
                        beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                        beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                    } else {
                        String nextExpenseMonthStr = verifyConfig.getString("next_year_month");
                        if (StringUtils.isEmpty(nextExpenseMonthStr)) {
                            continue;
                        }
                        // A non-numeric next_year_month throws NumberFormatException, just like
                        // deadline_date.
                        int nextExpenseMonth = Integer.parseInt(nextExpenseMonthStr);
                        // This compares the expense year with the invoice year.
                        int isCrossYear = expenseTime.getYear() - invoiceDate.getYear();
                        // getMonth is zero-based and the config month is one-based, hence the
                        // minus one. With next_year_month 3, an April expense (getMonth 3 > 2)
                        // counts, while a March one does not.
                        boolean isCrossMonth = expenseTime.getMonth() > nextExpenseMonth - 1;
                        if (isCrossYear > 0 && isCrossMonth && "1".equals(expenseNextYear)) {
                            beyondExpenseAmount = beyondExpenseAmount.add(invoiceAmount);
                            beyondExpenseNum++;
                            beyondExpenseDetails.add(buildWarningDetail(expenseObj.getString("serial_no"), singleOrg, "5", data_period));
                        }
                    }
                }
            }
            // Set directly, so this amount, like the black-list one, is not capped.
            beyondExpenseObj.set("data_type", "beyond_expense_date");
            beyondExpenseObj.set("data_value", beyondExpenseNum);
            saveBeyondExpenses.add(beyondExpenseObj);
            DynamicObject beyondExpenseAmountObj = createDynamicObject(singleOrg, data_period);
            beyondExpenseAmountObj.set("data_type", "beyond_expense_date_amount");
            beyondExpenseAmountObj.set("data_value", beyondExpenseAmount);
            saveBeyondExpenses.add(beyondExpenseAmountObj);
        }
        if (!CollectionUtils.isEmpty(beyondExpenseDetails)) {
            ImcSaveServiceHelper.saveMassBatchList(beyondExpenseDetails);
            beyondExpenseDetails.clear();
        }
        if (!CollectionUtils.isEmpty(saveBeyondExpenses)) {
            ImcSaveServiceHelper.saveMassBatchList(saveBeyondExpenses);
            saveBeyondExpenses.clear();
        }
    }

    /**
     * Builds a detail row from a raw SQL result row, reading serial and org under the upper-case
     * keys SERIAL_NO and ORG.
     */
    private DynamicObject buildWarningDetail(JSONObject beyondObj, String warningType, String detailPeriod) {
        String serialNo = beyondObj.getString("SERIAL_NO");
        Long singleOrg = beyondObj.getLong("ORG");
        return buildWarningDetail(serialNo, singleOrg, warningType, detailPeriod);
    }

    /**
     * Creates an unsaved rim_inv_warning_detail row; callers collect these rows and save them in
     * batches.
     */
    private DynamicObject buildWarningDetail(String serialNo, Long singleOrg, String warningType, String detailPeriod) {
        DynamicObject detailObj = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
        detailObj.set("serial_no", serialNo);
        detailObj.set("org", singleOrg);
        detailObj.set("warning_type", warningType);
        detailObj.set("detail_period", detailPeriod);
        return detailObj;
    }

    /**
     * Queries one invoice entity with the shared sensitive-word filters. It saves a "2" detail row
     * for each serial that is neither excluded nor already seen in this call, and adds this call's
     * count and amount to the totals in sensitiveResultObj. Dedup is per call only, so the four
     * calls in countBlackAndSensitive each count their own entity's serials.
     */
    private void getSensitiveWordsList(Long singleOrg, String data_period, List<QFilter> sensitiveWordFilters, String table, JSONObject sensitiveResultObj,List<String>deletedSerialNos) {
        int countSensitiveWords =  0;
        BigDecimal sumSensitiveWordsAmount = BigDecimal.ZERO;
        // The filter list holds the word filter (when any word exists), the org condition and, for
        // period "0", the month condition.
        DynamicObjectCollection sensitiveWordsObjs = QueryServiceHelper.query(table,
                "serial_no, total_amount", sensitiveWordFilters.toArray( new QFilter[sensitiveWordFilters.size()]));
        if (!CollectionUtils.isEmpty(sensitiveWordsObjs)) {
            List<DynamicObject> sensitiveWordsDetails = new ArrayList<>(16);
            Set<String> countedSerialNos = new HashSet<>(16);
            String serialNo = null;
            for (DynamicObject dynamicObject : sensitiveWordsObjs) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                serialNo = dynamicObject.getString("serial_no");
                // The seen-set skips serials already counted in this call, so several rows
                // returned for one invoice add its count and amount only once.
                if ((!CollectionUtils.isEmpty(deletedSerialNos) && deletedSerialNos.contains(serialNo))
                          || countedSerialNos.contains(serialNo)){
                    continue;
                }
                DynamicObject sensitiveWordsDetail = BusinessDataServiceHelper.newDynamicObject("rim_inv_warning_detail");
                sensitiveWordsDetail.set("serial_no", serialNo);
                sensitiveWordsDetail.set("org", singleOrg);
                sensitiveWordsDetail.set("warning_type", "2");
                sensitiveWordsDetail.set("detail_period", data_period);
                countSensitiveWords++;
                sumSensitiveWordsAmount = sumSensitiveWordsAmount.add(dynamicObject.getBigDecimal("total_amount"));
                sensitiveWordsDetails.add(sensitiveWordsDetail);
                countedSerialNos.add(serialNo);
            }
            // Adds this entity's results to the running totals; starting from 0 and ZERO, four
            // entities with 2, 0, 1 and 3 matches give 6.
            sensitiveResultObj.put("sensitive_words", countSensitiveWords + sensitiveResultObj.getInteger("sensitive_words"));
            sensitiveResultObj.put("sensitive_words_amount", sumSensitiveWordsAmount.add(sensitiveResultObj.getBigDecimal("sensitive_words_amount")));
            if (!CollectionUtils.isEmpty(sensitiveWordsDetails)) {
                ImcSaveServiceHelper.saveMassBatchList(sensitiveWordsDetails);
            }
            if (CollectionUtils.isNotEmpty(countedSerialNos)) {
                countedSerialNos.clear();
            }
        }
    }
    
    /**
     * Joins the VAT type codes with commas and no spaces for use inside a SQL IN list; an empty
     * code array yields an empty string.
     */
    private String getVatType() {
        StringBuilder sb = new StringBuilder();
        Long[] types = InputInvoiceTypeEnum.getVatTypes();
        for (Long type : types) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(type);
        }
        return sb.toString();
    }
}
