/*
 * Moves a batch of invoices between authenticate flag "1" and "2". call loads the rim_invoice
 * headers by id and passes each through setUpdateAuthenticateValus. The serial numbers of changed
 * headers are grouped by invoice type. Inside one transaction it then saves the headers, loads
 * each type's body rows by those serial numbers, applies the same transition to them and saves
 * them. Last, it queues a log of the changed serial numbers. Any pair of flags other than 1→2 or
 * 2→1 leaves an object untouched.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

public class UpdateAuthenticateFlagTask implements Callable<Boolean> {

    /**
     * 发票更新线程
     */
    private RequestContext ctx;


    /**
     * Primary keys of rim_invoice header records; call loads all of them in one query.
     */
    private List<Object> idList;

    /**
     * 认证/抵扣标识
     */
    private String authenticateFlag;

    /**
     * 税局发票操作的时间
     */
    private Date operateTime;


    public UpdateAuthenticateFlagTask(RequestContext ctx, List<Object> idList, String authenticateFlag) {
        this.ctx = ctx;
        this.idList = idList;
        this.authenticateFlag = authenticateFlag;
    }


    public UpdateAuthenticateFlagTask(RequestContext ctx, List<Object> idList, String authenticateFlag, Date operateTime) {
        this.ctx = ctx;
        this.idList = idList;
        this.authenticateFlag = authenticateFlag;
        this.operateTime = operateTime;
    }

    @Override
    public Boolean call() throws Exception {
        //查询发票头对象
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DynamicObject[] mains = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
        InvoiceSaveService saveService = new InvoiceSaveService();
        //需要更新body的类型
        Map<Long, List<String>> typeMap = new HashMap<>(8);
        //头发票流水号，记录日志用
        List<String> updateSerialNos = new ArrayList<>(8);
        for (DynamicObject main : mains) {
            String serialNo = main.getString("serial_no");
            //设置发票更新值
            if (setUpdateAuthenticateValus(authenticateFlag, main)) {
                //保存日志用流水号
                updateSerialNos.add(serialNo);
                saveService.setMainInvoiceInfo(main);
                //后续需要更新body
                Long typeId = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
                // Groups changed serial numbers by invoice type, so each body entity is loaded
                // once. For example, headers A and B of type 5 give {5: [A, B]}.
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
            }
        }
        String tenantNo = TenantUtils.getTenantNo();
        try (TXHandle txHandle = TX.required()) {
            try {
                //更新头对象
                SaveServiceHelper.save(mains);
                //更新body
                for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                    if (ObjectUtils.isEmpty(entry)) {
                        continue;
                    }
                    String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                    // Body rows are matched by serial number within the current tenant, in the
                    // entity that InputInvoiceTypeEnum maps this type to.
                    DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                    if (ArrayUtils.isEmpty(invoiceList)) {
                        continue;
                    }
                    for (DynamicObject bodyDynamicObject : invoiceList) {
                        // Each body row is checked against its own stored flag, not its header's,
                        // and the result is ignored. Every loaded row is saved either way.
                        setUpdateAuthenticateValus(authenticateFlag, bodyDynamicObject);
                    }
                    SaveServiceHelper.save(invoiceList);
                }
                //写日志
                JSONObject info = new JSONObject();
                info.put("authenticateFlag",authenticateFlag);
                info.put("traceId",ctx.getTraceId());

                // The log is handed to a thread pool that carries the request context, so the
                // insert does not block the return. The lambda reads updateSerialNos and info,
                // which are not changed after this point.
                ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog1", () -> InvoiceLog.insert("deduct_authenticate",updateSerialNos,info.toJSONString()));

            } catch (Throwable throwable) {
                // Marking rollback before rethrowing undoes the header and body saves together, so
                // headers and bodies never keep different flags.
                txHandle.markRollback();
                throw throwable;
            }

        }
        return Boolean.TRUE;
    }

    /**
     * 设置更新值
     *
     * @param authenticateFlag 目标认证标识
     * @param dynamicObject    原
     * @return 是否需要更新
     */
    private boolean setUpdateAuthenticateValus(String authenticateFlag, DynamicObject dynamicObject) {
        String preAuthenticateFlag = dynamicObject.getString("authenticate_flag");
        if ("2".equals(authenticateFlag) && "1".equals(preAuthenticateFlag)) {
            //1->2，记录认证时间
            dynamicObject.set("authenticate_time", new Date());
        } else if ("1".equals(authenticateFlag) && "2".equals(preAuthenticateFlag)) {
            //2->1，清空认证时间
            dynamicObject.set("authenticate_time", null);
        } else {
            return false;
        }
        dynamicObject.set("authenticate_flag", authenticateFlag);
        dynamicObject.set("modifytime", new Date());
        // operateTime is only copied when one was supplied, so an earlier tax_operatetime is kept
        // otherwise.
        if (operateTime != null) {
            dynamicObject.set("tax_operatetime", operateTime);
        }
        return true;
    }

}
