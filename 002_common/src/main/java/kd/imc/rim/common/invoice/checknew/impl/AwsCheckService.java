/*
 * Verifies an invoice through the aws_check call of AwsFpyService, reusing a cached response from
 * rim_check_result unless the force_check setting is "1". A cached response is re-checked against
 * the request with checkCache before use, and a fresh response is saved for later reuse. A
 * successful response is then normalized: link fields are cleared, the external type is mapped to
 * the internal invoice type, and air and train electronic tickets are enriched from their items.
 * The data is finally converted into a typed entity.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class AwsCheckService implements CheckService {
    private static Log logger = LogFactory.getLog(AwsCheckService.class);

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult finalResult = new CheckResult();

        // checkParam itself is modified here. The trimmed six-character code is what reaches the
        // cache lookup, the remote call and checkCache.
        String checkCode = checkParam.getCheckCode();
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
        }

        // Records whether the result came from rim_check_result. This decides between
        // re-validating the cached copy and saving a fresh one.
        boolean cache = true;

        String forceCheck = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
        logger.info("强制查验配置项是否打开：{}", forceCheck);
        // Any force_check value other than "1", including the default "0", allows the cache
        // lookup.
        checkParam.setNoCache(forceCheck.equals("1"));
        JSONObject result = this.getReultFormDb(checkParam, "AwsCheckService");
        if (result == null) {
            cache = false;
            result = AwsFpyService.newInstance().postCheckInvoice("aws_check", checkParam);
        }
        logger.info("aws查验接口返回结果：" + result);

        StringBuilder description = new StringBuilder();

        // On failure the description gets the localized failure prefix. errcode is copied
        // unchanged in both cases.
        if (!ResultContant.isSuccess(result)) {
            String msg = String.format(ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common",
                    new Object[0]), result.getString("description"));
            description.append(msg);
        } else {
            description.append(result.getString("description"));
        }

        finalResult.setErrcode(result.getString("errcode"));
        finalResult.setDescription(description.toString());

        if (ResultContant.isSuccess(result) && null != result.get("data")) {
            JSONObject checkResult = result.getJSONObject("data");
            // A cached response that fails compareParam against the request is returned as errcode
            // 1005 with no data, rather than being used.
            if (cache && !checkCache(checkParam, checkResult)) {
                finalResult.setErrcode("1005");
                finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确",
                        "AwsCheckService_1", "imc-rim-common", new Object[0]));
                return finalResult;
            }
            // Only fresh responses are saved, so a cache hit does not refresh check_time. The
            // cache window keeps counting from the original check.
            if (!cache) {
                saveReultToDb(checkParam, result, "AwsCheckService");
            }

            // These puts run after saveReultToDb has already serialized result, so they do not
            // alter the stored copy.
            checkResult.put("snapshotUrl", "");
            checkResult.put("kdcloudUrl", "");
            checkResult.put("downloadUrl", "");


            String awsInvoiceType = checkResult.getString("invoiceType");
            // The external type string is replaced by the internal type code. That code selects
            // the ticket handling below and the entity conversion.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            checkResult.put("invoiceType", invoiceType);

            // 机票和火车票电子发票需要的字段，从明细items中第一条信息带上
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                dealAirEleInfo(checkResult);
            }

            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                dealTrainEleInfo(checkResult);
            }

            // 处理发票明细
            String itemsKey = "items";
            // The converter receives the normalized data and the key of the detail lines, and its
            // output becomes the data of the returned CheckResult.
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(
                    invoiceType, checkResult, itemsKey);

            finalResult.setData(entity);
        }

        return finalResult;
    }

    /**
     * Copies the first item's fields onto the header, so item values overwrite header keys of the
     * same name. It then sets carrierDate from the carrierDate or invoiceDate key through
     * CommonUtils.getJsonValue.
     */
    private void dealTrainEleInfo(JSONObject checkResult) {

        JSONArray items = checkResult.getJSONArray("items");
        if (items != null) {
            JSONObject info = items.getJSONObject(0);
            // 发票抬头信息增加较验明细中第一条发票信息
            checkResult.putAll(info);

            // 存放第一张发票的始发地
            String firstplaceOfDeparture = info.getString("placeOfDeparture");

            if (items.size() > 1) {
                // 存放最后一张发票的目的地
                JSONObject lastinfo = items.getJSONObject(items.size() - 1);
                String lastdestination = lastinfo.getString("destination");

                // Example: items Beijing→Tianjin and Tianjin→Shanghai give destination Shanghai. A
                // round trip ending at the first departure keeps the first item's destination.
                if (StringUtils.isNotEmpty(lastdestination)
                        && !lastdestination.equals(firstplaceOfDeparture)) {
                    checkResult.put("destination", lastdestination);
                }

            }
        }

        Date trainTime = CommonUtils.getJsonValue(checkResult, Date.class,
                "carrierDate", "invoiceDate");

        checkResult.put("carrierDate", trainTime);

    }

    /**
     * Applies the same header enrichment as dealTrainEleInfo, without the carrierDate step.
     */
    private void dealAirEleInfo(JSONObject checkResult) {

        JSONArray items = checkResult.getJSONArray("items");
        if (items != null) {
            JSONObject info = items.getJSONObject(0);
            // 发票抬头信息增加较验明细中第一条发票信息
            checkResult.putAll(info);

            // 存放第一张发票的始发地
            String firstplaceOfDeparture = info.getString("placeOfDeparture");

            if (items.size() > 1) {
                // 存放最后一张发票的目的地
                JSONObject lastinfo = items.getJSONObject(items.size() - 1);
                String lastdestination = lastinfo.getString("destination");
                // 最后一个目的地字段覆盖前面的目的地
                if (StringUtils.isNotEmpty(lastdestination)
                        && !lastdestination.equals(firstplaceOfDeparture)) {
                    checkResult.put("destination", lastdestination);
                }

            }

        }
    }

    /**
     *  缓存校验
     * @param invoiceInfo
     * @param checkParam
     * @return
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        //发票查验响应实体
        // 0发票代码，1发票号码，2开票日期，4交易金额，5校验码，发票类型
        String checkCode = invoiceInfo.getString("checkCode");

        // The response date is read from the issueDate or invoiceDate key through
        // CommonUtils.getJsonValue.
        Date invoiceDate = CommonUtils.getJsonValue(invoiceInfo, Date.class, "issueDate",
                "invoiceDate");

        Long type = checkParam.getInvoiceType();
        // Without a requested invoice type, the cached response is accepted without comparison.
        if (type == null) {
            return true;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type + "");
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
        boolean isElectric = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType);
        BigDecimal amount = null;
        // Used-car invoices and types flagged by needReplaceAmountType take totalAmount from the
        // response; all others take amount.
        if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
        } else {
            amount = invoiceInfo.getBigDecimal("amount");
        }

        // Code, number and type come from the request itself, so the comparison turns on the
        // response's date, amount and check code.
        CheckParam expectedParam = new CheckParam(checkParam.getInvoiceCode(),
                checkParam.getInvoiceNo(), checkParam.getInvoiceType(),
                invoiceDate, amount, checkCode, null);
        return compareParam(checkParam,expectedParam);
    }

}
