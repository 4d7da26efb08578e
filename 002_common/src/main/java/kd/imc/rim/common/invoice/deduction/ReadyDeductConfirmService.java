/*
 * Finds invoices that were marked locally as pre-selected (authenticate_flag "4") or pre-converted
 * (transport_deduction "2"), then confirms them. The query methods add their own conditions to a
 * shared base filter list, and one query helper sums amounts for the result. The confirm path
 * loads still-marked invoices by id and turns them into select JSON. It sends them through the
 * DeductSelectService that DeductServiceFactory picks for the tax number's channel. Transport
 * confirmation looks up serial numbers and hands them to DeductInvoiceOperateService.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 预勾选确认：查询预勾选(认证状态4)和预转型(运输抵扣2)的发票，确认后提交税局勾选或转型抵扣
 */
public class ReadyDeductConfirmService {

    private static final Log LOGGER = LogFactory.getLog(ReadyDeductConfirmService.class);

    /**
     * Columns loaded for confirmation and handed to DeductionConstant.createSelectJson, which
     * builds one select entry per invoice.
     */
    private static final String SELECT_FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,"
            + "invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,"
            + "invoice_status,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,electronic_no";

    /**
     * Passenger transport types split into two groups: the first is queried with the buyer tax
     * number condition, the second without it.
     */
    private static final Long[] TRANSPORT_ORDINARY_TYPES = {InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
            InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()};

    private static final Long[] TRANSPORT_OTHER_TYPES = {InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(),
            InputInvoiceTypeEnum.AIR_INVOICE.getCode(), InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(),
            InputInvoiceTypeEnum.BOAT_INVOICE.getCode()};

    /**
     * 预勾选为抵扣的发票
     *
     * @param invoiceIds 限定的发票id，为空时不限
     */
    public Map<String, Object> queryDeductReadySelect(List<Long> orgIds, List<Long> invoiceIds, String taxNo,
            Date taxPeriod, Long[] invoiceTypes) {
        return queryReadySelect(orgIds, invoiceIds, taxNo, taxPeriod, invoiceTypes, "1");
    }

    /**
     * 预勾选为不抵扣的发票
     */
    public Map<String, Object> queryUnDeductReadySelect(List<Long> orgIds, List<Long> invoiceIds, String taxNo,
            Date taxPeriod, Long[] invoiceTypes) {
        return queryReadySelect(orgIds, invoiceIds, taxNo, taxPeriod, invoiceTypes, "2");
    }

    /**
     * 预勾选为出口退税的发票
     */
    public Map<String, Object> queryVatDrawBackReadySelect(List<Long> orgIds, List<Long> invoiceIds, String taxNo,
            Date taxPeriod, Long[] invoiceTypes) {
        return queryReadySelect(orgIds, invoiceIds, taxNo, taxPeriod, invoiceTypes, "3");
    }

    /**
     * 预转型的旅客运输增值税普通发票(购方为本税号)
     */
    public Map<String, Object> queryDeductCalcOrdinary(List<Long> orgIds, List<Long> invoiceIds, String taxNo,
            Date taxPeriod, String transportDeduction) {
        // Unlike queryReadySelect this adds no authenticate_flag condition; the transportDeduction
        // argument alone decides which state is matched, for example "2" for pre-converted
        // invoices.
        List<QFilter> filters = getBaseFilters(orgIds, invoiceIds, taxPeriod);
        filters.add(new QFilter("buyer_tax_no", "=", taxNo));
        filters.add(new QFilter("invoice_type", "in", TRANSPORT_ORDINARY_TYPES));
        filters.add(new QFilter("transport_deduction", "=", transportDeduction));
        return query(filters);
    }

    /**
     * 预转型的火车、飞机、客运、船票等(无购方税号，按组织)
     */
    public Map<String, Object> queryDedutCalcOthers(List<Long> orgIds, List<Long> invoiceIds, Date taxPeriod,
            String transportDeduction) {
        // Other transport tickets are matched by organisation, id list and period only, since no
        // buyer_tax_no condition is added.
        List<QFilter> filters = getBaseFilters(orgIds, invoiceIds, taxPeriod);
        filters.add(new QFilter("invoice_type", "in", TRANSPORT_OTHER_TYPES));
        filters.add(new QFilter("transport_deduction", "=", transportDeduction));
        return query(filters);
    }

    private Map<String, Object> queryReadySelect(List<Long> orgIds, List<Long> invoiceIds, String taxNo,
            Date taxPeriod, Long[] invoiceTypes, String deductionPurpose) {
        List<QFilter> filters = getBaseFilters(orgIds, invoiceIds, taxPeriod);
        filters.add(new QFilter("buyer_tax_no", "=", taxNo));
        // The three public wrappers differ only in deductionPurpose: "1" deduct, "2" not deduct,
        // "3" export refund. A null or empty invoiceTypes array leaves the type unrestricted.
        filters.add(new QFilter("authenticate_flag", "=", "4"));
        filters.add(new QFilter("deduction_purpose", "=", deductionPurpose));
        if (invoiceTypes != null && invoiceTypes.length > 0) {
            filters.add(new QFilter("invoice_type", "in", invoiceTypes));
        }
        return query(filters);
    }

    private List<QFilter> getBaseFilters(List<Long> orgIds, List<Long> invoiceIds, Date taxPeriod) {
        List<QFilter> filters = new ArrayList<>(8);
        // Every query is restricted to the current tenant and to rows whose delete field is "1".
        // Empty org or id lists add no condition, so passing both empty queries the whole tenant.
        filters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        filters.add(new QFilter("delete", "=", "1"));
        if (!CollectionUtils.isEmpty(orgIds)) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            filters.add(new QFilter("id", "in", invoiceIds));
        }
        if (taxPeriod != null) {
            // The period is normalised to the first day of its month before comparison, so any day
            // in a month selects the same rows. Stored tax_period values must therefore hold a
            // month's first day to match.
            filters.add(new QFilter("tax_period", "=", kd.imc.rim.common.utils.DateUtils.getFirstDateOfMonth(taxPeriod)));
        }
        return filters;
    }

    /**
     * 结果：ids-发票id，count-张数，以及金额、税额、有效税额合计
     */
    private Map<String, Object> query(List<QFilter> filters) {
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id,invoice_amount,total_tax_amount,effective_tax_amount", filters.toArray(new QFilter[0]));
        Map<String, Object> result = new HashMap<>(8);
        // When nothing matches, the map is returned without any keys, not with count 0, so callers
        // must handle missing "ids" and "count".
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        List<Long> ids = new ArrayList<>(collection.size());
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
        // Each row adds its id and its three amounts to the totals. Two rows with invoice_amount
        // 100 and 50 give invoiceAmount 150 and count 2.
        for (DynamicObject invoice : collection) {
            ids.add(invoice.getLong("id"));
            invoiceAmount = invoiceAmount.add(BigDecimalUtil.transDecimal(invoice.get("invoice_amount")));
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount")));
            effectiveTaxAmount = effectiveTaxAmount.add(BigDecimalUtil.transDecimal(invoice.get("effective_tax_amount")));
        }
        result.put("ids", ids);
        result.put("count", ids.size());
        result.put("invoiceAmount", invoiceAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("effectiveTaxAmount", effectiveTaxAmount);
        return result;
    }

    /**
     * 把预勾选的发票提交到税号所在的通道勾选
     *
     * @param ids            发票id，英文逗号分隔
     * @param deductibleMode 1-抵扣勾选，4-不抵扣勾选
     * @param invoiceType    海关缴款书时传其类型，按海关缴款书勾选
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String ids, String deductibleMode, Long orgId,
            Long invoiceType) {
        // Blank pieces are dropped after trimming, so "1, 2,,3" becomes [1, 2, 3]. A piece that is
        // not a number makes Long.valueOf throw NumberFormatException.
        List<Long> idList = Arrays.stream(ids.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .map(Long::valueOf).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", idList);
        // Only invoices still at flag "4" are loaded, so ids already confirmed or cancelled drop
        // out. If none remain, a parameter error is returned before any channel is contacted.
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS,
                new QFilter[]{idFilter, flagFilter});
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("没有可确认勾选的预勾选发票", "ReadyDeductConfirmService_0", "imc-rim-common"));
        }
        // The channel is chosen from the tax number's configuration, not from the orgId argument.
        // An unsupported channel yields the DKTYPE_NULL error.
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductSelectService selectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        if (selectService == null) {
            return ResultContant.createJSONObject(ErrorType.DKTYPE_NULL);
        }
        // The right side of the pair from deductibleMode becomes the deduction purpose written
        // into every invoice entry.
        String deductionPurpose = DeductionConstant.getDeductionPurpose(deductibleMode).getRight();
        JSONArray invoices = new JSONArray();
        for (DynamicObject invoice : invoiceCollection) {
            invoices.add(DeductionConstant.createSelectJson(invoice, deductionPurpose));
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("orgId", orgId);
        // A fresh random task number is generated on each call, so repeating the same confirmation
        // produces a separate task.
        param.put("taskNo", UUID.randomUUID());
        param.put("deductibleMode", deductibleMode);
        // billType is "1" only when invoiceType equals the customs payment form code. A null
        // invoiceType compares unequal and gives "0".
        param.put("billType", InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) ? "1" : "0");
        // 预勾选确认
        param.put("selectOperationType", "3");
        param.put("invoices", invoices);
        JSONObject result = selectService.batchSelectInvoices(param);
        LOGGER.info("预勾选确认勾选结果:{}-{}", taxNo, result);
        return result;
    }

    /**
     * 预转型的旅客运输发票确认转型抵扣
     */
    public JSONObject transportDeduct(List<Long> ids, String transportDeduction, Date taxPeriod) {
        QFilter idFilter = new QFilter("id", "in", ids);
        // Only invoices still at transport_deduction "2" take part, so ids that were never
        // pre-converted or were already confirmed are ignored.
        QFilter tranFilter = new QFilter("transport_deduction", "=", "2");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,buyer_tax_no",
                new QFilter[]{idFilter, tranFilter});
        if (CollectionUtils.isEmpty(collection)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("没有可确认的预转型发票", "ReadyDeductConfirmService_1", "imc-rim-common"));
        }
        List<String> serialNos = collection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
        String batchNo = UUID.getBatchNo("DEDUCT");
        // The confirmation runs on serial numbers under a new batch number. A null taxPeriod falls
        // back to the current date.
        return new DeductInvoiceOperateService().transportDeductBySerialNo(serialNos, transportDeduction,
                taxPeriod == null ? new Date() : taxPeriod, "6", batchNo, "3", true);
    }
}
