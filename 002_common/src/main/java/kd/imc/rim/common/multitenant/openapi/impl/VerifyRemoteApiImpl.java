/*
 * Routes invoice verification calls by method name to VerifyService, VerifyUtil and
 * FpzsMainService, reading typed values out of a Map request parameter. Each handler catches its
 * own exceptions, logs them at info level and returns failure code 9999. So the outer catch in
 * doBusiness mainly covers failures of the switch itself. queryInvoiceDynamicObjectByMainIds also
 * flattens the main, detail, file and xbrl records of one invoice into a single map. It then
 * converts that map with a converter picked by invoice type.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @Description: 平台调发票查验相关服务的统一入口
 */
public class VerifyRemoteApiImpl extends FpzsOpenApiService {

    /**
     * Shared by all handlers to log the exceptions they swallow.
     */
    private static final Log logger = LogFactory.getLog(VerifyRemoteApiImpl.class);

    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
        String method = request.getReqMethod();

        // A null method makes the string switch throw NullPointerException, which this catch turns
        // into error 0023; an unmatched name returns null.
        try {
            switch (method) {
                case "verifySequenceNo":
                    return verifySequenceNo(request);
                case "verifyByMainIds":
                    return verifyByMainIds(request);
                case "queryInvoiceDynamicObjectByMainIds":
                    return queryInvoiceDynamicObjectByMainIds(request);
                case "queryAttachBySerialNos":
                    return queryAttachBySerialNos(request);
            }
        } catch (Exception e) {
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "VerifyRemoteApiImpl_1", "imc-rim-common"));
            apiResult.setSuccess(false);
            return apiResult;
        }
        return null;
    }

    private ApiResult queryAttachBySerialNos(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        try {
            // A null parameter skips the query and falls through to the generic failure below.
            if (reqParam != null) {
                Map<String, Object> map = (Map<String, Object>) reqParam;
                // serialList is read as a list of serial numbers; a value of the wrong type fails
                // the cast and ends in the 9999 failure.
                List<String> serialNos = (List<String>) map.get("serialList");
                Map<String, List<Map<String, Object>>> stringListMap = FpzsMainService.queryAttachBySerialNos(serialNos);
                return ApiResult.success(stringListMap);
            }
        } catch (Exception e) {
            logger.info("VerifyRemoteApiImpl queryAttachBySerialNos exception:", e);
        }
        return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), "9999");
    }

    private ApiResult verifySequenceNo(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        try {
            if (reqParam != null) {
                Map<String, Object> map = (Map<String, Object>) reqParam;
                Map<String, Object> customParam = (Map<String, Object>) map.get("customParam");
                // dataJson must be a fastjson JSONObject and not just any Map, or the cast throws.
                JSONObject dataJson = (JSONObject) map.get("dataJson");

                // 校验流水号
                VerifyService.verifySequenceNo(customParam, dataJson);
                // The same dataJson object handed to verifySequenceNo is returned as the data.
                return ApiResult.success(dataJson);
            }
        } catch (Exception e) {
            logger.info("VerifyRemoteApiImpl verifySequenceNo exception:", e);
        }
        return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), "9999");
    }

    private ApiResult verifyByMainIds(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        try {
            // There is no null check here: a null parameter throws NullPointerException at map.get
            // and is reported as the 9999 failure.
            Map<String, Object> map = (Map<String, Object>) reqParam;
            Map<String, Object> customParam = (Map<String, Object>) map.get("customParam");
            List<Long> invoiceIds = (List<Long>) map.get("invoiceIds");
            List<Long> uncheckInvoiceIds = (List<Long>) map.get("uncheckInvoiceIds");
            // invoiceIds and uncheckInvoiceIds are passed with a fixed true flag, and the JSON
            // array from VerifyUtil is returned unchanged.
            JSONArray jsonArray = VerifyUtil.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds, true);
            return ApiResult.success(jsonArray);
        } catch (Exception e) {
            logger.info("VerifyRemoteApiImpl verifyByMainIds exception:", e);
            return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), "9999");
        }
    }

    private ApiResult queryInvoiceDynamicObjectByMainIds(FpzsServiceOpenApiRequest request) {
        Object reqParam = request.getReqParam();
        try {
            Map<String, Object> reqParamMap = (Map<String, Object>) reqParam;

            List<Long> mainIds = (List<Long>) reqParamMap.get("mainIds");

            List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectByMainIds(mainIds);
            // A null or empty list means no record exists for the ids and is reported as a deleted
            // invoice.
            if(CollectionUtils.isEmpty(dataList)){
                return ApiResult.fail(ResManager.loadKDString("该发票已删除", "VerifyRemoteApiImpl_0", "imc-rim-common"), "9999");
            }
            // Only the first record set is converted, even if several ids were given.
            Map<String, DynamicObject> map = dataList.get(0);

            DynamicObject mainObj = map.get("main");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
            // The main record's invoice_type selects which converter produces the result.
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);

            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
            Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));

            if (bodyMap != null) {
                // When invoice_detail_tag is set, its JSON text is parsed and only its detail
                // object is merged, and the plain detail columns are ignored. A tag without a
                // detail object merges nothing from the detail record.
                Object uncheckTag = bodyMap.get("invoice_detail_tag");
                if (uncheckTag != null) {
                    JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
                    JSONObject detail = tagObject.getJSONObject("detail");
                    if (detail != null) {
                        InvoiceConvertService.putAll(mainMap, detail);
                    }
                } else {
                    InvoiceConvertService.putAll(mainMap, bodyMap);
                }
            }
            // File fields and then xbrl fields are merged after the detail data, into the same
            // main map.
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, xbrlMap);

            JSONObject result = convertService.convert(mainMap);
            return ApiResult.success(result);
        } catch (Exception e) {
            logger.info("VerifyRemoteApiImpl queryInvoiceDynamicObjectByMainIds exception:", e);
            return ApiResult.fail(ResManager.loadKDString("请求失败", "RimInvoiceListServiceOpenApiImpl_3", "imc-rim-common"), "9999");
        }
    }
}
