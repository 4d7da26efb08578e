/*
 * Keeps a per-serial-number record of each invoice's original and latest organization, then moves
 * the linked rows in rim_invoice_uncheck and rim_select_account to the new organization. It also
 * deletes unused invoices along with their type-specific, unchecked and file rows. The createParam
 * overloads fill the shared orgChangeMap. saveParam reads that map, writes the changed rows and
 * then empties it, so each instance handles one before/after pair per batch. deleteInvoice does
 * not touch that map.
 */
package kd.imc.rim.common.invoice.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 进项发票的关联数据：发票换组织时，把待查验记录和勾选台账跟随发票的新组织；删除发票时一并删除其关联数据。
 * <p>
 * 换组织时对同一张发票调用两次 createParam：修改前记下原组织，修改后记下新组织，saveParam 更新变化的发票。
 */
public class InputInvoiceDataService {

    private static final Log logger = LogFactory.getLog(InputInvoiceDataService.class);

    /**
     * 序列号 -> {原组织, 新组织}
     */
    private final Map<String, Long[]> orgChangeMap = new LinkedHashMap<>(8);

    /**
     * 记录发票的组织：第一次为修改前的组织，之后为修改后的组织
     */
    public void createParam(DynamicObject invoice) {
        createParam(invoice.getString("serial_no"), DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
    }

    /**
     * 同上，发票以 JSON 给出（serial_no、org），供测试页按 JSON 调用
     */
    public void createParam(JSONObject invoice) {
        // fastjson getLongValue returns 0 when org is absent, so a before-snapshot without org
        // followed by one with org 5 records a change from 0 to 5.
        createParam(invoice.getString("serial_no"), invoice.getLongValue("org"));
    }

    private void createParam(String serialNo, long orgId) {
        // Blank serial numbers are ignored because they could never match the later serial_no
        // filter.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        // The first call stores the same org in both slots, so an invoice seen only once never
        // counts as changed. Each later call overwrites only slot 1 and keeps the original, so
        // calls with 100, 200, 300 leave {100, 300}.
        Long[] orgs = orgChangeMap.get(serialNo);
        if (orgs == null) {
            orgChangeMap.put(serialNo, new Long[]{orgId, orgId});
        } else {
            orgs[1] = orgId;
        }
    }

    /**
     * 同 saveParam()，供测试页按 JSON 调用（参数不用）
     */
    public Map<Long, List<String>> saveParam(JSONObject param) {
        return saveParam();
    }

    /**
     * 组织有变化的发票：待查验记录和勾选台账改为新组织
     *
     * @return 新组织 -> 换组织的发票序列号
     */
    public Map<Long, List<String>> saveParam() {
        Map<Long, List<String>> newOrgMap = new HashMap<>(4);
        for (Map.Entry<String, Long[]> entry : orgChangeMap.entrySet()) {
            Long[] orgs = entry.getValue();
            // equals compares the boxed values; comparing Long references with == would only work
            // for small cached ids.
            if (!orgs[0].equals(orgs[1])) {
                // Groups the changed invoices by their new org, so each org needs one filter per
                // entity. For example, A {1,2}, B {1,2} and C {3,3} give {2: [A, B]}, and C is
                // dropped.
                newOrgMap.computeIfAbsent(orgs[1], k -> new ArrayList<>(8)).add(entry.getKey());
            }
        }
        for (Map.Entry<Long, List<String>> entry : newOrgMap.entrySet()) {
            QFilter serialFilter = new QFilter("serial_no", "in", entry.getValue());
            for (String entity : new String[]{"rim_invoice_uncheck", "rim_select_account"}) {
                // Only id and org are loaded; the rows are saved back after org is reassigned, and
                // an entity with no matching rows is skipped without a save.
                DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,org", new QFilter[]{serialFilter});
                if (rows == null || rows.length == 0) {
                    continue;
                }
                for (DynamicObject row : rows) {
                    row.set("org", entry.getKey());
                }
                SaveServiceHelper.save(rows);
            }
            logger.info("发票关联数据换组织{}:{}", entry.getKey(), entry.getValue());
        }
        // Clearing lets the next batch take a fresh original snapshot; otherwise a later batch
        // would compare against old originals.
        orgChangeMap.clear();
        return newOrgMap;
    }

    /**
     * 删除发票：发票主表、分表、待查验记录和文件记录。已被单据使用（非未用）的发票不删除
     *
     * @param invoiceIds 发票主表主键
     */
    public void deleteInvoice(Object[] invoiceIds) {
        if (invoiceIds == null || invoiceIds.length == 0) {
            return;
        }
        // Ids that match no invoice are simply absent from the result.
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,expense_status",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(invoiceIds))});
        Map<String, List<String>> entitySerialMap = new HashMap<>(4);
        List<Object> deleteIds = new ArrayList<>(invoices.size());
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            String expenseStatus = invoice.getString("expense_status");
            // An empty status or "1" counts as unused. Any other status, for example "2", is
            // logged and the invoice is left in place with all its related rows.
            if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
                logger.info("发票已被使用，不删除:{}", invoice.getString("serial_no"));
                continue;
            }
            String serialNo = invoice.getString("serial_no");
            // Serials are grouped by the entity of their invoice type, so each type-specific
            // entity gets one delete.
            String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            entitySerialMap.computeIfAbsent(entity, k -> new ArrayList<>(8)).add(serialNo);
            deleteIds.add(invoice.get("id"));
            serialNos.add(serialNo);
        }
        // When every invoice was skipped or not found, no transaction is opened.
        if (deleteIds.isEmpty()) {
            return;
        }
        // All the deletes and the log insert share one required transaction; any Throwable marks
        // it for rollback and is rethrown, so a partial delete is not committed.
        try (TXHandle tx = TX.required()) {
            try {
                for (Map.Entry<String, List<String>> entry : entitySerialMap.entrySet()) {
                    // Types that map to no entity have no type-specific rows to delete.
                    if (StringUtils.isNotEmpty(entry.getKey())) {
                        DeleteServiceHelper.delete(entry.getKey(), new QFilter[]{new QFilter("serial_no", "in", entry.getValue())});
                    }
                }
                QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
                DeleteServiceHelper.delete("rim_invoice_uncheck", new QFilter[]{serialFilter});
                DeleteServiceHelper.delete("rim_invoice_file", new QFilter[]{serialFilter});
                // The main rows are removed by id, after the rows keyed by serial number.
                DeleteServiceHelper.delete("rim_invoice", new QFilter[]{new QFilter("id", "in", deleteIds)});
                InvoiceLog.insert(InvoiceLog.LOG_TYPE_DELETE, serialNos, "");
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
