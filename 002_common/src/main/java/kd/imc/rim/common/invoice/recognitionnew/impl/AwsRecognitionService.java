/*
 * Recognizes an invoice file by first reusing a stored recognition response for the same request
 * and, only when none can be read, posting the file as multipart form data to a remote recognition
 * endpoint. Both paths pass the response text through getRecoginitionData, which either reads
 * data.recoginitionData or flattens each overseas document with mergeData. Each invoice is then
 * normalized by setResultValue and turned into entity objects by convertRecognition. A remote
 * result with no invoice flagged defaultOther is stored through saveRecognition under the service
 * type from getServiceType, and every remote failure surfaces as a MsgException.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * Holds no instance state; the logger and the two timeouts are static and shared by every call.
 */
public class AwsRecognitionService implements RecognitionService  {

    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);


    /**
     * Connect timeout in milliseconds, passed to every postFormData call.
     */
    private static final int connectionTimeout = 3000;

    /**
     * Read timeout of 60 seconds, passed with the connect timeout to postFormData.
     */
    private static final int readTimeout = 60000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        // getResultFromDb returns null both when nothing is stored and when the stored text yields
        // no array, and only then is the remote service called.
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        if( recognitionResult == null ) {
            recognitionResult = getResultFromAws(recognitionParam);
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        // Concatenating with "" turns a missing eid or taxNo into the text "null" rather than
        // leaving the field out.
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        bodyMap.put("recogType", recognitionParam.getRecogType());

        try {
            // Computed before the request so the same key is used when the response is saved.
            String serviceType = getServiceType(recognitionParam);
            Map<String, String> headers = Maps.newHashMap();
            String url = "";

            //判断 是否是海外发票，海外场景切割图片
            boolean overseaFlag = false;
            // Both settings come from the rim_recog_check config group; a non-empty private_ai_url
            // switches overseas recognition away from the token-based endpoint.
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String privateAiUrl = configMap.get("private_ai_url");
            String overseaCutImage = configMap.get("oversea_cutimage");
            boolean isPrivateAi = StringUtils.isNotEmpty(privateAiUrl);
            String token = "";
            // Recognition type "2" is the overseas case: it sets the platform header, template 1
            // and overseaFlag, which selects array-shaped parsing later.
            if("2".equals(recognitionParam.getRecogType())){
                //根据参数判断是否切图，默认切图
                if("1".equals(overseaCutImage)){
                    //不切图且返回全部字段
                    bodyMap.put("cutImage", false);
                    bodyMap.put("analysis", "all");
                }else {
                    //切图
                    bodyMap.put("cutImage", true);
                }
                headers.put("client-platform", "common");
                overseaFlag = true;
                bodyMap.put("templateId", "1");
            // The private URL is used as is, with no access token fetched.
            if(isPrivateAi){
                logger.info("使用海外发票私有化AI识别...");
                url = privateAiUrl;
            }else {
                token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                url = AwsFpyService.newInstance().getUrl("msg_oversea_invoice_recognition", token);
            }
        }

            // Non-overseas types reach here with an empty URL and use pure_recognition; an
            // overseas call whose endpoint lookup returned empty also falls back here while
            // overseaFlag stays true.
            if( StringUtils.isEmpty(url) ) {
                token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
            }

            if( StringUtils.isEmpty(url) ) {
                // With no endpoint at all, data is a list holding one null element, not an empty
                // list.
                recognitionResult.setData(new ArrayList<>(Collections.singletonList(null)));
                return recognitionResult;
            }

            // Start time for the elapsed milliseconds stored with the saved response.
            long start = System.currentTimeMillis();

            ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
            String valueFileName = recognitionParam.getFileName();

            // With retryTimes at 1 the loop body runs exactly once.
            int retryTimes = 1;
            for (int times = 1; times <= retryTimes; times++) {
                logger.info("aws识别bodyMap:{}", bodyMap);
                String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(),
                        headers, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);

                logger.info("aws识别接口返回结果{}：{}", times, result);

                boolean reTry = false;
                // An empty response returns a result with no data, errcode or description.
                if (!StringUtils.isNotEmpty(result)) {
                    return recognitionResult;
                }

                // A null array means the response had no data or could not be read; errcode and
                // description may already be set on the result.
                JSONArray recognitionArray = getRecoginitionData(recognitionResult, result,overseaFlag);
                if (recognitionArray == null) {
                    return recognitionResult;
                }

                boolean saveFlag = true;
                for (int i = 0; i < recognitionArray.size(); i++) {
                    JSONObject invoiceInfo = recognitionArray.getJSONObject(i);

                    // An invoice flagged defaultOther stops the response from being saved, so a
                    // later call for the same file asks the remote service again.
                    if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                        saveFlag = false;
                        if (times < retryTimes) {
                            reTry = true;
                            throw new MsgException("0002", ResManager.loadKDString("aws识别异常","AwsRecognitionService_0","imc-rim-common",new Object[0]));
                        }
                    }
                    setResultValue(invoiceInfo);

                }

                if (reTry) {
                    continue;
                }

                if (saveFlag) {
                    // Saving here is what lets getResultFromDb answer later calls without a remote
                    // request.
                    saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                }

                recognitionResult.setData(convertRecognition(recognitionArray));

                return recognitionResult;
            }

        } catch (Throwable e) {
            logger.error("AwsRecognitionService exception:", e);
            // A MsgException keeps its code and message; any other Throwable, including errors,
            // becomes code 0001.
            if (e instanceof MsgException) {
                throw new MsgException(((MsgException)e).getErrorCode(), ((MsgException)e).getErrorMsg());
            }
            throw new MsgException("0001", ResManager.loadKDString("aws识别异常","AwsRecognitionService_0","imc-rim-common",new Object[0]));
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {

        RecognitionResult recognitionResult = new RecognitionResult();

        String serviceType = getServiceType(recognitionParam);

        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);

        if( StringUtils.isEmpty(resultStr) ) {
            return null;
        }

        boolean overseaFlag = false;
        // Stored domestic responses contain the recoginitionData key, so its absence marks the
        // text as overseas and selects array parsing.
        if(!resultStr.contains("recoginitionData")){
            overseaFlag = true;
        }

        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr,overseaFlag);

        // Returning null rather than an empty result makes the caller fall back to the remote
        // service.
        if( recognitionArray == null ) {
            return null;
        }

        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }

        recognitionResult.setData(convertRecognition(recognitionArray));

        return recognitionResult;
    }

    /**
     * Copies errcode and description onto the result before extracting invoices; parseObject sits
     * outside the try, so invalid JSON throws instead of returning null.
     */
    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr,boolean overseaFlag) {
        JSONArray recognitionArray;
        if( StringUtils.isNotEmpty(resultStr) ) {
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);

            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));

            try {
                if(overseaFlag){
                    JSONArray data = recognitionJson.getJSONArray("data");
                    if(data == null) {
                        return null;
                    }

                    JSONArray mergeResult = new JSONArray();
                    for(int i = 0; i < data.size(); i++){
                        JSONObject overseaInfo = data.getJSONObject(i);
                        JSONObject invoiceInfo = mergeData(overseaInfo);
                        String docType = invoiceInfo.getString("docType");
                        // Only documents typed invoice or receipt are kept, so the returned array
                        // can be shorter than data or empty, but not null.
                        if("invoice".equals(docType)){
                            invoiceInfo.put("invoiceType",InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
                        }else if("receipt".equals(docType)){
                            invoiceInfo.put("invoiceType",InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode());
                        }else {
                            continue;
                        }
                        mergeResult.add(invoiceInfo);
                    }
                    return mergeResult;
                }else {
                    JSONObject data = recognitionJson.getJSONObject("data");
                    if(data == null) {
                        return null;
                    }
                    // Null when the key is missing, which callers treat as no result.
                    recognitionArray = data.getJSONArray("recoginitionData");
                    return recognitionArray;
                }
            } catch (Exception e) {
                logger.info("getRecoginitionData exception:", e);
                 return null;
            }
        }
        return null;
    }

    /**
     * 将发票的所有信息均合并至一级
     */
    private JSONObject mergeData(JSONObject overseaInfo){
        //发票头
        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject invoiceInfo = new JSONObject();

        // Object-valued header entries are flattened one level: header {seller:{name:"A"},
        // currency:"EUR"} gives {name:"A", currency:"EUR"}, and a later key overwrites an earlier
        // one of the same name.
        if (header != null && !header.isEmpty()) {
            for (String key : header.keySet()){
                Object keyInfo = header.get(key);
                if(keyInfo instanceof JSONObject){
                    invoiceInfo.putAll((JSONObject)keyInfo);
                }else {
                    invoiceInfo.put(key,keyInfo);
                }
            }
        }
        JSONObject detail = overseaInfo.getJSONObject("detail");
        //发票行
        if(detail != null && !detail.isEmpty()){
            JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
            // Stored even when null, since ConvertFieldUtil reads line items from this key.
            invoiceInfo.put("items",goodsInfo);
            JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
            if(taxSummaryInfo != null && taxSummaryInfo.size() > 0){
                // At most five tax summary rows are copied, numbered from 1: seven rows give
                // taxType1 to taxType5 and the rest are dropped.
                int index = Math.min(taxSummaryInfo.size(),5);
                for(int i = 0;i < index; i++){
                    invoiceInfo.put("taxType" + (i + 1),taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                    invoiceInfo.put("taxRate" + (i + 1),taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                    invoiceInfo.put("invoiceAmount" + (i + 1),taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                    invoiceInfo.put("taxAmount" + (i + 1),taxSummaryInfo.getJSONObject(i).getString("tax"));
                }
            }

        }
        JSONArray regionArr = overseaInfo.getJSONArray("regionArr");
        if(regionArr != null && !regionArr.isEmpty()){
            // Regions are kept as JSON text, not as an array.
            invoiceInfo.put("region",regionArr.toString());
        }
        if(!ObjectUtils.isEmpty(overseaInfo.get("orientation"))){
            invoiceInfo.put("orientation",overseaInfo.get("orientation"));
        }
        // The page value comes from the flattened header; an array collapses to its first element.
        JSONArray page = invoiceInfo.getJSONArray("page");
        if(page != null && page.size() > 0){
            invoiceInfo.put("page",page.get(0));
        }

        return invoiceInfo;
    }


    /**
     * Blanks the three URL fields, replaces invoiceType with the code from
     * getInvoiceTypeByAwsType, and for air invoices lifts seat grade, its display name and flight
     * number from the first item only.
     */
    private void setResultValue(JSONObject invoiceInfo) {

        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");

        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        invoiceInfo.put("invoiceType", invoiceType);

        if( InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) ) {
            JSONArray items = invoiceInfo.getJSONArray("items");
            if( items != null && items.size() > 0 ) {
                JSONObject firstOne = items.getJSONObject(0);
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
                invoiceInfo.put("seatGradeName", AirConvertService.convertSeatName(firstOne.getString("seatGrade")));
            }
        }
    }

    /**
     * Hands the array to ConvertFieldUtil, naming items as the key holding line details, and
     * returns the entities it appends.
     */
    private List<Object> convertRecognition(JSONArray recognitionArray) {

        List<Object> entityList = Lists.newArrayList();

        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray,"items");

        return entityList;
    }


    /**
     * Recognition type "2" gives "aws2"; the same string is used to look up and to save stored
     * responses.
     */
    @Override
    public String getServiceType( RecognitionParam recognitionParam ) {
        return "aws" + recognitionParam.getRecogType();
    }
}
