/*
 * Queue handler for invoices that have no source file. insert queues one row per serial number
 * together with its invoice type. doBusiness rebuilds a minimal invoice JSON from that row and
 * runs FileGenerateTask on the current thread. The row counts as done only when the task answers
 * with errcode 0000.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;

/**
 * 没有源文件的发票按底账数据生成版式文件和快照（FileGenerateTask）；发票类型记在 attachment_name 中
 */
public class FileHandleGenPdfService extends FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleGenPdfService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        DynamicObject exists = QueryServiceHelper.queryOne("rim_invoice_file_aws", "id",
                new QFilter[]{new QFilter("id", "=", fileId)});
        // A serial number already queued for generation is not queued twice.
        if (exists != null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        // serial_no is the file id itself, so callers pass the invoice serial number as fileId.
        obj.set("serial_no", fileId);
        obj.set("attachment_name", object.getString("invoiceType"));
        obj.set("deal_times", 0);
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("update_time", new Date());
        obj.set("down_type", DOWN_TYPE_GEN);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("serialNo", serialNo);
        invoiceJson.put("invoiceType", object.getString("attachment_name"));
        // call() runs directly, not through a pool, so generation happens inside the queue worker
        // with its current request context.
        JSONObject result = new FileGenerateTask(RequestContext.get(), serialNo, invoiceJson).call();
        logger.info("生成发票文件:{}-{}", serialNo, result);
        // A null result or any errcode other than 0000 returns false.
        return result != null && "0000".equals(result.getString("errcode"));
    }
}
