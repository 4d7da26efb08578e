/*
 * Checks invoices against an external check service and can then save the checked invoice. The
 * four-argument checkInvoice does the core work. It validates the parameters, fills defaults for
 * cache days, organization and tax number, and chooses between the Lq service and the configured
 * service. It turns the result data into a JSONObject or maps error codes, then writes a
 * rim_check_log row. checkInvoiceAndSave runs that check with the configured implementation and,
 * on errcode 0000, standardises the JSON, merges caller fields and saves it through the
 * type-specific InvoiceSaveService. The passed CheckParam is changed in place: its cache days and
 * ext map are set.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceResourceEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.CheckFactory;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class SimplyCheckService {

    private static Log logger = LogFactory.getLog(SimplyCheckService.class);

    /**
     * Compared with the configured implementation class name; an empty name also counts as this
     * AWS service.
     */
    private static final String AWSCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.AwsCheckService";

    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

    /***
     * 查验发票并保存
     * @param checkParam    查询参数
     * @param orgId 组织机构
     * @param taxNo 纳税人识别号
     * @param busiParams 保存参数,和发票的字段一致
     * @return 查询失败 errcode 不为0000，查询成功，data为标准电子发票结构体
     */
    public static CheckResult checkInvoiceAndSave(CheckParam checkParam, Long orgId, String taxNo, Map<String, Object> busiParams) {
        // The rim_recog_check/cimpl config value names the check implementation class to use.
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        CheckResult checkResult = checkInvoice(checkImplStr, checkParam, orgId, taxNo);
        if ("0000".equals(checkResult.getErrcode())) {
            Object invoiceEntity = checkResult.getData();
            // Serialising and re-parsing turns whatever object the data holds into a mutable
            // JSONObject.
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
            String checkStatus = invoiceJson.getString("checkStatus");
            // A missing checkStatus defaults to "1".
            if (StringUtils.isEmpty(checkStatus)) {
                invoiceJson.put("checkStatus", "1");
            }
            ConvertFieldUtil.getStandardInvoice(invoiceJson);
            // Resource and collect type are set before busiParams are merged, so putAll lets
            // caller-supplied values overwrite them.
            invoiceJson.put("resource", InvoiceResourceEnum.fpzs_scanner);
            invoiceJson.put("collect_type", CollectTypeEnum.PC_SCAN_GUN.getCode());
            if (busiParams != null) {
                invoiceJson.putAll(busiParams);
            }
            // If no save service exists for the invoice type, nothing is saved and the returned
            // data has no serialNo, mainId or invoiceId.
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
            if (service != null) {
                String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                // When the verify_save config is "0", the saved invoice carries delete = "2".
                if ("0".equals(verifySaveFlag)) {
                    invoiceJson.put("delete", "2");
                }
                InvoiceSaveResult result = service.save(invoiceJson);
                String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                // The isSaleListInvoice flag is set during checkInvoice by
                // markSaleListByCheckResult; the attachment relation is handled only after the
                // invoice has been saved.
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                // Copies the identifiers produced by the save back into the returned data.
                invoiceJson.put("serialNo", result.getSerialNo());
                invoiceJson.put("invoice_info", result.getInvoiceInfo());
                invoiceJson.put("mainId", result.getMainId());
                invoiceJson.put("invoiceId", result.getInvoiceId());
            }
            checkResult.setData(invoiceJson);
        }
        return checkResult;

    }

    /***
     * 直接查验发票
     * @param checkParam    查询参数
     * @param orgId 组织机构
     * @param taxNo 纳税人识别号
     * @return 查询失败 errcode 不为0000，查询成功，data为标准电子发票结构体
     */
    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        return checkInvoice(checkImplStr, checkParam, orgId, taxNo);
    }

    /***
     * 查验发票，并保存查验日志
     * @param checkImplStr 查验接口类型
     * @param checkParam    查询参数
     * @param orgId 组织机构
     * @param taxNo 纳税人识别号
     * @return 查验结果，根据需要取特定字段
     */
    public static CheckResult checkInvoice(String checkImplStr, CheckParam checkParam, Long orgId, String taxNo) {
        // Start time of the whole call, used for take_time in the check log.
        long startTime = System.currentTimeMillis();
        CheckResult checkResult = validateCheckParam(checkParam);
        //参数错误直接返回
        if (StringUtils.isNotEmpty(checkResult.getErrcode())) {
            return checkResult;
        }
        //缓存天数
        try {
            // A cache date of 0 means unset: the checkdate config is used if present, otherwise 7
            // days. A non-numeric checkdate throws, and the catch below turns it into errcode
            // 9999.
            if (checkParam.getCacheDate() == 0) {
                String checkdate = RimConfigUtils.getConfig("checkdate");
                if (StringUtils.isNotEmpty(checkdate)) {
                    checkParam.setCacheDate(Integer.parseInt(checkdate));
                } else {
                    checkParam.setCacheDate(7);
                }
            }

            // isAwsCheck later blocks the roll-invoice price conversion and the vendor error-code
            // mapping.
            boolean isAwsCheck = StringUtils.isEmpty(checkImplStr) || AWSCHECKSERIVCESTR.equals(checkImplStr);

            // A null or zero organization falls back to the request's organization, and a missing
            // tax number is then derived from that organization.
            if (orgId == null || orgId == 0l) {
                orgId = RequestContext.get().getOrgId();// 如果授权组织为空
            }
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }

            Map<String, Object> extMap = Maps.newHashMap();
            extMap.put("orgId", orgId);
            extMap.put("taxNo", taxNo);
            extMap.put("eid", RequestContext.get().getUserId());

            checkParam.setExtMap(extMap);
            // Check type "2" sends the call to the Lq service first; type "1" makes the configured
            // service run.
            String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
            boolean isLqCheck = false;
            //查验类型为2或配置为乐企查验时先用乐企查验，返回04时再用配置的查验服务
            if ("2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr)) {
                isLqCheck = true;
                checkResult = CheckFactory.getLqCheckService().checkInvoice(checkParam);
            }

            // Because && binds tighter than ||, this reads (Lq was used and returned "04") or
            // check type is "1". With type "1", the configured service runs, and its result
            // replaces any Lq result.
            if (isLqCheck && "04".equals(checkResult.getErrcode()) || "1".equals(checkType)) {
                checkResult = CheckFactory.getCheckService(checkImplStr).checkInvoice(checkParam);
            }

            if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                if (isLqCheck) {
                    // Results from the Lq service get a fresh random serialNo.
                    invoiceCheckInfo.put("serialNo", UUID.randomUUID());
                }
                Long invoiceType = invoiceCheckInfo.getLong("invoiceType");
                //卷票明细单价转换
                if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) && !isAwsCheck && !checkResult.isLeqi()) {
                    convertRollItems(invoiceCheckInfo);
                }
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceCheckInfo);
                }
                checkResult.setData(invoiceCheckInfo);
            } else {
                // Error mapping: a custom error code takes priority. Otherwise, for non-AWS
                // services the code goes through convertAisinoErrCode, and its description is
                // replaced when one is known. AWS codes without a custom mapping pass through
                // unchanged.
                String errCode = checkResult.getErrcode();
                ErrorCode errorCode = CheckContant.getCustomErrorCode(errCode);
                if (errorCode != null) {
                    checkResult.setErrcode(errorCode.getCode());
                    checkResult.setDescription(errorCode.getMessage());
                } else if (!isAwsCheck) {
                    String prodErrCode = CheckContant.convertAisinoErrCode(errCode);
                    checkResult.setErrcode(prodErrCode);
                    String checkResultDesc = CheckContant.getCheckResultDesc(prodErrCode);
                    if (!StringUtils.isEmpty(checkResultDesc)) {
                        checkResult.setDescription(checkResultDesc);
                    }
                }
            }

        } catch (Throwable t) {
            logger.error("查验失败：", t);
            if (t instanceof MsgException) {
                JSONObject exception = JSON.parseObject(t.toString());
                checkResult.setErrcode(exception.getString("errcode"));
                checkResult.setDescription(exception.getString("description"));
            } else {
                checkResult.setErrcode("9999");
                checkResult.setDescription(ResManager.loadKDString("查验接口请求错误", "SimplyCheckService_0", "imc-rim-common", new Object[0]));
            }
        }
        // The log is written on both the success and the error path. saveCheckLog is outside the
        // try, so a failure there reaches the caller.
        saveCheckLog(checkImplStr, checkParam, checkResult, orgId, startTime, RequestContext.get().getUserId());
        return checkResult;
    }

    /***
     * 校验入参是否正确
     * @param checkParam 查验参数
     * @return 校验结果，errcode 为空表示校验通过
     */
    private static CheckResult validateCheckParam(CheckParam checkParam) {
        // An errcode left empty means the parameters passed. Later checks overwrite earlier ones,
        // so the last failure wins: if both the invoice number and the date are missing, the code
        // derived from 4008 is reported.
        CheckResult checkResult = new CheckResult();
        String prodErrCode = "";
        if (checkParam == null) {
            prodErrCode = CheckContant.convertAisinoErrCode("0005");
        } else {
            if (StringUtils.isEmpty(checkParam.getInvoiceNo())) {
                // 0316请输入完整的发票信息
                prodErrCode = CheckContant.convertAisinoErrCode("0316");
            }
            if (StringUtils.isEmpty(checkParam.getInvoiceDate())) {
                //4008发票开具时间不能为空
                prodErrCode = CheckContant.convertAisinoErrCode("4008");
            }
            Long invoiceType = checkParam.getInvoiceType();
            // For these six invoice types, either the invoice money or the total amount must be
            // given.
            boolean typeCheck = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType);

            if (typeCheck) {
                if (checkParam.getInvoiceMoney() == null && checkParam.getTotalAmount() == null) {
                    prodErrCode = CheckContant.convertAisinoErrCode("0005");
                    //0005缺少查验参数
                }
            }
        }
        if (StringUtils.isNotEmpty(prodErrCode)) {
            checkResult.setErrcode(prodErrCode);
            checkResult.setDescription(CheckContant.getCheckResultDesc(prodErrCode));
        }
        return checkResult;
    }

    /***
     * 保存查询日志，发现查询接口调用情况
     * @param checkImplStr 查验接口类型
     * @param checkParam    查询参数
     * @param checkResult 查询结果
     * @param orgId 授权组织
     * @param startTime 调用接口时间
     * @param eid 用户eid
     */
    private static void saveCheckLog(String checkImplStr, CheckParam checkParam, CheckResult checkResult, Long orgId, long startTime, String eid) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_check_log");
        // eid must be numeric, otherwise Long.parseLong throws.
        object.set("creater", Long.parseLong(eid));
        object.set("create_time", new Date());
        if (!StringUtils.isEmpty(checkImplStr)) {
            // Keeps only the simple class name, for example
            // "kd.imc.rim.common.invoice.checknew.impl.LqCheckService" becomes "LqCheckService";
            // an empty setting is logged as AwsCheckService.
            int index = checkImplStr.lastIndexOf('.');
            object.set("interface", checkImplStr.substring(index + 1));
        } else {
            object.set("interface", "AwsCheckService");
        }
        // Elapsed milliseconds from the start of checkInvoice, covering validation, defaults and
        // the service call.
        object.set("take_time", System.currentTimeMillis() - startTime);
        object.set("invoice_code", checkParam.getInvoiceCode());
        object.set("invoice_no", checkParam.getInvoiceNo());
        object.set("errcode", checkResult.getErrcode());
        object.set("description", checkResult.getDescription());
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /***
     * 将卷票明细的含税单价换算为不含税单价
     * @param invoiceInfo 发票信息
     */
    private static void convertRollItems(JSONObject invoiceInfo) {
        JSONArray invoiceItems = invoiceInfo.getJSONArray("items");
        if (invoiceItems != null && invoiceItems.size() > 0) {
            for (int k = 0; k < invoiceItems.size(); k++) {
                JSONObject itemInfo = invoiceItems.getJSONObject(k);
                BigDecimal unitPrice = itemInfo.getBigDecimal("unitPrice");
                BigDecimal taxRate = itemInfo.getBigDecimal("taxRate");
                // Items without a price or rate, or with a zero rate, keep their price; the rate
                // is expected as a fraction such as 0.13.
                if (unitPrice != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal divideNum = BigDecimal.ONE.add(itemInfo.getBigDecimal("taxRate"));
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP at 4 decimals. For example, 113
                    // at rate 0.13 gives 113 / 1.13 = 100.0000, and 10 at rate 0.03 gives 9.7087.
                    unitPrice = unitPrice.divide(divideNum, 4, 4);
                    itemInfo.put("unitPrice", unitPrice);
                }
            }
        }
    }

}
