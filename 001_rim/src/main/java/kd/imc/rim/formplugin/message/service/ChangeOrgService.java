/*
 * Moves a set of invoices, identified by serial number, to a new organisation, a new tax
 * organisation, or both. doBusiness resolves the given org numbers to ids through getOrg. In a new
 * transaction it then updates the matching rim_invoice rows and, grouped by invoice type, the rows
 * with the same serial numbers in each type-specific entity. Either org number may be omitted, and
 * that field is then left unchanged. On any error the transaction is rolled back and the error is
 * rethrown.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @desc: 修改发票组织
 */
public class ChangeOrgService extends AbstractMessageServie {
    private static Log logger = LogFactory.getLog(ChangeOrgService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("修改组织接口参数{}", data.toJSONString());

        String orgNumber = data.getString("orgNumber");
        String taxOrgNumber = data.getString("taxOrgNumber");
        JSONArray serialNos = data.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            return ApiResult.fail(
                    ResManager.loadKDString(
                            "发票信息不能为空",
                            "ChangeOrgService_0",
                            "imc-rim-formplugin",
                            new Object[0]),
                    "2001");
        }

        // One query resolves both numbers; an empty map means neither number was given or neither
        // was found.
        Map<String, Long> orgInfo = getOrg(orgNumber, taxOrgNumber);
        if (orgInfo.isEmpty()) {
            return ApiResult.fail(
                    ResManager.loadKDString(
                            "组织不存在",
                            "ChangeOrgService_1",
                            "imc-rim-formplugin",
                            new Object[0]),
                    "2002");
        }
        // 0 means the field was not requested: the update loops set org or tax_org only when the
        // id is positive, so an omitted number leaves that field untouched.
        Long orgId = 0L;
        Long taxOrgId = 0L;
        if (StringUtils.isNotEmpty(orgNumber)) {
            // Each number given must resolve on its own. For example, a valid orgNumber with an
            // unknown taxOrgNumber fails with 2004 even though the map is not empty.
            orgId = orgInfo.get(orgNumber);
            if (orgId == null) {
                return ApiResult.fail(
                        ResManager.loadKDString(
                                "组织不存在",
                                "ChangeOrgService_1",
                                "imc-rim-formplugin",
                                new Object[0]),
                        "2003");
            }
        }

        if (StringUtils.isNotEmpty(taxOrgNumber)) {
            taxOrgId = orgInfo.get(taxOrgNumber);
            if (taxOrgId == null) {
                return ApiResult.fail(
                        ResManager.loadKDString(
                                "税务组织不存在",
                                "ChangeOrgService_2",
                                "imc-rim-formplugin",
                                new Object[0]),
                        "2004");
            }
        }

        // requiresNew runs the updates in their own transaction, so the rim_invoice rows and the
        // type-specific rows commit or roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);
                DynamicObject[] list =
                        BusinessDataServiceHelper.load(
                                "rim_invoice", "id,org,serial_no,tax_org,modifytime,invoice_type", serialFilter.toArray());
                // Maps each invoice-type entity name to the serial numbers of invoices of that
                // type, so each entity is loaded with one IN query rather than one query per
                // invoice.
                Map<String, List<String>> typeSerialMap = new HashMap<>(8);
                for (DynamicObject obj : list) {
                    if (orgId > 0L) {
                        obj.set("org", orgId);
                    }
                    if (taxOrgId > 0L) {
                        obj.set("tax_org", taxOrgId);
                    }
                    obj.set("modifytime", new Date());
                    // invoice_type is read as a long and mapped to the entity that holds the rows
                    // for that type.
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    List<String> sublist = typeSerialMap.get(entity);
                    if (sublist == null) {
                        sublist = new ArrayList<>(8);
                    }
                    sublist.add(obj.getString("serial_no"));
                    typeSerialMap.put(entity, sublist);
                }
                // rim_invoice rows are written with update; the type-specific rows below are
                // written with save.
                SaveServiceHelper.update(list);
                // Serial numbers not found in rim_invoice never reach this map, so their rows in
                // the type-specific entities are not touched.
                for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                    QFilter filter = new QFilter("serial_no", QCP.in, entry.getValue());
                    DynamicObject[] entityList =
                            BusinessDataServiceHelper.load(entry.getKey(), "id,org,tax_org,modifytime", filter.toArray());
                    for (DynamicObject obj : entityList) {
                        if (orgId > 0L) {
                            obj.set("org", orgId);
                        }
                        if (taxOrgId > 0L) {
                            obj.set("tax_org", taxOrgId);
                        }
                        obj.set("modifytime", new Date());
                    }

                    SaveServiceHelper.save(entityList);
                }
            } catch (Throwable e) {
                logger.error("修改组织出错", e);
                // markRollback before the rethrow makes closing the handle undo every update made
                // by this request.
                h.markRollback();
                throw e;
            }
        }

        // Success carries no data, only the error code 0000.
        ApiResult result = ApiResult.success(null);
        result.setErrorCode("0000");
        return result;
    }

    /**
     * Returns a map from org number to bos_org id for whichever of the two numbers are not empty;
     * if both are the same number, it appears once.
     */
    private Map<String, Long> getOrg(String orgNumber, String taxOrgNumber) {
        Map<String, Long> list = new HashMap<>(2);

        List<String> orgList = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(orgNumber)) {
            orgList.add(orgNumber);
        }
        if (StringUtils.isNotEmpty(taxOrgNumber)) {
            orgList.add(taxOrgNumber);
        }
        if (orgList.isEmpty()) {
            return list;
        }
        QFilter filter = new QFilter("number", QCP.in, orgList);
        DynamicObjectCollection orgInfo = QueryServiceHelper.query("bos_org", "id,number", new QFilter[] {filter});
        for (DynamicObject obj : orgInfo) {
            list.put(obj.getString("number"), obj.getLong("id"));
        }
        return list;
    }
}
