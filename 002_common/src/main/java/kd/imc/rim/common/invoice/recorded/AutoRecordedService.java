/*
 * Finds unrecorded VAT invoices for one buyer tax number using the filters in a configuration
 * record, then submits them to the tax bureau's recording service page by page. AutoRecorded gets
 * the recording DeductService for the tax number's dk type, reads the current tax period and the
 * page size, and hands off to startRecord. startRecord pages with queryInvoicePage, using a
 * createtime/id cursor, and drops invoices whose ext_info carries the auto-authentication flag. It
 * passes each page to invokeRecord, which validates each invoice, groups the valid ones and sends
 * them through batchRecordedInvoices. batchRecordedInvoices splits them into chunks for
 * recordedCommit and records each successful result. queryInvoiceByConfig returns only the first
 * page, with the same exclusion.
 */
package kd.imc.rim.common.invoice.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.deduction.AutoDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * 自动入账，查询符合条件的发票并调用税局入账
 *
 */
public class AutoRecordedService {

    private static Log LOGGER = LogFactory.getLog(AutoRecordedService.class);

    /**
     * Period codes that depend on the current tax period; when the configured code is one of these
     * and the tax period is null, queryInvoicePage returns null and no invoices are queried.
     */
    private static Set<String> needTaxPeriodSet = Sets.newHashSet("1", "2", "3", "12", "23");
    /**
     * Fallback page size, used both as the config default and when the configured value is zero or
     * negative.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * Entry point for one organization and tax number; all work happens inside startRecord once
     * the service, tax period and page size are known.
     */
    public void AutoRecorded(DynamicObject config, Long org, String taxno) {
        String dkType = DeductionConstant.getDkType(taxno);

        try {
            // An org id of 0 counts as missing; a null org is not equal to 0 and passes this
            // check.
            if (StringUtils.isEmpty(taxno) || Objects.equals(org, Long.valueOf("0"))) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxno, org);
                return;
            }
            // A null service means no recording handler exists for this dk type, so nothing is
            // queried.
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
            if(deductService == null){
                LOGGER.info("税局接口配置错误");
                return;
            }
            String taxperiodStr = deductService.syncGetTaxperiod(taxno);
            Date taxperiod = null;
            // An empty period string leaves taxperiod null but the run continues; only
            // period-based filters in queryInvoicePage then stop the query.
            if (StringUtils.isNotEmpty(taxperiodStr)) {
                taxperiod = DateUtils.stringToDate(taxperiodStr, "yyyyMM");
            } else {
                LOGGER.info("获取当前属期错误{}", taxno);
            }

            int queryInvoiceSize = RimConfigUtils.getPageSizeFromConfig(DEFAULT_SIZE, "rim_recorded", "query_invoice_size");
            // Guards against a non-positive configured size, e.g. 0 becomes 500.
            if (queryInvoiceSize <= 0) {
                queryInvoiceSize = DEFAULT_SIZE;
            }

            startRecord(config, taxperiod, org, taxno, queryInvoiceSize);
        } catch (Exception e1) {
            // Every exception is logged at info level and swallowed, so the caller never sees a
            // failure for this tax number.
            LOGGER.info("autoDeductSelectError" + taxno, e1);
        }
    }


    /**
     * Pages through matching invoices with cursor paging and submits each page; returns early on
     * the stop switch, the page cap or an empty page.
     */
    public void startRecord(DynamicObject config, Date taxperiod, Long org, String taxno, int queryInvoiceSize) {
        // Read once before the loop, so changing the stop switch during a run does not end that
        // run.
        String stopTask = ImcConfigUtil.getValue("rim_recorded", "force_stop_task");
        int i = 0;
        // 最大查询次数
        int maxTimes = RimConfigUtils.getPageSizeFromConfig(200, "rim_recorded", "record_max_query_times");
        DynamicObjectCollection vatInvoiceCollection;
        QFilter pageFilter = null;
        int pageSize;
        do {
            i++;
            if ("1".equals(stopTask)) {
                return;
            }

            if (i > maxTimes) {
                // 次数太多可能会一直进入循环，强行止损防止死循环
                return;
            }
            // 查询出发票的数量小于查询的数量，表示不需要继续循环了
            vatInvoiceCollection = queryInvoicePage(config, taxperiod, org, taxno, queryInvoiceSize, pageFilter);
            // Null (a short-circuited query) or empty ends paging.
            if (CollectionUtils.isEmpty(vatInvoiceCollection)) {
                return;
            }
            // Taken before the ext_info filter below, so the loop test compares the raw query
            // size: a full page of 500 with 20 removed still fetches another page.
            pageSize = vatInvoiceCollection.size();
            DynamicObject lastInvoice = vatInvoiceCollection.get(pageSize - 1);
            Date lastCreateTime = lastInvoice.getDate("createtime");
            // Cursor for the next page, matching the query's createtime asc, id asc order; the id
            // tie-break keeps rows that share the last createtime from being skipped or repeated.
            // It must be built before removeIf, which may delete the last row.
            pageFilter = new QFilter("createtime", ">", lastCreateTime).or(new QFilter("createtime", "=", lastCreateTime).and(new QFilter("id", ">", lastInvoice.getLong("id"))));
            // 排除扩展信息中带自动认证标记的发票
            vatInvoiceCollection.removeIf(s -> InvoiceSaveConstant.isMatchFromExtInfo(s, InvoiceSaveConstant.EXT_AUTO_RZ_FLAG));
            //调用税局入帐
            invokeRecord(vatInvoiceCollection, config, taxno, org);
        } while (pageSize == queryInvoiceSize);
    }

    /**
     * 调用税局入帐
     *
     * @param invoiceList
     * @param config
     * @param taxno
     * @param orgId
     */
    private void invokeRecord(DynamicObjectCollection invoiceList, DynamicObject config, String taxno, Long orgId) {

        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }

        // The service is resolved again here because the method only receives the invoices and tax
        // number.
        String dkType = DeductionConstant.getDkType(taxno);
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);

        String opereateType = "recorded_commit";
        // The result is read as a map from a tax number key to an object holding an "invoices"
        // array; a null result means nothing could be built.
        JSONObject recordedParam = RecordedConstant.createRecordedParamNew(invoiceList, opereateType, "1", config);

        if (recordedParam != null) {
            Set<Map.Entry<String, Object>> entries = recordedParam.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String taxNoPram = entry.getKey();
                if (StringUtils.isBlank(taxNoPram)) {
                    continue;
                }
                JSONObject configObj = recordedParam.getJSONObject(taxNoPram);
                if (configObj == null) {
                    continue;
                }
                JSONArray invoices = configObj.getJSONArray("invoices");
                if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
                    continue;
                }

                // The capacity of 1 is only an initial size; the list grows as needed.
                List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
                JSONArray invoiceFailArray = new JSONArray();
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject jsonObject = invoices.getJSONObject(i);
                    // 各种参数必填性校验
                    JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, opereateType);
                    if (ResultContant.isSuccess(checkResult)) {
                        invoiceSuccessList.add(jsonObject);
                    }
                }

                if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceSuccessList)) {
                    LOGGER.info("必填性校验未通过，不存在需要调用税局入账的发票数据:{}");
                    // 全部失败，直接结束。
                    continue;
                }

                JSONObject param = new JSONObject();
                // taxNo comes from the method argument; the entry key is only used to find this
                // entry's invoices.
                param.put("taxNo", taxno);
                param.put("operateType", opereateType);
                param.put("orgId", orgId);
                param.put("selectOperaTypeAuto", "2");

                // Dk type 5 sends the whole validated list in one batchRecordedInvoices call;
                // continue skips the type 4 branch. For dk types other than 4 and 5, the validated
                // invoices are not submitted.
                if ("5".equals(dkType)) {
                    param.put("dktype", "5");
                    param.put("invoiceSuccessList", invoiceSuccessList);
                    try {
                        // 分批调用入账接口
                        batchRecordedInvoices(param);
                    } catch (Exception e) {
                        LOGGER.info("自动入帐错误", e);
                    }
                    continue;
                }

                if ("4".equals(dkType)) {
                    // 按照相同的入账标记分组调用入账接口
                    Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
                    for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                        JSONObject paramNewEtax = new JSONObject();
                        // Each group gets its own copy of the shared param, so one group's list
                        // and mark do not overwrite another's.
                        paramNewEtax.putAll(param);
                        paramNewEtax.put("dktype", "4");
                        paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                        paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                        // A failure in one group is logged and the remaining groups are still
                        // submitted.
                        try {
                            // 分批调用入账接口
                            batchRecordedInvoices(paramNewEtax);
                        } catch (Exception e) {
                            LOGGER.info("自动入帐错误", e);
                        }
                    }
                }

            }
        } else {
            LOGGER.info("自动入账，组装入账参数，构建的发票数据为空， 税号：{}", taxno);
        }
    }

    /**
     * 分批调用入账接口
     *
     * @param param
     */
    private void batchRecordedInvoices(JSONObject param) {
        String taxNo = param.getString("taxNo");
        // The dk type is derived again from taxNo rather than read from the param's dktype entry.
        String dktype = DeductionConstant.getDkType(taxNo);
        RecordedConstant recordedConstant = new RecordedConstant();
        String opereateType = "recorded_commit";
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);

        // Unchecked cast of the list that invokeRecord stored under invoiceSuccessList.
        List<JSONObject> invoiceList = (List<JSONObject>) param.get("invoiceSuccessList");
        // Lists longer than the service's maxSizeRecorded are split with ListUtils.splitList and
        // submitted chunk by chunk; shorter lists go in one call.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                // Each chunk gets a copy of param, so one chunk's invoices and result are not
                // carried into the next call.
                paramSplit.putAll(param);
                paramSplit.put("invoices", list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null response becomes an error result with code 2002 and the PARAM_ERROR name;
                // only results that ResultContant.isSuccess accepts reach dealInvoiceSuccess, and
                // failed chunks are neither retried nor logged here.
                if (result == null) {
                    // 失败
                    result = new JSONObject();
                    result.put("errcode", "2002");
                    result.put("description", ErrorType.PARAM_ERROR.getName());
                }
                if (ResultContant.isSuccess(result)) {
                    paramSplit.put("result", result);
                    recordedConstant.dealInvoiceSuccess(paramSplit, opereateType);
                }
            }
        } else {
            // The single-call path writes invoices and result into the caller's param object
            // itself.
            param.put("invoices", invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                // 失败
                result = new JSONObject();
                result.put("errcode", "2002");
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)) {
                param.put("result", result);
                recordedConstant.dealInvoiceSuccess(param, opereateType);
            }
        }
    }

    /**
     * Returns the first page only (no cursor) and may return null when queryInvoicePage
     * short-circuits.
     */
    public DynamicObjectCollection queryInvoiceByConfig(DynamicObject config, Date taxperiod, Long org, String taxno, int queryInvoiceSize) {
        DynamicObjectCollection vatInvoiceCollection = queryInvoicePage(config, taxperiod, org, taxno, queryInvoiceSize, null);
        // 排除扩展信息中带自动认证标记的发票
        if (vatInvoiceCollection != null) {
            vatInvoiceCollection.removeIf(s -> InvoiceSaveConstant.isMatchFromExtInfo(s, InvoiceSaveConstant.EXT_AUTO_RZ_FLAG));
        }
        return vatInvoiceCollection;
    }

    private DynamicObjectCollection queryInvoicePage(DynamicObject config, Date taxperiod, Long org, String taxno, int queryInvoiceSize, QFilter pageFilter) {
        Long orgId = org;

        // The passed org is added only when the tax number has child orgs; when that list is
        // empty, no org filter is applied at all.
        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxno);
        if (orgList != null && !orgList.isEmpty() && orgId != null && !orgList.contains(orgId)) {
            orgList.add(orgId);
        }

        String deductionFlag = config.getString("deduction_flag");
        List<String> deductionFlagList = null;
        // A value containing "-1" means all, so no deduction_flag filter is added; the same
        // convention applies to the other multi-value settings below.
        if (StringUtils.isNotEmpty(deductionFlag) && !deductionFlag.contains("-1")) {
            deductionFlagList = CommonUtils.getMultiValues(deductionFlag);
        }

        //获取报销单据
        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // When expense bill types are configured, invoices are limited to serial numbers linked to
        // those bills; with no linked serial numbers the method returns null without querying.
        if (!CollectionUtils.isEmpty(businessbill)) {
            for (DynamicObject dynamicObject : businessbill) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }
            AutoDeductSelectService autoDeductSelectService = new AutoDeductSelectService();
            //根据组织和单据类型编码查询报销单关联的发票流水号
            serialNos = autoDeductSelectService.getExpenseSerialNos(orgList, expenseTypeNumbers, new ArrayList<>());
            //如果单据没有数据就直接退出了
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }
        //组装查询参数，取默认的
        List<QFilter> filters = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(orgList)) {
            filters.add(new QFilter("org", "in", orgList.toArray()));

        }
        //发票来源支持all选项
        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }

        String invoicetype = config.getString("invoicetype");
        List<Long> recordedInvoiceTypes = Lists.newArrayList();
        // Selected types are mapped to invoice types, skipping "00" and keeping only types
        // isVatType accepts; with no selection or "-1", the default tax-recorded types are used.
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            List<String> values = CommonUtils.getMultiValues(invoicetype);
            for (String value : values) {
                if ("00".equals(value)) {
                    continue;
                }
                Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                if(InputInvoiceTypeEnum.isVatType(longType)){
                    recordedInvoiceTypes.add(longType);
                }
            }
        }else{
            Collections.addAll(recordedInvoiceTypes,InputInvoiceTypeEnum.getTaxRecordedTypes());
        }

        filters.add(new QFilter("invoice_type", "in", recordedInvoiceTypes.toArray()));

        if (!CollectionUtils.isEmpty(serialNos)) {
            filters.add(new QFilter("serial_no", "in", serialNos.toArray()));
        }

        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }

        String authenticateFlag = config.getString("authenticate_flag");
        List<String> authenticateFlagList = null;
        if (StringUtils.isNotEmpty(authenticateFlag) && !authenticateFlag.contains("-1")) {
            authenticateFlagList = CommonUtils.getMultiValues(authenticateFlag);
        }

        if (!CollectionUtils.isEmpty(authenticateFlagList)) {
            filters.add(new QFilter("authenticate_flag", "in", authenticateFlagList.toArray()));
        }

        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }

        //如果不选，默认让其走正常成功的状态
        String checkStatus = config.getString("check_status");
        // When check_status is not configured, only the success statuses from CheckContant are
        // queried.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) {
            checkFilter = new QFilter("check_status", "in", CommonUtils.getMultiValues(checkStatus));
        }
        filters.add(checkFilter);
        if (!CollectionUtils.isEmpty(deductionFlagList)) {
            filters.add(new QFilter("deduction_flag", "in", deductionFlagList.toArray()));
        }

        // Commas are removed before matching, so a stored "1,2" becomes "12" and takes the
        // up-to-and-including-current-month branch.
        String periodConfig = config.getString("preiod");
        if (StringUtils.isNotEmpty(periodConfig)) {
            periodConfig = periodConfig.replace(",", "").trim();
            LOGGER.info("按所属税期{}", periodConfig);
            if (needTaxPeriodSet.contains(periodConfig) && checkTaxperiod(taxperiod)) {
                // 按所属税期查询时
                LOGGER.info("税号：{}， 当前税期为空", taxno);
                return null;
            }
            // Ranges are relative to the tax period: code "2" keeps account_date from taxperiod up
            // to, but not including, taxperiod plus one month.
            if ("1".equals(periodConfig)) {
                // 当月之前（不含当月）
                filters.add(new QFilter("account_date", "<", taxperiod));
            } else if ("2".equals(periodConfig)) {
                // 当月
                filters.add(new QFilter("account_date", ">=", taxperiod));
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("3".equals(periodConfig)) {
                // 当月之后（不含当月）
                filters.add(new QFilter("account_date", ">=", DateUtils.addMonth(taxperiod, 1)));
            } else if ("12".equals(periodConfig)) {
                // 当月及之前
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("23".equals(periodConfig)) {
                // 当月及之后
                filters.add(new QFilter("account_date", ">=", taxperiod));
            }
        }
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        filters.add(taxnoFilter);
        // Only normal invoice_status "0", non-deleted rows ("1") in a not-yet-recorded status are
        // selected.
        filters.add(new QFilter("invoice_status", "=", "0"));
        // 默认1是正常数据
        filters.add(new QFilter("delete", "=", "1"));
        // 只查询未入账状态的发票
        filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getNotRecordedStatus()));

        //扩展的自动入账查询条件
        List<QFilter> ekFilterList = EkServiceFactory.getInvoiceSelectService().getAutoRecordedQFilter(config);
        if (ekFilterList != null && !ekFilterList.isEmpty()) {
            filters.addAll(ekFilterList);
        }
        // 只查询开票日期在一年以内的发票
        Date now = new Date();
        // invoice_date must be no earlier than one year before now and earlier than now plus one
        // day.
        filters.add(new QFilter("invoice_date", ">=", DateUtils.addYear(now,-1)));
        filters.add(new QFilter("invoice_date", "<", DateUtils.addDay(now, 1)));
        if (pageFilter != null) {
            filters.add(pageFilter);
        }
        LOGGER.info("查询条件：" + filters.toString());
        // The sort order must match the cursor built in startRecord; createtime, id and ext_info
        // are selected because startRecord reads them, and queryInvoiceSize limits the rows
        // returned.
        DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query(
                "rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date,ext_info",
                filters.toArray(new QFilter[filters.size()]), "createtime asc,id asc", queryInvoiceSize);
        return vatInvoiceCollection;
    }

    /**
     * True means no current tax period is known, which blocks period-based queries.
     */
    private boolean checkTaxperiod(Date taxperiod) {
        return (taxperiod == null);
    }
}
