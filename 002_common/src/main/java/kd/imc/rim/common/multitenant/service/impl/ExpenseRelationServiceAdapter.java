/*
 * Answers expense-bill message and bill-number lookups for invoices. Each call goes either to a
 * remote open API service or to the local ExpenseRelationService, depending on
 * MultiTenantService.isMultiTenant(). Before a message query in either mode, addRelevanceExpenseId
 * enriches the parameters. It parses the ids already under "relevanceExpenseId", finds their
 * entity ids in rim_expense and adds the current bill. It then loads the botp-linked bills for
 * each entity group and writes the merged id list back into the parameters. In multi-tenant mode
 * the remote reply has its invoice file addresses converted before it is returned.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 费控单关联关系
 */
public class ExpenseRelationServiceAdapter {

    private static final Log LOGGER = LogFactory.getLog(ExpenseRelationServiceAdapter.class);

    /**
     * 查询费控单信息
     *
     * @param expenseId 费控单id
     * @param resurce 来源
     * @param entityId 费控单实体
     * @param serialList 发票流水号
     * @param param 查询发票参数
     */
    public JSONObject queryExpenseMessage(String expenseId, String resurce, String entityId,
                                          List<Object> serialList, Map<String, Object> param,
                                          String pageId, List<Object> attachList) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("expenseId", expenseId);
            reqParams.put("resurce", resurce);
            reqParams.put("entityId", entityId);
            reqParams.put("serialList", serialList);
            // Here the subtenant botp lookup is used (flag false), while the local path below uses
            // the main-tenant lookup; param is changed in place and also stored in the request.
            param = addRelevanceExpenseId(param, entityId, expenseId, false);
            reqParams.put("param", param);
            reqParams.put("pageId", pageId);
            reqParams.put("attachList", attachList);
            JSONObject result = (JSONObject) service.doPost("ExpenseRelationServiceOpenApiImpl", "queryExpenseMessage", reqParams);
            //多租户时转换返回结果中的发票文件地址
            FileHandleMultiTenantDownService fileService = new FileHandleMultiTenantDownService();
            // Only the remote reply goes through this address conversion; the local result is
            // returned as the service produces it.
            return fileService.convertInvoiceUrl(result);
        }
        //发票相关单据，增加botp关联单据的id
        param = addRelevanceExpenseId(param, entityId, expenseId, true);
        return new ExpenseRelationService().queryExpenseMessage(expenseId, resurce, entityId, serialList, param, pageId, attachList);
    }

    /**
     * param must not be null, because it is read at once. Ids already in the list are kept and
     * every linked bill id is appended after them, with no duplicate removal. Example:
     * relevanceExpenseId "11", rim_expense maps 11 to entity E, and the current bill is 20 with
     * entityId E. The group {E: [11, 20]} is then sent to the botp lookup, and the returned
     * billIds are appended to ["11"].
     */
    private Map<String, Object> addRelevanceExpenseId(Map<String, Object> param, String entityId, String billId, boolean mainTenant) {
        List<String> relevanceExpenseIdList = getExpenseIdList(param.get("relevanceExpenseId"));
        Map<String, List<Long>> expenseMap = queryExpense(relevanceExpenseIdList);
        addExpenseMap(expenseMap, entityId, billId);
        //  查询botp关联关系
        ExpenseService expenseService = new ExpenseService();
        for (Map.Entry<String, List<Long>> entrySet : expenseMap.entrySet()) {
            if (mainTenant) {
                List<Map<String, String>> botpBillList = expenseService.loadBillLinkByMainTenant(entrySet.getKey(), entrySet.getValue());
                for (Map<String, String> map : botpBillList) {
                    relevanceExpenseIdList.add(map.get("billId"));
                }
                continue;
            }
            List<Map<String, String>> botpBillList = expenseService.loadBillLinkBySubTenant(entrySet.getKey(), entrySet.getValue());
            for (Map<String, String> map : botpBillList) {
                relevanceExpenseIdList.add(map.get("billId"));
            }
        }
        // The key is overwritten only when at least one id exists, so a request with no related
        // bills keeps its original value.
        if (relevanceExpenseIdList != null && !relevanceExpenseIdList.isEmpty()) {
            LOGGER.info("查看发票关联单据{}", relevanceExpenseIdList);
            param.put("relevanceExpenseId", relevanceExpenseIdList);
        }
        return param;
    }

    /**
     * Accepts a comma-separated String or a List. A String is split without trimming, so "1, 2"
     * gives "1" and " 2", and null list elements are dropped. Any other type, or null, yields an
     * empty mutable list that the caller appends to.
     */
    private List<String> getExpenseIdList(Object relevanceExpenseId) {
        List<String> relevanceExpenseIdList = new ArrayList<>(8);
        if (relevanceExpenseId == null) {
            return relevanceExpenseIdList;
        }
        if (relevanceExpenseId instanceof String) {
            String[] relevanceExpenseIdArr = ((String) relevanceExpenseId).split(",");
            relevanceExpenseIdList.addAll(Arrays.stream(relevanceExpenseIdArr).collect(Collectors.toList()));
        } else if (relevanceExpenseId instanceof List) {
            List<?> list = (List<?>) relevanceExpenseId;
            for (Object obj : list) {
                if (obj != null) {
                    relevanceExpenseIdList.add(obj.toString());
                }
            }
        }
        return relevanceExpenseIdList;
    }

    /**
     * 查询费控单单据编号
     */
    public String queryExpenseNumByExpenseId(String expenseId) {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            Map<String, Object> reqParams = new HashMap<>(10);
            reqParams.put("expenseId", expenseId);
            return (String) service.doPost("ExpenseRelationServiceOpenApiImpl", "queryExpenseNumByExpenseId", reqParams);
        }
        return new ExpenseRelationService().queryExpenseNumByExpenseId(expenseId);
    }

    /**
     * Returns an empty map without querying when there are no ids; otherwise each matching
     * rim_expense row is grouped by its entityid through addExpenseMap.
     */
    private Map<String, List<Long>> queryExpense(List<String> relevanceExpenseIdList) {
        Map<String, List<Long>> map = new HashMap<>(4);
        if (relevanceExpenseIdList != null && !relevanceExpenseIdList.isEmpty()) {
            QFilter filter = new QFilter("expense_id", "in", relevanceExpenseIdList);
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense", "expense_id,entityid", filter.toArray());
            for (DynamicObject obj : collect) {
                String entityid = obj.getString("entityid");
                addExpenseMap(map, entityid, obj.getString("expense_id"));
            }
        }
        return map;
    }

    /**
     * Groups ids under their entity id, creating the list on first use. An entry is added only
     * when the id converts to a positive long and the entity id is non-empty. Example: adding (E,
     * "5") and then (E, "7") to an empty map gives {E: [5, 7]}.
     */
    private void addExpenseMap(Map<String, List<Long>> map, String entityid, String expenseId) {
        Long id = BigDecimalUtil.transDecimal(expenseId).longValue();
        if (id > 0L && StringUtils.isNotEmpty(entityid)) {
            List<Long> list = map.get(entityid);
            if (list == null) {
                list = new ArrayList<>(8);
            }
            list.add(id);
            map.put(entityid, list);
        }
    }
}
