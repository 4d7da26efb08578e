/*
 * Updates fields of one invoice, found by serialNo, on its rim_invoice record and, when the
 * invoice type maps to another entity, on the matching record of that entity. The steps run in a
 * fixed order: parse the request and strip the identifying keys, load the invoice, refuse certain
 * expense statuses, load the typed record, validate the parameters through AbstractFpzsService,
 * then write both records inside a new transaction. A log entry holding the applied fields is
 * inserted only after the transaction block completes.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口,发票信息更新：按发票流水号(serialNo)把传入的字段(驼峰命名)写到发票池和对应类型的发票上。
 * 报销状态、组织等受保护字段不允许修改，已报销的发票不允许修改。
 */
public class InvoiceUpdateOpenService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(InvoiceUpdateOpenService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // A String request is taken as JSON text as it is, so it is not serialized a second time
        // into a quoted string.
        String json = reqObject instanceof String ? (String) reqObject : SerializationUtils.toJsonString(reqObject);
        LOGGER.info("发票信息更新接口请求参数：{}", json);
        JSONObject paramJson = JSONObject.parseObject(json);
        String serialNo = paramJson == null ? null : paramJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票流水号不能为空", "InvoiceUpdateOpenService_0", "imc-rim-formplugin", new Object[0]));
        }
        // The serial number and type identify the invoice and are never written back.
        paramJson.remove("serialNo");
        paramJson.remove("invoiceType");
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // Every field of the entity is loaded, because the keys to be written are known only from
        // the request.
        DynamicObject mainInvoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                MetadataUtil.getFields("rim_invoice"), new QFilter[]{serialFilter});
        if (mainInvoice == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("流水号对应的发票在系统中不存在", "InvoiceUpdateOpenService_1", "imc-rim-formplugin", new Object[0]));
        }
        String expenseStatus = mainInvoice.getString("expense_status");
        // Invoices in expense status 60, 65 or 70 are refused before any change; every other
        // status, blank included, goes on.
        if ("60".equals(expenseStatus) || "65".equals(expenseStatus) || "70".equals(expenseStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("只允许修改未用，在用状态下的发票", "InvoiceUpdateOpenService_2", "imc-rim-formplugin", new Object[0]));
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainInvoice.get("invoice_type"));
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject typeInvoice = null;
        // The typed record is loaded only when the type maps to an entity other than rim_invoice,
        // so a type with no entity updates rim_invoice alone.
        if (StringUtils.isNotEmpty(entity) && !"rim_invoice".equals(entity)) {
            typeInvoice = BusinessDataServiceHelper.loadSingle(entity, MetadataUtil.getFields(entity), new QFilter[]{serialFilter});
        }

        AbstractFpzsService service = AbstractFpzsService.newInstance();
        service.validateParamValue(paramJson);
        // This check runs after validateParamValue and so sees the map as that call leaves it; a
        // request that held only serialNo and invoiceType always fails here.
        if (paramJson.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("没有可更新的发票字段", "InvoiceUpdateOpenService_3", "imc-rim-formplugin", new Object[0]));
        }
        // TX.requiresNew opens a transaction of its own, so both saves commit or roll back
        // together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                service.setParamValue(mainInvoice, paramJson);
                mainInvoice.set("modifytime", new Date());
                // The typed record is saved before rim_invoice, and a failure in either save marks
                // the shared transaction for rollback.
                if (typeInvoice != null) {
                    service.setParamValue(typeInvoice, paramJson);
                    SaveServiceHelper.save(new DynamicObject[]{typeInvoice});
                }
                SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
            } catch (Exception e) {
                LOGGER.error("发票信息更新失败", e);
                txHandle.markRollback();
                throw new MsgException(e, ErrorType.FAIL.getCode(), ErrorType.FAIL.getName());
            }
        }
        // The log is written outside the transaction, so it is inserted only when no exception
        // left the block.
        InvoiceLog.insert(InvoiceLog.LOG_TYPE_SAVE, serialNo, paramJson.toJSONString());
        return successResult();
    }
}
