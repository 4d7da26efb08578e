package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.multitenant.service.impl.FpzsRemoteService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * No instance fields are declared here, so the concrete helpers work only from their arguments,
 * the request context and database queries; the static members below are the only state they
 * share.
 */
public abstract class AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(AbstractFpzsService.class);

    /**
     * Passed together with the config key rpa_max_size_down_ele_file to
     * InvoiceDownloadConstant.getPageSizeFromConfig in downOutFile, which enforces the returned
     * number as the largest invoice list a single file-download request may carry.
     */
    public static final int BILL_OPERATE_MAX_SIZE = 1000;

    /**
     * Accepts an unsigned decimal: one or more digits, optionally followed by a dot and up to nine
     * further digits. For example "100", "100." and "0.123456789" match, while "-1", ".5",
     * "1,000", "1e3" and a tenth decimal place do not.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile("^\\d+(\\.\\d{0,9})?$");

    /**
     * Keys that validateParamValue strips from an edit request before the JSON is written to a
     * record by setParamValue; the set is filled once in the static block and only read
     * afterwards.
     */
    private static final Set<String> INVALID_KEYS = new HashSet<>();

    static {
        INVALID_KEYS.add("expenseStatus");
        INVALID_KEYS.add("taxOrg");
        INVALID_KEYS.add("orgId");
        INVALID_KEYS.add("originalState");
        INVALID_KEYS.add("delete");
    }

    /**
     * Chooses the implementation on every call rather than caching it: FpzsRemoteService when
     * MultiTenantService reports a multi-tenant environment, otherwise FpzsLocalService.
     */
    public static AbstractFpzsService newInstance() {
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            return new FpzsRemoteService();
        }
        return new FpzsLocalService();
    }

    /**
     * The abstract operations are implemented by the concrete subclasses that newInstance returns;
     * all of them except queryFile return a result map.
     */
    public abstract Map<String, Object> billCreate(Map<String, Object> paramMap);

    public abstract Map<String, Object> billUpdate(Map<String, Object> paramMap);

    public abstract Map<String, Object> statusUpdate(Map<String, Object> paramMap);

    public abstract Map<String, Object> save(Map<String, Object> paramMap);

    public abstract Map<String, Object> saveBatch(List<Map<String, Object>> paramList);

    public abstract Map<String, Object> deleteBatch(List<Map<String, Object>> params);

    /**
     * Sends a saved bill to ReceiveRimService.saveExpenseInfo of the imc/bds service, so the
     * receiving side gets the bill together with its attachments. The DTO is sent as a JSON object
     * enriched with attachList and, when present, fileBagNo. Every failure inside the try block is
     * logged at info level and swallowed, so the push cannot make the caller's save fail.
     */
    public void pushBdsBySave(ExpenseDTO dto) {
        String expenseNum = dto.getExpenseNum();
        String pushBdsImageSys = RimConfigUtils.getConfig("push_bds_image_sys");
        // Only the exact config value "1" enables the push; a missing value, "0" or any other text
        // returns before any query or remote call.
        if (!"1".equals(pushBdsImageSys)) {
            logger.info("未开启推送至影像配置:{}", expenseNum);
            return;
        }
        try {
            // Serialising the DTO and parsing it back yields a mutable JSON map of its bean
            // properties, so extra keys can be added for the remote call without touching
            // ExpenseDTO; expenseId and entityId are then read back from that map.
            JSONObject map = JSONObject.parseObject(JSONObject.toJSONString(dto));
            String billId = (String) map.get("expenseId");
            String entityId = (String) map.get("entityId");
            AttachQueryService attachQueryService = new AttachQueryService();
            // The attachments found for this bill and entity go under attachList in the pushed
            // map; the literal arguments are passed to queryFpzsAttach unchanged.
            JSONArray invoiceAttachObj = attachQueryService.queryFpzsAttach(billId, entityId, "4", true);
            map.put("attachList", invoiceAttachObj);
            // pc端是否有手动填写档案盒
            ExpenseRelationService ers = new ExpenseRelationService();
            // fileBagNo is put only when the lookup returns a non-empty value; otherwise the map
            // keeps whatever the DTO serialisation produced for that key, if anything.
            String fileBagNo = ers.queryFileBagNo(dto.getExpenseId(), entityId);
            if (StringUtils.isNotEmpty(fileBagNo)) {
                map.put("fileBagNo", fileBagNo);
            }
            logger.info("推送星瀚影像：{}", map);
            // The whole enriched map is passed as the single argument of the remote service call.
            DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", "saveExpenseInfo",
                    new Object[] {map});
        } catch (Exception e) {
            logger.info("beanToMap Exception:", e);
        }
    }

    public abstract Map<String, Object> delete(Map<String, Object> paramMap);

    /**
     * Tells ReceiveRimService.deleteExpenseInfo that a bill was removed. It follows the same
     * config gate as pushBdsBySave and skips silently when the DTO carries no expense id. It sends
     * the DTO without attachment enrichment, and it logs and swallows any failure.
     */
    public void pushBdsByDelete(ExpenseDTO dto) {
        String pushBdsImageSys = RimConfigUtils.getConfig("push_bds_image_sys");
        if (!"1".equals(pushBdsImageSys)) {
            logger.info("未开启推送至影像配置:{}", dto.getExpenseNum());
            return;
        }
        String expenseId = dto.getExpenseId();
        if (StringUtils.isEmpty(expenseId)) {
            return;
        }
        try {
            JSONObject map = JSON.parseObject(JSONObject.toJSONString(dto));
            DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", "deleteExpenseInfo",
                    new Object[] {map});
        } catch (Exception e) {
            logger.info("beanToMap Exception:", e);
        }
    }

    public abstract Map<String, Object> deleteAttach(Map<String, Object> paramMap);

    public abstract Map<String, Object> deleteInvoice(List<String> paramList);

    /**
     * Convenience overload that passes a null billId. The one-argument overload further down in
     * turn passes a null resource, so query(list) reaches the abstract three-argument query with
     * both extra arguments null.
     */
    public Map<String, Object> query(List<String> param, String resource) {
        return query(param, resource, null);
    }

    public abstract Map<String, Object> query(List<String> paramList, String resource, String billId);

    /**
     * Rewrites, in place, each named key whose value is a Long of epoch milliseconds into a
     * formatted string in the JVM's default time zone. Keys invoice_date and invoiceDate get a
     * date-only pattern, all others date and time; for example 0L becomes "1970-01-01 08:00:00" in
     * a UTC+8 JVM. A key that is absent, null or not a Long (an Integer included) throws inside
     * the try and is left unchanged, as is a value already converted by an earlier call. A null
     * map returns at once.
     */
    public void convertDateLong(Map<String, Object> bodyMap, String... timeKeys) {
        if (bodyMap == null) {
            return;
        }
        for (String timeKey : timeKeys) {
            // A new SimpleDateFormat is built per key, so no formatter instance is shared between
            // threads calling this method.
            String pattern = "yyyy-MM-dd HH:mm:ss";
            if ("invoice_date".equals(timeKey) || "invoiceDate".equals(timeKey)) {
                pattern = "yyyy-MM-dd";
            }
            try {
                Long time = (Long) bodyMap.get(timeKey);
                Date date = new Date(time);
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                String dateString = formatter.format(date);
                bodyMap.put(timeKey, dateString);
            } catch (Exception e) {

            }
        }
    }

    public Map<String, Object> query(List<String> param) {
        return query(param, null);
    }

    public abstract Map<String, Object> queryVerify(Map<String, Object> paramMap);

    public abstract Map<String, Object> check(Map<String, Object> paramMap);

    public abstract Map<String, Object> checkNew(Map<String, Object> paramMap);

    /**
     * Builds an ExpenseDTO from a caller's parameter map and records the request in the bill's
     * operation log. The map is serialised with the platform serializer and reparsed with
     * fastjson, so every value is read through fastjson's typed getters. Header fields are copied
     * first and defaulted from the request context. Then each entry of invoiceData becomes an
     * ExpenseInvoiceDTO with its repeat-claim and deduction settings, and attachments and an
     * optional cover are added. The log write comes last, so an exception earlier in the method
     * leaves no log entry.
     */
    protected ExpenseDTO getExpenseDTO(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        logger.info("getExpenseDTO-param:"+json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String entityId = jsonObj.getString("entityId");
        String viewPage = jsonObj.getString("viewPage");
        String resource = jsonObj.getString("resource");
        String status = jsonObj.getString("status");
        String billUser = jsonObj.getString("billUser");
        String batch = jsonObj.getString("batch");
        String updateInvoiceOrg = jsonObj.getString("updateInvoiceOrg");

        // An empty or missing billUser falls back to the id of the user in the current request
        // context.
        if (StringUtils.isEmpty(billUser)) {
            billUser = RequestContext.get().getUserId();
        }

        // getLong yields null when orgId is absent; that case and negative values are replaced by
        // the context organisation further down, while zero is kept.
        Long orgId = jsonObj.getLong("orgId");

        ExpenseDTO dto = new ExpenseDTO();

        // The bill-level allow-repeat flag is set only when the caller sent it, so an absent value
        // leaves the DTO's own default in place.
        Boolean isAllowRepeat = jsonObj.getBoolean("isAllowRepeat");
        if (isAllowRepeat != null) {
            dto.setAllowRepeat(isAllowRepeat);
        }

        dto.setExpenseId(billId);
        dto.setExpenseNum(billNo);
        dto.setExpenseType(billType);
        dto.setResource(resource);
        dto.setEntityId(entityId);
        dto.setViewPage(viewPage);
        dto.setStatus(status);
        dto.setBillUser(billUser);
        dto.setOrgId(orgId);

        // When an originalId is given without an originalType, the bill's entityId is used as the
        // type; with no originalId both fields are copied as sent.
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }

        dto.setBatch(batch);

        FpzsCommonService.setBotpBillList(jsonObj, dto);

        // Only the exact string "1" turns on updating the invoice organisation; any other value
        // leaves the DTO default.
        if (StringUtils.equals(updateInvoiceOrg, "1")) {
            dto.setUpdateInvoiceOrg(true);
        }

        // Example: orgId -1 or absent becomes the context organisation, while orgId 0 stays 0. An
        // orgId of 0 later skips the update_deduction_purpose lookup, because that lookup needs an
        // id above zero.
        if (dto.getOrgId() == null || dto.getOrgId() < 0) {
            dto.setOrgId(RequestContext.get().getOrgId());
        }
        // When invoiceData is absent the invoice list is not set at all, as opposed to being set
        // to an empty list; an empty array yields an empty list.
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        if (invoiceData != null) {
            // 单据是否可抵扣写入抵扣用途
            boolean updateDeductionPurpose = false;
            if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                // Org-level system parameter. When it is true, invoices that arrive with a
                // deductionFlag but no deductionPurpose get a purpose derived from the flag in the
                // loop below. With no positive org id it stays false.
                updateDeductionPurpose = SysParamUtil.getSysParamByOrgId(dto.getOrgId(), "update_deduction_purpose");
                logger.info("组织id: {}, 单据是否可抵扣写入抵扣用途：{}", dto.getOrgId(), updateDeductionPurpose);
            }

            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());

            // All non-blank serial numbers are gathered first, so the invoice types can be fetched
            // with one IN query instead of one query per invoice.
            List<String> serialNoList = invoiceData.stream().map(t -> (JSONObject) t)
                .filter(t -> StringUtils.isNotBlank(t.getString("serialNo"))).map(t -> t.getString("serialNo"))
                .collect(Collectors.toList());

            // Maps a serial number to whether its stored invoice type permits transport deduction.
            // Only rows with a non-blank serial and an invoice_type above zero are entered, so
            // serials not yet in rim_invoice, or stored without a type, are missing and count as
            // false below.
            Map<String, Boolean> SerialNoMap = new HashMap<>(invoiceData.size());
            if (!CollectionUtils.isEmpty(serialNoList)) {
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObjectCollection collection =
                    QueryServiceHelper.query("rim_invoice", "invoice_type,serial_no", new QFilter[] {filter});
                for (DynamicObject object : collection) {
                    if (StringUtils.isNotBlank(object.getString("serial_no"))
                        && object.getLong("invoice_type") > 0) {
                        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.getLong("invoice_type"));
                        SerialNoMap.put(object.getString("serial_no"),
                            InputInvoiceTypeEnum.canTransportDeduction(invoiceType));
                    }
                }
            }

            // Invoices are converted in input order, so position i of the DTO list matches
            // position i of invoiceData.
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();

                // Repeat-claim checking runs first and queries rim_expense_relation for each
                // invoice that has a serial number; invoices without a serial skip it.
                setInvoiceAllowRepeat(dto, invoice, invoiceDto);

                // A useAmount that fastjson cannot turn into a BigDecimal is ignored, leaving the
                // expense amount unset instead of failing the whole request.
                if (invoice.get("useAmount") != null) {
                    try {
                        invoiceDto.setExpenseAmount(invoice.getBigDecimal("useAmount"));
                    } catch (Exception e) {

                    }
                }
                invoiceDto.setSerialNo(invoice.getString("serialNo"));

                String deductionPurpose = invoice.getString("deductionPurpose");
                invoiceDto.setDeductionPurpose(deductionPurpose);
                String notDeductibleType = invoice.getString("notDeductibleType");
                // For an explicit purpose of "2", the not-deductible type is kept only when it
                // belongs to DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST; a blank or unlisted value
                // falls back to "5".
                if ("2".equals(deductionPurpose)) {
                    // 不可抵扣
                    if (StringUtils.isNotBlank(notDeductibleType)
                        && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                        invoiceDto.setNotDeductibleType(notDeductibleType);
                    } else {
                        // 默认取其他
                        invoiceDto.setNotDeductibleType("5");
                    }
                }

                // Normalisation is case-sensitive: "true" and "1" give "1", "false" and "0" give
                // "0", and anything else, such as "TRUE" or "yes", leaves the DTO flag unset.
                String deductionFlag = invoice.getString("deductionFlag");
                // 是String类型 true 或 1 或false 或0
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("0");
                }
                logger.info(
                    "单据是否可抵扣写入抵扣用途: 发票流水号: {},"
                        + " 传入的抵扣标识deductionFlag：{}, 抵扣用途：{}",
                    invoiceDto.getSerialNo(), invoice.getString("deductionFlag"), invoiceDto.getDeductionPurpose());

                // Defaults to false unless the serial was found by the lookup above.
                Boolean canTransportDeduction = false;
                if (StringUtils.isNotBlank(invoice.getString("serialNo"))
                    && SerialNoMap.containsKey(invoice.getString("serialNo"))) {
                    canTransportDeduction = SerialNoMap.get(invoice.getString("serialNo"));
                }

                // 字段抵扣用途逻辑
                if (!canTransportDeduction && updateDeductionPurpose
                    && StringUtils.isBlank(invoiceDto.getDeductionPurpose())
                    && StringUtils.isNotBlank(deductionFlag)) {

                    // This block is reached only when the stored type does not allow transport
                    // deduction (or is unknown), the org parameter is on, and the caller gave a
                    // deductionFlag but no deductionPurpose. The flag is then forced to "1"
                    // whatever was sent, and the purpose comes from the original flag. "1"/"true"
                    // gives purpose "1"; "0"/"false" gives purpose "2" with the same
                    // not-deductible fallback as above. Example: flag "0" with no type gives flag
                    // "1", purpose "2", type "5". An unrecognised flag such as "x" still forces
                    // flag "1" but leaves the purpose blank.
                    invoiceDto.setDeductionFlag("1");
                    logger.info("单据是否可抵扣写入抵扣用途 参数生效, dto的抵扣标识：{}", invoiceDto.getDeductionFlag());

                    if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                        // 可抵扣
                        invoiceDto.setDeductionPurpose("1");
                    } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("2");
                        if (StringUtils.isNotBlank(notDeductibleType)
                            && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                            invoiceDto.setNotDeductibleType(notDeductibleType);
                        } else {
                            // 默认取其他
                            invoiceDto.setNotDeductibleType("5");
                        }
                    }
                }

                // These amounts are read without a guard, so a value fastjson cannot convert to
                // BigDecimal throws out of getExpenseDTO, unlike useAmount above; absent keys give
                // null.
                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));

                invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));

                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));

                invoiceDto.setRemark(invoice.getString("remark"));

                invoiceDto.setEntryId(invoice.getString("entryId"));

                invoiceDto.setOriginalState(invoice.getString("originalState"));

                // Each invoice carries its own organisation from invoiceOrgId, independent of the
                // bill's orgId and not defaulted from it.
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));

                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));

                invoiceDto.setInvoiceResource(invoice.getString("invoiceResource"));

                // The raw scope is stored as sent, including any entry for the current bill that
                // setInvoiceAllowRepeat drops for its own comparison.
                invoiceDto.setRepeatBillsScope(invoice.getJSONArray("repeatBillsScope"));

                subList.add(invoiceDto);
            }
            dto.setInvoiceList(subList);
        }

        // The whole parsed request is handed to the DTO for attachment extraction, not just an
        // attachment sub-array.
        dto.setAttachList(jsonObj);

        // Only one cover is supported, read from the keys coveNo, base64 and coveType as spelled.
        // A coveType of "pdf" in any letter case, or "1", gives file type 1; anything else,
        // including a missing type, gives 2.
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            String type = coverData.getString("coveType");
            if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);
            // 记录对应单据操作日志
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s,base64: %2$s",
                "AbstractFpzsService_0", "imc-rim-common", new Object[0]), coverList.size(),
                StringUtils.length(expenseCoverDTO.getBase64())));

            // The operation name comes from rim_operate_method in the original map; when that key
            // is missing, String.valueOf writes the text "null".
            FpzsCommonService.saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo,
                jsonObj.toJSONString());
        } else {
            // 记录对应单据操作日志
            FpzsCommonService.saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, json);
        }
        return dto;
    }

    /**
     * Decides whether one invoice may be claimed again on other bills. An invoice without a serial
     * number returns early and leaves the DTO's allowRepeat untouched. Otherwise the flag defaults
     * to false. When the caller asked for repeats and gave a non-empty repeatBillsScope, the flag
     * stays true only if every other bill already linked to this serial in rim_expense_relation
     * appears in that scope. A true request with an empty or missing scope stays true without any
     * query.
     */
    private void setInvoiceAllowRepeat(ExpenseDTO dto, JSONObject invoice, ExpenseInvoiceDTO invoiceDto) {
        // 允许重复
        String serialNo = invoice.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        Boolean allowRepeat = invoice.getBoolean("isAllowRepeat");
        if (allowRepeat == null) {
            allowRepeat = Boolean.FALSE;
        }
        if (allowRepeat) {
            JSONArray repeatBillsScope = invoice.getJSONArray("repeatBillsScope");
            if (repeatBillsScope != null && repeatBillsScope.size() > 0) {
                // Scope entries that point at the current bill are dropped, matched on expenseId,
                // entityId and resource with missing values treated as empty strings. The current
                // bill is also excluded from the relation list below.
                List<Object> collect = repeatBillsScope.stream().filter(f -> {
                    JSONObject repeatBillObj = (JSONObject) f;
                    String expenseId1 =
                        repeatBillObj.getString("expenseId") == null ? "" : repeatBillObj.getString("expenseId");
                    String entityid1 =
                        repeatBillObj.getString("entityId") == null ? "" : repeatBillObj.getString("entityId");
                    String resource1 =
                        repeatBillObj.getString("resource") == null ? "" : repeatBillObj.getString("resource");
                    boolean currentBillFlag1 = expenseId1.equals(dto.getExpenseId())
                        && entityid1.equals(dto.getEntityId()) && resource1.equals(dto.getResource());
                    return !currentBillFlag1;
                }).collect(Collectors.toList());
                repeatBillsScope = new JSONArray(collect);
                // Loads every bill already related to this serial number; with no rows, the
                // requested true value stands.
                QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation",
                    "expense_id, entityid, resource", new QFilter[] {serialNoFilter});
                if (relations.size() > 0) {
                    // 将该发票是单据数据全部加入到数组中并比较
                    JSONArray compareArray = new JSONArray();
                    for (DynamicObject relation : relations) {
                        String expenseId = relation.getString("expense_id");
                        String entityid = relation.getString("entityid");
                        String resource = relation.getString("resource");
                        // The current bill's own relation is skipped, so re-saving the same bill
                        // never counts against itself.
                        boolean currentBillFlag = expenseId.equals(dto.getExpenseId())
                            && entityid.equals(dto.getEntityId()) && resource.equals(dto.getResource());
                        if (currentBillFlag) {
                            continue;
                        }
                        JSONObject obj = new JSONObject();
                        obj.put("expenseId", expenseId);
                        obj.put("entityId", entityid);
                        obj.put("resource", resource);
                        compareArray.add(obj);
                    }

                    // containsAll relies on JSONObject equality, which compares the underlying
                    // maps, so a scope entry matches only when it holds exactly the keys
                    // expenseId, entityId and resource with equal string values. Example: scope
                    // [B] and related bills [current, B, C] give compareArray [B, C], which is not
                    // contained, so allowRepeat becomes false.
                    if (!repeatBillsScope.containsAll(compareArray)) {
                        allowRepeat = Boolean.FALSE;
                        logger.info("流水号：{} 不在指定允许重复报销的单据内:{} compareArray:{}，不可重复报销", serialNo,
                            repeatBillsScope, compareArray);
                    }
                }
            }
        }
        // Written for every invoice that has a serial number, whether true or false.
        invoiceDto.setAllowRepeat(allowRepeat);
    }

    public abstract Map<String, Object> saveVoucher(Map<String, Object> paramMap);

    public abstract Map<String, Object> saveVoucherCover(Map<String, Object> paramMap);

    public abstract Map<String, Object> queryInvoiceAndFile(Map<String, Object> paramMap);

    public abstract Map<String, Object> queryInvoice(Map<String, Object> paramMap);

    public abstract Map<String, Object> queryAttach(Map<String, Object> paramMap);

    public abstract Map<String, Object> queryCover(Map<String, Object> paramMap);

    public abstract Map<String, Object> deleteVoucher(Map<String, Object> paramMap);

    /**
     * Copies an issued invoice from sim_vatinvoice, found by an order number equal to serialNo,
     * into the received-invoice store. It builds the save JSON from the issued record and
     * registers a file download when a file URL exists. It then saves through the
     * InvoiceSaveService chosen by the mapped invoice type, creates vouchers when voucherInfo is
     * given, and finally starts the file download job. Any exception returns a FAIL result;
     * otherwise the success result is returned.
     */
    public Map<String, Object> syncSimInvoice(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            // As in getExpenseDTO, the map is serialised and reparsed so fastjson getters can read
            // it.
            String json = SerializationUtils.toJsonString(param);
            logger.info("syncSimInvoice-param:" + json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            String orgId = jsonObj.getString("orgId");
            String buyerOrgId = jsonObj.getString("buyerOrgId");
            String serialNo = jsonObj.getString("serialNo");
            // 查询对象
            QFilter filter = new QFilter("orderno", "=", serialNo);

            // The id is queried first and the full record is then loaded by that id, so its fields
            // and the items collection can be read further down.
            DynamicObject idObject =
                QueryServiceHelper.queryOne("sim_vatinvoice", "id", new QFilter[] {filter});
            // An unknown order number is answered with the PARAM_NULL code and a not-found
            // message, without saving anything.
            if (idObject == null) {
                logger.info("syncSimInvoice销项发票不存在{}", serialNo);
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager
                    .loadKDString("发票不存在", "FpzsService_6", "imc-rim-common", new Object[0]));
            }
            DynamicObject invoiceObject =
                BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");

            JSONObject invoiceObj = new JSONObject();
            // 原始参数
            invoiceObj.put("originalParam", jsonObj);
            invoiceObj.put("dataSource", "simInvoice");
            // An explicit orgId is used as sent. Without one but with a buyerOrgId, the
            // organisation of an existing rim_invoice row with the same serial wins, falling back
            // to buyerOrgId. When both are empty, the empty orgId is written as is.
            if (StringUtils.isEmpty(orgId) && StringUtils.isNotEmpty(buyerOrgId)) {
                // 根据发票流水号获取已有发票的组织
                QFilter filter1 = new QFilter("serial_no", "=", serialNo);
                DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "org_id as org",
                    new QFilter[] {filter1});
                if (obj == null) {
                    invoiceObj.put("org_id", buyerOrgId);
                } else {
                    invoiceObj.put("org_id", obj.getLong("org"));
                }
            } else {
                invoiceObj.put("org_id", orgId);
            }
            invoiceObj.put("serialNo", serialNo);
            String invoicetype = invoiceObject.getString("invoicetype");
            // Maps the issued invoice type code to the received-invoice type, for example "028" to
            // "2" and "10xdp" to "26". Any unlisted code leaves inputType empty, and that empty
            // value is what InvoiceSaveService.newInstance receives.
            String inputType = "";
            if ("026".equals(invoicetype)) {
                inputType = "1";
            } else if ("028".equals(invoicetype)) {
                inputType = "2";
            } else if ("007".equals(invoicetype)) {
                inputType = "3";
            } else if ("004".equals(invoicetype)) {
                inputType = "4";
            } else if ("08xdp".equals(invoicetype)) {
                inputType = "27";
            } else if ("10xdp".equals(invoicetype)) {
                inputType = "26";
            } else if ("025".equals(invoicetype)) {
                inputType = "5";
            }

            setSpecialtype(invoiceObject, invoiceObj);
            invoiceObj.put("invoiceType", inputType);
            invoiceObj.put("invoiceAmount", invoiceObject.get("invoiceamount"));
            invoiceObj.put("type", invoiceObject.get("issuetype"));
            invoiceObj.put("payee", invoiceObject.get("payee"));
            invoiceObj.put("salerTaxNo", invoiceObject.get("salertaxno"));
            invoiceObj.put("machineNo", invoiceObject.get("jqbh"));
            invoiceObj.put("invoiceNo", invoiceObject.get("invoiceno"));
            invoiceObj.put("buyerTaxNo", invoiceObject.get("buyertaxno"));
            invoiceObj.put("originalInvoiceNo", invoiceObject.get("originalinvoiceno"));
            invoiceObj.put("invoiceCode", invoiceObject.get("invoicecode"));
            invoiceObj.put("serialNo", serialNo);
            invoiceObj.put("checkCode", invoiceObject.get("checkcode"));
            invoiceObj.put("totalAmount", invoiceObject.get("totalamount"));
            invoiceObj.put("salerAddressPhone", invoiceObject.get("saleraddr"));
            invoiceObj.put("totalTaxAmount", invoiceObject.get("totaltax"));
            invoiceObj.put("originalInvoiceCode", invoiceObject.get("originalinvoicecode"));
            invoiceObj.put("salerName", invoiceObject.get("salername"));
            invoiceObj.put("remark", invoiceObject.get("remark"));
            // 默认已查验
            invoiceObj.put("checkStatus", "1");
            invoiceObj.put("buyerAddressPhone", invoiceObject.get("buyeraddr"));
            invoiceObj.put("drawer", invoiceObject.get("drawer"));
            invoiceObj.put("reviewer", invoiceObject.get("reviewer"));
            invoiceObj.put("invoiceDate", invoiceObject.get("issuetime"));
            invoiceObj.put("buyerName", invoiceObject.get("buyername"));
            invoiceObject.getString("issuesource");
            invoiceObj.put("invalidDate", invoiceObject.get("invaliddate"));
            String pdfFileurl = (String)invoiceObject.get("pdffileurl");
            // File selection depends on the type. Types "26" and "27" prefer fileurl, which
            // switches fileType to "4", while a pdffileurl alone keeps fileType "1"; either one
            // marks the invoice as having a file, and xmlfileurl is kept as the snapshot. Other
            // types use pdffileurl and fall back to fileurl. Only type "2" switches to "4", and
            // only when that fallback is taken; type "2" with a pdffileurl keeps "1".
            String fileType = "1";
            String fileUrl = null;
            String xmlFileUrl = null;
            boolean electricFlag = false;
            if ("26".equals(inputType) || "27".equals(inputType)) {
                fileUrl = (String)invoiceObject.get("fileurl");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    electricFlag = true;
                    fileType = "4";
                }
                if (StringUtils.isNotEmpty(pdfFileurl)) {
                    electricFlag = true;
                }
                // 快照路径
                xmlFileUrl = (String)invoiceObject.get("xmlfileurl");
            } else if (StringUtils.isEmpty(pdfFileurl)) {
                pdfFileurl = (String)invoiceObject.get("fileurl");
                if ("2".equals(inputType)) {
                    fileType = "4";
                }
            }

            // A download task keyed by serial number is registered only when there is a URL to
            // fetch; the same condition decides at the end whether the download job is started.
            if (!StringUtils.isEmpty(pdfFileurl) || electricFlag) {
                invoiceObj.put("generatePdf", "0");
                FileHandleService service =
                    FileHandleService.newInstance(FileHandleService.DOWN_TYPE_IMG2);
                JSONObject object = new JSONObject();
                // For types "26" and "27" with fileType "1", only the pdf URL is sent as fileUrl.
                // With "4", fileurl is sent as fileUrl and pdffileurl, possibly null, as ofd_url.
                if ("26".equals(inputType) || "27".equals(inputType)) {
                    object.put("sim_down_file", "1");
                    object.put("snapshot_url", xmlFileUrl);
                    if ("1".equals(fileType)) {
                        object.put("fileUrl", pdfFileurl);
                    } else {
                        object.put("fileUrl", fileUrl);
                        object.put("ofd_url", pdfFileurl);
                    }
                } else {
                    object.put("fileUrl", pdfFileurl);
                }
                object.put("fileType", fileType);
                object.put("invoiceType", inputType);
                object.put("serialNo", serialNo);
                service.insert(serialNo, object);
                invoiceObj.put("simFileType", fileType);
            }

            // 原票已入账 0-未入账，1-已入账
            String originalState = jsonObj.getString("originalState");
            // originalState is copied only when the caller sent "1"; any other value leaves the
            // key out of the save JSON.
            if ("1".equals(originalState)) {
                invoiceObj.put("originalState", "1");
            }
            // 购买方银行信息
            invoiceObj.put("buyerAccount", invoiceObject.get("buyerbank"));
            // Three status codes are remapped ("6" to "2", "2" to "7", "7" to "0"), and every
            // other value, null included, is passed through unchanged.
            String invoicestatus = invoiceObject.getString("invoicestatus");
            if ("6".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "2");
            } else if ("2".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "7");
            } else if ("7".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "0");
            } else {
                invoiceObj.put("invoiceStatus", invoicestatus);
            }
            // Each issued-invoice line becomes one item in the save JSON, in collection order.
            DynamicObjectCollection items = invoiceObject.getDynamicObjectCollection("items");
            JSONArray itemArray = new JSONArray();
            for (DynamicObject item : items) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("unitPrice", item.get("unitprice"));
                itemObj.put("num", item.get("num"));
                itemObj.put("preferentialPolicy", item.get("taxpremark"));
                itemObj.put("zeroTaxRateFlag", item.get("zerotaxmark"));
                itemObj.put("taxRate", item.get("taxrate"));
                itemObj.put("unit", item.get("unit"));
                itemObj.put("specModel", item.get("specification"));
                itemObj.put("detailAmount", item.get("amount"));
                itemObj.put("vatException", item.get("zzstsgl"));
                itemObj.put("goodsCode", item.get("goodscode"));
                itemObj.put("taxAmount", item.get("tax"));
                // 货物或者服务名称
                itemObj.put("goodsName", item.get("goodsname"));
                // 商品名称折扣类型
                itemObj.put("discountType", item.get("rowtype"));
                itemArray.add(itemObj);
            }
            invoiceObj.put("items", itemArray);
            // 设置关联单据
            invoiceObj.put("resource", "开票管理");
            invoiceObj.put("collect_type", CollectTypeEnum.PC_SIM.getCode());
            invoiceObj.put("needUserRelation", "0");
            // The creator is the issuing operator id if positive, else the user whose name equals
            // the drawer, else the current user. If any step throws, the failure is logged and the
            // save goes ahead without an operator id.
            try {
                // 创建人
                long invoicingoperator =
                    DynamicObjectUtil.getDynamicObjectLongValue(invoiceObject.get("invoicingoperator"));
                if (invoicingoperator <= 0) {
                    invoicingoperator = getUserIdByUserName(invoiceObject.getString("drawer"));
                    if (invoicingoperator <= 0) {
                        invoicingoperator = RequestContext.get().getCurrUserId();
                    }
                }
                logger.info("开票同步-创建人取值:{}", invoicingoperator);
                invoiceObj.put(InvoiceSaveConstant.OPERATE_USER_ID, invoicingoperator);
            } catch (Exception e) {
                logger.info("开票同步-创建人取值 exception:{}", e);
            }
            // The save service is chosen by the mapped inputType; its result supplies the serial
            // number used for the vouchers below.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(inputType);
            InvoiceSaveResult saveResult = saveService.save(invoiceObj);
            // 生成凭证
            Object voucher = jsonObj.get("voucherInfo");
            // voucherInfo may be a list or a single object. Each voucher needs both vouchId and
            // resource or it is skipped. Each voucher is saved with a one-element serial number
            // array holding the saved invoice.
            if (voucher != null) {
                JSONObject voucherInfo = null;
                JSONArray serialNoArray = new JSONArray();
                serialNoArray.add(saveResult.getSerialNo());
                if (voucher instanceof List) {
                    JSONArray voucherInfoArray = jsonObj.getJSONArray("voucherInfo");
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    VoucherService voucherService = new VoucherService();
                    // One parameter map is reused for every list entry; both keys are overwritten
                    // before each saveVoucher call.
                    for (int i = 0; i < voucherInfoArray.size(); i++) {
                        JSONObject vouch = voucherInfoArray.getJSONObject(i);
                        String vouchId = vouch.getString("vouchId");
                        String resource = vouch.getString("resource");
                        if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                            voucherParam.put("voucherInfo", vouch);
                            voucherParam.put("serialNoArray", serialNoArray);
                            voucherService.saveVoucher(voucherParam);
                        }
                    }
                } else {
                    voucherInfo = jsonObj.getJSONObject("voucherInfo");
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    String vouchId = voucherInfo.getString("vouchId");
                    String resource = voucherInfo.getString("resource");
                    if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                        VoucherService voucherService = new VoucherService();
                        voucherParam.put("voucherInfo", voucherInfo);
                        voucherParam.put("serialNoArray", serialNoArray);
                        voucherService.saveVoucher(voucherParam);
                    }
                }
            }

            // The download job is started last, after the save and voucher steps, under the same
            // condition used to register the task.
            if (!StringUtils.isEmpty(pdfFileurl) || electricFlag) {
                FileHandleService.startDownAwsFile("0");
            }
        } catch (Exception e) {
            logger.error("syncSimInvoice-error:", e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager
                .loadKDString("处理失败", "FpzsService_7", "imc-rim-common", new Object[0]));
        }
        return ResultContant.createSuccessJSONObject();
    }

    private void setSpecialtype(DynamicObject invoiceObject, JSONObject invoiceObj) {
        // Translates the issued invoice's special business type into specialTypeMark. Each code
        // appears in only one test, so at most one branch writes the key; an unknown or null code
        // leaves the key out.
        String specialtype = invoiceObject.getString("specialtype");
        // 特殊业务类型
        if ("02".equals(specialtype) || "E16".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode());
        }
        if ("08".equals(specialtype) || "E01".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.REFINED_OIL.getCode());
        }
        if ("11".equals(specialtype) || "E18".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.CIGARETTE.getCode());
        }
        if ("18".equals(specialtype) || "E14".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode());
        }

        // 其他
        if ("E06".equals(specialtype)) {
            invoiceObj.put("specialTypeMark",
                SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode());
        }
        if ("E05".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode());
        }
        if ("E04".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode());
        }
        if ("E03".equals(specialtype)) {
            invoiceObj.put("specialTypeMark", SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode());
        }
        if ("E09".equals(specialtype)) {
            invoiceObj.put("specialTypeMark",
                SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode());
        }
        if ("E07".equals(specialtype)) {
            invoiceObj.put("specialTypeMark",
                SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode());
        }
        if ("E12".equals(specialtype)) {
            invoiceObj.put("specialTypeMark",
                SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode());
        }
    }

    /**
     * Looks up a user by name through the cached loader and returns 0 when none is found;
     * syncSimInvoice treats 0 as not found and falls back to the current user.
     */
    private static Long getUserIdByUserName(String userName) {
        QFilter filter = new QFilter("name", "=", userName);
        DynamicObject receiverObj =
            BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name", filter.toArray());
        if (receiverObj != null) {
            return receiverObj.getLong("id");
        }
        return 0L;
    }

    /**
     * Reports whether the attachment service can open and decode the file at url. The stream is
     * only opened and closed; any exception, whatever its cause, yields false and an info log.
     */
    protected boolean fileExists(String url) {
        try (InputStream fileInputStream = UrlServiceUtils
            .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return true;
        } catch (Exception e) {
            logger.info("syncSimInvoice-文件不存在{}", url);
            return false;
        }
    }

    public abstract List<Map<String, String>> queryFile(List<String> paramList);

    /**
     * 根据组织id查询影像权限
     * 
     * @param orgId
     * @return
     */
    public Map<String, Object> queryPermissionByOrgId(Long orgId) {
        // Grants permission when at least one bdm_invoice_permission row exists for the
        // organisation's tax number with servergroup "1" and authstate "1". A null orgId gives
        // PARAM_NULL, and an organisation without a tax number or without such a row gives
        // NO_ACCESS.
        if (orgId == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            logger.info("许可控制当前组织{}税号为空", orgId);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }

        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        // 业务组 1 影像
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        QFilter stateFilter = new QFilter("authstate", "=", "1");

        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission",
            "id,orginfo.id as org_id,authstate", new QFilter[] {taxFilter, groupFilter, stateFilter});
        if (collect == null || collect.isEmpty()) {
            logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        // Only the existence of a row matters; the returned columns are not inspected.
        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        return returnResult;
    }

    public abstract Map<String, Object> signInvoice(List<String> paramList);

    public abstract Map<String, Object> unSignInvoice(List<String> paramList);

    public abstract Map<String, Object> dapVoucherWriteBack(Map<String, Object> paramMap);

    public abstract Map<String, Object> recognitionCheck(Map<String, Object> paramMap);

    public abstract Map<String, Object> editInvoice(Map<String, Object> paramMap);

    /**
     * Writes every key of paramJson onto the record, converting the camelCase key to an underscore
     * column name (invoiceAmount to invoice_amount). currencyId is the one exception and maps to
     * currencyid. A key whose column does not exist or whose value cannot be set is silently
     * skipped. validateParamValue is what strips forbidden keys and bad values, so it has to run
     * before this for those to be excluded.
     */
    public void setParamValue(DynamicObject mainInvoice, JSONObject paramJson) {
        for (String key : paramJson.keySet()) {
            try {
                String columnKey = camelToUnderscore(key);
                if ("currencyId".equals(key)) {
                    columnKey = "currencyid";
                }
                DynamicObjectUtil.setDynamicObjectValue(mainInvoice, columnKey, paramJson, key);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prunes an edit request in place, in three steps: it removes the keys in INVALID_KEYS,
     * resolves the currency against bd_currency, then drops date and amount values that fail to
     * parse.
     */
    public void validateParamValue(JSONObject paramJson) {
        List<String> invalid = new ArrayList<>(8);
        // Keys are collected first and removed afterwards, because removing entries while
        // iterating the key set would fail.
        paramJson.keySet().forEach(key1 -> {
            if (INVALID_KEYS.contains(key1)) {
                invalid.add(key1);
            }
        });

        if (!invalid.isEmpty()) {
            for (String invalidkey : invalid) {
                paramJson.remove(invalidkey);
            }
        }
        // A positive currencyId is checked against bd_currency. A match rewrites both currencyId
        // and currencyName from the stored row, and no match removes both, so setParamValue writes
        // no currency.
        Long currencyId = paramJson.getLong("currencyId");
        if (currencyId != null && currencyId > 0) {
            QFilter qFilter = new QFilter("id", "=", currencyId);
            DynamicObject bdCurrency =
                QueryServiceHelper.queryOne("bd_currency", "id,name", qFilter.toArray());
            if (bdCurrency != null) {
                paramJson.put("currencyName", bdCurrency.getString("name"));
                paramJson.put("currencyId", bdCurrency.getLong("id"));
            } else {
                paramJson.remove("currencyName");
                paramJson.remove("currencyId");
            }
        } else {
            // Without a positive currencyId, the lookup uses currencyNumber instead, with the same
            // outcome rules: a match sets both keys, and no match removes both.
            String currencyNumber = paramJson.getString("currencyNumber");
            QFilter qFilter = new QFilter("number", "=", currencyNumber);
            DynamicObject bdCurrency =
                QueryServiceHelper.queryOne("bd_currency", "id,name", qFilter.toArray());
            if (bdCurrency != null) {
                paramJson.put("currencyName", bdCurrency.getString("name"));
                paramJson.put("currencyId", bdCurrency.getLong("id"));
            } else {
                paramJson.remove("currencyName");
                paramJson.remove("currencyId");
            }
        }
        // 检查日期格式

        for (String key : new ArrayList<>(paramJson.keySet())) {
            // Iterates over a copy of the key set because entries are removed inside the loop.
            Object value = paramJson.get(key);
            // 检查日期
            if (key.contains("Date")) {
                // Applies to keys containing "Date" with that exact case, such as invoiceDate. A
                // String value that fastjson getDate cannot parse is removed, and non-String
                // values are kept as they are. The continue means a key containing both Date and
                // Amount is only checked as a date.
                if (value instanceof String) {
                    try {
                        paramJson.getDate(key);
                    } catch (Exception e) {
                        logger.info("日期转换错误：{}", e);
                        paramJson.remove(key);
                    }
                }
                continue;
            }
            // 检查金额
            if (key.contains("Amount")) {
                // Applies to keys containing "Amount". A String value must match AMOUNT_PATTERN or
                // the key is removed, so "100.50" stays while "-3" or "1,000" goes. Numeric values
                // are not checked.
                if (value instanceof String) {
                    boolean avaliableAmount = isValidAmount((String)value);
                    if (!avaliableAmount) {
                        paramJson.remove(key);
                    }
                }
            }
        }
    }

    private boolean isValidAmount(String amountStr) {
        return AMOUNT_PATTERN.matcher(amountStr).matches();
    }

    /**
     * Each uppercase letter becomes an underscore followed by its lowercase form, and other
     * characters are copied. Examples: "salerTaxNo" gives "saler_tax_no", a leading capital gives
     * a leading underscore ("Name" to "_name"), and consecutive capitals split apart ("taxNO" to
     * "tax_n_o").
     */
    public static String camelToUnderscore(String camelCase) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c)) {
                result.append("_").append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public abstract Map<String, Object> outInvoiceApply(Map<String, Object> paramMap);

    public abstract Map<String, Object> outInvoiceDownloadResult(Map<String, Object> paramMap);

    public abstract Map<String, Object> stopInvoiceDownload(Map<String, Object> paramMap);

    public abstract Map<String, Object> syncAwsHisBillData(Map<String, Object> paramMap);

    /**
     * 发票文件下载申请
     * 
     * @param param
     * @return
     */
    public Map<String, Object> downOutFile(Map<String, Object> param) {
        // Validates a file-download request, submits the valid invoices to
        // NewEtaxDeductService.applyInvoiceFile, and on success records a download log through
        // dealData. Request-level problems return an error at once, while invoice-level problems
        // are collected in failInvoices and the rest continue. The result lists successInvoices,
        // failInvoices when there are any, and the batch number returned by the apply call.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        JSONObject result = ResultContant.createSuccessJSONObject();
        try {
            String json = SerializationUtils.toJsonString(param);
            logger.info("downOutFile-param:" + json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            String taxNo = jsonObj.getString("taxNo");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
            }
            // DeductionConstant.getDkType must return "4" for the tax number; any other value
            // rejects the request before the account or invoices are looked at.
            String dkType = DeductionConstant.getDkType(taxNo);
            if (!"4".equals(dkType)) {
                String msg = String.format(ResManager.loadKDString("税号:%1$s对应的收票通道非新电子税务平台",
                    "AbstractFpzsService_5", "imc-rim-common", new Object[0]), taxNo);
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), msg);
            }
            String account = jsonObj.getString("account"); // 电子税局账号

            if (kd.bos.dataentity.utils.StringUtils.isBlank(account)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager
                    .loadKDString("电子税局账号不能为空", "AbstractFpzsService_1", "imc-rim-common", new Object[0]));
            }

            JSONArray invoices = jsonObj.getJSONArray("invoices");
            if (CollectionUtils.isEmpty(invoices)) {
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager
                    .loadKDString("发票数据不能为空", "AbstractFpzsService_2", "imc-rim-common", new Object[0]));
            }
            // The cap comes from configuration, with BILL_OPERATE_MAX_SIZE passed alongside the
            // key. A list longer than the cap rejects the whole request rather than part of it.
            int maxApplySize =
                InvoiceDownloadConstant.getPageSizeFromConfig(BILL_OPERATE_MAX_SIZE, "rpa_max_size_down_ele_file");
            if (invoices.size() > maxApplySize) {
                String msg = String.format(ResManager.loadKDString("最大允许下载发票文件数量为:%1$s",
                    "AbstractFpzsService_3", "imc-rim-common", new Object[0]), maxApplySize);
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), msg);
            }
            Date minInvoiceDate = null;
            Date maxInvoiceDate = null;
            JSONArray checkInvoices = new JSONArray(invoices.size());
            JSONArray failInvoices = new JSONArray(invoices.size());
            // Each invoice is checked in order: present, invoice number, buyer name, seller name,
            // total amount, then date. The first failing check records one failure and the invoice
            // is skipped. The failure uses the 1-based position when no invoice number is known
            // yet.
            for (int i = 0; i < invoices.size(); i++) {

                JSONObject invoice = invoices.getJSONObject(i);

                if (invoice == null) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg = String.format(ResManager
                        .loadKDString("第%1$s条发票明细为空", "AbstractFpzsService_6", "imc-rim-common", new Object[0]), i + 1);
                    failInvoice.put("description", msg);
                    failInvoices.add(failInvoice);
                    continue;
                }

                String invoiceNo = invoice.getString("invoiceNo");

                if (kd.bos.dataentity.utils.StringUtils.isBlank(invoiceNo)) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg = String.format(ResManager
                        .loadKDString("第%1$s条发票号码为空", "AbstractFpzsService_7", "imc-rim-common", new Object[0]), i + 1);
                    failInvoice.put("description", msg);
                    failInvoices.add(failInvoice);
                    continue;
                }
                String buyerName = invoice.getString("buyerName");
                if (kd.bos.dataentity.utils.StringUtils.isBlank(buyerName)) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg =
                        ResManager.loadKDString("购房名称为空", "AbstractFpzsService_8", "imc-rim-common", new Object[0]);
                    failInvoice.put("description", msg);
                    failInvoice.put("invoiceNo", invoiceNo);
                    failInvoices.add(failInvoice);
                    continue;
                }
                String salerName = invoice.getString("salerName");
                if (kd.bos.dataentity.utils.StringUtils.isBlank(salerName)) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg =
                        ResManager.loadKDString("销方名称为空", "AbstractFpzsService_9", "imc-rim-common", new Object[0]);
                    failInvoice.put("description", msg);
                    failInvoice.put("invoiceNo", invoiceNo);
                    failInvoices.add(failInvoice);
                    continue;
                }
                String totalAmount = invoice.getString("totalAmount");
                if (kd.bos.dataentity.utils.StringUtils.isBlank(totalAmount)) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg =
                        ResManager.loadKDString("价税合计为空", "AbstractFpzsService_10", "imc-rim-common", new Object[0]);
                    failInvoice.put("description", msg);
                    failInvoice.put("invoiceNo", invoiceNo);
                    failInvoices.add(failInvoice);
                    continue;
                }
                // The date must parse with the pattern "yyyy-MM-dd HH:mm:ss" through DateUtils; a
                // parse exception records a format failure.
                String invoiceDateStr = invoice.getString("invoiceDate");
                Date invoiceDate = null;
                try {
                    invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyy-MM-dd HH:mm:ss");
                } catch (Exception e) {
                    JSONObject failInvoice = new JSONObject(2);
                    String msg = ResManager.loadKDString("开票日期格式错误", "AbstractFpzsService_11", "imc-rim-common",
                        new Object[0]);
                    failInvoice.put("description", msg);
                    failInvoice.put("invoiceNo", invoiceNo);
                    failInvoices.add(failInvoice);
                    continue;
                }
                // A null date, or one that DateUtils.isTimeZero flags, skips the invoice without
                // adding it to either the success or the failure list.
                if (invoiceDate == null || DateUtils.isTimeZero(invoiceDate)) {
                    continue;
                }

                // Only accepted invoices widen the range, so a rejected invoice's date never
                // affects the log's start and end dates.
                if (minInvoiceDate == null) {
                    minInvoiceDate = invoiceDate;
                } else if (minInvoiceDate.compareTo(invoiceDate) > 0) {
                    minInvoiceDate = invoiceDate;
                }
                if (maxInvoiceDate == null) {
                    maxInvoiceDate = invoiceDate;
                } else if (maxInvoiceDate.compareTo(invoiceDate) < 0) {
                    maxInvoiceDate = invoiceDate;
                }
                checkInvoices.add(invoice);
            }
            // If no invoice passed, no request is sent, and the response carries PARAM_NULL, the
            // failures and an empty success list.
            if (CollectionUtils.isEmpty(checkInvoices)) {
                JSONObject failResult = new JSONObject();
                failResult.put("errcode", ErrorType.PARAM_NULL.getCode());
                failResult.put("failInvoices", failInvoices);
                failResult.put("successInvoices", new JSONArray());
                return failResult;
            }

            // The deduct service works for the organisation of the current request, whereas
            // dealData resolves the organisation from the tax number.
            Long orgId = RequestContext.get().getOrgId();
            DeductService deductService = new NewEtaxDeductService(orgId);
            JSONObject requestParam = new JSONObject();
            requestParam.put("dataType", "2");
            requestParam.put("taxNo", taxNo);
            requestParam.put("account", account);
            // snapshotMark is forwarded only when it is true; false or absent sends nothing.
            if (BooleanUtils.isTrue(jsonObj.getBoolean("snapshotMark"))) {
                requestParam.put("snapshotMark", jsonObj.getBoolean("snapshotMark"));
            }
            requestParam.put("invoices", checkInvoices);

            JSONObject resultRpa = deductService.applyInvoiceFile(requestParam);
            // When the apply call fails, every invoice that passed validation is added to
            // failInvoices with the service's description, and the response reports no successes.
            if (!ResultContant.isSuccess(resultRpa)) {
                JSONObject failResult = new JSONObject();
                failResult.put("errcode", ErrorType.PARAM_NULL.getCode());
                for (int i = 0; i < checkInvoices.size(); i++) {
                    JSONObject invoice = checkInvoices.getJSONObject(i);
                    JSONObject failInvoice = new JSONObject(2);
                    failInvoice.put("description", resultRpa.getString("description"));
                    failInvoice.put("invoiceNo", invoice.getString("invoiceNo"));
                    failInvoices.add(failInvoice);
                }
                failResult.put("failInvoices", failInvoices);
                failResult.put("successInvoices", new JSONArray());
                return failResult;
            }
            // These keys are added after the apply call returned, so they feed only dealData's log
            // record.
            requestParam.put("minInvoiceDate", minInvoiceDate);
            requestParam.put("maxInvoiceDate", maxInvoiceDate);
            requestParam.put("invoiceType", jsonObj.getString("invoiceTypes"));
            // dealData's own return value is not used; its effect is the saved log and account
            // rows.
            dealData(resultRpa, requestParam);

            if (resultRpa != null) {
                JSONObject data = resultRpa.getJSONObject("data");
                if (data != null) {
                    result.put("batchNo", data.getString("batchNo"));
                }
            }

            result.put("successInvoices", checkInvoices);
            // failInvoices is present only when some invoices were rejected, so a partial success
            // still returns the success result together with the rejects.
            if (!CollectionUtils.isEmpty(failInvoices)) {
                result.put("failInvoices", failInvoices);
            }
            return result;
        } catch (Exception e) {
            logger.error("downOutFile-error:", e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("处理失败", "FpzsService_7", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * Saves one download log record for the batch and one account row per submitted invoice. They
     * are linked through a new DOWN batch number and the task number returned by the apply call.
     * Nothing is saved unless the result is successful and carries a non-empty batchNo.
     */
    private JSONObject dealData(JSONObject result, JSONObject param) {
        String taxNo = param.getString("taxNo");

        if (!ResultContant.isSuccess(result)) {
            return ResultContant.createJSONObject(result.getString("errcode"), result.getString("description"));
        }
        String invoiceType = param.getString("invoiceType");
        // Without invoiceTypes from the caller, the log uses the fixed type list "26,27,28,29".
        if (StringUtils.isBlank(invoiceType)) {
            invoiceType = "26,27,28,29";
        }
        List<JSONObject> invoices = param.getObject("invoices", List.class);

        Date minInvoiceDate = param.getDate("minInvoiceDate");
        Date maxInvoiceDate = param.getDate("maxInvoiceDate");

        if (result != null && ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String taskNo = data.getString("batchNo");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(taskNo)) {
                // The organisation is resolved from the tax number here, not taken from the
                // request context.
                Long orgId2 = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
                InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
                String applyBatchNo = UUID.getBatchNo("DOWN");
                DynamicObject fileLog = downService.getDownLogDynamicObject(applyBatchNo,
                    taskNo, orgId2, taxNo, 0, "",
                    InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));

                // Start and end dates are set only when some accepted invoice supplied a date.
                if (minInvoiceDate != null) {
                    fileLog.set("invoice_startdate", minInvoiceDate);
                }
                if (maxInvoiceDate != null) {
                    fileLog.set("invoice_enddate", maxInvoiceDate);
                }
                // The type list, status codes, direction and step are written as fixed literals
                // for every log saved here.
                fileLog.set("aws_invoice_type", invoiceType);
                fileLog.set("gov_status", "6");
                fileLog.set("download_errcode", "0");
                fileLog.set("inout", "8");
                fileLog.set("apply_step", 1);
                // The account is read from the top level of the apply result, not from the
                // request, and is set only when non-blank.
                String accountApp = result.getString("account");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(accountApp)) {
                    fileLog.set("account", accountApp);
                }
                // The log is saved before the account rows, which refer to it only through
                // applyBatchNo.
                SaveServiceHelper.save(new DynamicObject[] {fileLog});

                List<DynamicObject> syncAccountList = new ArrayList<>(invoices.size());
                // 获取同步数据
                for (JSONObject invoice : invoices) {
                    // Each invoice JSON is modified in place to carry the log's invoice type
                    // before its account row is built.
                    invoice.put("invoiceType", invoiceType);
                    DynamicObject account = downService.getAccountDynamicObject(invoice, applyBatchNo,
                        "", "8", null, orgId2);
                    syncAccountList.add(account);
                }
                // All account rows are written in one batch save.
                SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[0]));

            }
        }
        return result;

    }
}
