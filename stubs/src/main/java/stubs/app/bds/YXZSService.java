/*
 * Replacement of outside code (the image system app's image-and-invoice sync): records each sync
 * request of a bill's scanned image as a row of bds_image_sync in the data store (scanbillno,
 * billid, billtypecode, billno, orgid, content: the request JSON); a later request for the same
 * bill replaces the earlier one.
 */
package stubs.app.bds;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class YXZSService {

    private static final String ENTITY = "bds_image_sync";

    public void syncInvoice(JSONObject param) {
        String billId = param.getString("fbillId");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "scanbillno, billid, billtypecode, billno, orgid, content",
                new QFilter[] {new QFilter("billid", "=", billId)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("billid", billId);
        }
        row.set("scanbillno", param.getString("fscanBillNo"));
        row.set("billtypecode", param.getString("fbillTypeCode"));
        row.set("billno", param.getString("billNo"));
        row.set("orgid", param.getLong("orgId"));
        row.set("content", param.toJSONString());
        SaveServiceHelper.save(row);
    }
}
