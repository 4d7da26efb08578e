/*
 * Replacement of outside code (the image system app's bill receiver): keeps each bill it receives
 * as a row of bds_bill in the data store (billid, billno, entityid, receivetime); a bill received
 * again replaces the earlier row.
 */
package stubs.app.bds;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillService {

    public void receiveBill(Map<String, Object> bill) {
        String billId = bill.get("billId") == null ? null : bill.get("billId").toString();
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bds_bill", "billid, billno, entityid, receivetime",
                new QFilter[] {new QFilter("billid", "=", billId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            row.set("billid", billId);
        }
        row.set("billno", bill.get("billNo") == null ? null : bill.get("billNo").toString());
        row.set("entityid", bill.get("entityId"));
        row.set("receivetime", new Date());
        SaveServiceHelper.save(row);
    }
}
