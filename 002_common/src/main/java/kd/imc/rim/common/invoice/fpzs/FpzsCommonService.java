/*
 * Turns a caller's parameter map into an ExpenseDTO by serializing it to JSON, re-parsing it with
 * fastjson and copying fields onto the DTO, its invoice rows, voucher rows and at most one cover.
 * getApiExpenseDTO checks the required fields and copies billType into entityId, then hands off to
 * getNewExpenseDTO. For invoices, one query against rim_invoice by serial number finds whether
 * each stored invoice type can be transport-deducted. That result and an org-level system
 * parameter decide whether the deduction purpose is derived from the deduction flag. Each
 * conversion ends by writing the incoming JSON to the expense log in its own new transaction, with
 * any cover base64 replaced by a short summary.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * 接收对方传来的json组装为数据对象
 *
 */
public class FpzsCommonService {

    private static final Log logger = LogFactory.getLog(FpzsCommonService.class);

    /**
     * 校验业务系统单据参数并组装数据对象
     */
    public static ExpenseDTO getApiExpenseDTO(Map<String, Object> param) {
        // Serializing and then re-parsing turns the map into a JSONObject, so the typed getters
        // (getLong, getBoolean, getDate) can coerce the raw values.
        String json = SerializationUtils.toJsonString(param);
        logger.info("getApiExpenseDTO-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // entityId is overwritten with billType before any check, so on this path an entityId sent
        // by the caller is discarded. getNewExpenseDTO later reads it as the DTO's entity id.
        jsonObj.put("entityId", jsonObj.getString("billType"));
        // 校验必填字段
        if (StringUtils.isBlank(jsonObj.getString("billId"))) {
            // Checks run in the order billId, billNo, bussinSysCode, billType. The first blank one
            // (null, empty or whitespace only) throws a PARAM_ERROR MsgException, so each call
            // reports at most one missing field.
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("来源系统单据唯一ID不能为空。", "FpzsCommonService_0", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("来源系统单据编号不能为空。", "FpzsCommonService_1", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("bussinSysCode"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("来源系统不能为空。", "FpzsCommonService_2", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billType"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据控制规则编码不能为空。", "FpzsCommonService_3", "imc-rim-common", new Object[0]));
        }
        // jsonObj is itself a Map, so getNewExpenseDTO serializes it again and checks billId a
        // second time.
        return getNewExpenseDTO(jsonObj);
    }

    /**
     * 接收单据/报销单数据
     */
    public static ExpenseDTO getNewExpenseDTO(Map<String, Object> param) {
        // The json string is kept unchanged and is what gets logged when the request has no
        // coverData.
        String json = SerializationUtils.toJsonString(param);
        logger.info("getNewExpenseDTO-param:" + json);
        // json解析
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        // On this entry only billId is mandatory. billNo, billType and the other fields may be
        // null and are copied as they are.
        if (StringUtils.isBlank(billId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("来源系统单据唯一ID不能为空。", "FpzsCommonService_0", "imc-rim-common", new Object[0]));
        }
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String entityId = jsonObj.getString("entityId");
        String viewPage = jsonObj.getString("viewPage");
        // The source system is bussinSysCode when that is non-blank, otherwise the resource field.
        String resource = getResource(jsonObj);
        String status = jsonObj.getString("status");
        String billUser = jsonObj.getString("billUser");
        String batch = jsonObj.getString("batch");
        String updateInvoiceOrg = jsonObj.getString("updateInvoiceOrg");
        // isEmpty rather than isBlank, so a whitespace-only billUser is kept and not replaced by
        // the current user.
        if (StringUtils.isEmpty(billUser)) {
            // 获取当前用户ID
            billUser = RequestContext.get().getUserId();
        }
        // 获取传入的组织ID
        Long orgId = jsonObj.getLong("orgId");

        ExpenseDTO dto = new ExpenseDTO();
        // When isAllowRepeat is absent, the DTO keeps its own default instead of being set to
        // false.
        Boolean isAllowRepeat = jsonObj.getBoolean("isAllowRepeat");
        if (isAllowRepeat != null) {
            dto.setAllowRepeat(isAllowRepeat);
        }
        // 设置单据id
        dto.setExpenseId(billId);
        // 设置单据编号
        dto.setExpenseNum(billNo);
        // 设置单据类型
        dto.setExpenseType(billType);
        // 设置来源系统
        dto.setResource(resource);
        // 设置实体id
        dto.setEntityId(entityId);
        // 设置第三方视图地址
        dto.setViewPage(viewPage);
        // 设置单据制单状态
        dto.setStatus(status);

        // 设置制单人
        dto.setBillUser(billUser);
        // 设置组织OrgId
        dto.setOrgId(orgId);
        // 把原对接的单据唯一ID和单据类型传递到DTO
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        // When an originalId is given without an originalType, the type falls back to the entity
        // id.
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        // 获取批次
        dto.setBatch(batch);

        // Failures while reading botpBillList are only logged, so a malformed list never stops the
        // conversion.
        setBotpBillList(jsonObj, dto);

        // Only the exact string "1" turns on the invoice-org update. Any other value leaves the
        // DTO default.
        if (StringUtils.equals(updateInvoiceOrg, "1")) {
            // 更新发票组织
            dto.setUpdateInvoiceOrg(true);
        }
        // A null or negative orgId falls back to the request context's org. Zero is kept, and with
        // zero the deduction-purpose parameter below is never read.
        if (dto.getOrgId() == null || dto.getOrgId() < 0) {
            dto.setOrgId(RequestContext.get().getOrgId());
        }
        // 把原对接的单据唯一ID和单据类型传递到DTO
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        // 设置源头业务系统单据状态
        dto.setBussinSysBillStatus(jsonObj.getString("bussinSysBillStatus"));
        // 设置申请组织
        dto.setApplyOrgId(jsonObj.getLong("applyOrgId"));
        // 设置源头系统的组织编码
        dto.setBussinSysOrgCode(jsonObj.getString("bussinSysOrgCode"));
        dto.setBussinSysBillOrgCode(jsonObj.getString("bussinSysBillOrgCode"));
        // 设置金额和税额
        dto.setBillTotalAmount(jsonObj.getBigDecimal("billTotalAmount"));
        dto.setBillTotalTaxAmount(jsonObj.getBigDecimal("billTotalTaxAmount"));
        //币种、国家
        dto.setCurrencyId(jsonObj.getLong("currencyId"));
        dto.setCountry(jsonObj.getLong("countryId"));
        //付款相关内容
        dto.setPaymentTerms(jsonObj.getString("paymentTerms"));//付款条件
        dto.setPaymentMethod(jsonObj.getString("paymentMethod"));//付款方式
        dto.setDueDate(jsonObj.getDate("dueDate"));//到期日

        //用户Id
        dto.setBussinSysUserId(jsonObj.getString("bussinSysUserId"));
        //用户登录Id
        dto.setUserLoginId(jsonObj.getString("userLoginId"));

        //申请提交时间
        dto.setExpenseTime(jsonObj.getDate("createTime"));
        //申请修改时间
        dto.setUpdateTime(jsonObj.getDate("updateTime"));

        //单据是否全额支付
        dto.setFullPayFlag(jsonObj.getString("fullPayFlag"));
        dto.setCreatorName(jsonObj.getString("userName"));
        // 设置源单发票更新方式
        dto.setInvoiceUpdateType(jsonObj.getString("invoiceUpdateType"));
        // 设置中台附件更新方式
        dto.setAttachmentUpdateType(jsonObj.getString("attachmentUpdateType"));

        //设置发票明细集合
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        if (invoiceData != null) {
            boolean updateDeductionPurpose = false;
            if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                // Stays false when the org id is missing or not positive, which disables the
                // deduction-purpose override for every invoice row.
                updateDeductionPurpose = SysParamUtil.getSysParamByOrgId(dto.getOrgId(), "update_deduction_purpose");
                logger.info("组织id: {}, 单据是否可抵扣写入抵扣用途：{}", dto.getOrgId(), updateDeductionPurpose);
            }

            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());
            // 参数批量查询勾选时是否为可抵扣发票赋值
            // 获取所有要查询的Key值
            List<String> serialNoList = invoiceData.stream().map(t -> (JSONObject) t)
                .filter(t -> StringUtils.isNotBlank(t.getString("serialNo")))
                .map(t -> t.getString("serialNo"))
                .collect(Collectors.toList());
            // Maps serial_no to whether the stored invoice type allows transport deduction.
            // Records with invoice_type 0 or less are skipped and so are missing from the map. If
            // a serial number repeats, the last record read wins.
            Map<String, Boolean> SerialNoMap = new HashMap<>(invoiceData.size());
            if (!CollectionUtils.isEmpty(serialNoList)) {
                // One IN query covers all serial numbers, so the invoices are not looked up one by
                // one.
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_type,serial_no", new QFilter[]{filter});
                for (DynamicObject object : collection) {
                    if (StringUtils.isNotBlank(object.getString("serial_no")) && object.getLong("invoice_type") > 0) {
                        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.getLong("invoice_type"));
                        SerialNoMap.put(object.getString("serial_no"), InputInvoiceTypeEnum.canTransportDeduction(invoiceType));
                    }
                }
            }
            // 单据勾选的发票信息
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                // 可重复标识
                Boolean allowRepeat = invoice.getBoolean("isAllowRepeat");
                if (allowRepeat == null) {
                    allowRepeat = Boolean.FALSE;
                }
                invoiceDto.setAllowRepeat(allowRepeat);
                //实际冲抵金额(本次金额)
                BigDecimal billAmount = CommonUtils.getJsonValue(invoice, BigDecimal.class,"billAmount","amount");
                invoiceDto.setExpenseAmount(billAmount);
                invoiceDto.setSerialNo(invoice.getString("serialNo"));
                String deductionPurpose = invoice.getString("deductionPurpose"); // 抵扣用途: 1-抵扣，2-不抵扣

                invoiceDto.setDeductionPurpose(deductionPurpose);
                String notDeductibleType = invoice.getString("notDeductibleType"); // 不抵扣类型，由第三方传入
                // When the caller marks the invoice not deductible ("2"), its notDeductibleType is
                // kept only if it is in NOT_DEDUCTIBLE_TYPE_LIST. A blank or unlisted value
                // becomes "5".
                if ("2".equals(deductionPurpose)) {
                    if (StringUtils.isNotBlank(notDeductibleType)
                            && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                        invoiceDto.setNotDeductibleType(notDeductibleType);
                    } else {
                        invoiceDto.setNotDeductibleType("5");
                    }
                }

                //是否抵扣 : 0-否, 1-是
                String deductionFlag = invoice.getString("deductionFlag");
                // Normalizes the flag: "true" or "1" become "1", "false" or "0" become "0". Any
                // other value, including "TRUE" because the match is case-sensitive, leaves the
                // flag unset.
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("0");
                }
                logger.info("单据是否可抵扣写入抵扣用途: 发票流水号: {}, 传入的抵扣标识deductionFlag：{}, 抵扣用途：{}", invoiceDto.getSerialNo(), invoice.getString("deductionFlag"), invoiceDto.getDeductionPurpose());
                Boolean canTransportDeduction = false;
                if (StringUtils.isNotBlank(invoice.getString("serialNo"))
                    && SerialNoMap.containsKey(invoice.getString("serialNo"))) {
                    canTransportDeduction = SerialNoMap.get(invoice.getString("serialNo"));
                }
                // 抵扣用途
                if (!canTransportDeduction && updateDeductionPurpose
                        && StringUtils.isBlank(invoiceDto.getDeductionPurpose())
                        && StringUtils.isNotBlank(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                    logger.info("单据是否可抵扣写入抵扣用途 参数生效, dto的抵扣标识：{}", invoiceDto.getDeductionFlag());
                    if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("1"); // 抵扣
                    } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("2");  // 不抵扣

                        if (StringUtils.isNotBlank(notDeductibleType)
                                && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                            invoiceDto.setNotDeductibleType(notDeductibleType);
                        } else {
                            invoiceDto.setNotDeductibleType("5");
                        }
                    }
                }
                //本次抵扣额
                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
                //实际有效税额
                invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
                //输出金额
                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                invoiceDto.setRemark(invoice.getString("remark"));
                invoiceDto.setEntryId(invoice.getString("entryId"));
                invoiceDto.setOriginalState(invoice.getString("originalState"));
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
                invoiceDto.setInvoiceResource(invoice.getString("invoiceResource")); // 发票来源
                invoiceDto.setInvFolderNo(invoice.getString("invFolderNo")); // 发票夹号
                invoiceDto.setInitialInvAmount(invoice.getBigDecimal("initialInvAmount")); // 初始可用金额
                invoiceDto.setFinalInvAmount(invoice.getBigDecimal("finalInvAmount")); // 最终可用金额
                invoiceDto.setBillTaxAmount(invoice.getBigDecimal("billTaxAmount")); // 当前单据所填税额
                String availabilityRemainAmount = invoice.getString("availabilityRemainAmount");
                // "Y" or "N" in any case map to "1" or "0". Any other value leaves the
                // remaining-amount marker unset.
                if ("Y".equalsIgnoreCase(availabilityRemainAmount)) {
                    invoiceDto.setAvailabilityRemainAmount("1"); //有剩余金额
                } else if ("N".equalsIgnoreCase(availabilityRemainAmount)) {
                    invoiceDto.setAvailabilityRemainAmount("0"); //无剩余金额
                }
                invoiceDto.setRolloutTaxAmount(invoice.getBigDecimal("rolloutTaxAmount")); // 转出税额
                invoiceDto.setRolloutReason(invoice.getString("rolloutReason")); // 转出原因
                invoiceDto.setAccountItemCode(invoice.getString("accountItemCode")); // 入账科目编码
                invoiceDto.setAccountItemDescript(invoice.getString("accountItemDescript")); // 科目描述
                subList.add(invoiceDto);

            }
            // The invoice list is only assigned when invoiceData is present in the request.
            dto.setInvoiceList(subList);
        }

        // 设置附件
        dto.setAttachList(jsonObj);

        //凭证有值并且源头系统的业务单据状态转为已入账，才同步凭证信息
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode().equals(dto.getBussinSysBillStatus())) {
            JSONArray voucherInfo = jsonObj.getJSONArray("voucherInfo");
            if (voucherInfo != null) {
                List<ExpenseVoucherDTO> subList = new ArrayList<>(voucherInfo.size());
                for (int i = 0; i < voucherInfo.size(); i++) {
                    ExpenseVoucherDTO voucherDTO = new ExpenseVoucherDTO();
                    JSONObject voucher = voucherInfo.getJSONObject(i);
                    // Every voucher carries the bill-level source system worked out above.
                    voucherDTO.setResource(resource);
                    voucherDTO.setAccountTime(voucher.getString("bookDate"));
                    voucherDTO.setBusinessDate(voucher.getString("businessDate"));// 业务时间
                    voucherDTO.setVouchId(voucher.getString("voucherId"));
                    voucherDTO.setVouchNo(voucher.getString("voucherNo"));
                    String accountPeriod = voucher.getString("accountPeriod");
                    if (StringUtils.isNotEmpty(accountPeriod)) {
                        // Dashes are stripped first. A year-month period then has six digits and
                        // passes the yyyyMM check, while a full date has eight digits and is
                        // parsed as yyyyMMdd. The result is reformatted with DateUtils.format's
                        // default pattern.
                        accountPeriod = accountPeriod.replaceAll("-", "");
                        Date accountDate;
                        if (DateUtils.matchyyyyMM(accountPeriod)) {
                            accountDate = DateUtils.stringToDate(accountPeriod, "yyyyMM");
                        } else {
                            accountDate = DateUtils.stringToDate(accountPeriod, "yyyyMMdd");
                        }
                        voucherDTO.setAccountDate(DateUtils.format(accountDate));
                    }
                    subList.add(voucherDTO);
                }
                dto.setVoucherList(subList);
            }
        }
        // 设置封面数据
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        if (coverData != null) {
            //只取一个封面数据
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            // The keys coveNo and coveType are read exactly as spelled, so a caller must send them
            // in that form.
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            //封面base64
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            //封面文件地址coverFileURL
            expenseCoverDTO.setLocalUrl(coverData.getString("coverFileURL"));
            //封面快照地址snapshotUrl
            expenseCoverDTO.setSnapshotUrl(coverData.getString("snapshotUrl"));
            //封面类型 pdf/value, 1为pdf, 其他为图片
            String type = coverData.getString("coveType");
            // "pdf" in any case or "1" gives file type 1. Anything else, including a missing type,
            // gives 2.
            if ((type != null && type.equalsIgnoreCase("pdf")) || "1".equals(type)) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            String internal = coverData.getString("internal");
            // "Y" in any case or "1" marks the cover internal. Any other value, or none, gives
            // false.
            boolean isInternal = "Y".equalsIgnoreCase(internal) || "1".equals(internal);
            expenseCoverDTO.setInternal(isInternal);//可选

            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);
            //用封面摘要替换封面数据后进行日志入库
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s,base64: %2$s",
                    "AbstractFpzsService_0", "imc-rim-common", new Object[0]), coverList.size(), StringUtils.length(expenseCoverDTO.getBase64())));
            // The log type is String.valueOf of rim_operate_method, so a missing key is logged as
            // the text "null".
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, jsonObj.toJSONString());
        } else {
            // Without a cover, the request is logged exactly as it was first serialized.
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, json);
        }

        return dto;
    }

    /**
     * 设置botp关联关系信息
     */
    public static void setBotpBillList(JSONObject jsonObj, ExpenseDTO dto) {
        // Any exception, for example an element that is not an object, is logged without its
        // details. The DTO keeps whatever botp list it already had, and the conversion continues.
        try {
            // 设置botp
            JSONArray botpBillArray = jsonObj.getJSONArray("botpBillList");
            if (botpBillArray != null) {
                List<Map<String, String>> botpBillList = new ArrayList<>(botpBillArray.size());
                for (int i = 0; i < botpBillArray.size(); i++) {
                    JSONObject rowIdObject = botpBillArray.getJSONObject(i);
                    // Each entry holds only billId and entityId. A missing key is stored as a null
                    // value.
                    Map<String, String> resultMap = new HashMap<>(2);
                    resultMap.put("billId", rowIdObject.getString("billId"));
                    resultMap.put("entityId", rowIdObject.getString("entityId"));
                    botpBillList.add(resultMap);
                }
                dto.setBotpBillList(botpBillList);
            }
        } catch (Exception e) {
            //出错时只记录日志
            logger.info("处理botp关联关系出错");
        }
    }

    /**
     * The insert runs in a new transaction, so it commits or rolls back apart from the caller's
     * transaction. Any Throwable is caught, the inner transaction is rolled back and nothing is
     * rethrown, so a failed log write never stops the conversion.
     */
    public static void saveExpenseLog(String logType, String billId, String billNo, String content) {
        TXHandle h = TX.requiresNew();
        try {
            InvoiceLog.insertExpenseLog(logType, billId, billNo, content);
        } catch (Throwable t) {
            h.markRollback();
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * 来源系统优先取bussinSysCode，为空时取resource
     */
    public static String getResource(JSONObject param) {
        if (param == null) {
            // A null parameter returns a single space rather than null.
            return " ";
        }
        String bussinSysCode = param.getString("bussinSysCode");
        if (StringUtils.isNotBlank(bussinSysCode)) {
            return bussinSysCode;
        } else {
            // Returns null when both bussinSysCode is blank and resource is absent.
            return param.getString("resource");
        }
    }

}
