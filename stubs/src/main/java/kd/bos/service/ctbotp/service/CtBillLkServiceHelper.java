/*
 * Stand-in for the host platform: the bill-link service, which finds the bills linked to a bill.
 * A link is a row of the entity bos_billlink in the data store (source_entity, source_billid,
 * target_entity, target_billid). The answer holds one object per asked bill id, with the bills
 * downstream of it ("tnodes") or upstream of it ("snodes"), each node's "rowId" holding its billId
 * and mainEntityKey. Tenant and account are the request's own; the last flag is not used.
 */
package kd.bos.service.ctbotp.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CtBillLkServiceHelper {

    private CtBillLkServiceHelper() {
    }

    public static Map<String, Object> loadBillLinkDownNodes(String tenantId, String accountId, String entityId,
            Long[] billIds, boolean flag) {
        return load(entityId, billIds, "source_", "target_", "tnodes");
    }

    public static Map<String, Object> loadBillLinkUpNodes(String tenantId, String accountId, String entityId,
            Long[] billIds, boolean flag) {
        return load(entityId, billIds, "target_", "source_", "snodes");
    }

    /** For each link whose "from" side is one of the bills, a node of its "to" side under that bill. */
    private static Map<String, Object> load(String entityId, Long[] billIds, String from, String to, String nodesKey) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("bos_billlink",
                "source_entity, source_billid, target_entity, target_billid", new QFilter[] {
                    new QFilter(from + "entity", "=", entityId), new QFilter(from + "billid", "in", Arrays.asList(billIds))})) {
            Map<String, Object> rowId = new LinkedHashMap<>();
            rowId.put("billId", link.getString(to + "billid"));
            rowId.put("mainEntityKey", link.getString(to + "entity"));
            @SuppressWarnings("unchecked")
            Map<String, Object> bill = (Map<String, Object>) result.computeIfAbsent(link.getString(from + "billid"),
                    k -> new LinkedHashMap<>(Map.of(nodesKey, new LinkedHashMap<>())));
            @SuppressWarnings("unchecked")
            Map<String, Object> nodes = (Map<String, Object>) bill.get(nodesKey);
            nodes.put(rowId.get("mainEntityKey") + "_" + rowId.get("billId"), Map.of("rowId", rowId));
        }
        return result;
    }
}
