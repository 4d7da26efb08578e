/*
 * Resolves invoice serial numbers and loads invoice records for them. The load methods turn
 * tenant-scoped serial numbers into primary keys, then load full objects or headers for the given
 * entity; loadAllBySerialNo cuts long lists into slices of BATCH_SIZE first. The query methods
 * reach serial numbers from other keys: invoice ids, the relation rows of an expense bill, a
 * collector's filtered and paged personal invoices, or invoice type, code and number. No method
 * keeps state between calls; each one builds its filters and queries afresh.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询：按序列号加载发票主表或分表对象，按单据、个人或发票代码号码查询序列号
 */
public class InvoiceQueryService {

    /**
     * 一次查询的序列号数量上限
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * 按序列号加载完整的发票对象（主表 rim_invoice 或分表 rim_inv_*）
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        if (StringUtils.isEmpty(entity) || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        // At most twice as many keys as serial numbers are fetched, e.g. 3 serial numbers allow up
        // to 6 rows, and no sort order is passed.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{tenantFilter, serialFilter}, null, serialNos.size() * 2);
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        // A null array is passed on as null, which the list overload answers with an empty array.
        return loadBySerialNo(entity, tenantNo, serialNos == null ? null : Arrays.asList(serialNos));
    }

    /**
     * 按序列号加载全部发票对象，序列号较多时分批查询
     */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        // Lists of up to 1000 go straight through. Larger ones are cut into slices, e.g. 2500
        // serial numbers become slices of 1000, 1000 and 500, each loaded separately and appended
        // in slice order.
        if (serialNos == null || serialNos.size() <= BATCH_SIZE) {
            return loadBySerialNo(entity, tenantNo, serialNos);
        }
        List<DynamicObject> all = new ArrayList<>(serialNos.size());
        for (int from = 0; from < serialNos.size(); from += BATCH_SIZE) {
            // subList is a view over the caller's list, so that list must not change size while
            // the loop runs.
            List<String> batch = serialNos.subList(from, Math.min(from + BATCH_SIZE, serialNos.size()));
            all.addAll(Arrays.asList(loadBySerialNo(entity, tenantNo, batch)));
        }
        return all.toArray(new DynamicObject[0]);
    }

    /**
     * 按序列号加载发票表头（不含明细），用于更新表头字段
     */
    public static DynamicObject[] queryInvoiceHead(String entity, String tenantNo, List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{tenantFilter, serialFilter}, null, serialNos.size() * 2);
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        List<DynamicObject> heads = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // Unlike loadBySerialNo, the entity name is not checked for emptiness. Headers are
            // loaded one key at a time, so each found key costs one load call, and keys with no
            // header are dropped.
            DynamicObject head = BusinessDataServiceHelper.loadHead(id, EntityMetadataCache.getDataEntityType(entity));
            if (head != null) {
                heads.add(head);
            }
        }
        return heads.toArray(new DynamicObject[0]);
    }

    /**
     * 发票主键转为序列号
     */
    public static List<String> getSerialNoListByIds(List<Long> ids) {
        List<String> serialNos = new ArrayList<>(8);
        if (ids == null || ids.isEmpty()) {
            return serialNos;
        }
        // No tenant filter is applied; ids without a row simply produce no entry.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject obj : collection) {
            serialNos.add(obj.getString("serial_no"));
        }
        return serialNos;
    }

    /**
     * 单据关联的发票序列号：按单据id（及单据类型）查报销关联，查不到时兼容"单据类型_单据id"的历史写法
     */
    public static List<String> querySerialByCondition(JSONObject condition) {
        String expenseId = condition.getString("expenseId");
        String entityId = condition.getString("entityId");
        // The linked set drops repeated serial numbers and keeps the order in which they were
        // first read.
        Set<String> serialNos = new LinkedHashSet<>(8);
        if (StringUtils.isEmpty(expenseId)) {
            return new ArrayList<>(serialNos);
        }
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        QFilter entityFilter = StringUtils.isEmpty(entityId) ? null : new QFilter("entityid", "=", entityId);
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[]{expenseFilter, entityFilter});
        // The retry runs only when nothing matched, an entityId was given and expenseId does not
        // already start with it. For example, entityId "bill" with expenseId "123" retries with
        // expense_id "bill_123", while expenseId "bill_123" does not retry.
        if (relations.isEmpty() && StringUtils.isNotEmpty(entityId) && !expenseId.startsWith(entityId)) {
            relations = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[]{new QFilter("expense_id", "=", entityId + '_' + expenseId), entityFilter});
        }
        for (DynamicObject relation : relations) {
            serialNos.add(relation.getString("serial_no"));
        }
        return new ArrayList<>(serialNos);
    }

    /**
     * 员工采集的发票序列号：按采集人、采集时间段及可选的发票类型、代码、号码、报销状态过滤，按采集时间倒序分页
     */
    public static List<String> queryPersonalSerialByCondition(JSONObject condition) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        filters.add(new QFilter("delete", "=", "1"));
        // userId is required and must be numeric; Long.valueOf throws NumberFormatException for a
        // missing or non-numeric value.
        filters.add(new QFilter("collect_user_entry.collect_user", "=", Long.valueOf(condition.getString("userId"))));
        Date start = DateUtils.stringToDate(condition.getString("createTimeStart"));
        Date end = DateUtils.stringToDate(condition.getString("createTimeEnd"));
        if (start != null) {
            filters.add(new QFilter("createtime", ">=", start));
        }
        // The upper bound is exclusive, so an end carrying an explicit time leaves out invoices
        // created at exactly that instant.
        if (end != null) {
            // An end date without a time covers the whole day.
            filters.add(new QFilter("createtime", "<", DateUtils.isTimeZero(end) ? DateUtils.addDay(end, 1) : end));
        }
        String invoiceType = condition.getString("invoiceType");
        if (StringUtils.isNotEmpty(invoiceType)) {
            filters.add(new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType)));
        }
        if (StringUtils.isNotEmpty(condition.getString("invoiceCode"))) {
            filters.add(new QFilter("invoice_code", "=", condition.getString("invoiceCode")));
        }
        if (StringUtils.isNotEmpty(condition.getString("invoiceNo"))) {
            filters.add(new QFilter("invoice_no", "=", condition.getString("invoiceNo")));
        }
        if (StringUtils.isNotEmpty(condition.getString("expenseStatus"))) {
            filters.add(new QFilter("expense_status", "=", condition.getString("expenseStatus")));
        }
        // Missing, zero or negative values become 1, since getIntValue yields 0 for an absent key.
        int pageNo = Math.max(condition.getIntValue("pageNo"), 1);
        int pageSize = Math.max(condition.getIntValue("pageSize"), 1);
        // All matching rows are fetched newest first; paging is then done in memory.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,createtime",
                filters.toArray(new QFilter[0]), "createtime desc");
        // Duplicates are removed before slicing, so page boundaries count distinct serial numbers.
        Set<String> serialNos = new LinkedHashSet<>(pageSize);
        for (DynamicObject obj : collection) {
            serialNos.add(obj.getString("serial_no"));
        }
        List<String> all = new ArrayList<>(serialNos);
        // For example, pageNo 3 and pageSize 20 give from 40 and return items 40 to 59, fewer if
        // the list ends first; a start past the end returns an empty list.
        int from = (pageNo - 1) * pageSize;
        if (from >= all.size()) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    /**
     * 按发票类型、代码、号码查序列号，返回 key 为 "类型-号码"（电票）或 "类型-号码-代码" 的序列号映射
     *
     * @param invoiceArray 发票（invoiceType 为发票云类型）
     * @param isEle        是否数电发票（无发票代码）
     */
    public static Map<String, String> querySerialNoByTypeCodeAndNo(JSONArray invoiceArray, boolean isEle) {
        Map<String, String> result = new HashMap<>(invoiceArray.size());
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            String awsType = invoice.getString("invoiceType");
            String invoiceNo = invoice.getString("invoiceNo");
            String invoiceCode = invoice.getString("invoiceCode");
            // Invoices without a number are skipped and get no key in the result.
            if (StringUtils.isEmpty(invoiceNo)) {
                continue;
            }
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            QFilter typeFilter = new QFilter("invoice_type", "=", invoiceType);
            QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
            // The code joins the filter only for non-electronic invoices that carry one; otherwise
            // type and number alone decide, within the current tenant.
            QFilter codeFilter = isEle || StringUtils.isEmpty(invoiceCode) ? null : new QFilter("invoice_code", "=", invoiceCode);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "serial_no",
                    new QFilter[]{tenantFilter, typeFilter, noFilter, codeFilter});
            if (obj == null) {
                continue;
            }
            // The key mirrors the filter used. Type "01", number "123" and code "456" give
            // "01-123-456"; with isEle or no code the key is "01-123". Invoices with no match are
            // left out of the map.
            String key = awsType + '-' + invoiceNo;
            if (!isEle && StringUtils.isNotEmpty(invoiceCode)) {
                key = key + '-' + invoiceCode;
            }
            result.put(key, obj.getString("serial_no"));
        }
        return result;
    }
}
