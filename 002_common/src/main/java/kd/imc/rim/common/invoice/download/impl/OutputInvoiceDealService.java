/*
 * Saves one downloaded output-invoice record from entity rim_down_input through the remote sim
 * invoice service, as invoice data when inout is "2" or as an invoice file when inout is "8".
 * call() runs on a worker thread: it installs the captured request context, loads the record by id
 * and passes it to dealSingle. dealSingle counts the attempt, locks on the serial number, and
 * sends the stored invoice JSON. It then sets sync_status from the reply, saves the record and
 * updates the download account.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

public class OutputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {
    private static final Log LOGGER = LogFactory.getLog(OutputInvoiceDealService.class);

    /**
     * The request context and record id are captured at construction so that call() can use them
     * on whichever thread runs it.
     */
    private RequestContext rc;
    private Object id;


    public OutputInvoiceDealService(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }


    @Override
    public void dealSingle(RequestContext rc, DynamicObject data) {
        // handle_num is raised before the lock is tried; if tryLock fails nothing is saved, so
        // that raised count is not stored.
        Integer handleNum = data.getInt("handle_num");
        handleNum++;
        data.set("handle_num", handleNum);
        String serialNo = data.getString("serial_no");
        String inout = data.getString("inout");
        String key = "rim.dealoutputinvoice-" + serialNo;
        // Locking on serial_no keeps two threads from saving the same record at once; a busy lock
        // makes this call a no-op.
        try (DLock lock = LockUtils.createDLockByMd5(key, "OutputInvoiceDealService.lock")) {
            if (lock.tryLock()) {
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(data.get("invoice_type"));
                String invoiceJsonStr = data.getString("invoice_json_tag");
                JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                JSONObject rusultJson = null;
                if ("2".equals(inout)) {
                    String salerTaxNo = invoiceJson.getString("salerTaxNo");
                    // The org is chosen in this order: the org configured for the seller tax
                    // number if above 0, then the record's own org if above 0, then the context
                    // org.
                    Long configOrg = getOrgIdByTaxNo(salerTaxNo);
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                    if (configOrg != null && configOrg > 0) {
                        orgId = configOrg;
                    } else if (orgId <= 0) {
                        orgId = (Long) rc.getOrgId();
                    }
                    invoiceJson.put("orgid", orgId);
                    // invoiceAmount is filled through CommonUtils.getJsonValue from the keys
                    // amount, invoiceMoney and invoiceAmount.
                    invoiceJson.put("invoiceAmount", CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"amount", "invoiceMoney", "invoiceAmount"}));
                    Date invalidDate = invoiceJson.getDate("invalidDate");
                    if (invalidDate != null) {
                        // invalidDate is rewritten as a yyyy-MM-dd string before it is sent.
                        invoiceJson.put("invalidDate", DateUtils.format(invalidDate, "yyyy-MM-dd"));
                    }
                    rusultJson = saveOutputInvoice(invoiceJson);
                } else if ("8".equals(inout)) {
                    rusultJson = saveOutputInvoiceFile(invoiceJson);
                }
                LOGGER.info("保存销项结果：{},{},{}", serialNo, rusultJson, inout);
                // Only errorCode "0000" counts as success; an inout other than "2" or "8" leaves
                // the result null, so the record never succeeds.
                if (rusultJson != null && "0000".equals(rusultJson.getString("errorCode"))) {
                    data.set("sync_status", "1");
                }
                // 超过3次执行还没成功标记为失败
                if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                    data.set("sync_status", "0");
                }
                data.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{data});
                updateDownAccount(data.getString("sync_status"), serialNo, serialNo, inout, invoiceType);
            }
        } catch (Throwable e) {
            // 超过3次执行还没成功标记为失败
            if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                data.set("sync_status", "0");
            }
            data.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{data});

            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, e);
        }
    }

    /**
     * 保存发票文件信息
     *
     * @param param 参数
     * @return 保存结果
     */
    private JSONObject saveOutputInvoiceFile(JSONObject param) {
        // The remote service returns a JSON string; a blank reply becomes null and is treated as
        // failure by dealSingle.
        Object result = DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceAddServiceImpl",
                "addInvoiceFile", new Object[]{param});
        if (StringUtils.isBlank(result)) {
            return null;
        }
        return JSONObject.parseObject((String) result);
    }

    /**
     * 保存销项发票
     *
     * @param param 参数
     * @return 保存结果
     */
    private JSONObject saveOutputInvoice(JSONObject param) {
        Object result = DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceAddServiceImpl",
                "addInvoice", new Object[]{param});
        if (StringUtils.isBlank(result)) {
            return null;
        }
        return JSONObject.parseObject((String) result);
    }

    @Override
    public Boolean call() throws Exception {
        // The captured context is installed on the worker thread before the record is loaded, so
        // the load and the later services run with that user and org.
        RequestContext.copyAndSet(rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(this.id, mainEntityType);
        dealSingle(rc, data);
        return Boolean.TRUE;
    }
}
