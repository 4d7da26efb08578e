/*
 * Serves the bill and invoice service operations locally: each public method checks a loosely
 * typed map or list, passes the work to expense, voucher, attachment, invoice-check, collect or
 * download services, and answers with a result map from ResultContant. Batch saves, batch and
 * single deletes, attachment deletes and overseas invoice edits run inside a TX.requiresNew block
 * that marks rollback on failure. After a bill write, the inherited pushBdsBySave or
 * pushBdsByDelete is called. The two check methods share one path: reuse a stored, already checked
 * invoice if one exists, otherwise check it online, save the result and read it back through
 * query. The private helpers near the end either truncate edit fields or rebuild an ExpenseDTO
 * from stored relations after a history sync.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state besides the static logger; service objects are created inside each call. Errors
 * are reported as maps with an error code and message taken from ErrorType, from a MsgException,
 * or from fixed codes such as "0001", "0002", "0005" and "9999". Exceptions that are not caught
 * are rethrown to the caller.
 */
public class FpzsLocalService extends AbstractFpzsService {
    private static final Log logger = LogFactory.getLog(FpzsLocalService.class);

    /**
     * Answers null instead of a result map, and billUpdate and statusUpdate below do the same, so
     * a caller gets no errcode to read from these three.
     */
    @Override
    public Map<String, Object> billCreate(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> billUpdate(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> statusUpdate(Map<String, Object> param) {
        return null;
    }

    /**
     * Writes the operation name into the caller's map before building the DTO, so the map passed
     * in is changed. No transaction is opened here, unlike saveBatch. A MsgException from saving
     * or pushing becomes a result with its code, message and data; any other exception goes to the
     * caller. A null or empty map answers PARAM_NULL.
     */
    @Override
    public Map<String, Object> save(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            param.put("rim_operate_method", "保存单据发票关系");
            ExpenseDTO dto = getExpenseDTO(param);
            try {
                ExpenseService service = new ExpenseService();
                service.save(dto);
                // Only reached when service.save did not throw, so nothing is pushed for a bill
                // that failed to save.
                pushBdsBySave(dto);
            } catch (MsgException e) {
                return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg(), e.getData());
            }
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    /**
     * Saves up to 1000 bills all or nothing; a longer list is refused before any work. Example:
     * three entries where the second is empty. The first is saved with saveSingle, then the
     * rollback is marked and "0001" is returned, so nothing stays saved and nothing is pushed.
     * Each entry gets the same operation-name key written into it, as in save.
     */
    @Override
    public Map<String, Object> saveBatch(List<Map<String, Object>> paramList) {
        logger.info("saveBatch getExpenseDTO-param:" + paramList);
        if (paramList == null || paramList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        if (paramList.size() > 1000) {
            return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
        }
        ExpenseService service = new ExpenseService();
        // Collects only the DTOs whose saveSingle returned, so the pushes below run for saved
        // bills and only after the transaction has closed.
        List<ExpenseDTO> dtoList = new ArrayList<>(1);
        // Closing this handle at the end of the block commits the work, unless markRollback was
        // called first on one of the failure paths.
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (int i = 0; i < paramList.size(); i++) {
                    Map<String, Object> param = paramList.get(i);
                    // One empty entry rolls the whole batch back and answers "0001".
                    if (param == null || param.isEmpty()) {
                        logger.info("存在为空的单据参数");
                        h.markRollback();
                        String msg = String.format(
                                ResManager.loadKDString("批量保存单据，全部失败，%1$s", "FpzsService_25", "imc-rim-common"),
                                ErrorType.PARAM_NULL.getName());
                        return ResultContant.createJSONObject("0001", msg);
                    }
                    param.put("rim_operate_method", "保存单据发票关系");
                    ExpenseDTO dto = getExpenseDTO(param);
                    service.saveSingle(dto);
                    dtoList.add(dto);
                }
            } catch (Throwable e) {
                logger.error("批量保存单据失败", e);
                h.markRollback();
                if (e instanceof MsgException) {
                    MsgException msgException = (MsgException) e;
                    return ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
                }
                throw e;
            }
        }
        // Runs after the transaction block has closed. If a push throws here, the bills stay saved
        // and the DTOs after it are not pushed.
        for (ExpenseDTO expenseDTO : dtoList) {
            pushBdsBySave(expenseDTO);
        }
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("批量保存单据，全部成功",
                "FpzsService_26", "imc-rim-common"));
    }

    /**
     * The guards match saveBatch: a null or empty list answers PARAM_NULL, and more than 1000
     * entries answers OVER_BILL_OPERATE_MAX_SIZE.
     */
    @Override
    public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
        logger.info("deleteBatch getExpenseDTO-param:" + param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        if (param.size() > 1000) {
            return ResultContant.createJSONObject(ErrorType.OVER_BILL_OPERATE_MAX_SIZE);
        }
        ExpenseService service = new ExpenseService();
        // Bills are deleted one by one inside one new transaction. The first non-success single
        // result is rolled back and returned immediately, and any exception is logged with its
        // billId, rethrown and rolled back.
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (int i = 0; i < param.size(); i++) {
                    try {
                        // deleteBillSingle returns a non-success map only for a null or empty
                        // entry. Failures while deleting reach the catch below as exceptions
                        // instead.
                        JSONObject singleResult = deleteBillSingle(param.get(i), service);
                        if (!ResultContant.isSuccess(singleResult)) {
                            h.markRollback();
                            return singleResult;
                        }
                    } catch (Exception e) {
                        logger.error("删除报销单失败，单据id,{}", param.get(i).get("billId"), e);
                        throw e;
                    }
                }
            } catch (Throwable e) {
                logger.error("批量删除单据失败", e);
                h.markRollback();
                throw e;
            }
        }
        return ResultContant.createJSONObject("0000", ResManager.loadKDString("批量删除单据，全部成功",
                "FpzsService_24", "imc-rim-common"));
    }

    /**
     * Opens no transaction of its own and runs inside the caller's, as deleteBatch shows; the
     * caller's ExpenseService is reused for each entry. A null or empty map answers PARAM_NULL.
     * Otherwise the answer is success, and deletion failures come out as exceptions, not result
     * codes.
     */
    public JSONObject deleteBillSingle(Map<String, Object> param, ExpenseService service) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        param.put("rim_operate_method", "删除单据发票关系");
        // Like save, this writes the operation name into the caller's map before the DTO is built
        // from it.
        ExpenseDTO dto = getExpenseDTO(param);
        delteBill(dto, service);
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Deletes the bill's relations, then the matching relation stored under resource "aws", then
     * pushes the deletion. The second delete is skipped when entityId or expenseId is empty.
     */
    private void delteBill(ExpenseDTO dto, ExpenseService service) {
        service.delete(dto);
        // 同时删除resource为aws的关联
        if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
            ExpenseDTO dto1 = new ExpenseDTO();
            // The aws relation key is entityId, an underscore, and expenseId, unless expenseId
            // already starts with entityId. Example: entityId "er_bill" with expenseId "123" gives
            // "er_bill_123", while expenseId "er_bill_123" is used unchanged. The check is a plain
            // prefix test, so expenseId "er_billX" is also left unchanged.
            if (dto.getExpenseId().startsWith(dto.getEntityId())) {
                dto1.setExpenseId(dto.getExpenseId());
            } else {
                dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
            }
            dto1.setResource("aws");
            service.delete(dto1);
        }
        // Receives the original DTO, not the aws one built above.
        pushBdsByDelete(dto);
    }

    /**
     * Does the same three steps as delteBill, but inside its own new transaction. Any throwable, a
     * MsgException included, marks the rollback and is rethrown. A failed delete therefore reaches
     * the caller as an exception, never as an error map.
     */
    @Override
    public Map<String, Object> delete(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            param.put("rim_operate_method", "删除单据发票关系");
            ExpenseDTO dto = getExpenseDTO(param);
            ExpenseService service = new ExpenseService();
            try (TXHandle h = TX.requiresNew()) {
                try {
                    service.delete(dto);
                    // 同时删除resource为aws的关联
                    if (!StringUtils.isEmpty(dto.getEntityId()) && !StringUtils.isEmpty(dto.getExpenseId())) {
                        ExpenseDTO dto1 = new ExpenseDTO();
                        if (dto.getExpenseId().startsWith(dto.getEntityId())) {
                            dto1.setExpenseId(dto.getExpenseId());
                        } else {
                            dto1.setExpenseId(dto.getEntityId() + '_' + dto.getExpenseId());
                        }
                        dto1.setResource("aws");
                        service.delete(dto1);
                    }
                    pushBdsByDelete(dto);
                } catch (Throwable e) {
                    logger.error("删除报销单失败", e);
                    h.markRollback();
                    throw e;
                }
            }
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            // Passing the map through a JSON string lets the values below be read by type with the
            // fastjson getters. Only billId is required; entityId and resource may be null and are
            // passed on as null.
            String json = SerializationUtils.toJsonString(param);
            logger.info("deleteAttach-param:" + json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            String billId = jsonObj.getString("billId");
            if (StringUtils.isEmpty(billId)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            String entityId = jsonObj.getString("entityId");
            String resource = jsonObj.getString("resource");
            JSONArray attachNoArray = jsonObj.getJSONArray("attachIds");
            List<String> attachIds = new ArrayList<>(8);
            // Without attachIds, deleteFpzsAttach receives an empty list. Each array element is
            // read with getString, so numeric ids arrive as their text form.
            if (attachNoArray != null) {
                for (int i = 0; i < attachNoArray.size(); i++) {
                    attachIds.add(attachNoArray.getString(i));
                }
            }
            // Any throwable from deleteFpzsAttach marks the rollback and is rethrown, so only a
            // completed delete answers success.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    AttachQueryService attachQueryService = new AttachQueryService();
                    attachQueryService.deleteFpzsAttach(billId, entityId, resource, attachIds);
                } catch (Throwable e) {
                    logger.error("删除附件失败", e);
                    h.markRollback();
                    throw e;
                }
            }
            JSONObject result = ResultContant.createSuccessJSONObject();
            return result;
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    /**
     * Turns serial numbers into rim_invoice primary keys and deletes by key. Serial numbers with
     * no stored invoice are skipped without notice, so a list where none are found still answers
     * success, after passing an empty key array to deleteInvoice.
     */
    @Override
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        if (serialList == null || serialList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type", new QFilter[] { serialFilter });
        List<Object> pkList = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            pkList.add(obj.get("id"));
        }
        InputInvoiceDataService service = new InputInvoiceDataService();
        service.deleteInvoice(pkList.toArray());
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Builds one converted JSON object per invoice found. The main, file, detail and xbrl records
     * are each turned into a map and merged into the main map in that order, so a key found in a
     * later map replaces the same key from an earlier one. The data array keeps the order of the
     * looked-up list.
     */
    @Override
    public Map<String, Object> query(List<String> param, String resource, String orgType) {
        List<Map<String, DynamicObject>> list = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(param, false);
        JSONArray data = new JSONArray();
        for (Map<String, DynamicObject> map : list) {
            DynamicObject mainObj = map.get("main");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
            // A converter is created for each invoice from its invoice_type, and the caller's
            // resource and orgType are set on that new instance before convert is called.
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
            convertService.setResource(resource);
            convertService.setOrgType(orgType);
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
            Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));

            try {
                // When the detail record carries invoice_detail_tag, that field is parsed as JSON
                // and its "detail" object replaces the detail map. Its modifytime, invoice_date
                // and createtime fields then go through convertDateLong. Any exception in this
                // block is swallowed, and the loop goes on.
                Object uncheckTag = bodyMap.get("invoice_detail_tag");
                if (uncheckTag != null) {
                    bodyMap = JSONObject.parseObject(uncheckTag + "").getJSONObject("detail");
                    convertDateLong(bodyMap, "modifytime", "invoice_date", "createtime");
                }
            } catch (Exception ex) {}

            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            InvoiceConvertService.putAll(mainMap, xbrlMap);
            // Receives the detail map that was actually merged, which may be the replaced one from
            // the tag.
            InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
            JSONObject json = convertService.convert(mainMap);
            data.add(json);
        }
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        result.put("data", data);
        return result;
    }

    @Override
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryVerify-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // The same object is passed as source and target, so the buyer and seller fields are
        // normalised in place before they are used as verify conditions.
        VerifyService.convertBuyerInfo(jsonObj, jsonObj);
        VerifyService.convertSalerInfo(jsonObj, jsonObj);
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        JSONArray serialNos = jsonObj.getJSONArray("serialNos");
        // No serialNos gives success with an empty data array, not an error.
        if (serialNos == null || serialNos.isEmpty()) {
            result.put("data", new JSONArray());
        } else {
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            for (int i = 0; i < serialNos.size(); i++) {
                serialNoList.add(serialNos.getString(i));
            }
            JSONArray resultList = VerifyUtil.verifyBySerialNos(jsonObj, serialNoList, true);
            result.put("data", resultList);
        }
        return result;
    }

    /**
     * Steps: with a serialNo, return the stored invoice if it is already checked, otherwise fill
     * empty request fields from rim_invoice_uncheck. Then require the date, the number, and the
     * amount or the check code. Return the invoice found by code and number if it is checked.
     * Otherwise check it online, save the result and query it back. billId and entityId are read
     * but do not change the path.
     */
    @Override
    public Map<String, Object> check(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("check-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        String entityId = jsonObj.getString("entityId");
        String serialNo = jsonObj.getString("serialNo");
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
                    "serial_no,check_status", new QFilter[] { serialFilter });
            // 已经查验过，返回查询结果
            if (dynamicObject != null) {
                String check_status = dynamicObject.getString("check_status");
                // Only check_status "1" counts as already checked; any other status falls through
                // to the unchecked-table lookup with the same serial filter.
                if ("1".equals(check_status)) {
                    List<String> serailList = new ArrayList<>(8);
                    serailList.add(dynamicObject.getString("serial_no"));
                    // Calls the two-argument query overload that this class inherits, passing the
                    // fixed value "4", not the three-argument one declared above.
                    Map<String, Object> map = query(serailList, "4");

                    // Only this serial-number path reads the config: "1" returns the query map
                    // unchanged, and anything else wraps it under data, as the comment below says.
                    // The code-and-number path and the after-check path always return the query
                    // map unwrapped.
                    String checkResponseFix = ImcConfigUtil.getValue("rim_config",
                        "fpzs_check_response_fix");
                    if ("1".equals(checkResponseFix)) {
                        return map;
                    }
                    // 未开启配置时，结果包一层data
                    Map<String, Object> result = ResultContant.createSuccessJSONObject();
                    result.put("data", map);
                    return result;
                }
            }

            // 存在未查验数据，补充发票信息
            DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
                "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,check_code", new QFilter[] { serialFilter });
            if (uncheckDynamicObject != null) {
                // Request values win. A stored value is copied only into a field the caller left
                // empty. The stored date is formatted as yyyyMMdd, and the stored amount goes
                // through transDecimal before being turned into a string.
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = uncheckDynamicObject.getString("invoice_code");
                }
                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = uncheckDynamicObject.getString("invoice_no");
                }
                if (StringUtils.isEmpty(checkCode)) {
                    checkCode = uncheckDynamicObject.getString("check_code");
                }
                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = uncheckDynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }
                }
                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount")).toString();
                }
            }
        }
        // 查验
        if (StringUtils.isEmpty(invoiceDate)) {
            // These guards run after the fill from the unchecked table, so a bare serialNo with a
            // full unchecked record passes them. An invoice code is never required.
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票日期不能为空",
                    "FpzsService_0", "imc-rim-common"));
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票号码不能为空",
                    "FpzsService_2", "imc-rim-common"));
        }
        // One of the two is enough. A request with an amount and no check code continues, and so
        // does one with a check code and no amount.
        if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票金额和校验码不能同时为空",
                    "FpzsService_3", "imc-rim-common"));
        }
        // 去掉日期中的分隔符
        invoiceDate = invoiceDate.replace("-", "");
        // 已经查验过，返回查询结果
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        // The date has already lost its "-" separators by this point, so a yyyy-MM-dd input is now
        // yyyyMMdd; other separators such as "/" are left in place. invoiceCode is not required,
        // so this filter uses whatever code is left, possibly an empty one.
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                "serial_no,check_status", new QFilter[] { invoiceCodeFilter, invoiceNoFilter });
        if (!CollectionUtils.isEmpty(mainCollection)) {
            // Only the first matching row is looked at. If that row is not checked, the method
            // goes on to an online check even when a later row is checked.
            DynamicObject dynamicObject = mainCollection.get(0);
            String check_status = dynamicObject.getString("check_status");
            if ("1".equals(check_status)) {
                List<String> serailList = new ArrayList<>(8);
                serailList.add(dynamicObject.getString("serial_no"));
                return query(serailList, "4");
            }
        }
        // 校验
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        // The invoice type comes from the code and number through checkInvoiceType and is then
        // mapped to the platform type code. check always uses the request's organization and its
        // tax number, while checkNew can take orgId from the parameters.
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        Long orgId = RequestContext.get().getOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);
        // Exceptions thrown by the online check itself are not caught here and go to the caller;
        // only the save below is guarded.
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // On errcode "0000" the returned data is turned into JSON, saved by the save service
        // picked from its own "invoiceType", and read back through its new serial number. A
        // MsgException from the save answers "0001" with its message.
        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
            Object invoiceEntity = checkResult.getData();
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
            try {
                InvoiceSaveService invoiceSaveService = InvoiceSaveService
                        .newInstance(invoiceJson.getString("invoiceType"));
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);

                List<String> serailList = new ArrayList<>(8);
                serailList.add(saveResult.getSerialNo());
                return query(serailList, "4");
            } catch (MsgException e) {
                return ResultContant.createJSONObject("0001", e.getErrorMsg());
            }
        } else if (checkResult == null) {
            // The result began as a success object and its errcode is overwritten here. The
            // description is looked up from the localized parameter-error text, not from an error
            // code.
            result.put("errcode", "0005");
            result.put("description", CheckContant
                    .getCheckResultDesc(ResManager.loadKDString("请求参数不合法", "FpzsService_4", "imc-rim-common")));
            return result;
        } else {
            // The description is looked up from the check's error code through CheckContant,
            // whereas checkNew passes on the check result's own description.
            String errorCode = checkResult.getErrcode();
            result.put("errcode", errorCode);
            result.put("description", CheckContant.getCheckResultDesc(errorCode));
            return result;
        }
    }

    /**
     * Follows check with four differences: orgId may come from the parameters, the serial-number
     * path never wraps its answer, a 20-character invoice number may take its amount from
     * totalAmount, and a MsgException from the save reports its own code and message. A failed
     * check also reports the check result's own description.
     */
    @Override
    public Map<String, Object> checkNew(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("check-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        String entityId = jsonObj.getString("entityId");
        String serialNo = jsonObj.getString("serialNo");
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String totalAmount = jsonObj.getString("totalAmount");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");
        // Values below 1, such as 0, fall back to the request's organization; a positive orgId
        // from the caller is used for the tax number and for the check.
        Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
        if (orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice",
                    "serial_no,check_status", new QFilter[] { serialFilter });
            // 已经查验过，返回查询结果
            if (dynamicObject != null) {
                String check_status = dynamicObject.getString("check_status");
                if ("1".equals(check_status)) {
                    List<String> serailList = new ArrayList<>(8);
                    serailList.add(dynamicObject.getString("serial_no"));
                    // Unlike check, this answer is returned as the query map with no config lookup
                    // and no data wrapper.
                    Map<String, Object> map = query(serailList, "4");
                    return map;
                }
            }

            // 存在未查验数据，补充发票信息
            DynamicObject uncheckDynamicObject = QueryServiceHelper.queryOne("rim_invoice_uncheck",
                    "serial_no,check_status,invoice_code,invoice_no,invoice_date,invoice_amount,check_code",
                    new QFilter[] { serialFilter });
            if (uncheckDynamicObject != null) {
                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = uncheckDynamicObject.getString("invoice_code");
                }
                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = uncheckDynamicObject.getString("invoice_no");
                }
                if (StringUtils.isEmpty(checkCode)) {
                    checkCode = uncheckDynamicObject.getString("check_code");
                }
                if (StringUtils.isEmpty(invoiceDate)) {
                    Date date = uncheckDynamicObject.getDate("invoice_date");
                    if (date != null) {
                        invoiceDate = DateUtils.format(date, "yyyyMMdd");
                    }
                }
                if (StringUtils.isEmpty(invoiceAmount)) {
                    invoiceAmount = BigDecimalUtil.transDecimal(uncheckDynamicObject.get("invoice_amount")).toString();
                }
            }
        }
        // 查验
        if (StringUtils.isEmpty(invoiceDate)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票日期不能为空",
                    "FpzsService_0", "imc-rim-common"));
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票号码不能为空",
                    "FpzsService_2", "imc-rim-common"));
        }
        // 去掉日期中的分隔符
        invoiceDate = invoiceDate.replace("-", "");

        // For a 20-character invoice number with a non-empty totalAmount, totalAmount replaces
        // invoiceAmount before the amount-or-check-code guard below. Example: a 20-digit number
        // with only totalAmount passes, and that value is sent to the check as the amount.
        if (invoiceNo.length() == 20 && !StringUtils.isEmpty(totalAmount)) {
            invoiceAmount = totalAmount;
        }

        if (StringUtils.isEmpty(checkCode) && StringUtils.isEmpty(invoiceAmount)) {
            return ResultContant.createJSONObject("0001", ResManager.loadKDString("发票金额和校验码不能同时为空",
                    "FpzsService_3", "imc-rim-common"));
        }
        // 已经查验过，返回查询结果
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                "serial_no,check_status", new QFilter[] { invoiceCodeFilter, invoiceNoFilter });
        if (!CollectionUtils.isEmpty(mainCollection)) {
            DynamicObject dynamicObject = mainCollection.get(0);
            String check_status = dynamicObject.getString("check_status");
            if ("1".equals(check_status)) {
                List<String> serailList = new ArrayList<>(8);
                serailList.add(dynamicObject.getString("serial_no"));
                return query(serailList, "4");
            }
        }
        // 校验
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                BigDecimalUtil.transDecimal(invoiceAmount), checkCode, null);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        // The try covers the save and the read-back. A MsgException puts its own error code and
        // getMessage text into a result that began as success.
        try {
            if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                InvoiceSaveService invoiceSaveService = InvoiceSaveService
                        .newInstance(invoiceJson.getString("invoiceType"));
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceJson);

                List<String> serailList = new ArrayList<>(8);
                serailList.add(saveResult.getSerialNo());
                return query(serailList, "4");

            } else if (checkResult == null) {
                result.put("errcode", "0005");
                result.put("description", CheckContant
                        .getCheckResultDesc(ResManager.loadKDString("请求参数不合法", "FpzsService_4", "imc-rim-common")));
                return result;
            } else {
                String errorCode = checkResult.getErrcode();
                result.put("errcode", errorCode);
                result.put("description", checkResult.getDescription());
                return result;
            }
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
            return result;
        }
    }

    /**
     * Passes the whole map to VoucherService. A MsgException becomes its code and message, and
     * other exceptions go to the caller; saveVoucher and deleteVoucher below follow the same
     * pattern.
     */
    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            try {
                VoucherService service = new VoucherService();
                service.saveVoucherCover(param);
            } catch (MsgException e) {
                return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
            }
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            try {
                VoucherService service = new VoucherService();
                service.saveVoucher(param);
            } catch (MsgException e) {
                return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
            }
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            String billId = String.valueOf(param.get("billId"));
            if (StringUtils.isEmpty(billId)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            // The three results' "data" go under separate keys of the answer's "data".
            Map<String, Object> invoice = queryInvoice(param);
            // Runs the three queries one after another with the same map. A sub-query that answers
            // an error map has no data key, so its slot below is filled with null while the outer
            // result still reports success.
            Map<String, Object> attach = queryAttach(param);
            Map<String, Object> cover = queryCover(param);
            JSONObject result = ResultContant.createSuccessJSONObject();
            JSONObject data = new JSONObject();
            data.put("invoiceData", invoice.get("data"));
            data.put("attachment", attach.get("data"));
            data.put("coverData", cover.get("data"));
            result.put("data", data);
            return result;
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());

    }

    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            String billId = String.valueOf(param.get("billId"));
            if (StringUtils.isEmpty(billId)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            // Serial numbers linked to the bill are found by expenseId set to billId and by
            // entityId. They are then loaded through the inherited one-argument query overload,
            // whose answer is returned as is.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("expenseId", billId);
            jsonObj.put("entityId", param.get("entityId"));
            List<String> list = InvoiceQueryService.querySerialByCondition(jsonObj);
            return query(list);
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            String billId = String.valueOf(param.get("billId"));
            if (StringUtils.isEmpty(billId)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            JSONObject result = ResultContant.createSuccessJSONObject();
            // resource stays null when the key is absent, so queryFpzsAttach receives null rather
            // than the text "null".
            String entityId = String.valueOf(param.get("entityId"));
            String resource = null;
            if (param.get("resource") != null) {
                resource = String.valueOf(param.get("resource"));
            }
            AttachQueryService attachQueryService = new AttachQueryService();
            JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, resource, true);
            // When an attachment has a non-blank attachNo_1, that value replaces its attachNo in
            // the answer; otherwise attachNo is left as queryFpzsAttach returned it.
            for (int i = 0; i < array.size(); i++) {
                JSONObject attach = array.getJSONObject(i);
                String attachNo1 = attach.getString("attachNo_1");
                if (StringUtils.isNotBlank(attachNo1)) {
                    attach.put("attachNo", attachNo1);
                }
            }
            result.put("data", array);
            return result;
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public Map<String, Object> queryCover(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            String billId = String.valueOf(param.get("billId"));
            if (StringUtils.isEmpty(billId)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
            }
            // The cover lookup uses billId only; entityId and resource are not passed on.
            ExpenseRelationService relationService = new ExpenseRelationService();
            JSONArray cover = relationService.queryCover(billId);
            JSONObject result = ResultContant.createSuccessJSONObject();
            result.put("data", cover);
            return result;
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());

    }

    /**
     * Same pattern as saveVoucher, but calls deleteVoucher with the whole map.
     */
    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        if (param != null && !param.isEmpty()) {
            try {
                VoucherService service = new VoucherService();
                service.deleteVoucher(param);
            } catch (MsgException e) {
                return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
            }
            return ResultContant.createSuccessJSONObject();
        }
        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
    }

    @Override
    public List<Map<String, String>> queryFile(List<String> serialList) {
        // A null or empty list answers null, while an input that matches no file rows answers an
        // empty list. Callers have to handle both.
        if (CollectionUtils.isEmpty(serialList)) {
            return null;
        }
        QFilter filter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_file",
                "ofd_url,pdf_url,image_url,original_type,snapshot_url,pixel,region,rotation_angle", new QFilter[] { filter });
        // Rows come back in query order and the serial number is not among the selected fields, so
        // one map is added for each file row found, not for each input serial.
        List<Map<String, String>> list = new ArrayList<>(serialList.size());
        if (CollectionUtils.isEmpty(collection)) {
            return list;
        }
        for (DynamicObject obj : collection) {
            Map<String, String> map = new HashMap<>(8);
            String fileType = obj.getString("original_type");
            map.put("fileType", fileType);
            // downloadUrl is chosen by original_type: "1" takes pdf_url, "4" takes ofd_url and "2"
            // takes image_url. Any other type gets no downloadUrl key, but imageUrl and the other
            // fields are still filled.
            if ("1".equals(fileType)) {
                map.put("downloadUrl", obj.getString("pdf_url"));
            } else if ("4".equals(fileType)) {
                map.put("downloadUrl", obj.getString("ofd_url"));
            } else if ("2".equals(fileType)) {
                map.put("downloadUrl", obj.getString("image_url"));
            }
            map.put("imageUrl", obj.getString("image_url"));
            map.put("snapshotUrl", obj.getString("snapshot_url"));
            map.put("pixel", obj.getString("pixel"));
            map.put("region", obj.getString("region"));
            map.put("rotationAngle", obj.getString("rotation_angle"));
            list.add(map);
        }
        return list;
    }

    /**
     * Marks the invoices as signed with flag "1", then sends the batch callback. A false result
     * answers FAIL and skips the callback. No transaction is opened, so if the callback throws
     * after a successful sign, the sign stays in place.
     */
    @Override
    public Map<String, Object> signInvoice(List<String> serialNos) {
        logger.info("发票签收参数:" + serialNos);
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "1");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("签收失败。", "FpzsService_8", "imc-rim-common"));
            }
            ExpenseCallBackService.signInvoiceBatch(serialNos, "1");
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            // Non-MsgException failures are logged and rethrown; a MsgException from either step
            // has already been turned into its code and message above.
            logger.error("发票签收失败", e);
            throw e;
        }

        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        try {
            // Uses the same collect call with flag "0". A false result answers FAIL without
            // running the unsign callback. Non-MsgException failures go to the caller without
            // being logged here.
            boolean signResult = invoiceCollectService.signInvoice(serialNos, "0");
            if (!signResult) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("反签收失败。", "FpzsService_9", "imc-rim-common"));
            }
            ExpenseCallBackService.unSignInvoiceBatch(serialNos);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }

        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        if (CollectionUtils.isEmpty(param)) {
            logger.error("凭证反写发票云consumer执行,失败:参数不正确");
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        logger.info("同步凭证数据到收票管理参数：{}", JSON.toJSON(param));
        // voucherOpValue "2" deletes each voucher, and any other value, null included, saves it.
        // The unchecked cast expects billPkMap to be a Map of Long to Long.
        String voucherOpValue = (String) param.get("voucherOpValue");
        Map<Long, Long> billPkMap = (Map<Long, Long>) param.get("billPkMap");
        // An empty or missing billPkMap answers success without touching any voucher.
        if (CollectionUtils.isEmpty(billPkMap)) {
            return ResultContant.createSuccessJSONObject();
        }
        VoucherService service = new VoucherService();
        List<JSONObject> voucherInfoList = service.getVoucherInfoList(billPkMap);
        // Voucher info is built from the whole map first, and then each entry is deleted or saved
        // in turn. No transaction or catch is used, so a MsgException stops the loop and reaches
        // the caller after earlier entries are done.
        for (JSONObject paramObj : voucherInfoList) {
            if ("2".equals(voucherOpValue)) {
                service.deleteVoucher(paramObj);
            } else {
                service.saveVoucher(paramObj);
            }

        }
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String paramStr = SerializationUtils.toJsonString(param);
        logger.info("【发票助手微服务】recognitionCheck-param:" + paramStr);
        JSONObject paramJson = JSONObject.parseObject(paramStr);
        String fileDownUrl = paramJson.getString("fileDownUrl");
        String fileType = paramJson.getString("fileType");
        // Checks run in this order: file URL, file type, bill type when verifyFlag is "1", then
        // orgId. The first one missing decides the message. For example, verifyFlag "0" with no
        // billType passes.
        if (StringUtils.isBlank(fileDownUrl)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("文件地址为空", "FpzsService_10", "imc-rim-common"));
        }
        if (StringUtils.isBlank(fileType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("文件类型为空", "FpzsService_11", "imc-rim-common"));
        }
        String verifyFlag = paramJson.getString("verifyFlag");
        String billType = paramJson.getString("billType");
        if (StringUtils.equals(verifyFlag, "1") && StringUtils.isBlank(billType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("合规性校验启用时，单据类型不能为空", "FpzsService_12", "imc-rim-common"));
        }
        Long orgId = paramJson.getLong("orgId");
        // A missing orgId or one equal to 0 is refused; negative values are not refused here.
        if (orgId == null || orgId == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("发票归属组织为空", "FpzsService_13", "imc-rim-common"));
        }

        // collect_type and resource are overwritten in the caller's data, so values the caller
        // sent for these two keys are not kept.
        paramJson.put("collect_type", CollectTypeEnum.API_UPLOAD.getCode());
        paramJson.put("resource", "发票助手");
        JSONObject result = ResultContant.createSuccessJSONObject();
        try {
            JSONArray recognitionCheckResult = RecognitionCheckAPIService.getInstance().execute(paramJson);
            result.put("data", recognitionCheckResult);
        } catch (MsgException e) {
            logger.info("【发票云API】识别查验：", e);
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            // Any other exception answers "9999", with the exception message put into the
            // localized text.
            logger.info("【发票云API】识别查验：", e);
            return ResultContant.createJSONObject("9999", String.format(
                    ResManager.loadKDString("识别查验失败，内部程序出现错误：%1$s", "FpzsService_14", "imc-rim-common"), e.getMessage()));
        }
        return result;
    }

    /**
     * Edits only overseas invoices and overseas receipts found by serial number. The rim_invoice
     * record and the type-specific record are changed together in one new transaction. An overseas
     * invoice needs totalAmount and currencyName; a receipt needs totalAmount and also passes
     * through validateParamValue.
     */
    @Override
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String paramStr = SerializationUtils.toJsonString(param);
        logger.info("【发票助手微服务】editInvoice-param:" + paramStr);
        JSONObject paramJson = JSONObject.parseObject(paramStr);

        String invoiceType = paramJson.getString("invoiceType");
        String serialNo = paramJson.getString("serialNo");
        if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("参数错误，请检查发票类型和发票流水号是否有值", "FpzsService_20", "imc-rim-common"));
        }

        // The type given by the caller is mapped to the platform code, and any type other than the
        // two overseas codes is refused before the database is touched.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (!InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type) && !InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("目前只支持编辑海外发票,请检查传入的发票类型", "FpzsService_17", "imc-rim-common"));
        }

        // paramJson's invoiceType is replaced by the numeric platform code, so setParamValue below
        // sees the code, not the caller's string.
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            // 设置查验平台类型为海外发票
            paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
            // 海外发票的合计金额和币别不能为空
            String totalAmount = paramJson.getString("totalAmount");
            String currencyName = paramJson.getString("currencyName");
            if (StringUtils.isEmpty(currencyName) || StringUtils.isEmpty(totalAmount)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("合计金额与币别不能为空", "FpzsService_21", "imc-rim-common"));
            }
        }

        if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
            paramJson.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
            String totalAmount = paramJson.getString("totalAmount");
            if (StringUtils.isEmpty(totalAmount)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("合计金额不能为空", "FpzsService_27", "imc-rim-common"));
            }
        }

        // The entity name for the type-specific record comes from the type code, so the second
        // load reads the table for either an overseas invoice or a receipt.
        String entity = InputInvoiceTypeEnum.getEntity(type);
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 判断流水号对应的发票是否在系统中存在
                DynamicObject[] mainInvoices =
                    BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                        new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                DynamicObject[] invoices =
                    BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity), new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                // Both records must exist. The early returns in this block mark no rollback, but
                // nothing has been written by then, so closing the handle commits nothing.
                if (invoices == null || invoices.length == 0 || mainInvoices == null || mainInvoices.length == 0) {
                    return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("流水号对应的海外发票在系统中不存在", "FpzsService_18", "imc-rim-common"));
                }
                DynamicObject mainInvoice = mainInvoices[0];
                DynamicObject overseaInvoice = invoices[0];

                String expenseStatus = mainInvoice.getString("expense_status");
                // Bills in status "60", "65" or "70" are refused with the message shown, before
                // any field is changed.
                if ("60".equals(expenseStatus) || "65".equals(expenseStatus) || "70".equals(expenseStatus)) {
                    return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("只允许修改未用，在用状态下的发票", "FpzsService_19", "imc-rim-common"));
                }
                // 记录原发票号和开票日期
                String dbInvoiceNo = mainInvoice.getString("invoice_no");
                // The stored number and date are read before setParamValue, so they can be put
                // back after it for overseas invoices.
                Date dbInvoiceDate = mainInvoice.getDate("invoice_date");

                // 字段长超长度处理
                subStringParam(paramJson);

                // 海外收据校验参数值
                if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
                    validateParamValue(paramJson);
                }
                // The same truncated and validated JSON is applied to both the main record and the
                // type record.
                setParamValue(mainInvoice, paramJson);
                setParamValue(overseaInvoice, paramJson);
                // For overseas invoices the stored number and date are written back over whatever
                // the request carried, so those two fields cannot be changed for this type.
                // Receipts keep the values from the request.
                if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
                    mainInvoice.set("invoice_no", dbInvoiceNo);
                    mainInvoice.set("invoice_date", dbInvoiceDate);
                    overseaInvoice.set("invoice_no", dbInvoiceNo);
                    overseaInvoice.set("invoice_date", dbInvoiceDate);
                }

                // The type record is saved before the main record, both inside the transaction, so
                // a failure in either one rolls back both.
                SaveServiceHelper.save(new DynamicObject[] {overseaInvoice});
                SaveServiceHelper.save(new DynamicObject[] {mainInvoice});
            } catch (Exception e) {
                // Every exception from loading, checking or saving marks the rollback and answers
                // FAIL, so none of them reach the caller.
                logger.info("修改失败：", e);
                txHandle.markRollback();
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common"));
            }
        }
        return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(),
            ResManager.loadKDString("操作成功", "EInvoiceZipXmlDealService_3", "imc-rim-common"));
    }

    /**
     * Each listed field is passed to subStringByLength with its limit and written back: 300 for
     * the addresses, 250 for the accounts, 500 for country and 150 for the names. A key that was
     * absent is still written, with whatever the helper returns for null.
     */
    private void subStringParam(JSONObject paramJson) {
        // 超长字段截断
        paramJson.put("buyerAddress",
            InvoiceSaveService.subStringByLength(paramJson.getString("buyerAddress"), 300));
        paramJson.put("buyerAccount",
            InvoiceSaveService.subStringByLength(paramJson.getString("buyerAccount"), 250));
        paramJson.put("salerAddress",
            InvoiceSaveService.subStringByLength(paramJson.getString("salerAddress"), 300));
        paramJson.put("salerAccount",
            InvoiceSaveService.subStringByLength(paramJson.getString("salerAccount"), 250));
        paramJson.put("country",
            InvoiceSaveService.subStringByLength(paramJson.getString("country"), 500));
        paramJson.put("buyerName",
            InvoiceSaveService.subStringByLength(paramJson.getString("buyerName"), 150));
        paramJson.put("salerName",
            InvoiceSaveService.subStringByLength(paramJson.getString("salerName"), 150));

    }

    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        logger.info("销项发票下载申请【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // orgId appears in the missing-field message but is only read, not checked. A null orgId
        // is passed on to the apply service.
        JSONObject paramObj = new JSONObject(param);
        String invoiceType = paramObj.getString("invoiceType");
        String taxNo = paramObj.getString("taxNo");
        String dataType = paramObj.getString("dataType");
        Date firstDate = paramObj.getDate("firstDate");
        Date endDate = paramObj.getDate("endDate");
        Long orgId = paramObj.getLong("orgId");
        if (StringUtils.isEmpty(invoiceType) || StringUtils.isEmpty(taxNo) || firstDate == null || endDate == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("参数不能为空，请检查[invoiceType,taxNo,firstDate,endDate,orgId]", "FpzsOpenApiService_2", "imc-rim-common"));
        }
        // 起止日期间限制 判断是否同一个月，截止日期不能早于起始日期
        if (endDate.before(firstDate) || !DateUtils.isMonth(firstDate, endDate)) {
            // The end date must not be before the start date, and DateUtils.isMonth must accept
            // the pair; the comment above calls this the same-month rule.
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("起始日期和截止日期需在同一月份上且截止日不能大于起始日", "FpzsOpenApiService_7", "imc-rim-common"));
        }
        // A missing dataType defaults to "2" before the type check, so that default is what
        // checkDownCustom and the apply call see.
        if (StringUtils.isEmpty(dataType)) {
            dataType = "2";
        }

        // 这里用发票下载申请的方法进行发票下载申请，复用操作
        InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
        // The apply service is picked by tax number, and checkDownCustom must accept the data type
        // and invoice type before any request is made.
        boolean typeCheck = applyService.checkDownCustom(dataType, invoiceType, taxNo);
        if (!typeCheck) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("不支持的发票类型", "FpzsOpenApiService_5", "imc-rim-common"));
        }

        JSONObject result = applyService.applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId,
                taxNo, firstDate, endDate);
        logger.info("【微服务】发票下载申请结果：{}", result);
        // On success, only the batch number is returned under data, so a caller can poll
        // outInvoiceDownloadResult or stopInvoiceDownload with it. A failed apply result is
        // returned unchanged.
        if (ResultContant.isSuccess(result)) {
            // 申请成功，需要返回批次号
            JSONObject data = new JSONObject();
            data.put("batchNo", result.getString("batchNo"));
            return ResultContant.createSuccessJSONObject(data);
        } else {
            return result;
        }
    }

    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        logger.info("销项发票下载结果【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String batchNo = paramObj.getString("batchNo");
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("批次号batchNo不能为空", "FpzsOpenApiService_3", "imc-rim-common"));
        }

        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        // Only the first log row for the batch number is read. gov_status, total_num and
        // success_num are read as strings and returned as they are.
        DynamicObject object = QueryServiceHelper.queryOne("rim_down_log", "gov_status, total_num, success_num, description", new QFilter[] {batchFilter});
        if (object == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("当前批次号未获取到对应结果", "FpzsOpenApiService_4", "imc-rim-common"));
        } else {
            // 其他状态默认失败
            String govStatus = object.getString("gov_status");
            // Starts as "fail", so any gov_status not named in the branches below, null included,
            // is reported as fail. Example: "8" gives wait, "9" gives success, "3" gives fail.
            String status = "fail";
            if ("6".equals(govStatus) || "8".equals(govStatus)) {
                // 下载中 查询中
                status = "wait";
            } else if ("5".equals(govStatus) || "7".equals(govStatus)) {
                // 申请失败  取消
                status = "fail";
            } else if ("1".equals(govStatus) || "9".equals(govStatus)) {
                // 申请成功 下载完成
                status = "success";
            }
            JSONObject data = new JSONObject();
            data.put("govStatus", govStatus);
            data.put("status", status);
            data.put("totalNum", object.getString("total_num"));
            data.put("successNum", object.getString("success_num"));
            data.put("description", object.getString("description"));
            return ResultContant.createSuccessJSONObject(data);
        }
    }

    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
        logger.info("停止销项发票下载【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        String batchNo = paramObj.getString("batchNo");
        if (StringUtils.isEmpty(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("批次号batchNo不能为空", "FpzsOpenApiService_3", "imc-rim-common"));
        }

        QFilter batchFilter = new QFilter("batch_no", "=", batchNo);
        // The row is loaded as a full business object here, unlike the plain query in the result
        // method, so that it can be changed and saved back.
        DynamicObject[] object = BusinessDataServiceHelper.load("rim_down_log", "gov_status, total_num, success_num, description", new QFilter[] {batchFilter});
        if (object == null || object.length <= 0) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("当前批次号未获取到对应结果", "FpzsOpenApiService_4", "imc-rim-common"));
        }
        // 更新状态为取消
        DynamicObject logObj = object[0];
        // The first row is set to "7" whatever its current status is. outInvoiceDownloadResult
        // then reports that status as fail.
        logObj.set("gov_status", "7");
        SaveServiceHelper.save(new DynamicObject[] {logObj});
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> syncAwsHisBillData(Map<String, Object> param) {
        logger.info("同步公有云历史数据【微服务】参数:{}", param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject paramObj = new JSONObject(param);
        // orgId and expenseId are required; needNotifyImage is optional and only the value "1"
        // triggers the image notice.
        Long orgId = paramObj.getLong("orgId");
        String expenseId = paramObj.getString("expenseId");
        String needNotifyImage = paramObj.getString("needNotifyImage");
        if (orgId == null || StringUtils.isEmpty(expenseId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The clientId comes first from the invoice config for the organization's tax number. If
        // that is empty, it falls back to dim_imc_config_fpy, and "0001" is answered when both are
        // empty.
        String clientId = InvoiceConfigUtils
                .getClientIdConfigByTaxNo(TenantUtils.getTaxNoByOrgId(orgId));
        logger.info("同步公有云历史数据【微服务】发票云配置获取的clientId:{}", clientId);
        if (StringUtils.isEmpty(clientId)) {
            Map<String, String> cachemap = ImcConfigUtil.getValue("dim_imc_config_fpy");
            if (cachemap == null || cachemap.isEmpty()) {
                return ResultContant.createJSONObject("0001", "client_id is empty");
            }
            clientId = AwsFpyService.getValue(cachemap, "dim_imc_config_fpy_clientid", "clientid");
            logger.info("同步公有云历史数据【微服务】发票云系统管理获取的clientId:{}", clientId);
            if (StringUtils.isEmpty(clientId)) {
                return ResultContant.createJSONObject("0001", "client_id is empty");
            }
        }
        // The lock key is the plain string join of orgId, clientId and expenseId. Example: orgId
        // 100, clientId "abc" and expenseId "E1" give "100abcE1", and the lock is named
        // "rim.FpzsLocalService100abcE1".
        String lockKey = orgId + clientId + expenseId;
        if (StringUtils.isEmpty(lockKey)) {
            return ResultContant.createJSONObject("0002", "syncFail");
        }
        try (DLock lock = DLock.create("rim.FpzsLocalService" + lockKey, "syncAwsHisBillData")) {
            // tryLock does not wait. A second call for the same key while the first one runs
            // answers "0002" syncFail at once. The try-with-resources closes the lock on every
            // return path.
            if (!lock.tryLock()) {
                logger.info("syncAwsHisBillData-lock{}", lockKey);
                return ResultContant.createJSONObject("0002", "syncFail");
            }
            try {
                // The sync count is logged, an expense log entry holding the full parameter JSON
                // is written, and, when asked for, the image notice runs, all before success is
                // returned with the count as its data.
                int count = InvoiceHisDataSyncService.syncExpenseInfo(orgId, clientId, expenseId, null);
                logger.info("同步公有云历史数据【微服务】单据id:{}, 同步发票数量:{}", expenseId, count);
                InvoiceLog.insertExpenseLog("sync_his_data", expenseId, "", paramObj.toJSONString());
                if (StringUtils.equals(needNotifyImage, "1")) {
                    notifyImage(expenseId, orgId);
                }
                return ResultContant.createSuccessJSONObject(count);
            } catch (Exception e) {
                // Any exception in the sync, the log write or the notice answers "0002" syncFail.
                // Steps already finished before the failure are not undone here.
                logger.info("同步公有云历史数据【微服务】syncFail Exception:{}", e);
                return ResultContant.createJSONObject("0002", "syncFail");
            }
        }
    }

    /**
     * 触发BDS推送并通知影像
     */
    private void notifyImage(String expenseId, Long orgId) {
        // Reads the bill stored under resource "aws". If none is found, it logs and returns, and
        // no push or image notice happens.
        QFilter[] filters = new QFilter[] {new QFilter("expense_id", "=", expenseId), new QFilter("resource", "=", "aws")};
        DynamicObject object = QueryServiceHelper.queryOne("rim_expense",
                "expense_id, expense_num, expense_type, entityid", filters);
        if (object == null) {
            logger.info("同步公有云历史数据【微服务】未找到单据：{}", expenseId);
            return;
        }
        // The rebuilt DTO is pushed first and then given to the image notice, so both see the same
        // invoice and cover lists.
        ExpenseDTO dto = buildExpenseDTO(object, orgId);
        pushBdsBySave(dto);
        InvoiceImageNotifyService.imageNotify(dto);
    }

    private ExpenseDTO buildExpenseDTO(DynamicObject object, Long orgId) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(object.getString("expense_id"));
        dto.setExpenseNum(object.getString("expense_num"));
        dto.setExpenseType(object.getString("expense_type"));
        // The resource is fixed to "aws", which matches the filter in notifyImage, and the invoice
        // relations below are then looked up with this same resource.
        dto.setResource("aws");
        dto.setEntityId(object.getString("entityid"));

        // orgId comes from the sync request, not from the stored bill.
        dto.setOrgId(orgId);

        List<ExpenseInvoiceDTO> subList =
            getExpenseInvoice(dto.getExpenseId(), dto.getExpenseType(), dto.getResource());
        dto.setInvoiceList(subList);
        // Cover relations are looked up by expense id only, with the fixed resource value "4", not
        // the "aws" resource used for invoices.
        List<ExpenseCoverDTO> coverList =
            getExpenseCover(dto.getExpenseId());
        dto.setCoverDTOList(coverList);
        return dto;
    }

    private List<ExpenseCoverDTO> getExpenseCover(String expenseId) {
        List<ExpenseCoverDTO> subList = new ArrayList<>(8);
        QFilter[] filters = new QFilter[] {new QFilter("expense_id", "=", expenseId), new QFilter("resource", "=", "4")};
        DynamicObjectCollection covers = QueryServiceHelper.query("rim_cover_relation",
                "cover_id", filters);
        if (CollectionUtils.isEmpty(covers)) {
            return subList;
        }
        // cover_id is parsed as a long. A non-numeric value throws NumberFormatException, which
        // syncAwsHisBillData catches and answers as syncFail.
        long[] longs =
            covers.stream().mapToLong(m -> Long.parseLong(m.getString("cover_id"))).toArray();
        // Only cover numbers are carried into the DTOs. A relation whose cover record is missing
        // adds nothing, and no cover records at all gives an empty list, not null.
        DynamicObjectCollection coverInfos = QueryServiceHelper.query("rim_cover", "cover_no", new QFilter[] {new QFilter("id", "in", longs)});
        if (CollectionUtils.isEmpty(coverInfos)) {
            return subList;
        }
        for (DynamicObject cover : coverInfos) {
            ExpenseCoverDTO invoiceDto = new ExpenseCoverDTO();
            invoiceDto.setCoverNo(cover.getString("cover_no"));
            subList.add(invoiceDto);
        }
        return subList;
    }

    private List<ExpenseInvoiceDTO> getExpenseInvoice(String expenseId, String expenseType, String resource) {
        List<ExpenseInvoiceDTO> subList = new ArrayList<>(8);
        // All three conditions must match, so relations stored under another expense type or
        // resource are not included. No match gives an empty list.
        QFilter[] filters = new QFilter[] {new QFilter("expense_id", "=", expenseId), new QFilter("expense_type", "=", expenseType), new QFilter("resource", "=", resource)};
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_expense_relation",
                "serial_no", filters);
        if (CollectionUtils.isEmpty(invoices)) {
            return subList;
        }
        for (DynamicObject invoice : invoices) {
            ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
            invoiceDto.setSerialNo(invoice.getString("serial_no"));
            subList.add(invoiceDto);
        }
        return subList;
    }
}
