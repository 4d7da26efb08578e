/*
 * Validates an invoice selection (勾选) or certification request and submits it through a
 * DeductService, then records each batch's outcome. getResult checks and normalizes the request,
 * stamps a taskNo and deductibleMode on it, and picks the sync or async path. The sync path groups
 * invoices by invoice month, calls gxInvoices once per group, merges every group's success and
 * fail entries into one response, and records status on pool threads. The async path returns the
 * task number at once and splits invoices by month (optional) and then into chunks sized per
 * deduction channel. Both paths end in asyncUpdateInvoiceStatus, which writes the outcome of each
 * batch through a DeductSelectService chosen by dkType.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 发票认证、勾选
 */
public class GxInvoiceService extends AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(GxInvoiceService.class);

    // 单次勾选的默认最大发票数量
    private static final int MAX_SIZE = 100;

    // 默认勾选类型
    public GxInvoiceService() {
        this.type = "invoiceSelect";
    }

    /**
     * Sets the inherited type field to a caller-chosen value; the no-argument constructor fixes it
     * to invoiceSelect instead.
     */
    public GxInvoiceService(String type) {
        this.type = type;
    }


    /**
     * Order matters: checkParam writes defaults for asyncFlag and billType back into reqObject, so
     * asyncFlag must be read after it; otherwise a missing flag would be null rather than "0".
     */
    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        Long orgId = reqObject.getLong("orgId");

        // 参数校验
        checkParam(reqObject);

        // 异步标识
        String asyncFlag = reqObject.getString("asyncFlag");

        // 认证标识
        String authenticateFlag = reqObject.getString("authenticateFlag");
        // 勾选用途
        String deductionPurpose = reqObject.getString("deductionPurpose");

        // 生成taskNo
        String taskNo = UUID.randomUUID();
        // Stored on the request so that asyncSelect can return it, and so that every per-batch
        // copy made with putAll carries it.
        reqObject.put("taskNo", taskNo);

        // 判断认证/勾选模式
        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, authenticateFlag);

        // The inherited statistics-status check is skipped only when deductibleMode is "2" or
        // "-2"; every other mode, including null, goes through it.
        if (!"2".equals(deductibleMode) && !"-2".equals(deductibleMode)) {
            // 验证统计状态
            checkStatisticsStatus(taxNo, orgId);
        }
        // Kept on the request so that each batch copy sent to gxInvoices carries the mode.
        reqObject.put("deductibleMode", deductibleMode);

        // 获取抵扣服务
        DeductService deductService = getDeductService(taxNo, orgId);

        // Only "1" selects the async path; checkParam has already turned a missing or empty flag
        // into "0", so that case runs synchronously.
        if ("1".equals(asyncFlag)) {
            // 异步勾选
            return asyncSelect(reqObject, taxNo, deductService);
        } else {
            // 同步勾选
            return syncSelect(reqObject, taxNo, deductService);
        }
    }

    /**
     * 勾选接口的参数校验
     */

    private void checkParam(JSONObject reqObject) {
        // A missing or empty asyncFlag becomes "0" and is written back so that later readers see
        // the default.
        String asyncFlag = Optional.ofNullable(reqObject.getString("asyncFlag"))
                .filter(StringUtils::isNotEmpty).orElse("0");
        checkValue(asyncFlag, "asyncFlag");
        reqObject.put("asyncFlag", asyncFlag);

        String authenticateFlag = reqObject.getString("authenticateFlag");
        String deductionPurpose = reqObject.getString("deductionPurpose");
        JSONArray invoiceArray = reqObject.getJSONArray("invoices");
        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(deductionPurpose)) {
            // 认证标识,勾选用途均不允许为空
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("authenticateFlag,deductionPurpose均不允许为空", "GxInvoiceService_46", "imc-rim-formplugin"));
        }

        // authenticateFlag is passed to checkValue alone, while deductionPurpose is also given the
        // values "1", "2" and "3".
        checkValue(authenticateFlag, "authenticateFlag");
        checkValue(deductionPurpose, "deductionPurpose", "1", "2", "3");
        // 发票数据处理
        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "GxInvoiceService_47", "imc-rim-formplugin"));
        }
        // The batch cap comes from config keys, with MAX_SIZE (100) passed for sync and 50000
        // passed for async; e.g. with the sync value at 100, a sync request of 101 invoices is
        // rejected here.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");
        if ("1".equals(asyncFlag)) {
            size = InvoiceDownloadConstant.getPageSizeFromConfig(50000, "async_select_size");
        }
        if (invoiceArray.size() > size) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单次勾选发票数量不能超过%s张", "GxInvoiceService_48", "imc-rim-formplugin"), size));
        }
        // billType defaults to "0" and is written back; "1" marks customs payment documents, which
        // the loop validates differently.
        String billType = Optional.ofNullable(reqObject.getString("billType"))
                .filter(StringUtils::isNotEmpty).orElse("0");
        checkValue(billType, "billType");
        reqObject.put("billType", billType);

        // The deduction channel is looked up once per request and used in the loop to require
        // invoiceType for channels 3 and 5.
        String dkType = DeductionConstant.getDkType(reqObject.getString("taxNo"));
        // Null array entries are skipped without error; i is used only to report the 1-based
        // position of an invoice with no number.
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            // 将invoice对象里面的null转成空字符串
            CommonUtils.jsonNullToEmptyString(invoice, "invoiceCode", "invoiceType", "etaxInvoiceNo");
            // Because the preceding call turned nulls into empty strings, invoiceCode is empty
            // rather than null here when it is absent.
            String invoiceCode = invoice.getString("invoiceCode");
            String invoiceNo = invoice.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                // 发票号码不能为空
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("第%s张发票,缺少发票号码", "GxInvoiceService_49", "imc-rim-formplugin"), String.valueOf(i + 1)));
            }
            // Numbers longer than 32 characters are rejected, for customs documents as well as
            // invoices.
            if (invoiceNo.length() > 32) {
                // 发票号码长度超过32
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%s,发票号码不合规,请检查", "GxInvoiceService_50", "imc-rim-formplugin"), invoiceNo));
            }

            // 海关缴款书
            if ("1".equals(billType)) {
                // Customs documents must carry no code; their type is forced to the customs type,
                // and the number is copied into customDeclarationNo.
                if (StringUtils.isNotEmpty(invoiceCode)) {
                    // 海关缴款书不能有发票代码
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,海关缴款书没有发票代码,请检查", "GxInvoiceService_51", "imc-rim-formplugin"), invoiceNo));
                }
                // 海关缴款书类型
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                invoice.put("customDeclarationNo", invoiceNo);
            } else {
                // A code is required unless the number is exactly 20 characters long; e.g. an
                // 8-character number with no code is rejected, while a 20-character number passes
                // without one.
                if (invoiceNo.length() != 20 && StringUtils.isEmpty(invoiceCode)) {
                    // 发票代码不能为空
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,发票代码不能为空,请检查", "GxInvoiceService_52", "imc-rim-formplugin"), invoiceNo));
                }
                if (StringUtils.isNotEmpty(invoiceCode) && invoiceCode.length() > 32) {
                    // 发票代码长度大于32
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,发票代码不合规,请检查", "GxInvoiceService_53", "imc-rim-formplugin"), invoiceNo));
                }
                String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
                // The e-invoice number is optional, but if present it must pass checkElectronicNo.
                if (StringUtils.isNotEmpty(etaxInvoiceNo) && !InvoiceConvertUtils.checkElectronicNo(etaxInvoiceNo)) {
                    // 校验数电号码
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,数电号码不合规,请检查", "GxInvoiceService_54", "imc-rim-formplugin"), invoiceNo));
                }
                // 抵扣通道为3或5时发票类型必填
                String invoiceType = invoice.getString("invoiceType");
                // For channels 3 and 5, an empty invoiceType is a parameter error.
                if (("3".equals(dkType) || "5".equals(dkType)) && StringUtils.isEmpty(invoiceType)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,发票类型不能为空", "GxInvoiceService_55", "imc-rim-formplugin"), invoiceNo));
                }
                // When a type is given and isExistEtaxInvoiceNo is false for it, the etaxInvoiceNo
                // field is removed so it is not forwarded with that invoice.
                if (StringUtils.isNotEmpty(invoiceType)) {
                    Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                    if (!InputInvoiceTypeEnum.isExistEtaxInvoiceNo(typeLong)) {
                        // 该发票类型无数电号码，移除数电号
                        invoice.remove("etaxInvoiceNo");
                    }
                }
            }

            // 选择不抵扣时需要传notDeductibleType
            if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
                // Only for deductionPurpose "2" with authenticateFlag "1": each invoice needs a
                // notDeductibleType in the range "1" to "5"; e.g. "6" or an empty value is
                // rejected.
                String notDeductibleType = invoice.getString("notDeductibleType");
                if (StringUtils.isEmpty(notDeductibleType)) {
                    // 发票:xxx,抵扣用途为不抵扣时，必须填不抵扣原因
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,抵扣用途为不抵扣时，必须填不抵扣原因", "GxInvoiceService_56", "imc-rim-formplugin"), invoiceNo));
                }
                if (!Arrays.asList("1", "2", "3", "4", "5").contains(notDeductibleType)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票:%s,不抵扣原因不合规,请检查", "GxInvoiceService_57", "imc-rim-formplugin"), invoiceNo));
                }
            }
            String invoiceDate = invoice.getString("invoiceDate");
            // An empty date is reported first; the try block below then rejects a value that
            // getDate cannot parse, while the invoice keeps its original string.
            if (!StringUtils.isNotEmpty(invoiceDate)) {
                // 开票日期不能为空
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,%2$s", "GxInvoiceService_42", "imc-rim-formplugin"),
                                invoiceNo,
                                ResManager.loadKDString("发票日期不能为空", "GxInvoiceService_59", "imc-rim-formplugin")));
            }
            try {
                invoice.getDate("invoiceDate");
            } catch (Exception e) {
                // 发票日期不合规
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,%2$s", "GxInvoiceService_42", "imc-rim-formplugin"),
                                invoiceNo,
                                ResManager.loadKDString("发票日期不合规,请检查", "GxInvoiceService_58", "imc-rim-formplugin")));
            }

            // invoiceAmount, totalTaxAmount and effectiveTaxAmount are each optional, but when
            // present they must pass BigDecimalUtil.isNumber.
            if (StringUtils.isNotEmpty(invoice.getString("invoiceAmount"))
                    && !BigDecimalUtil.isNumber(invoice.getString("invoiceAmount"))) {
                // 发票金额不合规
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,发票金额不合规,请检查", "GxInvoiceService_43", "imc-rim-formplugin"), invoiceNo));
            }

            if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))
                    && !BigDecimalUtil.isNumber(invoice.getString("totalTaxAmount"))) {
                // 发票税额不合规
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,发票税额不合规,请检查", "GxInvoiceService_44", "imc-rim-formplugin"), invoiceNo));
            }

            if (StringUtils.isNotEmpty(invoice.getString("effectiveTaxAmount"))
                    && !BigDecimalUtil.isNumber(invoice.getString("effectiveTaxAmount"))) {
                // 发票有效税额不合规
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("发票:%1$s,有效税额不合规,请检查", "GxInvoiceService_45", "imc-rim-formplugin"), invoiceNo));
            }
        }
    }

    /**
     * 同步勾选发票
     */
    public ApiResult syncSelect(JSONObject param, String taxNo, DeductService deductService) {
        // An empty list returns a failed ApiResult rather than throwing, unlike the grouping
        // failure below.
        JSONArray invoiceArray = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return ApiResult.fail(ResManager.loadKDString("发票信息不能为空", "GxInvoiceService_60", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // The full list is removed from param so that the putAll copies made per month start
        // without it and get only their own group.
        param.remove("invoices");

        // Round-tripping through a JSON string builds a fresh list of JSONObjects for
        // ListUtils.splitListToMonth to group by invoiceDate.
        List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
        if (CollectionUtils.isEmpty(listToMonth)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin"));
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // One gxInvoices call is made per month group, each with its own batchNo; e.g. invoices
        // from two months produce two calls and two batch numbers.
        for (List<JSONObject> list : listToMonth.values()) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("invoices", list);
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            selectParam.put("batchNo", batchNo);
            // 调用勾选接口
            JSONObject resultJson = deductService.gxInvoices(selectParam);
            // The result is merged into the response on this thread; the status update runs
            // afterwards on a pool thread with the same selectParam and result.
            handleResult(success, fail, list, resultJson);
            // 异步更新发票状态并记录勾选日志
            asyncSaveSelectLog(selectParam, resultJson, batchNo);
        }
        // 组装数据，返回
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // The response holds the success and fail entries of all groups together, with no
        // per-group split.
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }

    /**
     * 创建返回的数据
     *
     * @param success    成功数据
     * @param fail       失败数据
     * @param invoices   原始参数中的发票数据
     * @param resultJson 接口返回 结果
     */

    private void handleResult(JSONArray success, JSONArray fail, List<JSONObject> invoices, JSONObject resultJson) {
        // Returns without changes if either accumulator is null or the group is empty.
        if (success == null || fail == null || CollectionUtils.isEmpty(invoices)) {
            return;
        }
        // A null result is replaced by a failure object with code 0202, so every invoice in the
        // group is then reported through the fail branch.
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("勾选发票失败", "GxInvoiceService_62", "imc-rim-formplugin"));
        }
        // 能得到success和fail时，直接合并到结果中
        JSONObject resultData = resultJson.getJSONObject("data");
        // When the result data has both success and fail lists, they are appended as they are;
        // otherwise the whole group counts as failed.
        if (resultData != null && resultData.get("success") != null && resultData.get("fail") != null) {
            success.addAll(resultData.getJSONArray("success"));
            fail.addAll(resultData.getJSONArray("fail"));
        } else {
            // 整体失败：错误码10006对应勾选结果33，其他为34
            String selectResult = Objects.equals("10006", resultJson.getString("errcode")) ? "33" : "34";
            // 完全失败，组装发票信息进行返回
            for (JSONObject invoice : invoices) {
                JSONObject rtnJson = new JSONObject();
                rtnJson.put("invoiceCode", invoice.get("invoiceCode"));
                rtnJson.put("invoiceNo", invoice.get("invoiceNo"));
                // etaxInvoiceNo is echoed only when it is non-empty, so its key is absent
                // otherwise.
                if (StringUtils.isNotEmpty(invoice.getString("etaxInvoiceNo"))) {
                    rtnJson.put("etaxInvoiceNo", invoice.get("etaxInvoiceNo"));
                }
                rtnJson.put("invoiceDate", invoice.get("invoiceDate"));
                rtnJson.put("selectResult", selectResult);
                rtnJson.put("description", resultJson.getString("description"));
                fail.add(rtnJson);
            }
        }
    }

    /**
     * 异步勾选
     */
    public ApiResult asyncSelect(JSONObject param, String taxNo, DeductService deductService) {
        JSONArray invoiceArray = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return ApiResult.fail(ResManager.loadKDString("发票信息不能为空", "GxInvoiceService_60", "imc-rim-formplugin"),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // The taskNo set in getResult is what the caller receives to track the work.
        String taskNo = param.getString("taskNo");
        JSONObject result = ResultContant.createSuccessJSONObject();
        // 按配置决定是否在异步线程执行勾选
        String selectFlag = RimConfigUtils.getConfig("rim_deduction", "api_gx_async");
        // Only config value "1" moves the work to a pool thread; otherwise it runs before
        // returning, so a MsgException from grouping reaches the caller.
        if ("1".equals(selectFlag)) {
            ThreadPools.executeOnceIncludeRequestContext("GxInvoiceService.asyncSelect",
                    () -> asyncSelectInvoice(param, taxNo, deductService, invoiceArray));
        } else {
            asyncSelectInvoice(param, taxNo, deductService, invoiceArray);
        }
        // 返回任务号给前端
        return RimApiHelper.convertApiResult(DeductionUtils.setBatchNo2Result(result, param.getString("asyncFlag"), null, taskNo));
    }

    /**
     * invoiceArray is passed in separately because param's invoices entry is removed before the
     * batches are built.
     */
    private void asyncSelectInvoice(JSONObject param, String taxNo, DeductService deductService, JSONArray invoiceArray) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        param.remove("invoices");
        List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);

        String dkType = DeductionConstant.getDkType(taxNo);
        // 配置开启或抵扣通道为1时按月分组
        String dateSplit = RimConfigUtils.getConfig("rim_deduction", "all_type_split");
        // Month grouping applies when all_type_split is "1" or the channel is "1"; otherwise all
        // invoices go to selectForGroups as one list.
        boolean isDateSplit = "1".equals(dateSplit) || "1".equals(dkType);
        if (isDateSplit) {
            // 按月分组
            Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
            if (CollectionUtils.isEmpty(listToMonth)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin"));
            }
            for (List<JSONObject> list : listToMonth.values()) {
                selectForGroups(param, list, deductService, taxNo);
            }
        } else {
            selectForGroups(param, invoiceList, deductService, taxNo);
        }
    }

    /**
     * 按分组勾选
     */
    private void selectForGroups(JSONObject param, List<JSONObject> invoiceList, DeductService deductService, String taxNo) {
        // 根据抵扣通道确定单次勾选数量
        String dkType = DeductionConstant.getDkType(taxNo);
        // The chunk size depends on the channel: 4 uses newtax_select_size, 5 uses lq_select_size
        // and the rest use holytax_select_size, each passing MAX_SIZE.
        int size;
        if ("4".equals(dkType)) {
            size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "newtax_select_size");
        } else if ("5".equals(dkType)) {
            size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "lq_select_size");
        } else {
            size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");
        }
        // A list that fits in one chunk is sent in a single call; e.g. 80 invoices with a size of
        // 100 make one request.
        if (invoiceList.size() <= size) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            // Unlike the sync path, each async batch gets a fresh requestId as well as its own
            // batchNo.
            selectParam.put("requestId", UUID.randomUUID());
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            selectParam.put("batchNo", batchNo);
            selectParam.put("invoices", invoiceList);
            // 调用勾选接口
            JSONObject result = deductService.gxInvoices(selectParam);
            // 根据返回结果更新发票状态
            asyncUpdateInvoiceStatus(selectParam, result, batchNo);
            return;
        }
        // 按单次勾选数量拆分发票
        List<List<JSONObject>> groups = ListUtils.splitList(invoiceList, size);
        if (CollectionUtils.isEmpty(groups)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin"));
        }
        for (List<JSONObject> subArray : groups) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("invoices", subArray);
            selectParam.put("requestId", UUID.randomUUID());
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            selectParam.put("batchNo", batchNo);
            // 调用勾选接口
            JSONObject resultJson = deductService.gxInvoices(selectParam);
            // 根据返回结果更新发票状态
            asyncUpdateInvoiceStatus(selectParam, resultJson, batchNo);
        }
    }

    /**
     * Used by the sync path: runs the status update on a pool thread so the response is not held
     * up by it.
     */
    public void asyncSaveSelectLog(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
        ThreadPools.executeOnceIncludeRequestContext("SelectAuthService.invoiceSelect",
                () -> asyncUpdateInvoiceStatus(reqObject, jsonResult, batchNo));
    }

    /**
     * Passes a null batchNo, so the private overload derives one from taxNo unless the result
     * carries its own.
     */
    public void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult) {
        asyncUpdateInvoiceStatus(reqObject, jsonResult, null);
    }

    private void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
        JSONObject resultData = jsonResult.getJSONObject("data");
        String taxNo = reqObject.getString("taxNo");
        // batchNo precedence: a non-empty batchNo in the result data wins, then the given value,
        // then a new one built from taxNo.
        batchNo = Optional.ofNullable(batchNo).orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
        batchNo = Optional.ofNullable(resultData)
                .map(s -> s.getString("batchNo")).filter(StringUtils::isNotEmpty)
                .orElse(batchNo);
        LOGGER.info("异步更新发票的状态信息{}:{}-{}", taxNo, batchNo, jsonResult);

        CommonUtils.copyData(reqObject, jsonResult, "account");
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        String asyncFlag = reqObject.getString("asyncFlag");
        // Set on reqObject before the deduct service calls below so that they receive it; in both
        // paths reqObject is the per-batch copy.
        reqObject.put("selectOperationType", "3");

        // 按抵扣通道获取勾选服务
        String dkType = DeductionConstant.getDkType(taxNo);
        // The record-keeping service is chosen by channel, the same key used for the chunk sizes.
        DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        // selectType is "2" for channels where isAsyncGxRequest is true and "1" otherwise; it is
        // passed to the update and to the handling record.
        String selectType = DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1";
        // Four outcomes: explicit success and fail lists update the status of each invoice;
        // errcode 10006 records all invoices as failed; an accepted request on an async channel or
        // async call is recorded as still handling; anything else is recorded as failed with code
        // 0200.
        if (resultData != null && resultData.get("success") != null && resultData.get("fail") != null) {
            invoiceDeductService.updateInvoiceStatus(reqObject, resultData, batchNo, message, selectType);
            successNum = resultData.getJSONArray("success").size();
            failNum = resultData.getJSONArray("fail").size();
        } else if (Objects.equals("10006", jsonResult.getString("errcode"))) {
            // 错误码10006，插入失败记录
            invoiceDeductService.insertSelectAccount(reqObject, "10006", jsonResult.getString("description"), batchNo, "1", "2", false);
            // Every invoice in the batch is counted as failed, since the result lists none one by
            // one.
            failNum = reqObject.getJSONArray("invoices").size();
        } else if (ResultContant.isSuccess(jsonResult) &&
                (DeductionConstant.isAsyncGxRequest(dkType) || "1".equals(asyncFlag))) {
            // 服务端已受理但结果未返回，记为处理中
            invoiceDeductService.insertSelectAccount(reqObject, ErrorType.STATUS_HANDLING.getCode(), null, batchNo, selectType, "3", false);
            // Counted as success for the log only; the record is written with the handling status
            // code, not a final result.
            successNum = reqObject.getJSONArray("invoices").size();
        } else {
            invoiceDeductService.insertSelectAccount(reqObject, "0200", jsonResult.getString("description"), batchNo, "1", "2", false);
            failNum = reqObject.getJSONArray("invoices").size();
        }
        // The counts are only logged and are not returned to the caller.
        LOGGER.info("SelectAuthService - 调用发票勾选接口，异步更新发票的状态信息，成功数量:{},失败数量:{}", successNum, failNum);
    }
}
