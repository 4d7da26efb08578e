/*
 * Picks input invoices for automatic deduction ticking for one tax number and org, then sends them
 * to the deduction services. autoDeductSelect reads the current tax period from the tax-bureau
 * service and calls queryInvoiceByConfig. That method turns the config record into filters and
 * runs up to four queries on rim_invoice. The results are split by invoice type into withholding,
 * customs and VAT groups, each keyed by deduction purpose, plus a list of transport serial
 * numbers. Each group goes through handleDeductSelect with one shared JSON param whose fields are
 * overwritten before every batch call. When the config sets an amount limit, getDeductedTaxAmount
 * and getCanDeductInvoices cap the selection at the remaining allowance.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * 自动勾选服务
 */
public class AutoDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(AutoDeductSelectService.class);


    /**
     * Runs one automatic ticking pass for an org and tax number. Every exception is caught and
     * logged at info level, so callers never see a failure; they only see that nothing was ticked.
     * dkType is taken from taxNo before the guard below, so it is computed even on the paths that
     * return early.
     */
    public void autoDeductSelect(DynamicObject config,Long orgId,String taxNo) {

        String dkType = DeductionConstant.getDkType(taxNo);
        try {
            // Only an empty tax number or an org id equal to zero stops here. A null org id is not
            // equal to zero, so it continues.
            if (StringUtils.isEmpty(taxNo) || Objects.equals(orgId, Long.valueOf("0"))) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxNo, orgId);
                return;
            }

            //小规模纳税人不支持勾选
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                LOGGER.info("税号:{},orgid:{}-企业性质为小规模纳税人,不支持勾选功能", taxNo, orgId);
                return;
            }

            // This service is used only to read the current tax period. The selection itself goes
            // through the DeductSelectService created further down for the same dkType.
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId, null);
            if (deductService == null) {
                LOGGER.info("税局接口配置错误");
                return;
            }
            String taxperiodStr = deductService.syncGetTaxperiod(taxNo);

            Date taxperiod = null;
            if (StringUtils.isNotEmpty(taxperiodStr)) {
                // The period string is parsed with the yyyyMM pattern. The filters in
                // queryInvoiceByConfig use this date as the period start and add one month to get
                // the end.
                taxperiod = DateUtils.stringToDate(taxperiodStr, "yyyyMM");
            } else {
                LOGGER.info("获取当前属期错误{}", taxNo);
                return;
            }
            // queryInvoiceByConfig returns null when the amount limit is used up or no
            // expense-linked serial numbers exist, so this check covers both null and an empty
            // list.
            List<DynamicObject> invoiceList = queryInvoiceByConfig(config, taxperiod, orgId, taxNo);
            if (CollectionUtils.isEmpty(invoiceList)) {
                return;
            }

            List<String> vatDeductSerialNos = Lists.newArrayList();
            List<String> taxDeductSerialNos = Lists.newArrayList();
            Map<String, JSONArray> customMap = Maps.newHashMap();
            Map<String, JSONArray> vatMap = Maps.newHashMap();
            Map<String, JSONArray> dkdjMap = Maps.newHashMap();

            // The order of the branches matters. Withholding and customs types are tested before
            // canDeduction, so they go to their own maps even if canDeduction would accept them.
            // Transport types are tested last, and types matching no branch are dropped.
            // vatDeductSerialNos is only written to the log below.
            for (DynamicObject dynamicObject : invoiceList) {
                Long invoictType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoictType)) {
                    getDeductType(dynamicObject, dkdjMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoictType)) {
                    getDeductType(dynamicObject, customMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                } else if (InputInvoiceTypeEnum.canDeduction(invoictType)) {
                    getDeductType(dynamicObject, vatMap);
                    vatDeductSerialNos.add(dynamicObject.getString("serial_no"));
                } else if (InputInvoiceTypeEnum.canTransportDeduction(invoictType)) {
                    taxDeductSerialNos.add(dynamicObject.getString("serial_no"));
                }
            }

            // The same param object is reused for every batch call. Fields set later replace
            // earlier ones instead of adding to them.
            JSONObject param = new JSONObject();
            param.put("orgId", orgId);
            param.put("taxNo", taxNo);
            LOGGER.info("自动抵扣-税局发票抵扣:{},{}", taxNo, vatDeductSerialNos);
            //程序自动操作
            param.put("selectOperationType", "2");

            DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if (invoiceDeductService != null) {
                // This deductibleMode is a starting value only; handleDeductSelect overwrites it
                // for each purpose group before calling the service.
                param.put("deductibleMode", "1");
                // Groups are submitted in this order: withholding with billType "2", then customs
                // with "1", then VAT with "0". Each billType must be set before its
                // handleDeductSelect call because the param is shared.
                param.put("billType", "2");
                handleDeductSelect(param, dkdjMap, invoiceDeductService);
                param.put("billType", "1");
                handleDeductSelect(param, customMap, invoiceDeductService);
                param.put("billType", "0");
                handleDeductSelect(param, vatMap, invoiceDeductService);

                // Transport invoices skip the batch select service and are deducted by serial
                // number against the same tax period.
                if (!CollectionUtils.isEmpty(taxDeductSerialNos)) {
                    LOGGER.info("自动抵扣-旅客运输抵扣:{},{}", taxNo, taxDeductSerialNos);
                    DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                    operateService.transportDeductBySerialNo(taxDeductSerialNos, "1", taxperiod, "6", "2");
                }


            } else {
                LOGGER.info("税局接口配置错误");
            }
        } catch (Exception e) {
            LOGGER.info("autoDeductSelectError" + taxNo, e);
        }

    }


    /**
     * Submits one bill type's invoices, one batch per deduction-purpose key. Before each batch it
     * may skip the group when the period statistics check reports true, so a skipped group is
     * simply not sent and the other groups still are. An empty or null map makes no calls.
     */
    private void handleDeductSelect(JSONObject param, Map<String, JSONArray> map, DeductSelectService invoiceDeductService) {
        if (!CollectionUtils.isEmpty(map)) {
            Set<Map.Entry<String, JSONArray>> entrySet = map.entrySet();
            for (Map.Entry<String, JSONArray> entry : entrySet) {
                // The purpose key from getDeductType becomes the service's deductibleMode, with
                // "1" as the fallback argument. Modes "2" and "-2" skip the statistics check
                // below.
                String deductibleMode = DeductionConstant.getDeductibleMode(entry.getKey(), "1");
                Long orgId = param.getLong("orgId");
                String taxNo = param.getString("taxNo");

                //用途为不抵扣的发票不用校验 以及状态为删除数据的发票不用校验
                if (!"2".equals(deductibleMode) && !"-2".equals(deductibleMode)) {
                    //勾选前需要对统计进行校验
                    if (DeductionUtils.checkStatisticsStatus(taxNo, orgId)) {
                        LOGGER.info("税号:{},orgid:{}-当前税款所属期统计表已生成，请撤销统计再勾选，或使用【当期抵扣勾选统计】查询更新统计", taxNo, orgId);
                        continue;

                    }
                }

                // The mode and invoice array replace those of the previous group in the shared
                // param, so each call sees only its own group.
                param.put("deductibleMode", deductibleMode);
                param.put("invoices", entry.getValue());
                JSONObject result = invoiceDeductService.batchSelectInvoices(param);
                LOGGER.info("自动勾选结果:{},{}", param.getString("taxNo"), result);
            }
        }
    }

    /**
     * 获取用途流转标识对应的发票组
     *
     * @param invoice
     * @param map
     */
    private void getDeductType(DynamicObject invoice, Map<String, JSONArray> map) {
        // An invoice with no deduction purpose is grouped under "1", the same key as invoices that
        // state "1".
        String deductionPurpose = invoice.getString("deduction_purpose");
        if (StringUtils.isEmpty(deductionPurpose)) {
            deductionPurpose = "1";
        }

        // getOrDefault returns a new array when the key is absent. The put afterwards is what
        // stores that new array; without it the first invoice of each purpose would be lost.
        JSONArray invoiceList = map.getOrDefault(deductionPurpose, new JSONArray());
        invoiceList.add(DeductionConstant.createSelectJson(invoice));
        map.put(deductionPurpose, invoiceList);
    }

    /**
     * Builds the candidate list from the config record. When deductconfig is "1", the config caps
     * the total tax amount and returns null once that cap is used up. It returns invoices from the
     * VAT, withholding and transport queries combined, minus auto-tick-flagged and risk-filtered
     * ones. In the capped mode the list is also re-sorted and trimmed.
     */
    public List<DynamicObject> queryInvoiceByConfig(DynamicObject config, Date taxperiod, Long orgId, String taxno) {
        //查询到子集
        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxno);
        // The caller's org id is appended only when the child-org list is non-empty and lacks it.
        // A null or empty list is passed on unchanged to the org filters.
        if (orgList != null && !orgList.isEmpty() && orgId != null && !orgList.contains(orgId)) {
            orgList.add(orgId);
        }

        String deductconfig = config.getString("deductconfig");
        BigDecimal inputTaxAmount = config.getBigDecimal("input_taxamount");
        String orderBy = "createtime asc";
        BigDecimal surplusDeductAmount = BigDecimal.ZERO;
        String deductconfigtype = config.getString("deductconfigtype");
        // deductconfig "1" turns on the amount cap; deductconfigtype "1" orders by creation time
        // and any other value orders by invoice date.
        if ("1".equals(deductconfig)) {
            if (inputTaxAmount == null || inputTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                LOGGER.info("当期抵扣税额小于0,不可抵扣,{}", taxno);
                return null;
            }

            if ("1".equals(deductconfigtype)) {
                orderBy = "createtime asc";
            } else {
                orderBy = "invoice_date asc";
            }

            //查询当前属期已勾选的有效税额
            BigDecimal totalDeductedTaxAmount = getDeductedTaxAmount(orgList, taxno, taxperiod);
            // The configured amount is multiplied by 1000 before the already-ticked effective tax
            // is subtracted. For example, 5 in the config with 3200 already ticked leaves 5000 −
            // 3200 = 1800 to fill.
            surplusDeductAmount = inputTaxAmount.multiply(new BigDecimal("1000")).subtract(totalDeductedTaxAmount);
            if (surplusDeductAmount.compareTo(BigDecimal.ZERO) <= 0) {
                LOGGER.info("剩余抵扣税额小于0,{}不再自动抵扣", taxno);
                return null;
            }
        }

        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // When expense types are configured, only invoices linked to those expense records are
        // eligible. An empty link result ends the run with null rather than querying without the
        // serial-number filter.
        if (!CollectionUtils.isEmpty(businessbill)) {
            for (DynamicObject dynamicObject : businessbill) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }
            String tick = config.getString("tick");
            List<String> deductionFlagList = null;
            // As in the other multi-value settings below, a value containing "-1" means no
            // restriction, so no deduction-flag filter is passed.
            if (StringUtils.isNotEmpty(tick) && !tick.contains("-1")) {
                deductionFlagList = CommonUtils.getMultiValues(tick);
            }
            serialNos = getExpenseSerialNos(orgList, expenseTypeNumbers, deductionFlagList);
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }

        // This list is shared by all the later queries. Filters are added and removed between
        // queries, so the same QFilter instances are kept in locals for the later remove calls.
        List<QFilter> filters = Lists.newArrayList();
        //组织
        filters.add(new QFilter("org", "in", orgList));
        //所属税期
        String periodConfig = config.getString("preiod");
        if (StringUtils.isNotEmpty(periodConfig)) {
            // Commas are stripped so a multi-choice value such as ",1,2," becomes "12". Only the
            // five combinations below add filters; any other value leaves account_date unfiltered.
            periodConfig = periodConfig.replace(",", "").trim();
            LOGGER.info("按所属税期{}", periodConfig);
            // With P as the period start, "1" means before P, "2" means from P up to P plus one
            // month, and "3" means from P plus one month on. "12" means before P plus one month,
            // and "23" means from P on.
            if ("1".equals(periodConfig)) {
                filters.add(new QFilter("account_date", "<", taxperiod));
            } else if ("2".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", taxperiod));
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("3".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", DateUtils.addMonth(taxperiod, 1)));
            } else if ("12".equals(periodConfig)) {
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("23".equals(periodConfig)) {
                filters.add(new QFilter("account_date", ">=", taxperiod));
            }
        }
        //费用关联的单据
        if (!CollectionUtils.isEmpty(serialNos)) {
            // serialNos is empty here only when no expense types are configured, since an empty
            // lookup result already returned null above.
            filters.add(new QFilter("serial_no", "in", serialNos));
        }

        //是否可以抵扣
        filters.add(new QFilter("deduction_flag", "=", "1"));
        //开票日期不晚于属期最后一天
        filters.add(new QFilter("invoice_date", "<=", DateUtils.getLastDateOfMonth(taxperiod)));

        //受票方税号
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        // Kept in a local so the later query for non-electronic transport invoices can remove it.
        filters.add(taxnoFilter);

        //是否允许退勾之前勾选过的
        String pretick = config.getString("pretick");
        QFilter selectStatusFilter = null;
        QFilter transportStatusFilter = null;
        // authenticate_flag applies to the VAT and withholding queries and transport_deduction to
        // the transport queries. Neither is added yet; each query adds the one it needs.
        if (StringUtils.isNotEmpty(pretick)) {
            if (pretick.contains("-1")) {
                selectStatusFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
                transportStatusFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});

            } else {
                // Transport status mirrors the chosen select statuses, except that "4" maps to
                // "2". For example, "0,4" gives authenticate_flag in 0 and 4, and
                // transport_deduction in 0 and 2.
                List<String> multiValues = CommonUtils.getMultiValues(pretick);
                selectStatusFilter = new QFilter("authenticate_flag", "in", multiValues);
                List<String> transportStatus = Lists.newArrayList();
                for (String value : multiValues) {
                    //本地算可勾选 标准服务只生成可直接勾选
                    if ("4".equals(value)) {
                        transportStatus.add("2");
                    } else {
                        transportStatus.add(value);
                    }
                }
                transportStatusFilter = new QFilter("transport_deduction", "in", transportStatus);
            }
        } else {
            selectStatusFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
            transportStatusFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});
        }


        // These settings are skipped when they are empty or contain "-1". Otherwise the stored
        // multi-value string is split by CommonUtils.getMultiValues into an "in" filter.
        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }

        //发票状态
        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }

        //发票来源
        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }

        //审核状态
        String p_auditResult = "audit_result";

        String auditStatus = config.getString(p_auditResult);
        if (StringUtils.isNotEmpty(auditStatus) && !auditStatus.contains("-1")) {
            filters.add(new QFilter(p_auditResult, "in", CommonUtils.getMultiValues(auditStatus)));
        }

        //查验状态 默认只查验成功的可以勾选

        String p_check = "check_status";
        String checkStatus = config.getString(p_check);
        // The check filter defaults to the success statuses from CheckContant unless the config
        // lists its own. It is held in a local because the withholding query removes it and the
        // transport query adds it back.
        QFilter checkFilter = new QFilter(p_check, "in", CheckContant.getSuccessStatus());
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) {
            checkFilter = new QFilter(p_check, "in", CommonUtils.getMultiValues(checkStatus));
        }
        filters.add(checkFilter);


        //未删除
        filters.add(new QFilter("delete", "=", "1"));

        //删除掉取消勾选的自己取消勾选的
        filters.add(new QFilter("cancel_select_type", "!=", "1"));

        //扩展过滤条件
        List<QFilter> ekFilterList = EkServiceFactory.getInvoiceSelectService().getAutoDeductQFilter(config);
        // Extension filters are added once and stay in the shared list, so they apply to every
        // query below.
        if (ekFilterList != null && !ekFilterList.isEmpty()) {
            filters.addAll(ekFilterList);
        }

        String invoicetype = config.getString("invoicetype");
        List<Long> dkdjInvoiceTypes = Lists.newArrayList();
        dkdjInvoiceTypes.add(InputInvoiceTypeEnum.WITHHOLDING.getCode());
        List<Long> vatInvoiceTypes = Lists.newArrayList();
        List<Long> transportInvoiceTypes = Lists.newArrayList();
        Collections.addAll(transportInvoiceTypes, InputInvoiceTypeEnum.getTransportTypes());

        // With a specific type list, "00" keeps the transport types and "47" keeps withholding;
        // each is tested on the raw string. The other values are mapped to internal codes and kept
        // only if canDeduction accepts them. Without a list, every deduction type is queried and
        // the transport and withholding defaults stay.
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            //包含运输类型 则查询运输数据 否则置空运输数据
            if (!invoicetype.contains("00")) {
                transportInvoiceTypes.clear();
            }

            //包含代扣 则查询代扣数据 否则置空代扣数据
            if (!invoicetype.contains("47")) {
                dkdjInvoiceTypes.clear();
            }

            List<String> values = CommonUtils.getMultiValues(invoicetype);
            for (String value : values) {
                if (!"00".equals(value) && !"47".equals(value)) {
                    Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                    if (InputInvoiceTypeEnum.canDeduction(longType)) {
                        vatInvoiceTypes.add(longType);
                    }
                }
            }

        } else {
            Collections.addAll(vatInvoiceTypes, InputInvoiceTypeEnum.getDeductionTypes());
        }
        List<DynamicObject> invoiceCollectionAll = Lists.newArrayList();

        // Withholding is removed by value so it is never fetched twice; it is covered only by the
        // separate withholding query.
        vatInvoiceTypes.remove(InputInvoiceTypeEnum.WITHHOLDING.getCode());
        QFilter vatTypes = new QFilter("invoice_type", "in", vatInvoiceTypes);
        String queryFeilds = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,ext_info";
        // Only the VAT and withholding queries are capped at this page size, 5000 unless
        // rim_deduction configures auto_select_pagesize. The transport queries have no cap.
        int pageSize = RimConfigUtils.getPageSizeFromConfig(5000, "rim_deduction", "auto_select_pagesize");
        if (!CollectionUtils.isEmpty(vatInvoiceTypes)) {
            filters.add(vatTypes);
            filters.add(selectStatusFilter);
            DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    filters.toArray(new QFilter[filters.size()]), orderBy, pageSize);
            invoiceCollectionAll.addAll(vatInvoiceCollection);
        }

        QFilter dkdjInvoiceTypeFilter = new QFilter("invoice_type", "in", dkdjInvoiceTypes);
        if (!CollectionUtils.isEmpty(dkdjInvoiceTypes)) {
            // The filter list is reused across queries, so the VAT type filter is swapped for the
            // withholding type filter here. The check-status filter is also dropped, so
            // withholding invoices are not limited by check status, while the select-status filter
            // is kept, or added when the VAT query did not run.
            filters.remove(vatTypes);
            filters.remove(checkFilter);
            if (!filters.contains(selectStatusFilter)) {
                filters.add(selectStatusFilter);
            }
            filters.add(dkdjInvoiceTypeFilter);
            DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    filters.toArray(new QFilter[filters.size()]), orderBy, pageSize);
            invoiceCollectionAll.addAll(vatInvoiceCollection);
        }

        // Select status, VAT type and withholding type filters are removed so transport invoices
        // are filtered by transport_deduction instead. The check filter comes back if the
        // withholding query took it out.
        if (!CollectionUtils.isEmpty(transportInvoiceTypes)) {
            filters.remove(selectStatusFilter);
            filters.remove(vatTypes);
            filters.remove(dkdjInvoiceTypeFilter);
            if (!filters.contains(checkFilter)) {
                filters.add(checkFilter);
            }
            filters.add(transportStatusFilter);
            // First query: electronic ordinary invoices, still limited to the buyer tax number.
            QFilter eTypeFiler = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            filters.add(eTypeFiler);
            //电票依赖受票方税号
            DynamicObjectCollection eInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    filters.toArray(new QFilter[filters.size()]), orderBy);
            invoiceCollectionAll.addAll(eInvoiceCollection);

            //其他运输不依赖受票方税号
            transportInvoiceTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            // Second query: the remaining transport types without the buyer tax number filter.
            // This type filter stays in the list, which is not used again afterwards.
            filters.add(new QFilter("invoice_type", "in", transportInvoiceTypes));
            filters.remove(taxnoFilter);
            filters.remove(eTypeFiler);
            DynamicObjectCollection otherInvoiceCollection = QueryServiceHelper.query("rim_invoice", queryFeilds,
                    filters.toArray(new QFilter[filters.size()]), orderBy);
            invoiceCollectionAll.addAll(otherInvoiceCollection);
        }
        String riskLevel=config.getString("risk_level");
        // Invoices whose ext_info carries the auto-tick flag, and those rejected by
        // filterRiskLevel, are dropped after all queries. They therefore do not count toward the
        // amount cap.
        invoiceCollectionAll.removeIf(s -> InvoiceSaveConstant.isMatchFromExtInfo(s, InvoiceSaveConstant.EXT_AUTO_GX_FLAG) || filterRiskLevel(s,riskLevel));
        // The results come from separate queries, each ordered on its own. The merged list is
        // sorted again in memory before the cap is applied in the configured order.
        if ("1".equals(deductconfig)) {
            //处理指定金额
            if ("1".equals(deductconfigtype)) {
                //按创建时间
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("createtime").compareTo(o2.getDate("createtime")));
            } else {
                //按开票日期
                invoiceCollectionAll.sort((o1, o2) -> o1.getDate("invoice_date").compareTo(o2.getDate("invoice_date")));
            }
            // The cap here is the surplus computed above, measured against each invoice's
            // total_tax_amount.
            return getCanDeductInvoices(invoiceCollectionAll, surplusDeductAmount);
        } else {
            return invoiceCollectionAll;
        }
    }

    /**
     * 按费用类型查询关联的发票流水号
     *
     * @param orgList
     * @param expenseTypeNumbers
     * @param deductionFlagList:启用哪些标识的费用关联
     * @return
     */

    public Set<String> getExpenseSerialNos(List<Long> orgList, List<String> expenseTypeNumbers, List<String> deductionFlagList) {
        // Two steps: first the expense ids for the orgs and expense types, then the linked invoice
        // serial numbers. An empty result at either step gives an empty set.
        QFilter orgFilter = new QFilter("orgid", "in", orgList);
        QFilter expenseTypeFilter = new QFilter("expense_type", "in", expenseTypeNumbers);
        DynamicObjectCollection queryExpenses = QueryServiceHelper.query(
                "rim_expense",
                "expense_id",
                new QFilter[]{orgFilter, expenseTypeFilter}, "create_time desc");
        if (!CollectionUtils.isEmpty(queryExpenses)) {
            // All matching expense ids are collected into one "in" filter for the relation query.
            Object[] expenseIds = queryExpenses.stream().map(s -> s.get("expense_id")).toArray();
            QFilter expenseIdFilter = new QFilter("expense_id", "in", expenseIds);
            QFilter deductFilter = null;
            // Without deduction flags, deductFilter stays null and is still placed in the filter
            // array.
            if (!CollectionUtils.isEmpty(deductionFlagList)) {
                deductFilter = new QFilter("deduction_flag", "in", deductionFlagList);
            }
            DynamicObjectCollection queryExpenseRelations = QueryServiceHelper.query(
                    "rim_expense_relation",
                    "serial_no",
                    new QFilter[]{expenseIdFilter, expenseTypeFilter,deductFilter}, "create_time desc");
            if (!CollectionUtils.isEmpty(queryExpenseRelations)) {
                // Collected into a set, so an invoice linked to several expenses appears once.
                return queryExpenseRelations.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());
            }
        }
        return Sets.newHashSet();
    }

    /**
     * 查询已勾选有效税额
     *
     * @param orgList
     * @param taxno
     * @param taxperiod
     */
    private BigDecimal getDeductedTaxAmount(List<Long> orgList, String taxno, Date taxperiod) {
        // Sums effective_tax_amount already ticked in this tax period over three groups that
        // mirror the query split in queryInvoiceByConfig. Deductible VAT types count with
        // authenticate_flag 1, 2 or 3 and purpose "1". Electronic transport counts when
        // transport_deduction is "1". Other transport types count without the buyer tax number
        // filter.
        BigDecimal totalDeductAmount = BigDecimal.ZERO;
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter vatTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        QFilter taxperiodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "=", "1");

        //可抵扣发票
        QFilter[] vatFilters = {orgFilter, vatTypeFilter, taxnoFilter, taxperiodFilter, authenticateFlagFilter, deductionPurposeFilter};
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(vatFilters));

        QFilter transportDeductionFilter = new QFilter("transport_deduction", "=", "1");
        //电票
        QFilter eInvoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        QFilter[] eInvoiceFilters = {orgFilter, eInvoiceTypeFilter, taxnoFilter, taxperiodFilter, transportDeductionFilter};
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(eInvoiceFilters));

        //其他运输
        List<Long> otherTranportTypes = Lists.newArrayList();
        Collections.addAll(otherTranportTypes, InputInvoiceTypeEnum.getTransportTypes());
        otherTranportTypes.remove(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
        QFilter otherTypeFilter = new QFilter("invoice_type", "in", otherTranportTypes);
        QFilter[] otherInvoiceFilters = {orgFilter, otherTypeFilter, taxperiodFilter, transportDeductionFilter};
        totalDeductAmount = totalDeductAmount.add(querySumEffectiveTaxAmount(otherInvoiceFilters));
        return totalDeductAmount;
    }

    /**
     * Runs one aggregate query and converts the single sum through BigDecimalUtil.transDecimal. An
     * empty data set yields zero.
     */
    private BigDecimal querySumEffectiveTaxAmount(QFilter[] qFilters) {
        ORM orm = ORM.create();
        DataSet vatDataSet = orm.queryDataSet(this.getClass().getName(), "rim_invoice",
                "sum(effective_tax_amount) as effective_tax_amount", qFilters);
        try {
            if (!vatDataSet.isEmpty()) {
                Row row = vatDataSet.next();
                return BigDecimalUtil.transDecimal(row.getBigDecimal("effective_tax_amount"));
            }
            return BigDecimal.ZERO;
        } finally {
            // Closing the DataSet in finally releases it on both the return paths and on failure.
            vatDataSet.close();
        }
    }

    /**
     * Greedy fill in list order: an invoice is taken when the running total plus its tax stays
     * within the surplus. Otherwise it is skipped and later, smaller invoices can still fit. With
     * a surplus of 100 and taxes 60, 50, 30, the 60 is taken, 50 is skipped (110), and 30 is taken
     * (90).
     */
    private List<DynamicObject> getCanDeductInvoices(List<DynamicObject> invoiceCollectionAll, BigDecimal surplusDeductAmount) {
        if (CollectionUtils.isEmpty(invoiceCollectionAll)) {
            return invoiceCollectionAll;
        }
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        List<DynamicObject> selectInvoices = Lists.newArrayList();
        for (DynamicObject invoice : invoiceCollectionAll) {
            BigDecimal invoiceTaxAmount = BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"));
            BigDecimal subTotalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);
            if (subTotalTaxAmount.compareTo(surplusDeductAmount) <= 0) {
                selectInvoices.add(invoice);
                totalTaxAmount = totalTaxAmount.add(invoiceTaxAmount);
            }
        }
        return selectInvoices;
    }

    /**
     * 过滤风险等级
     *
     * @param object
     * @return true 过滤 fasle 不过滤
     */
    private boolean filterRiskLevel(DynamicObject object,String riskLevelConfig) {
        // Returns true to drop the invoice. Customs and withholding invoices, and invoices with no
        // risk level, are kept regardless of the config.
        if(object==null){
            return false;
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return false;
        }

        String invoiceRiskLevel = object.getString("invoice_risk_level");

        if(StringUtils.isEmpty(invoiceRiskLevel)){
            return false;
        }
        //高风险直接过滤
        if ("3".equals(invoiceRiskLevel)) {
            return true;
        }

        // 自动勾选风险等级-1 表示不过滤
        if (StringUtils.isNotBlank(riskLevelConfig) && !riskLevelConfig.contains("-1")) {
            // With a restricting config, an invoice is dropped when its level is not among the
            // configured values.
            List<String> multiValues = CommonUtils.getMultiValues(riskLevelConfig);
            return !multiValues.contains(invoiceRiskLevel);
        }

        return false;

    }


}
