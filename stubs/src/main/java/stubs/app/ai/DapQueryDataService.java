/*
 * Replacement of outside code (the accounting app's voucher platform queries): the bill types
 * that may generate vouchers are the rows of ai_dap_config in the data store (billtype: the bill
 * entity name); the links of bills to their vouchers are the rows of ai_bill_voucher (billtype,
 * billid, voucherid; the vouchers are rows of gl_voucher).
 */
package stubs.app.ai;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapQueryDataService {

    public Set<String> getCanBuildVoucherBillNames() {
        Set<String> billTypes = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_dap_config", "billtype", new QFilter[0])) {
            if (!row.getString("billtype").isEmpty()) {
                billTypes.add(row.getString("billtype"));
            }
        }
        return billTypes;
    }

    /** The voucher ids of each given bill of the bill type that has vouchers. */
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billType, Set<Long> billIds) {
        Map<Long, Set<Long>> vouchers = new HashMap<>(billIds.size());
        for (DynamicObject row : QueryServiceHelper.query("ai_bill_voucher", "billtype, billid, voucherid", new QFilter[] {
            new QFilter("billtype", "=", billType), new QFilter("billid", "in", billIds)})) {
            vouchers.computeIfAbsent(row.getLong("billid"), id -> new LinkedHashSet<>()).add(row.getLong("voucherid"));
        }
        return vouchers;
    }
}
