/*
 * Keeps business bills (rim_expense), their links to invoices (rim_expense_relation), and the
 * attachment, cover, voucher and reimbursement-entry links attached to them, then writes the
 * derived state back onto the invoice records. The public entry points find a bill by expense id
 * plus entity id or resource. They check that no invoice is used by another bill beyond its
 * remaining amount, delete the bill's old relation rows and write new ones. They then call
 * updateInvoiceMain, which rebuilds each affected invoice's expense status, bill numbers, voucher
 * data and deduction flag from every relation row still pointing at it. Most write paths run
 * inside TX.requiresNew, mark the handle for rollback on any throwable and rethrow; afterwards
 * they notify the EK invoice-save service and refresh the attachment and push caches keyed by
 * expense id, entity id and resource.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.UpdateInvoiceAndAttachTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Keeps no per-call data in fields; VoucherService, AttachQueryService and InvoiceSaveService
 * instances are created inside the methods that need them, so nothing carries over between calls
 * on one ExpenseService instance.
 */
public class ExpenseService {

    private static Log LOGGER = LogFactory.getLog(ExpenseService.class);

    /**
     * Used here only as the prefix of a log message written after attachment relations are saved;
     * the cache itself is cleared through AttachQueryService.cacheFpzsAttach, not through this
     * key.
     */
    private static final String CACHE_INVOICE_ATTACH = "CACHE_INVOICE_ATTACH";

    /**
     * 单据创建发票,发票不能为空
     * 
     * @param param
     */
    public void billCreate(ExpenseDTO param) {
        // A null resource becomes a single space so that later filters on the resource column
        // compare against " " instead of null; getExpenseRelationQFilter and newExpense both rely
        // on a non-null value here.
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        // Read before the branch but overwritten at the end when a business status is given; on
        // the blank-status path the status sent by the caller is saved as is.
        String status = param.getStatus();
        String bussinSysBillStatus = param.getBussinSysBillStatus();
        // With no business-system status the call behaves exactly like save: no status conversion
        // and no check against the bill already stored.
        if (StringUtils.isBlank(bussinSysBillStatus)) {
            // 默认走保存流程
            save(param);
            return;
        }

        // Only codes accepted by isBillCreateStatus may create a bill; any other code, including
        // statuses meant for statusUpdate, is rejected before anything is read or written.
        if (!BussinSysBillStatusEnum.isBillCreateStatus(bussinSysBillStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数系统单据状态数据错误。",
                "ExpenseService_13", "imc-rim-common", new Object[] {}));
        }

        // The filter is expense_id plus either entity id or resource, built by
        // getExpenseRelationQFilter against rim_expense's own column names.
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");

        DynamicObject expenseObject =
            QueryServiceHelper.queryOne("rim_expense", "id,status,bussinsysbillstatus", new QFilter[] {idfilter});

        // A null result means the bill is new and may be created. An existing bill is locked once
        // its stored business status has left the create set; from then on only billUpdate or
        // statusUpdate may change it.
        if (expenseObject != null
            && !BussinSysBillStatusEnum.isBillCreateStatus(expenseObject.getString("bussinsysbillstatus"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString(
                    "原单据系统单据状态不允许更新，请使用单据发票或附件更新接口（全量覆盖与增删）或更新单据状态接口。",
                    "ExpenseService_14", "imc-rim-common", new Object[] {}));
        }

        // The internal status is derived from the business status and overwrites whatever status
        // the request carried, so save writes the converted value onto the bill and its relation
        // rows.
        status = BussinSysBillStatusEnum.convertExpenseStatus(bussinSysBillStatus);
        param.setStatus(status);
        save(param);
    }

    /**
     * 单据更新发票与发票原始件,发票不能为空
     * 
     * @param param
     */
    public void billUpdate(ExpenseDTO param) {
        // Same identity filter as billCreate; at most 5 primary keys are fetched and only the
        // first is used, so duplicate bill rows do not stop the update.
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter}, "id", 5);
        // Unlike billCreate, an update never creates a bill; a missing bill is reported as a
        // parameter error.
        if (CollectionUtils.isEmpty(list)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("单据不存在，请核对后再提交。", "ExpenseService_15", "imc-rim-common", new Object[] {}));
        }

        // The full bill is loaded because its org, status and business status replace the
        // request's values and its timestamps and amounts are saved at the end.
        DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle(list.get(0), "rim_expense");
        // Org, status and business status come from the stored bill, not from the request;
        // relation rows written below and the callback payload therefore carry the bill's current
        // state.
        param.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(expenseObject.get("orgid")));
        param.setStatus(expenseObject.getString("status"));// 单据状态不由上游提供，由系统自行维护
        param.setBussinSysBillStatus(expenseObject.getString("bussinsysbillstatus"));
        String expenseId = param.getExpenseId();
        // A new transaction isolated from the caller's; any throwable marks it for rollback and is
        // rethrown, so the deletes of old relations and the inserts of new ones either all commit
        // or all roll back.
        try (TXHandle h = TX.requiresNew()) {
            try {

                // Attachments are replaced in full only when attachmentUpdateType equals the cover
                // code; with any other value the bill's attachment relations stay as they are.
                if (UpdateInvoiceAndAttachTypeEnum.ATTACHMENT_UPDATE_TYPE_COVER.getCode()
                    .equals(param.getAttachmentUpdateType())) {
                    updateAttachV2(param);
                }

                // 更新单据封面关联关系，先删除再全新保存
                saveCoverRelation(param);

                // Stays null unless invoice relations are rebuilt below; with null,
                // updateExpenseAmount copies the request's bill totals instead of summing relation
                // amounts.
                JSONObject saveRelationRtn = null;
                // Invoice relations are touched only for the cover update type; otherwise the flow
                // skips to saving the bill's timestamps and amounts.
                if (UpdateInvoiceAndAttachTypeEnum.INVOICE_UPDATE_TYPE_COVER.getCode()
                    .equals(param.getInvoiceUpdateType())) {
                    List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
                    List<String> delteSerialList = null;
                    // An empty invoice list removes every relation row of the bill; deleteExpense
                    // with false keeps the bill row, its attachments and its covers.
                    if (CollectionUtils.isEmpty(invoiceList)) {
                        // 无发票，还是走逻辑删除
                        delteSerialList = deleteExpense(param, false);
                        // 处理单据符合凭证信息，删除原来的。
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }
                        // 推单时间
                        expenseObject.set("billupdatetime", param.getUpdateTime());
                        expenseObject.set("update_time", new Date());
                        // 放在后面回设置金额
                        updateExpenseAmount(param, expenseObject, saveRelationRtn);
                        SaveServiceHelper.save(new DynamicObject[] {expenseObject});
                        updateInvoiceMain(delteSerialList, null);
                        // 发票删除回调
                        saveCallBack("save", param, null, delteSerialList);
                        // 发票是否启用影像通知财务预审
                        InvoiceImageNotifyService.imageNotify(param);
                        // Returning from inside the try-with-resources closes the handle without a
                        // rollback mark, so the work done on this branch commits.
                        return;
                    }

                    // serialList keeps request order and duplicates; the two maps keep the last
                    // DTO for a repeated serial number.
                    List<String> serialList = new ArrayList<>(invoiceList.size());
                    Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
                    Map<String, Boolean> serialRepeatMap = new HashMap<>(invoiceList.size());
                    for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                        serialList.add(invoiceDto.getSerialNo());
                        invoiceDtoMap.put(invoiceDto.getSerialNo(), invoiceDto);
                        serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
                    }

                    Map<String, Object> verifyParam = new HashMap<>(4);
                    verifyParam.put("orgId", param.getOrgId());
                    verifyParam.put("billType", param.getExpenseType());
                    // The request flag wins; otherwise the repeat_expense setting decides, and any
                    // value other than "0", including a missing one, allows repeated use.
                    Boolean allowRepeat = Boolean.FALSE;
                    if (param.isAllowRepeat()) {
                        // 可重复
                        allowRepeat = Boolean.TRUE;
                    } else {
                        JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
                        // 查重参数不为0 代表允许重复
                        allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));
                    }

                    List<String> deleteExpenseId = new ArrayList<>(8);
                    // Reads the relation rows of every bill that uses any of the requested
                    // invoices, including this bill's own rows; verifyRepeat separates them by
                    // bill identity.
                    QFilter filter = new QFilter("serial_no", "in", serialList);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                        "id,expense_num,expense_id,status,resource,entityid,serial_no,use_type,expense_amount",
                        new QFilter[] {filter});
                    // Invoices not found in rim_invoice for the current tenant are absent from
                    // this map, and newExpenseRelation later skips them without error.
                    Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);
                    List<String> savedSerialNo = Lists.newArrayList();
                    // 查询需要保存的
                    if (!CollectionUtils.isEmpty(collection) && !"1".equals(param.getStatus())) {
                        // May throw MsgException with PART_REPEAT before anything is deleted,
                        // which rolls the transaction back; it also fills deleteExpenseId with
                        // matching aws-sourced bill ids.
                        verifyRepeat(param, invoiceList, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                            invoiceInfoMap);
                        // 删除原来的未作废，重新保存
                        delteSerialList = deleteExpense(param, false);
                        // 处理单据符合凭证信息，删除原来的
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }
                        saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
                    } else {
                        delteSerialList = deleteExpense(param, false);
                        // 处理单据符合凭证信息，删除原来的。
                        if (!CollectionUtils.isEmpty(delteSerialList)) {
                            deleteBillVoucher(param, delteSerialList);
                        }
                        saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
                    }

                    // Sets invoice_count, sign_count and original_state on the bill from the
                    // invoices that exist in rim_invoice, not from the raw request list.
                    setOriginalState(invoiceInfoMap, expenseObject);

                    // Runs after verifyRepeat so that aws-sourced relation rows identified as the
                    // same bill are removed in this transaction.
                    deleteAwsBill(deleteExpenseId);

                    if (saveRelationRtn != null) {
                        // newExpenseRelation stores a set of the serial numbers it actually saved;
                        // parseList turns it into a list for voucher binding.
                        savedSerialNo = ListUtils.parseList(saveRelationRtn.getJSONArray("savedSerialNos"), String.class);
                    }

                    // Copy taken before serialList is extended; it is the "added" list passed to
                    // the callback. Example: old invoices [A,B], new [B,C] give delSerialList [A]
                    // and serialList [B,C,A,B], so updateInvoiceMain recomputes A, B and C.
                    List<String> addSerialList = new ArrayList<>(serialList);
                    List<String> delSerialList = null;
                    if (!CollectionUtils.isEmpty(delteSerialList)) {
                        delSerialList = new ArrayList<>(delteSerialList);
                        // 可以操作的删除，删除保存成功的
                        delSerialList.removeAll(serialList);
                        serialList.addAll(delteSerialList);
                    }
                    // Passing the DTO map lets updateMainExpense apply per-invoice org, ext info
                    // and original state; the removed serial A has no DTO and only gets its status
                    // and bill numbers recomputed.
                    updateInvoiceMain(serialList, invoiceDtoMap);
                    if (delSerialList != null) {
                        // Removes serials that were sent again, so only attachments of invoices
                        // that left the bill are removed.
                        delSerialList.removeAll(addSerialList);
                        // 删除发票对应的暂存附件信息
                        deleteInvoiceAttach(delSerialList, expenseId);
                    }

                    // Only posted bills copy their existing voucher links onto the invoices that
                    // were actually saved; other statuses leave voucher data alone.
                    bindBillVoucher2NewInvoice(param, savedSerialNo);

                    // 发票保存回调
                    saveCallBack("save", param, addSerialList, delSerialList);
                    // Runs after the relation rows exist and changes invoice orgs only when the
                    // request flag or the save_update_org setting enables it.
                    updateInvoiceOrg(param);
                    // Refreshes the push cache for this bill so later attachment and invoice
                    // queries see the new relation set.
                    FpzsMainService.cacheFpzsPushInvoices(expenseId, param.getEntityId(), param.getResource(), null);
                }
                // 推单时间
                expenseObject.set("billupdatetime", param.getUpdateTime());
                expenseObject.set("update_time", new Date());
                // 放在后面回设置金额
                updateExpenseAmount(param, expenseObject, saveRelationRtn);
                SaveServiceHelper.save(new DynamicObject[] {expenseObject});
                // 发票是否启用影像通知财务预审
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                // Marks the shared transaction for rollback before rethrowing, so none of the
                // deletes, inserts or invoice updates above survive a failure.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 全量覆盖或增量新增单张单据
     * 
     * @param param
     *            请求报文参数
     */
    public void saveSingle(ExpenseDTO param) {
        // Same null-resource normalisation as save; later identity filters depend on it.
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        // With no invoices, saveBillNotInvoice runs without a transaction of its own, so the
        // caller's transaction, if any, covers it; the invoice path opens TX.requiresNew inside
        // saveBillHasInvoice.
        if (CollectionUtils.isEmpty(invoiceList)) {
            // 不管保存、更新还是状态变更都走这个逻辑
            saveBillNotInvoice(param);
            return;
        }
        saveBillHasInvoice(param, invoiceList);
    }

    /**
     * 全量覆盖单据附件关联关系
     * 
     * @param param
     *            ExpenseDTO
     */
    private void updateAttachV2(ExpenseDTO param) {
        // Removes every attachment relation of the bill by expense id alone, regardless of entity
        // id or resource, before rebuilding from the request.
        String expenseId = param.getExpenseId();
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
        if (!CollectionUtils.isEmpty(attachDTOList)) {
            Map<String, ExpenseAttachDTO> attachDTOMap = new HashMap<>(attachDTOList.size());
            List<String> attachNos = new ArrayList<>(attachDTOList.size());
            // Repeated attach numbers keep only their first DTO; later duplicates are skipped.
            for (ExpenseAttachDTO expenseAttachDTO : attachDTOList) {
                String attachNo = expenseAttachDTO.getAttachNo();
                if (!CollectionUtils.isEmpty(attachNos) && attachNos.contains(attachNo)) {
                    continue;
                }
                attachNos.add(attachNo);
                attachDTOMap.put(attachNo, expenseAttachDTO);
            }

            QFilter attNosFilter = new QFilter("attach_no", "in", attachNos);
            AttachQueryService attachQueryService = new AttachQueryService();
            // Only attachment records that already exist are linked; attach numbers with no
            // rim_attach record get no relation and no error.
            DynamicObject[] attachObjs = attachQueryService.loadByFilterOrderBy(attNosFilter, null);
            if (!ObjectUtils.isEmpty(attachObjs)) {
                List<DynamicObject> attachRelationList = new ArrayList<>(attachObjs.length);
                List<DynamicObject> updateAttach = new ArrayList<>(attachObjs.length);
                for (DynamicObject attachObj : attachObjs) {
                    // 附件元素更新标记
                    boolean update = false;
                    String attachNo = attachObj.getString("attach_no");
                    ExpenseAttachDTO attachDTO = attachDTOMap.get(attachNo);
                    if (attachDTO != null) {
                        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                        String serialNo = attachDTO.getSerialNo();
                        // relation_type 1 marks a bill-level attachment, and a non-empty serial
                        // number switches it to 2, an invoice-level attachment whose relation_id
                        // is that serial.
                        item.set("relation_type", 1);
                        if (!StringUtils.isEmpty(serialNo)) {
                            // 发票附件关系
                            item.set("relation_type", 2);
                        }
                        // 附件关联ID
                        item.set("attach_id", String.valueOf(attachObj.getLong("id")));
                        // 单据关联关系
                        item.set("expense_id", expenseId);
                        // 发票关联关系
                        item.set("relation_id", serialNo);
                        attachRelationList.add(item);
                        // Each non-empty DTO field overwrites the stored attachment's value; empty
                        // fields leave the stored value unchanged, and update_time is only touched
                        // when at least one field changed.
                        if (StringUtils.isNotEmpty(attachDTO.getAttachName())) {
                            attachObj.set("attach_name", attachDTO.getAttachName());
                            update = true;
                        }
                        if (StringUtils.isNotEmpty(attachDTO.getAttachRemark())) {
                            attachObj.set("remark", attachDTO.getAttachRemark());
                            update = true;
                        }
                        if (StringUtils.isNotEmpty(attachDTO.getAttachUrl())) {
                            attachObj.set("attach_url", attachDTO.getAttachUrl());
                            update = true;
                        }
                        if (StringUtils.isNotEmpty(attachDTO.getAttachType())) {
                            attachObj.set("attach_type", attachDTO.getAttachType());
                            update = true;
                        }
                        if (update) {
                            attachObj.set("update_time", new Date());
                            updateAttach.add(attachObj);
                        }
                    }
                }

                if (!CollectionUtils.isEmpty(updateAttach)) {
                    SaveServiceHelper.save(updateAttach.toArray(new DynamicObject[updateAttach.size()]));
                }

                if (!CollectionUtils.isEmpty(attachRelationList)) {
                    SaveServiceHelper.save(attachRelationList.toArray(new DynamicObject[attachRelationList.size()]));
                }

                // The cache is refreshed only when some attachment records were found; with none,
                // the relations deleted above stay deleted and the cache is left as it was.
                attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
            }
        }
    }

    private void deleteAwsBill(List<String> deleteExpenseId) {
        // Ids come from verifyRepeat, which collects bills matching this one whose relation rows
        // have resource "aws"; those rows are dropped so the current bill's rows replace them.
        if (!CollectionUtils.isEmpty(deleteExpenseId)) {
            // 按单据id和aws来源删除对应的关联数据
            QFilter expenseIdfilter = new QFilter("expense_id", "in", deleteExpenseId);
            QFilter resourcefilter = new QFilter("resource", "=", "aws");
            DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] {expenseIdfilter, resourcefilter});
        }
    }

    /**
     * statusUpdate(状态更新)
     * 
     * @param param
     */
    public void statusUpdate(ExpenseDTO param) {
        String bussinSysBillStatus = param.getBussinSysBillStatus();
        // Only codes in the status-update set are accepted; create-only codes are rejected here.
        if (!BussinSysBillStatusEnum.isBillStatusUpdateStatus(bussinSysBillStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数系统单据状态数据错误。",
                "ExpenseService_13", "imc-rim-common", new Object[] {}));
        }
        // 转换单据状态
        String status = BussinSysBillStatusEnum.convertExpenseStatus(bussinSysBillStatus);
        // 单据入账时，凭证信息不能为空
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(bussinSysBillStatus)
            && CollectionUtils.isEmpty(param.getVoucherList())) {
            // A posted bill must carry at least one voucher, because saveBillVoucher below links
            // the vouchers to the bill.
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("单据入账，凭证内容不能为空。", "ExpenseService_16", "imc-rim-common", new Object[] {}));
        }

        param.setStatus(status);

        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");

        // The status change never creates a bill; missing bills are reported as parameter errors
        // before the transaction opens.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter}, "id", 5);
        if (CollectionUtils.isEmpty(list)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("单据不存在，请核对后再提交。", "ExpenseService_15", "imc-rim-common", new Object[] {}));
        }

        try (TXHandle h = TX.requiresNew()) {
            try {
                // 单据已删除
                if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(bussinSysBillStatus)) {
                    // 处理单据符合凭证信息，删除原来的
                    deleteBillVoucherRelation(param);
                    // 变更状态
                    deleteExpense(param, true);
                    return;
                }

                // Org, push time, internal status and business status are written onto the stored
                // bill; the bill is saved further down together with its relation rows.
                DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle(list.get(0), "rim_expense");
                param.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(expenseObject.get("orgid")));
                expenseObject.set("billupdatetime", param.getUpdateTime());
                expenseObject.set("status", param.getStatus());
                expenseObject.set("bussinsysbillstatus", bussinSysBillStatus);
                expenseObject.set("update_time", new Date());

                // The filter built against rim_expense's column names is reused on
                // rim_expense_relation, which relies on both tables using expense_id, entityid and
                // resource.
                DynamicObjectCollection relations =
                    QueryServiceHelper.query("rim_expense_relation", "id,serial_no", new QFilter[] {idfilter});

                List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
                List<String> serialList = new ArrayList<>(8);
                // Relation rows, invoice state and the bill row are updated only when the bill has
                // at least one invoice relation.
                if (!CollectionUtils.isEmpty(relations)) {
                    // 这边跟单据更新一样验重逻辑
                    Map<String, ExpenseInvoiceDTO> invoiceDTOMap = new HashMap<>(8);
                    Set<String> savedSerialNo = new HashSet<>(8);
                    Map<String, Boolean> serialRepeatMap = new HashMap<>(8);
                    // First DTO wins for a repeated serial number here, unlike billUpdate where
                    // the last one does.
                    if (invoiceList != null) {
                        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                            // 防止重复发票号
                            if (!CollectionUtils.isEmpty(savedSerialNo)
                                && savedSerialNo.contains(invoiceDto.getSerialNo())) {
                                continue;
                            }
                            savedSerialNo.add(invoiceDto.getSerialNo());
                            invoiceDTOMap.put(invoiceDto.getSerialNo(), invoiceDto);
                            serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
                        }
                    }

                    Object[] ids = relations.stream().map(s -> s.get("id")).toArray();
                    // The invoices to check are those the bill already holds, not the ones in the
                    // request; the request only supplies per-invoice amounts and flags.
                    Set<String> serialNos = relations.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());

                    Map<String, Object> verifyParam = new HashMap<>(4);
                    verifyParam.put("orgId", param.getOrgId());
                    verifyParam.put("billType", param.getExpenseType());
                    Boolean allowRepeat = Boolean.FALSE;
                    if (param.isAllowRepeat()) {
                        // 可重复
                        allowRepeat = Boolean.TRUE;
                    } else {
                        JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
                        // 查重参数不为0 代表允许重复
                        allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));
                    }
                    List<String> deleteExpenseId = new ArrayList<>(8);
                    QFilter filter = new QFilter("serial_no", "in", serialNos);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                        "id,expense_num,expense_id,status,resource,entityid,serial_no,use_type,expense_amount", new QFilter[] {filter});

                    // invoiceList 可能不存在所有单据的发票，所以转换一下 不存在的默认null,用于占用发票数需要操作全部
                    List<ExpenseInvoiceDTO> invoiceListVerify = new ArrayList<>(relations.size());
                    // A bill invoice missing from the request gets a placeholder DTO with only its
                    // serial number, so calculationUsedAmount checks it against the invoice's full
                    // total because its expense amount is null.
                    for (String serialNo : serialNos) {
                        ExpenseInvoiceDTO invoiceDTO = invoiceDTOMap.get(serialNo);
                        if (invoiceDTO == null) {
                            invoiceDTO = new ExpenseInvoiceDTO();
                            invoiceDTO.setSerialNo(serialNo);
                        }
                        invoiceListVerify.add(invoiceDTO);
                    }

                    Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialNos);
                    // May throw PART_REPEAT if a status change would push one of the bill's
                    // invoices past its remaining amount given other bills' use; the transaction
                    // then rolls back.
                    verifyRepeat(param, invoiceListVerify, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                        invoiceInfoMap);

                    deleteAwsBill(deleteExpenseId);

                    // Reread after verifyRepeat to provide invoice totals and check status for
                    // rewriting this bill's relation rows.
                    Map<String, Map<String, Object>> serialMainMap = getMainDynamicObjectMap(serialNos);
                    DynamicObject[] relationObjs =
                        BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("rim_expense_relation"));
                    // Every loaded relation row is saved below, including rows whose invoice no
                    // longer exists; those rows are saved unchanged apart from nothing.
                    for (DynamicObject dynamicObject : relationObjs) {
                        String serialNo = dynamicObject.getString("serial_no");

                        Map<String, Object> mainObj = serialMainMap.get(serialNo);
                        ExpenseInvoiceDTO invoiceDTO = invoiceDTOMap.get(serialNo);

                        // 发票不存在时跳过，不报错
                        if (mainObj != null) {
                            if (invoiceDTO != null) {
                                // A DTO in the request triggers a full recompute of the row's
                                // amounts and flags, which can throw if the requested expense
                                // amount does not fit the invoice total.
                                updateReletionBussinValue(param, invoiceDTO, mainObj, dynamicObject);
                            } else {
                                // 只修改状态
                                dynamicObject.set("status", param.getStatus());
                                dynamicObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());
                                if ("01".equals(param.getFullPayFlag())) {
                                    dynamicObject.set("expense_amount", mainObj.get("total_amount"));
                                }
                            }
                            dynamicObject.set("update_time", new Date());
                        }
                    }

                    // Reimbursement entries on the invoices are updated before the relation rows
                    // are saved; it does nothing unless the vouch_reim_invoice setting is "1".
                    saveInvoiceReimEntry(serialNos, param);
                    SaveServiceHelper.save(relationObjs);
                    SaveServiceHelper.save(new DynamicObject[] {expenseObject});
                    // 更新发票状态
                    serialList = new ArrayList<>(serialNos);
                    // Recomputes invoice status, voucher fields and deduction flags from the rows
                    // just saved; no DTO map is passed, so orgs and ext info on the invoices are
                    // not changed.
                    updateInvoiceMain(serialList, null);

                    updateInvoiceOrg(param);
                }
                // 处理单据符合凭证信息
                saveBillVoucher(param);
                // 处理单据符合凭证信息
                deleteBillVoucherRelation(param);
                // 发票保存回调
                saveCallBack("save", param, serialList, Lists.newArrayList());
                FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(),
                    null);
                // 发票是否启用影像通知财务预审
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private void deleteBillVoucher(ExpenseDTO param, List<String> serialNos) {
        // Voucher links are those with bill_type "1", this bill's id and the request's resource.
        DynamicObjectCollection collect = getBillVouchers(param);
        // 现在作废需要解除绑定删除凭证下面对应的关联数据
        if (!CollectionUtils.isEmpty(collect)) {
            VoucherService voucherService = new VoucherService();
            // One parameter map is reused across vouchers; only vouchId changes per iteration
            // while resource and the serial list stay fixed.
            Map<String, Object> voucherParam = new HashMap<>(8);
            voucherParam.put("resource", param.getResource());
            voucherParam.put("serialNoArray", serialNos);
            for (DynamicObject dynamicObject : collect) {
                voucherParam.put("vouchId", dynamicObject.getString("vouchid"));
                // The serial list may be null when called from deleteBillVoucherRelation;
                // VoucherService receives that null as the serial array.
                voucherService.deleteVoucherContent(voucherParam);
            }
        }
    }

    private void deleteBillVoucherRelation(ExpenseDTO param) {
        // 处理单据符合凭证信息
        if (BussinSysBillStatusEnum.isDeleteVoucherStatus(param.getBussinSysBillStatus())) {
            deleteBillVoucher(param, null);
        }
    }

    private void bindBillVoucher2NewInvoice(ExpenseDTO param, List<String> serialNoList) {
        // 已入账单据将原凭证绑定到新保存的发票
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(param.getBussinSysBillStatus())) {
            // Nothing to bind when no invoice was saved or the bill has no voucher links yet.
            if (CollectionUtils.isEmpty(serialNoList)) {
                return;
            }
            DynamicObjectCollection collect = getBillVouchers(param);
            if (CollectionUtils.isEmpty(collect)) {
                return;
            }
            VoucherService voucherService = new VoucherService();
            for (DynamicObject dynamicObject : collect) {
                // A fresh map per voucher, carrying that voucher's id, number, resource and
                // accounting date and time onto the newly saved serial numbers.
                Map<String, Object> voucherParam = new HashMap<>(8);
                JSONObject voucherInfo = new JSONObject();
                voucherInfo.put("vouchId", dynamicObject.getString("vouchid"));
                voucherInfo.put("vouchNo", dynamicObject.getString("vouch_no"));
                voucherInfo.put("resource", dynamicObject.getString("resource"));
                // 会计期和会计期间
                voucherInfo.put("accountDate",
                    DynamicObjectUtil.fieldToString(dynamicObject.get("account_date"), "yyyy-MM-dd"));
                voucherInfo.put("accountTime", dynamicObject.getDate("account_time"));
                voucherParam.put("voucherInfo", voucherInfo);
                voucherParam.put("serialNoArray", serialNoList);
                voucherService.saveVoucherContent(voucherParam);
            }
        }
    }

    private DynamicObjectCollection getBillVouchers(ExpenseDTO param) {
        QFilter idFilter = new QFilter("billid", "=", param.getExpenseId()).and("bill_type", "=", "1");
        QFilter resourceFilter = new QFilter("resource", "=", param.getResource());
        return QueryServiceHelper.query("rim_vouch_relation",
            "id,bill_type,billid,vouchid,account_time,vouch_no,resource,account_date",
            new QFilter[] {idFilter, resourceFilter});
    }

    private void saveBillVoucher(ExpenseDTO param) {
        // Only the posted status records vouchers; other statuses leave voucher links as they are.
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(param.getBussinSysBillStatus())) {
            List<ExpenseVoucherDTO> voucherList = param.getVoucherList();
            if (voucherList != null) {
                VoucherService voucherService = new VoucherService();
                for (ExpenseVoucherDTO voucherDTO : voucherList) {
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    // Each voucher DTO is serialised and parsed back so VoucherService gets the
                    // DTO's fields as a JSONObject.
                    String json = SerializationUtils.toJsonString(voucherDTO);
                    JSONObject voucherInfo = JSONObject.parseObject(json);
                    // 兼容旧的和单的情况
                    JSONArray expenseIdArray = new JSONArray();
                    expenseIdArray.add(param.getExpenseId());
                    voucherParam.put("voucherInfo", voucherInfo);
                    voucherParam.put("expenseIdArray", expenseIdArray);
                    voucherService.saveVoucherContent(voucherParam);
                }
            }
        }
    }

    public Map<String, Map<String, Object>> getMainDynamicObjectMap(Collection<String> serialNos) {
        // Filtered by the current tenant number, so invoices of other tenants never appear in the
        // result even if their serial number matches.
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_invoice",
                "id,invoice_code,invoice_type.id as invoice_type,invoice_no,check_status,total_amount,"
                    + "total_tax_amount,serial_no,original_state,currencyid",
                new QFilter[] {tenantFilter, serialFilter});
        Map<String, Map<String, Object>> serialMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            Map<String, Object> dynamicObjectMap = DynamicObjectUtil.dynamicObject2Map(dynamicObject);
            // Keyed by serial number; if two rows share one, the later row overwrites the earlier.
            serialMap.put(dynamicObject.getString("serial_no"), dynamicObjectMap);
            Long invoiceType = dynamicObject.getLong("invoice_type");
            // Invoice types that carry a currency get total and tax amounts formatted with that
            // currency's amount precision and parsed back, so the returned amounts have the
            // currency's number of decimals.
            if (InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
                long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("currencyid"));
                int precision = CurrencyUtils.getAmtPrecision(currencyId);
                String format = CurrencyUtils.getFormatByPrecision(precision);
                Object totalAmount = dynamicObjectMap.get("total_amount");
                String totalAmountStr = DynamicObjectUtil.fieldToString(totalAmount, format);
                dynamicObjectMap.put("total_amount", BigDecimalUtil.transDecimal(totalAmountStr));
                Object totalTaxAmount = dynamicObjectMap.get("total_tax_amount");
                String totalTaxAmountStr = DynamicObjectUtil.fieldToString(totalTaxAmount, format);
                dynamicObjectMap.put("total_tax_amount", BigDecimalUtil.transDecimal(totalTaxAmountStr));
            }
        }
        return serialMap;
    }

    /**
     * 更新单据
     * 
     * @param param
     */
    public void save(ExpenseDTO param) {
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (CollectionUtils.isEmpty(invoiceList)) {
            // 不管保存、更新还是状态变更都走这个逻辑
            try (TXHandle h = TX.requiresNew()) {
                try {
                    saveBillNotInvoice(param);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            return;
        }
        saveBillHasInvoice(param, invoiceList);
    }

    private void saveBillHasInvoice(ExpenseDTO param, List<ExpenseInvoiceDTO> invoiceList) {
        List<String> serialList = new ArrayList<>(invoiceList.size());
        Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
        Map<String, Boolean> serialRepeatMap = new HashMap<>(invoiceList.size());
        // Computed once and stamped on every DTO together with the bill's id and number;
        // getTargetOrgId and saveExpenseDFLog later read these values from the DTOs.
        Long outerOrgId = getOuterOrgId(param);
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            invoiceDto.setOuterOrgId(outerOrgId);
            invoiceDto.setExpenseId(param.getExpenseId());
            invoiceDto.setExpenseNum(param.getExpenseNum());
            serialList.add(invoiceDto.getSerialNo());
            invoiceDtoMap.put(invoiceDto.getSerialNo(), invoiceDto);
            serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
        }

        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("orgId", param.getOrgId());
        verifyParam.put("billType", param.getExpenseType());
        Boolean allowRepeat = Boolean.FALSE;
        // Same repeat rule as billUpdate: request flag first, else repeat_expense, where anything
        // other than "0" allows repeats.
        if (param.isAllowRepeat()) {
            // 可重复
            allowRepeat = Boolean.TRUE;
        } else {
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
            // 查重参数不为0 代表允许重复
            allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));
        }
        List<String> deleteSerialList = null;
        List<String> origSerialList = null;
        List<String> deleteExpenseId = new ArrayList<>(8);
        try (TXHandle h = TX.requiresNew()) {
            try {
                // When an original bill id is given, its relation rows are deleted here because
                // new serials exist; this runs before the query below, so those rows no longer
                // count as another bill's usage.
                origSerialList = updateInvoiceByOriginalId(param, serialList);
                QFilter filter = new QFilter("serial_no", "in", serialList);
                DynamicObjectCollection collection =
                    QueryServiceHelper.query("rim_expense_relation",
                        "id,expense_num,expense_id,status,resource,entityid,serial_no,use_type,expense_amount", new QFilter[] {filter});
                Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);
                // With no existing relation rows for these invoices, or a bill status of "1", the
                // duplicate check is skipped and the relations are simply replaced.
                if (CollectionUtils.isEmpty(collection)) {
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                } else if ("1".equals(param.getStatus())) {
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                } else {
                    // Throws PART_REPEAT before any delete if an invoice would exceed its
                    // remaining amount; otherwise lists aws-sourced twins of this bill in
                    // deleteExpenseId.
                    verifyRepeat(param, invoiceList, serialRepeatMap, allowRepeat, deleteExpenseId, collection,
                        invoiceInfoMap);
                    // 不是作废就不允许与其他表已经存在关联
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList, invoiceInfoMap);
                }
                deleteAwsBill(deleteExpenseId);
                // Covers are replaced before attachments here, while saveBillNotInvoice does the
                // reverse; the two steps write different tables and do not read each other's rows.
                saveCoverRelation(param);
                saveAttachmentRelation(param);
                List<String> addSerialList = new ArrayList<>(serialList);
                List<String> delSerialList = null;
                // Deleted minus resent serials gives the invoices that truly left the bill;
                // serialList is then extended so their status is recomputed too.
                if (!CollectionUtils.isEmpty(deleteSerialList)) {
                    delSerialList = new ArrayList<>(deleteSerialList);
                    // 可以操作的删除，删除保存成功的
                    delSerialList.removeAll(serialList);
                    serialList.addAll(deleteSerialList);
                }
                // The original bill's invoices are added so their status reflects the loss of the
                // original bill's relation rows.
                if (!origSerialList.isEmpty()) {
                    serialList.addAll(origSerialList);
                }
                updateInvoiceMain(serialList, invoiceDtoMap);
                if (deleteSerialList != null) {
                    // Mutated in place after the copy above, leaving only invoices that left the
                    // bill, whose invoice-level attachment links to this bill are then removed.
                    deleteSerialList.removeAll(addSerialList);
                    // 删除发票对应的暂存附件信息
                    deleteInvoiceAttach(deleteSerialList, param.getExpenseId());
                }
                saveCallBack("save", param, addSerialList, delSerialList);

                updateInvoiceOrg(param);
                // Push cache refresh happens inside the transaction after all relation rows are
                // written.
                FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(),
                    null);
                // 发票是否启用影像通知财务预审
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private Long getOuterOrgId(ExpenseDTO param) {
        // Read from rim_config each call; "1" turns on org propagation for every request,
        // otherwise only requests that set updateInvoiceOrg get it.
        String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "save_update_org");

        if (!param.isUpdateInvoiceOrg() && !"1".equals(saveUpdateOrg)) {
            return 0L;
        }
        Long orgId = param.getOrgId();
        // A null or non-positive org yields 0, which getTargetOrgId treats as no override.
        if (orgId != null && orgId > 0) {
            return orgId;
        }
        return 0L;
    }

    private void saveBillNotInvoice(ExpenseDTO param) {
        // Empty map: newExpense then writes invoice_count 0, sign_count 0 and original_state "1",
        // because a sign count of 0 equals a map size of 0.
        Map<String, Map<String, Object>> invoiceInfoMap = new HashMap<>(0);
        saveAttachmentRelation(param);
        saveCoverRelation(param);
        // Saves the bill row with request totals and no relation rows, since the serial list is
        // null.
        newExpense(param, null, invoiceInfoMap);
        // Runs after the bill is saved and removes every existing relation row of this bill; false
        // keeps the bill row, attachments and covers just saved.
        List<String> delteSerialList = deleteExpense(param, false);
        // 同步更新状态
        List<String> origSerialList = updateInvoiceByOriginalId(param, null);
        // Deleted and re-pointed serials together are the invoices whose status must be rebuilt.
        if (delteSerialList != null && !delteSerialList.isEmpty()) {
            origSerialList.addAll(delteSerialList);
        }

        if (!CollectionUtils.isEmpty(origSerialList)) {
            updateInvoiceMain(origSerialList, null);
        }

        FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(), null);

        // The callback reports only removed invoices; invoices taken over from the original bill
        // are not in either list.
        saveCallBack("save", param, null, delteSerialList);
        // 发票是否启用影像通知财务预审
        InvoiceImageNotifyService.imageNotify(param);
    }

    /**
     * 验证发票剩余金额~部分重复验证
     *
     * @param invoiceList
     *            本次单据更新涉及的发票
     * @param doubleSet
     *            疑似重复的发票号
     * @param usedAmountMap
     *            发票总金额
     */
    private void calculationUsedAmount(List<ExpenseInvoiceDTO> invoiceList, Set<String> doubleSet,
        Map<String, Map<String, BigDecimal>> usedAmountMap) {
        // 最新单据更新的发票需要忽略
        Set<String> removeSet = new HashSet<>(8);
        // Only invoices with usage data are checked; an invoice absent from usedAmountMap stays in
        // doubleSet as it was.
        for (ExpenseInvoiceDTO dto : invoiceList) {
            Map<String, BigDecimal> amountMap = usedAmountMap.get(dto.getSerialNo());
            if (amountMap != null) {
                BigDecimal expesneAmount = dto.getExpenseAmount();
                // A missing requested amount means the whole invoice total is requested.
                if (expesneAmount == null) {
                    expesneAmount = amountMap.get("totalAmount");
                }
                BigDecimal remainAmount = amountMap.get("availableAmount");
                // 剩余金额大于等于此次单据发票金额则不是重复
                if (remainAmount != null && remainAmount.abs().compareTo(expesneAmount.abs()) < 0) {
                    continue;
                } else {
                    // A null availableAmount also counts as no conflict and clears the invoice.
                    removeSet.add(dto.getSerialNo());
                }
            }
        }
        if (!removeSet.isEmpty()) {
            // 移除 非重复
            doubleSet.removeAll(removeSet);
        }
    }

    /**
     * 编辑保存的时候本次单据保存与其他单据保存重复,占用的金额扣减此次单据占用金额
     * 
     * @param existsExpenCollect
     *            其他单据保存信息
     * @param equalExpenseSet
     *            此次单据 关键信息(类型+单据id+来源)
     * @param invoiceInfoMap
     *            此次单据数据,需要获取发票总金额
     * @return 被占用的金额
     */
    private Map<String, Map<String, BigDecimal>> getInvoiceUsedAmount(DynamicObjectCollection existsExpenCollect,
        Set<String> equalExpenseSet, Map<String, Map<String, Object>> invoiceInfoMap) {
        // Starts every known invoice at used 0 and available equal to its total, so invoices used
        // by no other bill show their full total as available.
        Map<String, Map<String, BigDecimal>> useAmountMap = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Object>> invoice : invoiceInfoMap.entrySet()) {
            Map<String, Object> invoiceInfo = invoice.getValue();
            Map<String, BigDecimal> useAmount = new HashMap<>(4);
            useAmount.put("totalAmount", BigDecimalUtil.transDecimal(invoiceInfo.get("total_amount")));
            useAmount.put("usedAmount", BigDecimal.ZERO);
            useAmount.put("availableAmount", useAmount.get("totalAmount"));
            useAmountMap.put(invoice.getKey(), useAmount);
        }
        for (DynamicObject obj : existsExpenCollect) {
            // Rows with status "1" never consume an invoice's amount.
            if ("1".equals(obj.getString("status"))) {
                continue;
            }
            // The key is entity id, expense id and resource concatenated, the same form
            // verifyRepeat puts into equalExpenseSet.
            String uKey = obj.getString("entityid") + obj.getString("expense_id") + obj.getString("resource");
            if (equalExpenseSet.contains(uKey)) {
                // 单据更新时已存在的数据,不参与重复交易判定
                continue;
            }
            String serialNo = obj.getString("serial_no");
            Map<String, Object> invoiceInfo = invoiceInfoMap.get(serialNo);
            Map<String, BigDecimal> useAmount = useAmountMap.get(serialNo);
            // A serial with no entry yet starts at used 0 with total taken from the invoice, or 0
            // if the invoice is unknown; availableAmount is set a few lines below.
            if (useAmount == null) {
                useAmount = new HashMap<>(2);
                useAmount.put("usedAmount", BigDecimal.ZERO);
                if (invoiceInfo != null) {
                    useAmount.put("totalAmount", BigDecimalUtil.transDecimal(invoiceInfo.get("total_amount")));
                } else {
                    useAmount.put("totalAmount", BigDecimal.ZERO);
                }
            }
            BigDecimal amount = useAmount.get("usedAmount");
            // 使用类型 1-部分报销 0-全部报销
            if (1 == obj.getInt("use_type")) {
                amount = amount.add(obj.getBigDecimal("expense_amount"));
            } else {
                amount = amount.add(useAmount.get("totalAmount"));
            }
            // 校验已使用金额不能大于总金额
            if (amount.abs().compareTo(useAmount.get("totalAmount").abs()) > 0) {
                amount = useAmount.get("totalAmount");
            }
            useAmount.put("usedAmount", amount);
            useAmount.put("availableAmount", useAmount.get("totalAmount").subtract(amount));
            useAmountMap.put(serialNo, useAmount);
        }
        return useAmountMap;
    }

    /**
     * 验证重复
     * 
     * @param param
     *            单据参数
     * @param invoiceList
     *            发票请求参数
     * @param serialRepeatMap
     *            发票是否允许重复标识
     * @param allowRepeat
     *            是否允许重复
     * @param deleteExpenseId
     *            需要删除的单据id
     * @param collection
     *            单据-发票关联关系
     * @param invoiceInfoMap
     *            发票信息
     */
    private void verifyRepeat(ExpenseDTO param, List<ExpenseInvoiceDTO> invoiceList,
        Map<String, Boolean> serialRepeatMap, Boolean allowRepeat, List<String> deleteExpenseId,
        DynamicObjectCollection collection, Map<String, Map<String, Object>> invoiceInfoMap) {
        Set<String> doubleSet = new HashSet<>();
        // Fills param's linked-bill list from the bill-link service unless the request already
        // supplied one, so linked upstream or downstream bills count as this same bill.
        loadBillLinkByMainTenant(param);
        // SMART单据更新会走这个逻辑,现在保存这边会新增关联数据,需要把本次关联数据排除计算重复可用
        Set<String> equalExpenseSet = new HashSet<>(8);
        for (DynamicObject obj : collection) {
            String status = obj.getString("status");
            String serialNo = obj.getString("serial_no");
            boolean idEqual = isEqual(param.getEntityId(), param.getExpenseId(), param.getResource(),
                obj.getString("entityid"), obj.getString("expense_id"), obj.getString("resource"),
                param.getBotpBillList());
            // Rows of this bill, directly or through a linked bill, are recorded so their amounts
            // are not counted as other bills' usage.
            if (idEqual) {
                equalExpenseSet
                    .add(obj.getString("entityid") + obj.getString("expense_id") + obj.getString("resource"));
            }
            // A matching row sourced from "aws" is queued for deletion by deleteAwsBill, since the
            // current request replaces it.
            if (idEqual && "aws".equals(obj.getString("resource"))) {
                deleteExpenseId.add(obj.getString("expense_id"));
            }
            // 不是当前单据、状态也不是作废，不是签收（重复校验没有传）或者是重复校验的，则需要判断重复和可用余额
            if (!idEqual && StringUtils.isNotEmpty(status) && !"1".equals(obj.getString("status"))) {
                Boolean isAllowRepeat = serialRepeatMap.get(serialNo);
                // 选了签收或者重复校验的忽略
                if (isAllowRepeat != null && isAllowRepeat) {
                    continue;
                }
                // 部分重复,先记录下来
                doubleSet.add(serialNo);
            }
        }
        // When repeats are allowed the method only has side effects: the linked-bill list and the
        // aws deletion list.
        if (!allowRepeat) {
            Map<String, Map<String, BigDecimal>> usedAmountMap =
                getInvoiceUsedAmount(collection, equalExpenseSet, invoiceInfoMap);
            // 计算已使用金额后需要从重复校验里排除多条金额
            calculationUsedAmount(invoiceList, doubleSet, usedAmountMap);
            if (doubleSet.size() > 0) {
                // Only one conflicting invoice is reported; doubleSet is a HashSet, so when
                // several conflict, which one appears in the message is not fixed.
                Iterator<String> iterator = doubleSet.iterator();
                if (iterator.hasNext()) {
                    String serialNo = iterator.next();
                    Map<String, Object> mainMap = invoiceInfoMap.get(serialNo);
                    String partRepeatStr = String.format(
                        ResManager.loadKDString("发票%1$s使用金额超出剩余可用金额%2$s元，保存失败",
                            "ExpenseService_8", "imc-rim-common", new Object[] {}),
                        mainMap.get("invoice_no"),
                        DynamicObjectUtil.fieldToString(usedAmountMap.get(serialNo).get("availableAmount")));
                    JSONObject data = new JSONObject();
                    data.put("invoiceCode", mainMap.get("invoice_code"));
                    data.put("invoiceNo", mainMap.get("invoice_no"));
                    data.put("serialNo", mainMap.get("serial_no"));
                    // The error carries the invoice code, number and serial number so callers can
                    // point at the offending invoice.
                    throw new MsgException(ErrorType.PART_REPEAT.getCode(), partRepeatStr, data);
                }
            }
        }
    }

    /**
     * 以上游为主关系是否包含当前入参
     * 
     * @param entityId1
     * @param expenseId1
     * @param resource1
     * @param botpBillList
     * @return
     */
    private boolean isEqual(String entityId1, String expenseId1, String resource1, String entityId2, String expenseId2,
        String resource2, List<Map<String, String>> botpBillList) {
        // A direct match is tried first; only if it fails are the linked bills tried, each paired
        // with the request's resource against the stored row.
        boolean equalResult = isEqual(entityId1, expenseId1, resource1, entityId2, expenseId2, resource2);
        if (!equalResult && (botpBillList != null && !botpBillList.isEmpty())) {
            for (Map<String, String> botpBill : botpBillList) {
                if (isEqual(botpBill.get("entityId"), botpBill.get("billId"), resource1, entityId2, expenseId2,
                    resource2)) {
                    return true;
                }
            }
            return false;
        } else {
            return equalResult;
        }
    }

    private boolean isEqual(String entityId1, String expenseId1, String resource1, String entityId2, String expenseId2,
        String resource2) {
        // Nulls become empty strings, so comparisons below never fail on null.
        entityId1 = StringUtils.trimToEmpty(entityId1);
        expenseId1 = StringUtils.trimToEmpty(expenseId1);
        resource1 = StringUtils.trimToEmpty(resource1);
        entityId2 = StringUtils.trimToEmpty(entityId2);
        expenseId2 = StringUtils.trimToEmpty(expenseId2);
        resource2 = StringUtils.trimToEmpty(resource2);
        // aws来源带类型的数据，按类型entityId来判断是否相等
        if ("aws".equals(resource2) && !StringUtils.isEmpty(entityId2)) {
            resource2 = "4";
        }
        // 先直接比较ID，再比较数据源和类型，接下去属于数据源和（类型）全相等的，直接返回；否则比较全类型ID，自带类型包含关系
        if (expenseId1.equals(expenseId2)) {
            if (resource1.equals(resource2)) {
                return true;
            }
            if (!StringUtils.isEmpty(entityId1) && !StringUtils.isEmpty(entityId2)) {
                return entityId1.equals(entityId2);
            }
        }
        // 拼出来的是带相同类型的单据ID，使用full ID比较，可判断类型和ID都相等的情况；不同类型的ID不可能相等，这也是外部传entityId的原因；
        // 未带entityId，但请求和内部数据中ID含包含关系的，如果请求和内部都带了entityId，且相等，可忽略包含关系；
        // 若请求和内部对应的entityId之一缺失的情况，就依赖请求ID里是否完整的带了类型，这种情况可匹配；不带类型直接传ID，就不能匹配了；
        if (!StringUtils.isEmpty(entityId1) && !expenseId1.startsWith(entityId1)) {
            expenseId1 = entityId1 + '_' + expenseId1;
        }
        if (!StringUtils.isEmpty(entityId2) && !expenseId2.startsWith(entityId2)) {
            expenseId2 = entityId2 + '_' + expenseId2;
        }
        return expenseId1.equals(expenseId2);
    }

    /**
     * 更新原单据发票状态
     * 
     * @param param
     * @param serialList
     */
    private List<String> updateInvoiceByOriginalId(ExpenseDTO param, List<String> serialList) {
        List<String> updateSerialList = new ArrayList<>(16);
        // Without an original bill id nothing is done and an empty list is returned.
        if (StringUtils.isNotEmpty(param.getOriginalId())) {
            QFilter expenseIdfilter = new QFilter("expense_id", "=", param.getOriginalId());
            // The original bill is narrowed by originalType, else by the current entity id, else
            // by resource; only one of the entity and resource filters is non-null.
            QFilter entityfilter = null;
            if (StringUtils.isNotEmpty(param.getOriginalType())) {
                entityfilter = new QFilter("entityid", "=", param.getOriginalType());
            }
            if (entityfilter == null && StringUtils.isNotEmpty(param.getEntityId())) {
                entityfilter = new QFilter("entityid", "=", param.getEntityId());
            }
            QFilter resourcefilter = null;
            if (entityfilter == null && StringUtils.isNotEmpty(param.getResource())) {
                resourcefilter = new QFilter("resource", "=", param.getResource());
            }
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "id,serial_no",
                new QFilter[] {expenseIdfilter, entityfilter, resourcefilter});
            List<Long> updateList = new ArrayList<>(16);
            List<Long> deleteList = new ArrayList<>(16);
            for (DynamicObject object : collect) {
                // New serial numbers mean the original rows are deleted; no serial numbers mean
                // the original rows are re-pointed to this bill.
                if (serialList != null && !serialList.isEmpty()) {
                    deleteList.add(object.getLong("id"));
                } else {
                    updateList.add(object.getLong("id"));
                }
                // Every matched serial is returned in either mode, so the caller can recompute
                // those invoices.
                updateSerialList.add(object.getString("serial_no"));
            }

            // 绑定了新发票时，只需要删除原单据的关联
            if (!deleteList.isEmpty()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
                DeleteServiceHelper.delete(mainEntityType, deleteList.toArray());
            }

            if (!updateList.isEmpty()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
                DynamicObject[] objects = BusinessDataServiceHelper.load(updateList.toArray(), mainEntityType);
                for (DynamicObject obj : objects) {
                    // Re-pointed rows take this bill's number, id, entity, page, type, status and
                    // resource, and become indistinguishable from rows created for this bill.
                    obj.set("expense_num", param.getExpenseNum());
                    obj.set("expense_id", param.getExpenseId());
                    obj.set("entityid", param.getEntityId());
                    obj.set("view_page", param.getViewPage());
                    obj.set("expense_type", param.getExpenseType());
                    obj.set("status", param.getStatus());
                    obj.set("resource", param.getResource());
                }
                SaveServiceHelper.save(objects);
            }
        }
        return updateSerialList;
    }

    /**
     * 保存单据的附件和封面关联关系
     * 
     * @param param
     */
    public void saveCoverAndAttachmentRelation(ExpenseDTO param) {
        // Same null-resource normalisation as the save entry points, needed by the cache keys used
        // in the attachment code.
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        // Attachments and covers commit or roll back together in their own new transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                saveAttachmentRelation(param);
                saveCoverRelation(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 保存回调
     * 
     * @param operate
     * @param param
     * @param addSerialList
     * @param delSerialList
     */
    private void saveCallBack(String operate, ExpenseDTO param, List<String> addSerialList, List<String> delSerialList) {
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        Map<String, Object> expenseInfo = new HashMap<>(8);
        expenseInfo.put("billId", param.getExpenseId());
        expenseInfo.put("billNo", param.getExpenseNum());
        expenseInfo.put("entityId", param.getEntityId());
        expenseInfo.put("resource", param.getResource());
        expenseInfo.put("status", param.getStatus());
        // "delete" calls afterDelExpense with only the removed serials; any other operation calls
        // afterSaveExpense with both lists, either of which may be null.
        if ("delete".equals(operate)) {
            ekService.afterDelExpense(expenseInfo, delSerialList);
        } else {
            ekService.afterSaveExpense(expenseInfo, addSerialList, delSerialList);
        }
    }

    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> expenseList, String invoiceSerialNo) {
        // Links one invoice to several bills sent through the API at once.
        List<String> serialList = Lists.newArrayList(invoiceSerialNo);
        QFilter filter = new QFilter("serial_no", "in", serialList);
        // Only relation rows with resource "api" for this invoice are replaced; rows from other
        // sources remain.
        filter.and(new QFilter("resource", "in", "api"));
        DynamicObjectCollection collection =
            QueryServiceHelper.query("rim_expense_relation", "id,expense_num,expense_id,status,resource,serial_no",
                new QFilter[] {filter});
        Map<String, Map<String, Object>> invoiceInfoMap = getMainDynamicObjectMap(serialList);
        try (TXHandle h = TX.requiresNew()) {
            try {

                // All api-sourced rows of the invoice are deleted before the bills are rewritten,
                // so bills dropped from the request lose their link.
                if (collection != null && !collection.isEmpty()) {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                        collection.stream().map(v -> v.get("id")).toArray());
                }

                for (ExpenseDTO param : expenseList) {
                    deleteInvoiceReimEntry(serialList, param);

                    // Relation rows come from each bill DTO's own invoice list; serialList here
                    // only decides that relations are built and limits invoiceInfoMap to this one
                    // invoice.
                    newExpense(param, serialList, invoiceInfoMap);

                }

                // A bare DTO carrying only the serial number lets updateMainExpense run its DTO
                // branch without changing org, original state or ext info.
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoiceSerialNo);
                Map<String, ExpenseInvoiceDTO> invoiceDtoMap = Maps.newHashMapWithExpectedSize(1);

                invoiceDtoMap.put(invoiceSerialNo, invoiceDto);
                updateInvoiceMain(serialList, invoiceDtoMap);

            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private void deleteInvoiceAttach(List<String> deletedSerials, String expenseId) {
        // Nothing is deleted without both a serial list and a bill id.
        if (CollectionUtils.isEmpty(deletedSerials) || StringUtils.isEmpty(expenseId)) {
            return;
        }
        // Blank serial numbers are dropped because they would belong to bill-level attachment
        // rows.
        List<String> notNullList = new ArrayList<>(deletedSerials.size());
        for (String serialNo : deletedSerials) {
            if (!StringUtils.isEmpty(serialNo)) {
                notNullList.add(serialNo);
            }
        }
        // Only invoice-level attachment links (relation_id set) of this bill are deleted;
        // bill-level links stay.
        QFilter filter = new QFilter("relation_id", "in", notNullList).and("expense_id", "=", expenseId);
        DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
    }

    /**
     * 根据单据指定的组织，更新发票的组织
     * 
     * @param param
     */
    public void updateInvoiceOrg(ExpenseDTO param) {
        // Same gate as getOuterOrgId: the request flag or a save_update_org setting of "1".
        String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "save_update_org");

        if (!param.isUpdateInvoiceOrg() && !"1".equals(saveUpdateOrg)) {
            return;
        }
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (invoiceList == null || invoiceList.isEmpty()) {
            return;
        }
        // A missing or non-positive org means nothing is changed.
        Long orgId = param.getOrgId();
        if (orgId == null || orgId <= 0) {
            return;
        }
        List<String> serialList = invoiceList.stream().map(ExpenseInvoiceDTO::getSerialNo).collect(Collectors.toList());
        DynamicObject[] mainInvoiceArr = InvoiceQueryService.queryInvoiceHead("rim_invoice",
            TenantUtils.getTenantNo(), serialList);

        // key为发票类型对应的实体
        int mapSize = Math.min(InputInvoiceTypeEnum.values().length, serialList.size());
        Map<String, Map<String, Long>> map = new HashMap<>(mapSize);
        for (DynamicObject mainInvoice : mainInvoiceArr) {
            // The head invoice record always takes the bill's org; the tax org is derived per
            // invoice.
            mainInvoice.set("org_id", orgId);

            String serialNo = mainInvoice.getString("serial_no");
            Long invoiceType = mainInvoice.getLong("invoice_type.id");
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            // Invoices are grouped by the type-specific entity so each entity is queried and saved
            // once below.
            Map<String, Long> temp = map.getOrDefault(entityName, new HashMap<>(1));
            Long taxOrgId = 0L;

            // Types that need checking resolve the tax org from the org plus the invoice's buyer
            // tax number; other types use the org alone.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                taxOrgId = TenantUtils.getTaxOrgId(orgId, mainInvoice.getString("buyer_tax_no"));
            } else {
                taxOrgId = TenantUtils.getTaxOrgId(orgId);
            }
            mainInvoice.set("tax_org", taxOrgId);
            temp.put(serialNo, taxOrgId);
            map.put(entityName, temp);
        }
        SaveServiceHelper.save(mainInvoiceArr);

        // The type-specific records get the same tax org as their head records, defaulting to 0 if
        // a serial was not in the map.
        for (Map.Entry<String, Map<String, Long>> entry : map.entrySet()) {
            String entityName = entry.getKey();
            Map<String, Long> entryValue = entry.getValue();
            List<String> serialNos = new ArrayList<>(entryValue.keySet());
            DynamicObject[] invoiceObjects =
                InvoiceQueryService.queryInvoiceHead(entityName, TenantUtils.getTenantNo(), serialNos);
            for (DynamicObject invoiceObject : invoiceObjects) {
                String serialNo = invoiceObject.getString("serial_no");
                invoiceObject.set("tax_org", entryValue.getOrDefault(serialNo, 0L));
            }
            SaveServiceHelper.save(invoiceObjects);
        }
    }

    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
        // The empty "from" value means updateMainExpense always writes delete "1" unless the
        // unused-invoice rule applies.
        updateInvoiceMain(serialList, invoiceDtoMap, "");
    }

    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap, String from) {
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        // Sorted by status descending and then creation time, so for fields where the last row
        // wins, later-created rows of the lowest status groups decide.
        DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
            "id,serial_no,status,expense_num,preset_deduction_purpose,create_time,deduction_flag,"
                + "deduction_amount,output_reason,output_amount,effective_tax_amount, not_deductible_type",
            new QFilter[] {serialFilter}, "status desc,create_time");
        // Collects one value map per invoice holding status, bill numbers, voucher data, deduction
        // values and latest creation time, built from voucher rows first and relation rows second.
        Map<String, Map<String, Object>> statusMap = new HashMap<>(serialList.size());
        VoucherService voucherService = new VoucherService();
        DynamicObjectCollection vouchCollection = voucherService.queryVouchRelationBySerialNos(serialList);
        if (!CollectionUtils.isEmpty(vouchCollection)) {
            for (DynamicObject obj : vouchCollection) {
                // Voucher rows are keyed by their billid, while the relation loop below reads by
                // serial number; voucher data merges into an invoice's entry only when billid
                // equals that serial.
                String billid = obj.getString("billid");
                Map<String, Object> statusValueMap = statusMap.get(billid);
                if (statusValueMap == null) {
                    statusValueMap = new HashMap<>(8);
                    statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_reason", "");
                }
                String vouch_no = obj.getString("vouch_no");
                Set<String> set = (Set<String>)statusValueMap.get("vouchNo");
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(vouch_no);
                statusValueMap.put("vouchNo", set);
                // 获取最大的会计期
                Date accountDate1 = (Date)statusValueMap.get("accountDate");
                Date accountDate2 = obj.getDate("account_date");
                if (accountDate1 == null || (accountDate2 != null && accountDate2.compareTo(accountDate1) > 0)) {
                    statusValueMap.put("accountDate", accountDate2);
                    statusValueMap.put("accountTime", obj.getDate("account_time"));
                }
                // An invoice with a voucher gets status 65; relation rows below only raise it
                // further.
                statusValueMap.put("status", 65);
                statusMap.put(billid, statusValueMap);
            }
        }
        Map<String, Set<String>> expenNoMap = new HashMap<>(serialList.size());
        for (DynamicObject obj : relationList) {
            // A blank status counts as 1; a non-numeric status throws NumberFormatException and
            // aborts the update.
            Integer status = getStausInteger(obj.getString("status"));
            String serailNo = obj.getString("serial_no");
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(8);
                statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                statusValueMap.put("output_amount", BigDecimal.ZERO);
                statusValueMap.put("output_reason", "");
            }
            Integer status2 = (Integer)statusValueMap.get("status");
            // The highest status over all voucher and relation rows wins. Example: relation rows
            // "2" and "30" plus a voucher give 65.
            if (status2 == null || status.intValue() > status2.intValue()) {
                statusValueMap.put("status", status);
            }
            Set<String> set = expenNoMap.get(serailNo);
            if (set == null) {
                set = new HashSet<>();
            }

            String expense_num = obj.getString("expense_num");
            // Bill numbers are collected as a set, so a bill linked twice to one invoice is listed
            // once.
            if (StringUtils.isNotEmpty(expense_num)) {
                set.add(obj.getString("expense_num"));
            }
            expenNoMap.put(serailNo, set);

            String deductionFlag = obj.getString("deduction_flag");
            BigDecimal deductionAmount = obj.getBigDecimal("deduction_amount");
            BigDecimal effectiveTaxAmount = obj.getBigDecimal("effective_tax_amount");
            String outputReason = obj.getString("output_reason");
            BigDecimal outputAmount = obj.getBigDecimal("output_amount");

            // 如果已经是不抵扣(0)了，不再覆盖
            if (StringUtils.isNotEmpty(deductionFlag)) {
                String flag = (String)statusValueMap.get("deduction_flag");
                if (StringUtils.isEmpty(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                } else if (!"0".equals(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                }
            }

            // Only positive amounts are copied, and a later positive row replaces an earlier one;
            // zero or null leaves the preset 0.
            if (deductionAmount != null && deductionAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("deduction_amount", deductionAmount);
            }

            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("effective_tax_amount", effectiveTaxAmount);
            }
            String preset_deduction_purpose = obj.getString("preset_deduction_purpose");
            if (!StringUtils.isEmpty(preset_deduction_purpose)) {
                statusValueMap.put("preset_deduction_purpose", preset_deduction_purpose);
            }
            // 不可抵扣原因类型
            String notDeductibleType = obj.getString("not_deductible_type");
            if (StringUtils.isNotBlank(notDeductibleType)) {
                statusValueMap.put("not_deductible_type", notDeductibleType);
            }
            // The reduction reason is copied only together with a positive reduction amount, so
            // the two fields always come from the same row.
            if (outputAmount != null && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("output_amount", outputAmount);
                statusValueMap.put("output_reason", outputReason);
            }
            Date createDate = obj.getDate("create_time");
            if (null != createDate) {
                // 以最新的时间为准
                Date time = (Date)statusValueMap.get("create_time");
                // The newest creation time across relation rows becomes the invoice's expense
                // time.
                if (time == null || createDate.compareTo(time) > 0) {
                    statusValueMap.put("create_time", createDate);
                }
            }
            statusMap.put(serailNo, statusValueMap);
        }
        // Heads are updated only for a non-empty serial list.
        if (!CollectionUtils.isEmpty(serialList)) {
            long deadline = System.currentTimeMillis();
            updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, serialList, from);
        }

        // Invoices kept in rim_invoice_uncheck get the same derived status and bill numbers.
        DynamicObjectCollection uncheckList =
            QueryServiceHelper.query("rim_invoice_uncheck", "id,serial_no,expense_status,expense_num",
                new QFilter[] {tenantFilter, serialFilter});
        List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
        for (DynamicObject obj : uncheckList) {
            uncheckPkList.add(obj.get("id"));
        }
        if (!CollectionUtils.isEmpty(uncheckPkList)) {
            updateUncheckExpense(invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
        }
    }

    private void updateUncheckExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
        Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<Object> pkList) {
        DynamicObject[] mainDynamicObjectsTemp =
            BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String expense_status = obj.getString("expense_status");
            // An uncheck record already at "65" keeps it; otherwise it takes the computed status,
            // or "1" when no row references the invoice.
            if (!"65".equals(expense_status)) {
                Integer status2 = (Integer)statusMap.getOrDefault(serailNo, new HashMap<>(1)).get("status");
                if (status2 != null) {
                    obj.set("expense_status", status2.toString());
                } else {
                    obj.set("expense_status", "1");
                }
            }
            Set<String> set = expenNoMap.get(serailNo);
            if (set != null && !set.isEmpty()) {
                String num = String.join(",", set);
                // 字段长度500
                if (num.length() > 450) {
                    obj.set("expense_num", num.substring(0, 450));
                } else {
                    obj.set("expense_num", String.join(",", set));
                }
            } else {
                obj.set("expense_num", "");
            }
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                // Only a positive org from the request DTO replaces the record's org.
                if (dto != null && dto.getOrgId() != null && dto.getOrgId() > 0) {
                    obj.set("org", dto.getOrgId());
                }
            }
            obj.set("expense_time", new Date());
            obj.set("update_time", new Date());
        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
        Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<String> serialList) {
        // Delegates with an empty "from", so existing delete values are overwritten with "1".
        updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, serialList, "");
    }

    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
        Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<String> serialList,
        String from) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        // Field metadata of rim_invoice, used by setExtInfo to convert ext-info values by property
        // type.
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();
        DynamicObject[] mainDynamicObjectsTemp =
            InvoiceQueryService.queryInvoiceHead("rim_invoice", TenantUtils.getTenantNo(), serialList);
        // "1" enables marking invoices that no bill uses as deleted; unused_fields holds a JSON
        // object of field values applied to unused invoices.
        Boolean deleteUnused = "1".equals(RimConfigUtils.getConfig("delete_unused"));
        String unusedUpdateFields = RimConfigUtils.getConfig("unused_fields");
        InvoiceSaveService service = new InvoiceSaveService();
        Map<String, List<String>> typeMap = new HashMap<>(8);
        Set<String> loadDetailSet = new HashSet<>(4);
        // 记录发票原组织，用于确定抵扣标志修改的目标组织
        Map<String, Long> invoiceOrgMap = new HashMap<>(8);
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            // 获取数电类型字段,异步解析的状态位未成功，bodyMap缓存的就会为空
            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                String extInfo = obj.getString("ext_info");
                if (extInfo == null || extInfo.indexOf(InvoiceSaveConstant.EXT_DEDUCTION_FLAG) < 0) {
                    loadDetailSet.add(entity);
                }
            }

            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
            // The invoice's current org is kept as the second choice for the deduction-flag target
            // org.
            invoiceOrgMap.put(serailNo, obj.getLong("org_id"));
        }

        Map<String, DynamicObject> detailMap = new HashMap<>(serialList.size());
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            DynamicObject[] invoiceBodys = null;
            // Loaded entities are later saved in full, the others only updated; a single invoice
            // needing detail switches its whole type group to full load.
            if (loadDetailSet.contains(entry.getKey())) {
                invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
            } else {
                invoiceBodys = InvoiceQueryService.queryInvoiceHead(entry.getKey(), " ", entry.getValue());
            }
            for (DynamicObject obj : invoiceBodys) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }
        // Detail records get status and accounting date, each saved separately, before the head
        // records are processed.
        updateInvoiceDetailAccountDate(detailMap, statusMap);

        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String original_state = obj.getString("original_state");
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            // Invoices no relation or voucher references get status 1, which is also written back
            // so later steps see it.
            Integer expenseStatus = (Integer)statusValueMap.get("status");
            if (expenseStatus == null) {
                expenseStatus = 1;
                statusValueMap.put("status", expenseStatus);
            }
            obj.set("expense_status", expenseStatus.toString());
            // Below 65 the voucher number, time and date are cleared; at 65 or above they come
            // from the aggregated voucher data.
            if (expenseStatus.intValue() < 65) {
                obj.set("vouch_no", "");
                obj.set("account_time", null);
                obj.set("account_date", null);
            } else {
                Set<String> vouchNoSet = (Set<String>)statusValueMap.get("vouchNo");
                obj.set("vouch_no", getString(vouchNoSet));
                obj.set("account_time", statusValueMap.get("accountTime"));
                obj.set("account_date", statusValueMap.get("accountDate"));
            }
            String deductionFlag = (String)statusValueMap.get("deduction_flag");
            // The invoice's own current deduction flag, derived from head and detail before any
            // bill-driven change; later checks compare against this value.
            String fpyDeductionFlag = DeductionConstant.getDeductionFlag(obj, detailMap.get(serailNo));
            BigDecimal deductionAmount = (BigDecimal)statusValueMap.get("deduction_amount");
            BigDecimal outputAmount = (BigDecimal)statusValueMap.get("output_amount");
            BigDecimal effectiveTaxAmount = (BigDecimal)statusValueMap.get("effective_tax_amount");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            String authenticateFlag = obj.getString("authenticate_flag");
            String transportDeduction1 = obj.getString("transport_deduction");
            boolean isTransportTypes = Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType);
            // 已勾选，已抵扣，预勾选不变更抵扣标志
            boolean modifyDeductionFlag = true;
            // Transport types with a non-"0" transport deduction, or any invoice with a non-"0"
            // authenticate flag, keep their deduction flag; the bill's requested flag is only
            // logged.
            if (isTransportTypes && StringUtils.isNotEmpty(transportDeduction1) && !"0".equals(transportDeduction1)) {
                modifyDeductionFlag = false;
            } else if (StringUtils.isNotEmpty(authenticateFlag) && !"0".equals(authenticateFlag)) {
                modifyDeductionFlag = false;
            }
            if (!modifyDeductionFlag) {
                String failReason =
                    ResManager.loadKDString("已勾选、已抵扣、预勾选发票不变更抵扣标志", "ExpenseServiceDF_0", "imc-rim-common",
                        new Object[] {});
                saveExpenseDFLog(invoiceDtoMap, fpyDeductionFlag, deductionFlag, failReason, serailNo);
            } else {
                // 根据规则设置发票抵扣标志
                // 更新到发票上的组织，优先入参单据指定组织，其次是原发票组织，最后才是上下文组织
                Long targetOrg = getTargetOrgId(invoiceDtoMap, invoiceOrgMap, serailNo);
                String failReason = setInvoiceDeductionFlagByBill(targetOrg, deductionFlag, fpyDeductionFlag, obj);

                if (StringUtils.isNotEmpty(failReason)) {
                    // 保存修改抵扣标志失败日志
                    saveExpenseDFLog(invoiceDtoMap, fpyDeductionFlag, deductionFlag, failReason, serailNo);
                }
                // 数电类型不抵扣时，可抵扣税额置0
                if (isTransportTypes && "0".equals(obj.getString("deduction_flag"))) {
                    obj.set("effective_tax_amount", BigDecimal.ZERO);
                }
                // 抵扣标志变更抵扣联后需要重算可抵扣金额
                if ("1".equals(obj.getString("deduction_flag"))
                    && BigDecimalUtil.transDecimal(obj.get("effective_tax_amount")).compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal amount = DeductionUtils.recalculateEffectiveTaxAmount(obj, detailMap.get(obj.getString("serial_no")));
                    if (amount != null) {
                        obj.set("effective_tax_amount", amount);
                    }
                    if (isTransportTypes) {
                        // 农产品发票修改勾选标志，其他修改进项抵扣标志
                        boolean isAgric = false;
                        // For the two ordinary electronic types an agricultural handling status
                        // marks the invoice as agricultural; those reset authenticate_flag, and
                        // all other transport types reset transport_deduction.
                        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                            isAgric = StringUtils.isNotEmpty(obj.getString("agric_handle_status"));
                        }
                        if (!isAgric) {
                            obj.set("transport_deduction", "0");
                        } else {
                            obj.set("authenticate_flag", "0");
                        }

                        // A positive deductible tax amount sent with the bill replaces the
                        // recalculated one.
                        if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                            obj.set("effective_tax_amount", effectiveTaxAmount);
                        }
                    }
                }
            }
            // 如果传了抵扣金额就设置
            if (deductionAmount != null) {
                obj.set("entry_amount", deductionAmount);
            }
            // 可抵扣且有减免金额时设置减免信息
            if (outputAmount != null && "1".equals(fpyDeductionFlag) && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                obj.set("output_amount", outputAmount);
                obj.set("output_reason", statusValueMap.get("output_reason"));
            } else {
                obj.set("output_amount", BigDecimal.ZERO);
                obj.set("output_reason", "");
            }
            Date create_time = (Date)statusValueMap.get("create_time");
            // Null when no relation row has a creation time, which clears the invoice's expense
            // time.
            obj.set("expense_time", create_time);
            Set<String> set = expenNoMap.get(serailNo);
            // Only calls whose "from" equals the invoice-save constant keep the current delete
            // value; all others write "1".
            String delete = InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(from) ? obj.getString("delete") : "1";
            if (set != null && !set.isEmpty()) {
                obj.set("expense_num", getString(set));
            } else {
                obj.set("expense_num", "");
                // 未被使用的发票按配置标记删除
                if (deleteUnused && expenseStatus <= 1 && StringUtils.isEmpty(obj.getString("resource"))) {
                    delete = "3";
                }
            }
            obj.set("delete", delete);
            // Stored so the body records below get the same delete value as the head.
            statusValueMap.put("delete", delete);
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    // 电票签章状态标志发票原始状态
                    if (!"1".equals(original_state) && "1".equals(dto.getOriginalState())) {
                        obj.set("original_state", "1");
                        obj.set("original_time", new Date());
                    }
                    // 发票归属来源
                    if (StringUtils.isNotEmpty(dto.getInvoiceResource())) {
                        InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_INVOICE_RESOURCE,
                            dto.getInvoiceResource());
                    }
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"));
                    // A different positive org from the DTO replaces the invoice's org; for types
                    // without checking the tax org is recomputed from that org alone.
                    if (dto.getOrgId() != null && dto.getOrgId() > 0 && !dto.getOrgId().equals(orgId)) {
                        obj.set("org", dto.getOrgId());
                        statusValueMap.put("org", dto.getOrgId());
                        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
                            Long taxOrg = TenantUtils.getTaxOrgId(dto.getOrgId());
                            statusValueMap.put("tax_org", taxOrg);
                            obj.set("tax_org", taxOrg);
                        }
                    }
                    JSONObject extInfo = dto.getExtInfo();
                    // Only ext-info keys that are rim_invoice fields are copied, converted by
                    // property type.
                    setExtInfo(fields, obj, extInfo);
                }
            }
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
            // 可抵扣时处理使用目的和预勾选保存
            if ("1".equals(fpyDeductionFlag)) {
                String authenticate_flag = obj.getString("authenticate_flag");
                String preset_deduction_purpose = (String)statusValueMap.get("preset_deduction_purpose");
                if (preset_deduction_purpose == null) {
                    preset_deduction_purpose = "";
                }

                String transportDeduction = obj.getString("transport_deduction");
                if (isTransportTypes && "0".equals(transportDeduction)) {
                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                        && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }
                } else if ("0".equals(authenticate_flag)) {
                    obj.set("deduction_purpose", preset_deduction_purpose);
                    // 勾选标识保存
                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                        && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }

                    if ("2".equals(preset_deduction_purpose) && statusValueMap.containsKey("not_deductible_type")) {
                        obj.set("not_deductible_type", (String)statusValueMap.get("not_deductible_type"));
                    }
                }
                // The preset purpose is written even when empty, so a bill without a purpose
                // clears it.
                obj.set("preset_deduction_purpose", preset_deduction_purpose);
            }
            statusMap.put(serailNo, statusValueMap);
            obj.set("modifytime", new Date());
            // Unused-field values apply only when the status is "1"; setMainInvoiceInfo then runs
            // on the finished head.
            setUnusedField(unusedUpdateFields, expenseStatus.toString(), obj);
            service.setMainInvoiceInfo(obj);
        }
        Map<String, DynamicObject> mainMap = Arrays.stream(mainDynamicObjectsTemp)
            .collect(Collectors.toMap(dy -> dy.getString("serial_no"), Function.identity(), (a, b) -> a));
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            List<String> bodySerials = entry.getValue();
            List<DynamicObject> invoiceBodys = new ArrayList<>(bodySerials.size());
            int i = 0;
            Map<String, IDataEntityProperty> bodyFields = null;
            // Every body record here has a head processed above, so its status map entry exists.
            for (String serailNo : bodySerials) {
                DynamicObject body = detailMap.get(serailNo);
                if (body == null) {
                    continue;
                }
                // Body property names are read once per type group from the first record, since
                // all bodies of a group share one entity type.
                if (bodyFields == null) {
                    bodyFields = new HashMap<>(16);
                    DataEntityPropertyCollection mainPros = body.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : mainPros) {
                        bodyFields.put(property.getName(), property);
                    }
                }
                // 存储非null值
                Map<String, Object> statusValueMap = statusMap.get(serailNo);
                Object org = statusValueMap.get("org");
                if (org != null) {
                    body.set("org", statusValueMap.get("org"));
                }
                Object taxOrg = statusValueMap.get("tax_org");
                if (taxOrg != null) {
                    body.set("tax_org", taxOrg);
                }

                // Body records mirror the head's delete value, org, tax org, status and ext info.
                body.set("delete", statusValueMap.get("delete"));
                if (invoiceDtoMap != null) {
                    ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                    if (dto != null) {
                        setExtInfo(bodyFields, body, dto.getExtInfo());
                    }
                }
                body.set("modifytime", new Date());

                Object status = statusValueMap.get("status");
                if (status != null) {
                    body.set("expense_status", status);
                    setUnusedField(unusedUpdateFields, status.toString(), body);
                }

                DynamicObject main = mainMap.get(serailNo);
                if (main != null) {
                    long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(body.get("invoice_type"));
                    BigDecimal effectiveTaxAmount = main.getBigDecimal("effective_tax_amount");
                    String notDeductibleType = main.getString("not_deductible_type");
                    String deductionFlag = main.getString("deduction_flag");
                    // Deductible types copy deductible tax, not-deductible type and flag from the
                    // head; transport-deduction types copy only tax and flag.
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                        body.set("effective_tax_amount", effectiveTaxAmount);
                        body.set("not_deductible_type", notDeductibleType);
                        body.set("deduction_flag", deductionFlag);
                    } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        body.set("effective_tax_amount", effectiveTaxAmount);
                        body.set("deduction_flag", deductionFlag);
                    }
                }

                invoiceBodys.add(body);
            }

            // Fully loaded groups use save, head-only groups use update.
            if (invoiceBodys.size() > 0) {
                if (loadDetailSet.contains(entry.getKey())) {
                    SaveServiceHelper.save(invoiceBodys.toArray(new DynamicObject[0]));
                } else {
                    SaveServiceHelper.update(invoiceBodys.toArray(new DynamicObject[0]));
                }
            }
        }
        // Heads are written last, after detail and body records.
        SaveServiceHelper.update(mainDynamicObjectsTemp);
    }

    /**
     * 保存修改抵扣标志失败日志
     * 
     * @param invoiceDtoMap
     * @param fpyDeductionFlag
     * @param expenseDeductionFlag
     * @param failReason
     * @param serialNo
     */
    private void saveExpenseDFLog(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, String fpyDeductionFlag,
        String expenseDeductionFlag, String failReason, String serialNo) {
        // A log row is written only for invoices present in the DTO map; other flows write none.
        if (StringUtils.isEmpty(serialNo) || invoiceDtoMap == null) {
            return;
        }
        ExpenseInvoiceDTO dto = invoiceDtoMap.get(serialNo);
        if (dto == null) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_expense_df_log");
        // Bill id and number come from the DTO, which saveBillHasInvoice stamps; in other flows
        // these may be null.
        object.set("expense_id", dto.getExpenseId());
        object.set("expense_num", dto.getExpenseNum());
        object.set("create_time", new Date());
        object.set("fpy_deduction_flag", fpyDeductionFlag);
        object.set("expense_deduction_flag", expenseDeductionFlag);
        object.set("fail_reason", failReason);
        object.set("serial_no", serialNo);
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * 更新发票明细会计期
     * 
     * @param detailMap
     * @param statusMap
     */
    private void updateInvoiceDetailAccountDate(Map<String, DynamicObject> detailMap,
        Map<String, Map<String, Object>> statusMap) {
        for (Map.Entry<String, DynamicObject> entry : detailMap.entrySet()) {
            Map<String, Object> statusValueMap = statusMap.get(entry.getKey());
            DynamicObject invoiceObj = entry.getValue();
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            // A failure on one detail record is logged and that record is skipped; the remaining
            // records are still saved.
            try {
                Integer expenseStatus = (Integer)statusValueMap.get("status");
                if (expenseStatus == null) {
                    expenseStatus = 1;
                    statusValueMap.put("status", expenseStatus);
                }
                invoiceObj.set("expense_status", expenseStatus.toString());
                // Same 65 threshold as the head records: below it the accounting date is cleared.
                if (expenseStatus.intValue() < 65) {
                    invoiceObj.set("account_date", null);
                } else {
                    invoiceObj.set("account_date", statusValueMap.get("accountDate"));
                }
            } catch (Exception ignore) {
                LOGGER.info("更新发票子表会计属期字段失败,{}", ignore);
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[] {invoiceObj});
        }
    }

    /**
     * 获取需要更新到发票上的组织
     * 
     * @param invoiceDtoMap
     * @param invoiceOrgMap
     * @param serailNo
     * @return
     */
    private Long getTargetOrgId(Map<String, ExpenseInvoiceDTO> invoiceDtoMap, Map<String, Long> invoiceOrgMap,
        String serailNo) {
        // 初始化目标组织
        Long targetOrgId = 0L;
        // 更新到发票上的组织，优先入参单据指定组织
        if (invoiceDtoMap != null) {
            ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
            if (dto != null) {
                // A positive outer org wins over the DTO's own org; either must be positive to
                // count.
                if (dto.getOuterOrgId() != null && dto.getOuterOrgId() > 0) {
                    targetOrgId = dto.getOuterOrgId();
                } else if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                    targetOrgId = dto.getOrgId();
                }
            }
        }
        // 如果入参单据没有指定组织，其次是原发票组织
        if (!invoiceOrgMap.isEmpty() && targetOrgId == 0L) {
            targetOrgId = invoiceOrgMap.get(serailNo);
        }
        // 最后才是上下文组织
        if (targetOrgId == 0L) {
            LOGGER.info("上下文组织..");
            targetOrgId = RequestContext.get().getOrgId();
        }
        return targetOrgId;
    }

    /**
     * 根据发票处理结果设置发票抵扣标志
     * 
     * @param targetOrgId
     * @param deductionFlag
     * @param fpyDeductionFlag
     * @param obj
     */
    private String setInvoiceDeductionFlagByBill(Long targetOrgId, String deductionFlag, String fpyDeductionFlag,
        DynamicObject obj) {
        // Small-scale taxpayers of the target org leave the deduction flag unchanged and get a
        // failure reason.
        boolean smallScaleTaxpayer = TenantUtils.isSmallScaleTaxpayer(TenantUtils.getTaxNoByOrgId(targetOrgId));
        if (smallScaleTaxpayer) {
            LOGGER.info("小规模纳税人不允许修改抵扣标志..");
            return String.format(
                ResManager.loadKDString("小规模纳税人不允许修改抵扣标志:%1$s", "ExpenseServiceDF_1", "imc-rim-common", new Object[] {}),
                targetOrgId);
        }
        // 获取组织对应的账簿参数
        String billModifyDeduct = SysParamUtil.getParamValue(targetOrgId, "bill_modify_deduct") + "";
        // 0不允许修改，2按单据修改，其他仅在发票为可抵扣时按单据修改
        if ("0".equals(billModifyDeduct)) {
            obj.set("deduction_flag", fpyDeductionFlag);
            return String.format(
                ResManager.loadKDString("目标组织不允许修改抵扣标志:%1$s", "ExpenseServiceDF_2", "imc-rim-common", new Object[] {}),
                targetOrgId);
        } else {
            // Value "2" applies the bill's flag whenever one is sent and records it in ext info;
            // with none, the invoice's own flag is kept.
            if ("2".equals(billModifyDeduct)) {
                if (StringUtils.isNotEmpty(deductionFlag)) {
                    obj.set("deduction_flag", deductionFlag);
                    InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, deductionFlag);
                } else {
                    obj.set("deduction_flag", fpyDeductionFlag);
                }
            } else {
                // 发票云为可抵扣时才允许按单据修改，否则保持发票云的抵扣标志
                if ("1".equals(fpyDeductionFlag) && StringUtils.isNotEmpty(deductionFlag)) {
                    obj.set("deduction_flag", deductionFlag);
                    InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, deductionFlag);
                } else {
                    obj.set("deduction_flag", fpyDeductionFlag);
                    return String.format(ResManager.loadKDString(
                        "目标组织部分允许修改抵扣标志,不可将发票云的不可抵扣改成可抵扣:%1$s", "ExpenseServiceDF_3", "imc-rim-common",
                        new Object[] {}), targetOrgId);
                }
            }
        }
        // An empty string tells the caller nothing should be logged.
        return "";
    }

    /**
     * 更新暂用但是未使用的发票
     * 
     * @param fieldsConfig
     * @param expenseStatus
     * @param obj
     */
    private void setUnusedField(String fieldsConfig, String expenseStatus, DynamicObject obj) {
        if (StringUtils.isEmpty(fieldsConfig) || obj == null) {
            return;
        }
        // Only invoices whose expense status is "1" are changed.
        if (!"1".equals(expenseStatus)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(fieldsConfig);
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            try {
                String field = entry.getKey();
                String val = json.getString(field);
                // Null or "null" becomes "", which converts to 0 for decimals and base data, false
                // for booleans and null for dates.
                if (val == null || "null".equals(val)) {
                    val = "";
                }
                // Values are converted by property type; any failure skips that field without
                // stopping the others.
                DynamicProperty property = type.getProperty(field);
                if (property instanceof DecimalProp) {
                    obj.set(field, BigDecimalUtil.transDecimal(val));
                } else if (property instanceof ComboProp) {
                    obj.set(field, val);
                } else if (property instanceof BooleanProp) {
                    if (Boolean.TRUE.toString().equals(val)) {
                        obj.set(field, Boolean.TRUE);
                    } else {
                        obj.set(field, Boolean.FALSE);
                    }
                } else if (property instanceof BasedataProp) {
                    obj.set(field, BigDecimalUtil.transDecimal(val).longValue());
                } else if (property instanceof DateTimeProp) {
                    if (StringUtils.isEmpty(val)) {
                        obj.set(field, null);
                    } else {
                        Date date = json.getDate(field);
                        obj.set(field, date);
                    }
                } else {
                    obj.set(field, val);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 设置发票扩展信息
     * 
     * @param fields
     * @param obj
     * @param extInfo
     */
    private void setExtInfo(Map<String, IDataEntityProperty> fields, DynamicObject obj, JSONObject extInfo) {
        // Keys not matching a property of the record's entity are ignored.
        if (extInfo != null) {
            Set<String> keySet = extInfo.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                IDataEntityProperty property = fields.get(key);
                if (property != null) {
                    // Base data keys take a long id, decimals a BigDecimal, dates a Date, and
                    // everything else the string form.
                    if (property instanceof BasedataProp) {
                        obj.set(key, extInfo.getLong(key));
                    } else if (property instanceof DecimalProp) {
                        obj.set(key, extInfo.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        obj.set(key, extInfo.getDate(key));
                    } else {
                        obj.set(key, extInfo.getString(key));
                    }
                }
            }
        }
    }

    /**
     * 获取字符串
     * 
     * @param set
     * @return
     */
    private String getString(Set<String> set) {
        if (set == null) {
            return "";
        }
        // Joined in set iteration order and cut at 450 characters to fit the 500-character column.
        String num = String.join(",", set);
        // 字段长度500，主要为了兼容其他用到这个字段的地方
        if (num.length() > 450) {
            return num.substring(0, 450);
        } else {
            return num;
        }
    }

    /**
     * 删除单据不影响原有保存的接口
     * 
     * @param param
     */
    public void delete(ExpenseDTO param) {
        // Removes the bill, its relation rows, attachments and covers, then recomputes the
        // invoices that lost the bill.
        List<String> delteSerialList = deleteExpense(param, true);
        if (!CollectionUtils.isEmpty(delteSerialList)) {
            updateInvoiceMain(delteSerialList, null);
        }
        // 发票删除回调
        saveCallBack("delete", param, null, delteSerialList);
    }

    /**
     * 更新主表状态转int
     * 
     * @param status
     * @return
     */
    private Integer getStausInteger(String status) {
        if (status == null || "".equals(status.trim())) {
            // Blank status counts as 1; otherwise the trimmed value is parsed.
            return Integer.parseInt("1");
        }
        return Integer.parseInt(status.trim());
    }

    /**
     * 映射单据主表
     * 
     * @param param
     * @param serialList
     */
    private void newExpense(ExpenseDTO param, List<String> serialList,
        Map<String, Map<String, Object>> invoiceInfoMap) {
        // Finds the bill by expense id plus entity id, or by resource when no entity id is given;
        // this is narrower than getExpenseRelationQFilter, which accepts either.
        QFilter idfilter = new QFilter("expense_id", "=", param.getExpenseId());
        if (StringUtils.isNotEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter("entityid", "=", param.getEntityId()));
        } else if (!StringUtils.isEmpty(param.getResource())) {
            idfilter = idfilter.and(new QFilter("resource", "=", param.getResource()));
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter}, "id", 5);
        DynamicObject expenseObject = null;
        if (!CollectionUtils.isEmpty(list)) {
            Object pk = list.get(0);
            // 存在多条旧数据时只保留一条
            if (list.size() > 1) {
                QFilter pkfilter = new QFilter("id", "!=", pk);
                DeleteServiceHelper.delete("rim_expense", new QFilter[] {idfilter, pkfilter});
            }
            expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
            expenseObject.set("update_time", new Date());
        } else {
            expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            expenseObject.set("create_time", new Date());
            expenseObject.set("update_time", new Date());
        }

        // Every field is overwritten from the request, so nulls in the request clear stored
        // values.
        expenseObject.set("expense_num", param.getExpenseNum());
        expenseObject.set("expense_id", param.getExpenseId());
        expenseObject.set("expense_type", param.getExpenseType());

        expenseObject.set("status", param.getStatus());
        expenseObject.set("resource", param.getResource());
        expenseObject.set("entityid", param.getEntityId());

        expenseObject.set("view_page", param.getViewPage());
        expenseObject.set("creator_id", param.getBillUser());
        expenseObject.set("creator_name", param.getCreatorName());
        expenseObject.set("remark", param.getRemark());
        expenseObject.set("expense_time", param.getExpenseTime());
        expenseObject.set("orgid", param.getOrgId());
        expenseObject.set("batch", param.getBatch());
        expenseObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());
        expenseObject.set("applyorgid", param.getApplyOrgId());
        expenseObject.set("bussinsysorgcode", param.getBussinSysOrgCode());
        expenseObject.set("bussinsysbillorgcode", param.getBussinSysBillOrgCode());
        expenseObject.set("country", param.getCountry());
        expenseObject.set("paymentterms", param.getPaymentTerms());
        expenseObject.set("paymentmethod", param.getPaymentMethod());
        expenseObject.set("duedate", param.getDueDate());
        expenseObject.set("bussinsysuserid", param.getBussinSysUserId());
        expenseObject.set("userloginid", param.getUserLoginId());
        // 推单时间
        expenseObject.set("billupdatetime", param.getUpdateTime());
        // 原币
        expenseObject.set("currencyid", param.getCurrencyId());
        JSONObject saveRelationRtn = null;
        // Relation rows are built only when serials are given; otherwise amounts come from the
        // request.
        if (serialList != null && serialList.size() > 0) {
            saveRelationRtn = newExpenseRelation(param, serialList, invoiceInfoMap);
        }
        // 放在后面回设置金额
        updateExpenseAmount(param, expenseObject, saveRelationRtn);
        // 根据发票设置原始状态
        setOriginalState(invoiceInfoMap, expenseObject);

        // The bill is saved after its relation rows, amounts and original state are set.
        SaveServiceHelper.save(new DynamicObject[] {expenseObject});
    }

    private void setOriginalState(Map<String, Map<String, Object>> invoiceInfoMap, DynamicObject expenseObject) {
        // invoice_count counts invoices found in rim_invoice, not the request list.
        expenseObject.set("invoice_count", invoiceInfoMap.size());
        // 发票签章数量
        int sign_count = 0;
        for (Map.Entry<String, Map<String, Object>> entry : invoiceInfoMap.entrySet()) {
            Map<String, Object> val = entry.getValue();
            if (val != null) {
                if ("1".equals(val.get("original_state"))) {
                    sign_count++;
                }
            }
        }
        // 单据原始件标识 与发票电子化状态相结合
        if (sign_count == invoiceInfoMap.size()) {
            expenseObject.set("original_state", "1");
        } else if (sign_count > 0 && sign_count < invoiceInfoMap.size()) {
            expenseObject.set("original_state", "2");
        } else {
            expenseObject.set("original_state", "0");
        }
        expenseObject.set("sign_count", sign_count);
    }

    private void updateExpenseAmount(ExpenseDTO param, DynamicObject expenseObject, JSONObject saveRelationRtn) {
        // Without relation results, request totals are copied even when null.
        if (saveRelationRtn == null) {
            expenseObject.set("expense_amount", param.getBillTotalAmount());
            expenseObject.set("billtotaltaxamount", param.getBillTotalTaxAmount());
        } else {
            // Request totals override sums from relation rows; sums fill only missing totals.
            if (param.getBillTotalAmount() != null) {
                expenseObject.set("expense_amount", param.getBillTotalAmount());
            } else {
                expenseObject.set("expense_amount", saveRelationRtn.getBigDecimal("totalExpenseAmount"));
            }
            if (param.getBillTotalTaxAmount() != null) {
                expenseObject.set("billtotaltaxamount", param.getBillTotalTaxAmount());
            } else {
                expenseObject.set("billtotaltaxamount", saveRelationRtn.getBigDecimal("totalTaxAmount"));
            }
        }
    }

    private JSONObject newExpenseRelation(ExpenseDTO param, List<String> serialList,
        Map<String, Map<String, Object>> invoiceInfoMap) {
        JSONObject result = new JSONObject();
        BigDecimal totalExpenseAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // Iterates the DTO's own invoice list; the serialList argument is not read here.
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        // 映射单据子表
        List<DynamicObject> relaitonList = new ArrayList<>(invoiceList.size());
        Set<String> savedSerialNo = new HashSet<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            // First occurrence of a serial wins; repeats are skipped.
            if (!CollectionUtils.isEmpty(savedSerialNo) && savedSerialNo.contains(invoiceDto.getSerialNo())) {
                // 防止重复发票号
                continue;
            }
            Map<String, Object> dynamicObject = invoiceInfoMap.get(invoiceDto.getSerialNo());
            // 发票不存在时跳过
            if (dynamicObject == null) {
                continue;
            }
            DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            relationObject.set("serial_no", invoiceDto.getSerialNo());
            relationObject.set("expense_num", param.getExpenseNum());
            relationObject.set("expense_id", param.getExpenseId());
            relationObject.set("entityid", param.getEntityId());
            relationObject.set("view_page", param.getViewPage());
            relationObject.set("expense_type", param.getExpenseType());
            relationObject.set("resource", param.getResource());
            relationObject.set("create_time", new Date());
            // New rows always use type 1, partial use, so getInvoiceUsedAmount counts their
            // expense amount rather than the invoice total.
            relationObject.set("use_type", 1);
            updateReletionBussinValue(param, invoiceDto, dynamicObject, relationObject);
            relaitonList.add(relationObject);
            savedSerialNo.add(invoiceDto.getSerialNo());
            totalExpenseAmount = totalExpenseAmount.add(relationObject.getBigDecimal("expense_amount"));
            totalTaxAmount = totalTaxAmount.add(relationObject.getBigDecimal("billtaxamount"));
        }
        // Reimbursement entries are written before the relation rows are saved.
        saveInvoiceReimEntry(savedSerialNo, param);
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));
        // The saved serials are stored as a Set; callers convert them back to a list.
        result.put("savedSerialNos", savedSerialNo);
        result.put("totalExpenseAmount", totalExpenseAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        return result;
    }

    private void updateReletionBussinValue(ExpenseDTO param, ExpenseInvoiceDTO invoiceDto, Map<String, Object> mainObj,
        DynamicObject relationObject) {
        // Status always comes from the bill, so all of a bill's rows share its status.
        relationObject.set("status", param.getStatus());

        // 分录id
        relationObject.set("entry_id", invoiceDto.getEntryId());
        // 减免金额
        relationObject.set("output_amount", invoiceDto.getOutputAmount());
        // 减免原因
        relationObject.set("output_reason", invoiceDto.getRemark());
        // 抵扣标志
        relationObject.set("deduction_flag", invoiceDto.getDeductionFlag());
        // 抵扣金额
        relationObject.set("deduction_amount", BigDecimal.ZERO);
        // 可抵扣税额
        relationObject.set("effective_tax_amount", BigDecimal.ZERO);
        // 报账单id
        relationObject.set("reimbursingid", param.getReimbursingId());
        // 使用目的
        relationObject.set("preset_deduction_purpose", invoiceDto.getDeductionPurpose());
        // 不可抵扣原因类型
        relationObject.set("not_deductible_type", invoiceDto.getNotDeductibleType());
        if (invoiceDto.getDeductionAmount() != null) {
            relationObject.set("deduction_amount", invoiceDto.getDeductionAmount());
        } else {
            // Without a DTO deduction amount, the invoice's total tax is used.
            relationObject.set("deduction_amount", mainObj.get("total_tax_amount"));
        }
        if (invoiceDto.getEffectiveTaxAmount() != null) {
            relationObject.set("effective_tax_amount", invoiceDto.getEffectiveTaxAmount());
        }

        if (invoiceDto.getExpenseAmount() != null) {
            relationObject.set("expense_amount", invoiceDto.getExpenseAmount());
        } else {
            relationObject.set("expense_amount", mainObj.get("total_amount"));
        }
        if (invoiceDto.getBillTaxAmount() != null) {
            relationObject.set("billtaxamount", invoiceDto.getBillTaxAmount());
        } else {
            relationObject.set("billtaxamount", mainObj.get("total_tax_amount"));
        }

        BigDecimal expenseAmount = null;
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(mainObj.get("total_amount"));
        // 全额报销
        if ("01".equals(param.getFullPayFlag())) {
            expenseAmount = totalAmount;
        } else if (invoiceDto.getExpenseAmount() != null) {
            boolean expenseAmountRight = false;
            // Negative invoices accept amounts between the total and 0; positive requests throw.
            // Example: total -50, request -20 passes; request -60 fails with the exceed message.
            if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) <= 0
                    && invoiceDto.getExpenseAmount().compareTo(totalAmount) >= 0) {
                    // 总金额为负，报销金额小于0且不超出总金额
                    expenseAmountRight = true;
                } else if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) > 0) {
                    // 报销金额大于0，直接抛出异常
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(),
                        String.format(
                            ResManager.loadKDString("负数发票%1$s使用金额需小于等于0，保存失败", "ExpenseService_10",
                                "imc-rim-common", new Object[] {}),
                            mainObj.get("invoice_no")));
                }
            } else if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) >= 0
                && invoiceDto.getExpenseAmount().compareTo(totalAmount) <= 0) {
                // 报销金额大于0且不超出总金额
                expenseAmountRight = true;
            } else if (invoiceDto.getExpenseAmount().compareTo(BigDecimal.ZERO) < 0) {
                // 报销金额小于0，直接抛出异常
                throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String
                    .format(ResManager.loadKDString("正数发票%1$s使用金额需大于等于0，保存失败", "ExpenseService_11", "imc-rim-common", new Object[] {}),
                        mainObj.get("invoice_no")));
            }
            if (!expenseAmountRight) {
                throw new MsgException(ErrorType.ALL_REPEAT.getCode(),
                    String.format(
                        ResManager.loadKDString("发票%1$s使用金额超出发票金额%2$s元，保存失败", "ExpenseService_9",
                            "imc-rim-common", new Object[] {}),
                        mainObj.get("invoice_no"), DynamicObjectUtil.fieldToString(totalAmount)));
            }
            expenseAmount = invoiceDto.getExpenseAmount();
        }
        // With no valid requested amount and no full pay, the invoice total is used.
        if (expenseAmount != null) {
            relationObject.set("expense_amount", expenseAmount);
        } else {
            relationObject.set("expense_amount", totalAmount);
        }
        // 单据系统状态
        relationObject.set("bussinsysbillstatus", param.getBussinSysBillStatus());
        // 占用发票余额参数
        relationObject.set("invfolderno", invoiceDto.getInvFolderNo());
        relationObject.set("initialinvamount", invoiceDto.getInitialInvAmount());
        relationObject.set("finalinvamount", invoiceDto.getFinalInvAmount());
        relationObject.set("availabilityremainamount", invoiceDto.getAvailabilityRemainAmount());
        relationObject.set("rollouttaxamount", invoiceDto.getRolloutTaxAmount());
        relationObject.set("rolloutreason", invoiceDto.getRolloutReason());
        relationObject.set("accountitemcode", invoiceDto.getAccountItemCode());
        relationObject.set("accountitemdescript", invoiceDto.getAccountItemDescript());
        // 查重状态
        relationObject.set("check_status", mainObj.get("check_status"));
        relationObject.set("use_type", 1);
    }

    /**
     * 逻辑删除
     * 
     * @param param
     * @param deleteAll
     *            是否完全删除
     */
    public List<String> deleteExpense(ExpenseDTO param, boolean deleteAll) {
        // Matches the bill's relation rows by expense id plus entity id or resource.
        QFilter idfilter = getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
            "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] {idfilter});
        List<String> delteSerialList = new ArrayList<>(collection.size());
        List<Object> pkList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            String serialNo = obj.getString("serial_no");
            pkList.add(obj.get("id"));
            delteSerialList.add(serialNo);
        }
        String expenseId = param.getExpenseId();
        // Only invoices that had relation rows are touched.
        if (pkList != null && !pkList.isEmpty()) {
            // 清除发票上的单据抵扣标志
            DynamicObject[] mainObjects = BusinessDataServiceHelper.load("rim_invoice", "ext_info",
                new QFilter[] {new QFilter("serial_no", "in", delteSerialList)});
            if(mainObjects.length > 0){
                for (DynamicObject main : mainObjects) {
                    InvoiceSaveService.setExtInfo(main, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, "");
                }
                SaveServiceHelper.update(mainObjects);
            }
            
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                pkList.toArray());
            // Reimbursement entries without voucher ids are removed for this bill.
            deleteInvoiceReimEntry(delteSerialList, param);
        }
        // Full delete also removes the bill, all attachment links and covers.
        if (deleteAll) {
            // 删除对应的附件信息
            deleteInvoiceAttach(delteSerialList, expenseId);
            // 删除单据
            DeleteServiceHelper.delete("rim_expense", idfilter.toArray());
            // 删除对应的附件信息
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", "=", expenseId);
            DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
            AttachQueryService attachQueryService = new AttachQueryService();
            attachQueryService.cacheFpzsAttach(expenseId, param.getEntityId(), param.getResource(), null);
            // 删除封面信息
            LOGGER.info("开始删除单据所有封面关系。[{}]", expenseId);
            QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
            DynamicObjectCollection coverRelationObjs =
                QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
            if (!CollectionUtils.isEmpty(coverRelationObjs)) {
                List<Long> coverIds = new ArrayList<>();
                for (DynamicObject dynamicObject : coverRelationObjs) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    coverIds.add(dynamicObject.getLong("cover_id"));
                }
                if (!CollectionUtils.isEmpty(coverIds)) {
                    // 删除封面本身
                    deleteCover(coverIds);
                }
                // 根据报销单id删除封面关联关系；
                deleteCoverRelation(expenseId);

            }
        }
        // Returns the removed serials, possibly repeated; callers use them to recompute invoices.
        return delteSerialList;
    }

    /**
     * 保存或更新附件关联关系
     * 
     * @param param
     */
    private void saveAttachmentRelation(ExpenseDTO param) {
        AttachQueryService attachQueryService = new AttachQueryService();
        if (param == null) {
            LOGGER.info("请求参数param为空");
            return;
        }

        // "2" replaces all attachment links from the request; "1" keeps cached ones named in the
        // request; anything else merges the cache or request.
        if (StringUtils.equals(param.isUpdateAttachRelation(), "2")) {
            // 更新附件关联关系（发票推送的附件不变更附件）
            updateAttachmentRelationCover(param);
            return;
        }
        if (StringUtils.equals(param.isUpdateAttachRelation(), "1")) {
            // 更新附件关联关系（单据附件元素一条一条更新）
            updateAttachmentRelation(param);
            return;
        }

        // 原方法是全删除保存发票或单据对应的关联信息
        String expenseId = param.getExpenseId();
        // Reads the cached attachment list for the bill, falling back to the original bill's cache
        // when empty.
        JSONArray invoiceAttachObj =
            attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), false);
        boolean useOriginal = false;
        if (StringUtils.isNotEmpty(param.getOriginalId())
            && (invoiceAttachObj == null || invoiceAttachObj.isEmpty())) {
            invoiceAttachObj = attachQueryService.queryFpzsAttach(param.getOriginalId(), param.getOriginalType(),
                param.getResource(), false);
            useOriginal = true;
        }
        if (invoiceAttachObj != null) {
            InvoiceLog.insertExpenseLog(ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common", new Object[] {}),
                param.getExpenseId(), param.getExpenseNum(), invoiceAttachObj.toJSONString());
        }
        // Optionally clears all links first; otherwise only links with matching attachment ids are
        // replaced.
        if (param.isDeleteAttachRelation()) {
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", "=", expenseId);
            DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        }
        // With no cache, attachments from the request are created and used.
        if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
            List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
            invoiceAttachObj = dealAttachParam(attachDTOList);
            if (invoiceAttachObj == null || invoiceAttachObj.isEmpty()) {
                return;
            }
        }
        // 先删除原有附件关联数据，使用附件id比较
        LOGGER.info("开始删除报销单和附件的关联关系...,报销单id" + expenseId);
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<String> attachIdList = new ArrayList<>(8);
        // Bill-level links use type 1, invoice-level links type 2 with the serial.
        for (int i = 0; i < invoiceAttachObj.size(); i++) {
            JSONObject attach = invoiceAttachObj.getJSONObject(i);
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo");
            String attachId = attach.getString("attachId");
            attachIdList.add(attachId);
            item.set("relation_type", 1);
            if (!StringUtils.isEmpty(serialNo)) {
                // 发票附件关系
                item.set("relation_type", 2);
            }
            // 附件关联ID
            item.set("attach_id", attachId);
            // 单据关联关系
            item.set("expense_id", expenseId);
            // 发票关联关系
            item.set("relation_id", serialNo);
            dynamicObjects.add(item);
        }

        // 先删除原有关联数据
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        // Only existing links for the same attachment ids are deleted before saving.
        QFilter idFilter = new QFilter("attach_id", "in", attachIdList);
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {billFilter, idFilter});
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
        LOGGER.info("保存成功开始删除附件数据缓存：" + CACHE_INVOICE_ATTACH + expenseId);
        // Clears the cache of this bill and, if used, the original bill.
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        if (useOriginal) {
            attachQueryService.cacheFpzsAttach(param.getOriginalId(), param.getOriginalType(), param.getResource(),
                null);

        }
    }

    private void updateAttachmentRelationCover(ExpenseDTO param) {
        // Needs a bill id; otherwise nothing is done.
        if (param == null || StringUtils.isBlank(param.getExpenseId())) {
            return;
        }
        String expenseId = param.getExpenseId();
        LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        // All links are removed even when the request has no attachments.
        DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());

        List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            return;
        }
        // Creates missing attachment records and returns entries with ids.
        JSONArray invoiceAttachObj = dealAttachParam(attachDTOList);
        if (CollectionUtils.isEmpty(invoiceAttachObj)) {
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(8);

        for (int i = 0; i < invoiceAttachObj.size(); i++) {
            JSONObject attach = invoiceAttachObj.getJSONObject(i);
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo");
            String attachId = attach.getString("attachId");
            item.set("relation_type", 1);
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);
            }
            item.set("attach_id", attachId);
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);
            dynamicObjects.add(item);
        }
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    /**
     * 保存dto对象中的发票附件
     * 
     * @param attachDTOList
     * @return
     */
    private JSONArray dealAttachParam(List<ExpenseAttachDTO> attachDTOList) {
        JSONArray invoiceAttachObj = new JSONArray();
        if (!CollectionUtils.isEmpty(attachDTOList)) {
            // Collects distinct attachment numbers to query once.
            Set<String> attachNoList = new HashSet<>(8);
            for (ExpenseAttachDTO attDto : attachDTOList) {
                attachNoList.add(attDto.getAttachNo());
            }

            if (!attachNoList.isEmpty()) {
                // 先做批量查询
                DynamicObjectCollection collect =
                    QueryServiceHelper.query("rim_attach", "id, attach_no", new QFilter("attach_no", "in", attachNoList).toArray());
                Set<String> existsAttachNos = new HashSet<>(collect.size());
                for (DynamicObject obj : collect) {
                    existsAttachNos.add(obj.getString("attach_no"));
                }
                List<DynamicObject> newAttachList = new ArrayList<>(attachNoList.size());
                for (ExpenseAttachDTO attachDTO : attachDTOList) {
                    String attachNo = attachDTO.getAttachNo();
                    DynamicObject needSaveAttach = null;
                    // set.add 返回true代表附件编码尚不存在，防止附件编码重复
                    if (StringUtils.isNotEmpty(attachNo) && existsAttachNos.add(attachNo)) {
                        needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                    }
                    if (needSaveAttach != null) {
                        needSaveAttach.set("attach_no", attachNo);
                        needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                        needSaveAttach.set("attach_name", attachDTO.getAttachName());
                        needSaveAttach.set("attach_type",
                            FileUtils.getFileTypeByExtension(attachDTO.getAttachType()));
                        needSaveAttach.set("remark", attachDTO.getAttachRemark());
                        needSaveAttach.set("snapshot_url", attachDTO.getSnapshotUrl());
                        needSaveAttach.set("original_name", attachDTO.getOriginalFileName());
                        String fileExtension = attachDTO.getFileExtension();
                        if (StringUtils.isEmpty(fileExtension)) {
                            fileExtension = FileUtils.getExtensionByFileType(attachDTO.getAttachType());
                        }
                        needSaveAttach.set("file_extension", fileExtension);
                        // Categories at or below 0 use the "other" category.
                        Long category = BigDecimalUtil.transDecimal(attachDTO.getAttachCategory()).longValue();
                        if (category <= 0) {
                            category = AttachConstant.ATTACH_OTHER_CATEGORY_ID;
                        }
                        needSaveAttach.set("attach_category", category);
                        needSaveAttach.set("create_time", new Date());
                        needSaveAttach.set("update_time", new Date());
                        newAttachList.add(needSaveAttach);
                    }
                }
                if (!newAttachList.isEmpty()) {
                    // 支持批量保存
                    SaveServiceHelper.save(newAttachList.toArray(new DynamicObject[0]));
                }
            }
            // 重新组装附件关联关系
            for (ExpenseAttachDTO dto : attachDTOList) {
                if (StringUtils.isEmpty(dto.getAttachId()) && StringUtils.isEmpty(dto.getAttachNo())) {
                    continue;
                }
                // 这边通过编码共用附件，所以去查询出来的是实体id，保存的时候需要回写
                QFilter filter = new QFilter("attach_no", "=", dto.getAttachNo());
                DynamicObject dy = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[] {filter});
                if (dy == null) {
                    continue;
                }
                // The stored id is written back to the DTO.
                dto.setAttachId(String.valueOf(dy.get("id")));
                JSONObject dataJson = new JSONObject();
                dataJson.put("attachId", dto.getAttachId());
                dataJson.put("attachUrl", dto.getAttachUrl());
                dataJson.put("attachType", dto.getAttachType());
                dataJson.put("attachNo", dto.getAttachNo());
                dataJson.put("attachName", dto.getAttachName());
                dataJson.put("remark", dto.getAttachRemark());
                dataJson.put("serialNo", dto.getSerialNo());
                invoiceAttachObj.add(dataJson);
            }
        }
        return invoiceAttachObj;
    }

    private void updateAttachmentRelation(ExpenseDTO param) {

        // Without an attachment list, nothing changes.
        if (param.getAttachDTOList() == null) {
            LOGGER.info("附件信息为空");
            return;
        }

        String expenseId = param.getExpenseId();
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray attachRelationArray =
            attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), true);

        if (attachRelationArray != null) {
            InvoiceLog.insertExpenseLog(ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common", new Object[] {}),
                param.getExpenseId(), param.getExpenseNum(), attachRelationArray.toJSONString());
        }

        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        // All links are deleted, then cached links named in the request are restored; new
        // attachments are not added here.
        DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        Set<String> attachNoList = param.getAttachDTOList().stream()
            .map(ExpenseAttachDTO::getAttachNo).collect(Collectors.toSet());
        List<DynamicObject> attachRelationList = new ArrayList<>(8);
        if (attachRelationArray == null) {
            attachRelationArray = new JSONArray();
        }
        for (int i = 0; i < attachRelationArray.size(); i++) {
            JSONObject attach = attachRelationArray.getJSONObject(i);
            // Prefers attachNo_1 and falls back to attachNo.
            String attachNo = attach.getString("attachNo_1");
            if (StringUtils.isBlank(attachNo)) {
                attachNo = attach.getString("attachNo");
            }
            String attachId = attach.getString("attachId");
            if (attachNoList.contains(attachNo)) {
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                String serialNo = attach.getString("serialNo");
                item.set("relation_type", 1);
                if (!StringUtils.isEmpty(serialNo)) {
                    // 发票附件关系
                    item.set("relation_type", 2);
                }
                // 附件关联ID
                item.set("attach_id", attachId);
                // 单据关联关系
                item.set("expense_id", expenseId);
                // 发票关联关系
                item.set("relation_id", serialNo);
                attachRelationList.add(item);
            }
        }
        if (!CollectionUtils.isEmpty(attachRelationList)) {
            SaveServiceHelper.save(attachRelationList.toArray(new DynamicObject[attachRelationList.size()]));
        }
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
    }

    /**
     * 保存单据封面关联关系
     * 
     * @param billExpense
     * @return
     */
    private JSONObject saveCoverRelation(ExpenseDTO billExpense) {

        String expenseId = billExpense.getExpenseId();
        // A blank bill id throws a parameter error.
        if (StringUtils.isBlank(expenseId)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        // Covers are replaced only when the request sends any.
        if (!CollectionUtils.isEmpty(coverDTOList)) {
            // 已存在封面时先删除封面及关联关系再重新保存
            QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
            DynamicObjectCollection coverRelationObjs =
                QueryServiceHelper.query("rim_cover_relation", "cover_id", coverFilter.toArray());
            if (CollectionUtils.isEmpty(coverRelationObjs)) {
                newCoverAndRelation(billExpense);
            } else {
                List<Long> coverIds = new ArrayList<>();
                for (DynamicObject dynamicObject : coverRelationObjs) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    coverIds.add(dynamicObject.getLong("cover_id"));
                }
                // Old covers and their links are deleted before new ones are saved.
                if (!CollectionUtils.isEmpty(coverIds)) {
                    // 删除封面本身
                    deleteCover(coverIds);
                }
                // 根据报销单id删除封面关联关系；
                deleteCoverRelation(billExpense.getExpenseId());
                newCoverAndRelation(billExpense);
            }
        }
        // Always returns success.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 保存对应的附件
     * 
     * @param billExpense
     * @return
     */
    private JSONArray newAttach(ExpenseDTO billExpense) {
        JSONArray attachCacheArray = new JSONArray();
        List<ExpenseAttachDTO> attachDTOList = billExpense.getAttachDTOList();
        // Creates attachments only for DTOs without an attachment number.
        if (CollectionUtils.isEmpty(attachDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return attachCacheArray;
        }
        DynamicObject[] needSaveAttachs = new DynamicObject[attachDTOList.size()];
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        int i = 0;
        for (ExpenseAttachDTO attachDTO : attachDTOList) {
            if (StringUtils.isEmpty(attachDTO.getAttachNo())) {
                DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                // Generates a number and stores a SHA-256 hash of the file.
                String attachNo = UUID.randomUUID();
                needSaveAttach.set("attach_no", attachNo);
                needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                needSaveAttach.set("attach_name", attachDTO.getAttachName());
                needSaveAttach.set("attach_type", attachDTO.getAttachType());
                needSaveAttach.set("remark", attachDTO.getAttachRemark());
                FileService service = FileServiceFactory.getAttachmentFileService();
                InputStream fileInputStream = service.getInputStream(attachDTO.getAttachUrl());
                String attachHash = FileUtils.getSHA256(fileInputStream);
                needSaveAttach.set("attach_hash_value", attachHash);
                needSaveAttach.set("user", userId);
                needSaveAttach.set("create_time", new Date());
                needSaveAttach.set("update_time", new Date());
                needSaveAttachs[i++] = needSaveAttach;
            }
        }
        if (ArrayUtils.isEmpty(needSaveAttachs)) {
            LOGGER.info("附件数据为空，无法保存");
            return attachCacheArray;
        }
        DynamicObject[] attachSaveResult = (DynamicObject[])SaveServiceHelper.save(needSaveAttachs);
        for (DynamicObject att : attachSaveResult) {
            JSONObject dataJson = new JSONObject();
            dataJson.put("attachId", att.get("id"));
            dataJson.put("attachUrl", att.get("attach_url"));
            dataJson.put("attachType", att.get("attach_type"));
            dataJson.put("attachNo", att.get("attach_no"));
            dataJson.put("attachName", att.get("attach_name"));
            dataJson.put("remark", att.get("remark"));
            dataJson.put("attachSize", att.get("size"));
            dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            attachCacheArray.add(dataJson);
        }
        // Returns the saved attachments as JSON.
        return attachCacheArray;
    }

    /**
     * 保存封面及封面关联关系
     * 
     * @param billExpense
     */
    private void newCoverAndRelation(ExpenseDTO billExpense) {
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        if (CollectionUtils.isEmpty(coverDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return;
        }
        String expenseId = billExpense.getExpenseId();
        int i = 0;
        List<DynamicObject> needSaveCovers = new ArrayList<>(coverDTOList.size());
        DynamicObject[] needSaveCoverRelations = new DynamicObject[coverDTOList.size()];
        // 保存对应封面的数据并返回－－本地文件上传
        for (ExpenseCoverDTO coverDTO : coverDTOList) {
            String localUrl = coverDTO.getLocalUrl();
            String savePath = null;
            String snapshotUrl = null;
            String coverNo = coverDTO.getCoverNo();
            // Covers without a number are skipped.
            if (StringUtils.isBlank(coverNo)) {
                LOGGER.info("封面编码为空,不保存:{}", expenseId + '-', billExpense.getExpenseNum());
                continue;
            }
            if (StringUtils.isEmpty(localUrl)) {
                // 需要上传base64文件
                if (StringUtils.isEmpty(coverDTO.getBase64())) {
                    LOGGER.info("封面文件为空:" + coverNo);
                } else {
                    // File type 1 is stored as PDF with a snapshot from base64; others as JPG
                    // whose snapshot is itself.
                    if (1 == coverDTO.getFileType()) {
                        String storePath =
                            FileUploadUtils.getInvoiceDir("cover") + UUID.randomUUID() + "/" + coverNo + ".pdf";
                        savePath = getUploadCoverPath(storePath, coverNo + ".pdf", coverDTO.getBase64());
                        // 生成快照
                        snapshotUrl = getCoverSnapshotUrlByBase64(coverDTO.getBase64(),
                            storePath.replace(".pdf", "snap.jpg"));
                    } else {
                        // 图片封面快照即为原图
                        String storePath =
                            FileUploadUtils.getInvoiceDir("cover") + UUID.randomUUID() + "/" + coverNo + ".jpg";
                        savePath = getUploadCoverPath(storePath, coverNo + ".jpg", coverDTO.getBase64());
                        snapshotUrl = savePath;
                    }
                }
            } else if (!coverDTO.isInternal()) {
                // 下载过程
                snapshotUrl = coverDTO.getSnapshotUrl();
                if (StringUtils.isNotBlank(snapshotUrl)) {
                    snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, coverNo + "_snap");
                }
                localUrl = FileUtils.downLoadAndUpload(localUrl, coverNo + "_loc");
            }
            DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            needSaveCover.set("cover_no", coverNo);
            // Missing file type defaults to "1".
            if (!ObjectUtils.isEmpty(coverDTO.getFileType())) {
                needSaveCover.set("cover_type", coverDTO.getFileType());
            } else {
                needSaveCover.set("cover_type", "1");
            }
            // 优先使用localUrl，否则使用上传后的地址
            needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : savePath);
            needSaveCover.set("create_time", new Date());
            needSaveCover.set("update_time", new Date());
            // 对应封面的快照地址
            needSaveCover.set("snapshot_url", snapshotUrl);
            needSaveCover.set("resource", billExpense.getResource());
            needSaveCovers.add(needSaveCover);
        }
        if (ObjectUtils.isEmpty(needSaveCovers)) {
            LOGGER.info("封面数据为空，无法保存");
            return;
        }
        // 对应批量保存封面
        Object[] coverSaveResult = SaveServiceHelper.save(needSaveCovers.toArray(new DynamicObject[0]));
        if (ArrayUtils.isEmpty(coverSaveResult)) {
            return;
        }
        // 对应批量保存发票封面关联关系
        int j = 0;
        // Only non-empty save results get a relation, and only the filled slots are saved.
        for (Object obj : coverSaveResult) {
            if (!ObjectUtils.isEmpty(obj)) {
                DynamicObject needSaveCoverRelation =
                    BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
                needSaveCoverRelation.set("cover_id", ((DynamicObject)obj).getPkValue());
                needSaveCoverRelation.set("expense_id", expenseId);
                // 赋封面来源值
                needSaveCoverRelation.set("resource", billExpense.getResource());
                needSaveCoverRelation.set("create_time", new Date());
                needSaveCoverRelations[j++] = needSaveCoverRelation;
            }
        }
        // Saves only the filled relation slots.
        SaveServiceHelper.save(Arrays.copyOf(needSaveCoverRelations, j));
    }

    private String getUploadCoverPath(String storePath, String fileName, String base64) {
        // Uploads base64 content and returns its path.
        String savePath = FileUploadUtils.uploadBase64(storePath, fileName, base64, false);
        return savePath;
    }

    private String getCoverSnapshotUrl(String coverUrl) {
        InputStream fileInputStream = null;
        String snapshotUrl = "";
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(coverUrl);
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // Renders the PDF to a JPG snapshot at scale 1.5, returning "" on failure.
            snapshotUrl = FileConvertUtils.pdf2image(streamByte, "jpg", 1.5f);
        } catch (Exception e) {
            LOGGER.error("pdf封面生成快照信息错误", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.error("关闭附件流失败", e);
                }
            }
        }
        return snapshotUrl;
    }

    private String getCoverSnapshotUrlByBase64(String base64, String fileName) {
        String snapshotUrl = "";
        try {
            FileConvertService service = new FileConvertService();
            byte[] byteArray = Base64.getDecoder().decode(base64);
            // Converts decoded base64 PDF to a snapshot, returning "" on failure.
            return service.pdf2imageByte(byteArray, fileName);
        } catch (Exception e) {
            LOGGER.error("pdf封面生成快照信息错误", e);
        }

        return snapshotUrl;
    }

    /**
     * 删除发票对应封面信息
     * 
     * @param coverIds
     * @return
     */
    private JSONObject deleteCover(List<Long> coverIds) {
        QFilter coverFilter = new QFilter("id", "in", coverIds);
        // Returns an error object when nothing was deleted.
        int deleteSize = DeleteServiceHelper.delete("rim_cover", coverFilter.toArray());
        if (deleteSize <= 0) {
            return ResultContant.createJSONObject("1300",
                ResManager.loadKDString("删除附件失败", "ExpenseService_0", "imc-rim-common", new Object[] {}));
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 删除发票对应封面关联关系
     * 
     * @param expenseId
     * @return
     */
    private JSONObject deleteCoverRelation(String expenseId) {
        QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
        // Returns an error object when no link was deleted.
        int billDeleteSize = DeleteServiceHelper.delete("rim_cover_relation", coverFilter.toArray());
        if (billDeleteSize <= 0) {
            return ResultContant.createJSONObject("1300", ResManager.loadKDString("删除报销单和封面关联关系失败",
                "ExpenseService_1", "imc-rim-common", new Object[] {}));
        }
        return ResultContant.createSuccessJSONObject();
    }

    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
        // Queries bill rows with the given fields.
        return QueryServiceHelper.query("rim_expense", mainFields, new QFilter[] {qFilter});
    }

    public boolean isExitst(QFilter qFilter) {
        // Checks whether any relation row matches.
        return QueryServiceHelper.exists("rim_expense_relation", new QFilter[] {qFilter});
    }

    private void deleteInvoiceReimEntry(List<String> deletedSerials, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(deletedSerials)) {
            return;
        }
        // Runs only when the setting is "1".
        if (!dealReimEntry()) {
            return;
        }

        String selectClumn = "id,reim_expense_id,vouch_vouchid";
        QFilter invoiceFilter = new QFilter("serial_no", "in", deletedSerials);
        QFilter reimFilter = getExpenseRelationQFilter(param, "reimvouchrelation.reim_expense_id",
            "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_resource");
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
            new QFilter[] {invoiceFilter, reimFilter});
        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            // Removes this bill's entries without voucher ids; entries with vouchers stay.
            relationEntry.removeIf(
                v -> StringUtils.isBlank(v.getString("vouch_vouchid"))
                    && StringUtils.equals(param.getExpenseId(), v.getString("reim_expense_id")));
        }
        SaveServiceHelper.save(invoiceArr);
    }

    public static boolean dealReimEntry() {
        // Reads vouch_reim_invoice from rim_relation.
        String config = RimConfigUtils.getConfig("rim_relation", "vouch_reim_invoice");
        return StringUtils.equals(config, "1");
    }

    private void saveInvoiceReimEntry(Set<String> savedSerialNo, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(savedSerialNo)) {
            return;
        }
        if (!dealReimEntry()) {
            return;
        }
        List<String> listClumn = Lists.newArrayList("id", "reimvouchrelation.reim_resource",
            "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_expense_id",
            "reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time",
            "reimvouchrelation.reim_status", "reimvouchrelation.reim_expense_type",
            "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no",
            "reimvouchrelation.vouch_resource", "reimvouchrelation.vouch_account_date",
            "reimvouchrelation.vouch_account_time");
        String selectClumn = listClumn.stream().collect(Collectors.joining(","));
        QFilter invoiceFilter = new QFilter("serial_no", "in", savedSerialNo);
        DynamicObject[] invoiceArr =
            BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter});
        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            boolean isCurrentExpenseId = false;
            // Updates the status of this bill's entry, or adds a new one.
            for (DynamicObject relation : relationEntry) {
                if (isCurrentExpenseId(param, relation)) {
                    relation.set("reim_status", param.getStatus());
                    isCurrentExpenseId = true;
                    break;
                }
            }
            if (!isCurrentExpenseId) {
                DynamicObject newRelation = getRelation(relationEntry, param);
                relationEntry.add(newRelation);
            }

        }

        SaveServiceHelper.save(invoiceArr);
    }

    private DynamicObject getRelation(DynamicObjectCollection relation, ExpenseDTO param) {
        DynamicObject newRelation = new DynamicObject(relation.getDynamicObjectType());
        // Blank values become " ".
        newRelation.set("reim_expense_id", StringUtils.defaultIfBlank(param.getExpenseId(), " "));
        newRelation.set("reim_resource", StringUtils.defaultIfBlank(param.getResource(), " "));
        newRelation.set("reim_entityid", StringUtils.defaultIfBlank(param.getEntityId(), " "));
        newRelation.set("reim_expense_num", StringUtils.defaultIfBlank(param.getExpenseNum(), " "));
        newRelation.set("reim_create_time", new Date());
        newRelation.set("reim_status", StringUtils.defaultIfBlank(param.getStatus(), " "));
        newRelation.set("reim_expense_type", StringUtils.defaultIfBlank(param.getExpenseType(), " "));
        newRelation.set("vouch_vouchid", " ");
        newRelation.set("vouch_vouch_no", " ");
        newRelation.set("vouch_resource", " ");
        newRelation.set("vouch_account_date", null);
        newRelation.set("vouch_account_time", null);
        return newRelation;
    }

    public QFilter getExpenseRelationQFilter(ExpenseDTO param, String expense_idKey, String entityidKey,
        String resourceKey) {
        QFilter idfilter = new QFilter(expense_idKey, "=", param.getExpenseId());
        // Entity id and resource give expense_id AND (entityid OR resource). Example: id X, entity
        // E, resource "api".
        if (StringUtils.isNotEmpty(param.getEntityId()) && param.getResource() != null) {
            idfilter = idfilter.and(new QFilter(entityidKey, "=", param.getEntityId())
                .or(new QFilter(resourceKey, "=", param.getResource())));
        } else if (StringUtils.isNotEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter(entityidKey, "=", param.getEntityId()));
            if (param.getResource() != null) {
                idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));
            }
        } else {
            // Without entity id, a null resource becomes " ".
            if (param.getResource() == null) {
                param.setResource(" ");
            }
            idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));

        }
        return idfilter;
    }

    private boolean isCurrentExpenseId(ExpenseDTO param, DynamicObject relation) {
        String expenseId = relation.getString("reim_expense_id");
        String entityId = relation.getString("reim_entityid");
        String resource = relation.getString("reim_resource");
        // Matches by id, then entity and resource, treating blank resources as equal.
        if (StringUtils.equals(param.getExpenseId(), expenseId)) {
            if (StringUtils.isNotEmpty(param.getEntityId())) {
                if (param.getResource() != null) {
                    return StringUtils.equals(param.getEntityId(), entityId) && ((StringUtils.isBlank(param.getResource())
                        && StringUtils.isBlank(resource)) || StringUtils.equals(param.getResource(), resource));
                } else {
                    return StringUtils.equals(param.getEntityId(), entityId);
                }
            } else {
                if (param.getResource() == null) {
                    param.setResource(" ");
                }
                return StringUtils.equals(param.getResource(), resource);
            }
        }
        return false;
    }

    public static List<Object> getBillIds(List<String> serialNos) {

        List<Object> billIds = Lists.newArrayList();
        // Null or empty input returns an empty list.
        if (serialNos == null || serialNos.size() == 0) {
            return billIds;
        }
        List<String> nos = serialNos.stream().filter(i -> !i.isEmpty()).collect(Collectors.toList());

        DynamicObjectCollection idCollect = QueryServiceHelper.query("rim_expense_relation", "expense_id",
            new QFilter[] {new QFilter("serial_no", "in", nos)});
        // Returns distinct bill ids.
        billIds = idCollect.stream().map(o -> o.get("expense_id")).distinct().collect(Collectors.toList());
        return billIds;
    }

    /**
     * 查询关联单据（都查询当前租户）
     * 
     * @param param
     */
    private void loadBillLinkByMainTenant(ExpenseDTO param) {
        // Keeps an existing list.
        if (param.getBotpBillList() != null && param.getBotpBillList().size() > 0) {
            return;
        }
        List<Map<String, String>> botpBillList = loadBillLinkByMainTenant(param.getEntityId(), param.getExpenseId());
        param.setBotpBillList(botpBillList);
    }

    public List<Map<String, String>> loadBillLinkByMainTenant(String entityId, List<Long> idList) {
        // Looks upstream first, then downstream.
        List<Map<String, String>> botpBillList = loadBillLinkUpNodes(entityId, idList);
        if (botpBillList == null || botpBillList.isEmpty()) {
            botpBillList = loadBillLinkDownNodes(entityId, idList);
        }
        return botpBillList;
    }

    public List<Map<String, String>> loadBillLinkByMainTenant(String entityId, String billId) {
        // Non-positive ids return an empty list.
        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        if (id > 0) {
            List<Long> idList = new ArrayList<>(1);
            idList.add(id);
            return loadBillLinkByMainTenant(entityId, idList);
        }
        return new ArrayList<>(0);
    }

    public List<Map<String, String>> loadBillLinkBySubTenant(String entityId, List<Long> idList) {
        // Looks downstream first, then upstream.
        List<Map<String, String>> botpBillList = loadBillLinkDownNodes(entityId, idList);
        if (botpBillList == null || botpBillList.isEmpty()) {
            botpBillList = loadBillLinkUpNodes(entityId, idList);
        }
        return botpBillList;
    }

    public List<Map<String, String>> loadBillLinkBySubTenant(String entityId, String billId) {
        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        if (id > 0) {
            List<Long> idList = new ArrayList<>(1);
            idList.add(id);
            return loadBillLinkBySubTenant(entityId, idList);
        }
        return new ArrayList<>(0);
    }

    /**
     * 下查关联单据
     * 
     * @param entityId
     * @param billList
     */
    public List<Map<String, String>> loadBillLinkDownNodes(String entityId, List<Long> billList) {
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        long deadline = System.currentTimeMillis();
        // Needs an entity id, ids and existing metadata.
        if (!StringUtils.isEmpty(entityId) && billList != null && !billList.isEmpty()
            && MetadataUtil.exists(entityId)) {
            try {
                Long[] ids = new Long[0];
                // Uses reflection; failures are logged and return collected results.
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method method = helperClass.getMethod("loadBillLinkDownNodes", new Class[] {String.class, String.class,
                    String.class, ids.getClass(), boolean.class});
                RequestContext context = RequestContext.get();
                Object obj = method.invoke(null, context.getTenantId(), context.getAccountId(), entityId,
                    billList.toArray(new Long[0]), true);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    for (Map.Entry<String, Object> relationentry : result.entrySet()) {
                        JSONObject bb = result.getJSONObject(relationentry.getKey());

                        if (bb != null) {
                            // Keeps "tnodes" entries of the same entity.
                            JSONObject tNodes = bb.getJSONObject("tnodes");
                            if (tNodes != null) {
                                for (Map.Entry<String, Object> entry : tNodes.entrySet()) {
                                    JSONObject rowIdObject = tNodes.getJSONObject(entry.getKey());
                                    if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                        JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                        if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                            Map<String, String> resultMap = new HashMap<>(2);
                                            resultMap.put("billId", rowId.getString("billId"));
                                            resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                            botpBillList.add(resultMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.info("下查关联单据失败1:" + e);
            } catch (Throwable e) {
                LOGGER.info("下查关联单据失败2:" + e);
            }
        }
        return botpBillList;

    }

    private List<Map<String, String>> loadBillLinkUpNodes(String entityId, List<Long> billIds) {
        long deadline = System.currentTimeMillis();
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        if (!StringUtils.isEmpty(entityId) && billIds != null && !billIds.isEmpty()
            && MetadataUtil.exists(entityId)) {
            try {
                Long[] ids = new Long[0];
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method method = helperClass.getMethod("loadBillLinkUpNodes", new Class[] {String.class, String.class,
                    String.class, ids.getClass(), boolean.class});
                Object obj = method.invoke(null, RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId(), entityId, billIds.toArray(new Long[0]), true);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    for (Map.Entry<String, Object> relationEntry : result.entrySet()) {
                        JSONObject bb = result.getJSONObject(relationEntry.getKey());
                        if (bb != null) {
                            // Keeps "snodes" entries of the same entity.
                            JSONObject tNodes = bb.getJSONObject("snodes");
                            if (tNodes != null) {
                                for (Map.Entry<String, Object> entry : tNodes.entrySet()) {
                                    JSONObject rowIdObject = tNodes.getJSONObject(entry.getKey());
                                    if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                        JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                        if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                            Map<String, String> resultMap = new HashMap<>(2);
                                            resultMap.put("billId", rowId.getString("billId"));
                                            resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                            botpBillList.add(resultMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.info("上查关联单据失败1:" + e);
            } catch (Throwable e) {
                LOGGER.info("上查关联单据失败2:" + e);
            }
        }
        return botpBillList;
    }

    private Map<String, String> queryCtsyTenant(Long orgId) {
        Map<String, String> resultMap = new HashMap<>(2);
        if (orgId != null && orgId > 0) {
            try {
                // Returns tenant and account ids only when both exist.
                Class<?> helperClass = Class.forName("kd.bos.servicehelper.basedata.CtsyBaseServiceHelper");
                Method method = helperClass.getMethod("getCtsyTenant", new Class[] {Long.class});
                Object obj = method.invoke(null, orgId);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    String tenantId = result.getString("tenantId");
                    String accountId = result.getString("accountId");
                    if (StringUtils.isNotEmpty(tenantId) && StringUtils.isNotEmpty(accountId)) {
                        resultMap.put("tenantId", tenantId);
                        resultMap.put("accountId", accountId);
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.info("上游关联单据租户信息失败1:" + e);
            } catch (Exception e) {
                LOGGER.info("上游关联单据租户信息失败2:" + e);
            }

        }
        return resultMap;
    }

}
