/*
 * Chooses the recognition service for a file: AwsRecognitionService by default, a class named in
 * configuration and built by reflection, or a private sale-list service. The sale-list service
 * uploads the file as base64 form data with a signed token to a configured URL. It turns the reply
 * into one entry per sale-list page, each giving invoice code, number and page number, inside a
 * RecognitionResult with errcode "0000".
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

public class RecognitionFactory {

    /**
     * 默认的aws识别
     */
    public static RecognitionService getDefaultRecognitionService() {
        // Returns a new instance on every call; nothing is cached.
        return new AwsRecognitionService();
    }

    /**
     * 根据类配置识别（进项配置-收票管理配置-识别查验方式配置 rim_recog_check.rimpl）
     */
    public static RecognitionService getRecognitionService(String recognitionImplStr) {
        // Null or empty config falls back to the AWS recognition service.
        if (StringUtils.isEmpty(recognitionImplStr)) {
            return getDefaultRecognitionService();
        }
        try {
            // The configured name must be a fully qualified class that implements
            // RecognitionService and has a public no-argument constructor, and a new instance is
            // built on each call. Any failure, such as a missing class, a failing constructor or a
            // wrong type, is caught and rethrown as a MsgException with the FAIL code and a
            // message pointing to the recognition configuration.
            return (RecognitionService) Class.forName(recognitionImplStr).newInstance();
        } catch (Exception e) {
            throw new MsgException(e, ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("识别方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置。",
                            "RecognitionFactory_0", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * 销货清单识别：识别结果为清单页的发票代码、号码和页码
     */
    public static RecognitionService getSaleListRecognitionService() {
        return new SaleListRecognitionService();
    }

    /**
     * 销货清单识别，请求 rim_recog_check.salelistposturl（与睿琪识别相同的签名方式）
     */
    private static class SaleListRecognitionService implements RecognitionService {

        private static final Log logger = LogFactory.getLog(SaleListRecognitionService.class);

        /**
         * Passed, together with readTimeout, as the two timeout arguments of
         * HttpUtil.postFormData.
         */
        private static final int connectionTimeout = 8000;

        private static final int readTimeout = 20000;

        @Override
        public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception {
            RecognitionResult recognitionResult = new RecognitionResult();
            // The target URL comes from the salelistposturl entry of the recognition config map
            // carried by the parameter.
            String postUrl = recognitionParam.getRecogConfigMap().get("salelistposturl");

            // Reads the whole input stream into memory and encodes it once, so the file is sent as
            // a base64 form field.
            String fileBase64Str = Base64.getEncoder().encodeToString(recognitionParam.getFileByteArrayInputStream().readAllBytes());

            String appKey = RimConfigUtils.getConfig("rim_recog_check", "rappkey");
            String appSecret = RimConfigUtils.getConfig("rim_recog_check", "rappsecret");
            // Epoch seconds, zero-padded to ten digits, so 123 seconds would give "0000000123".
            // The same string feeds both the token and the timestamp field.
            String timestamp = String.format("%010d", System.currentTimeMillis() / 1000);
            // A LinkedHashMap keeps insertion order, so the form fields are sent in the order
            // written below.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("app_key", appKey);
            // The token is the MD5 hex of app key, timestamp and app secret joined by "+". For
            // example, key "k", time "0000000123" and secret "s" hash the text "k+0000000123+s".
            map.put("token", MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret));
            map.put("timestamp", timestamp);
            map.put("image_data", fileBase64Str);

            String resultData = HttpUtil.postFormData(postUrl, null, null, null, recognitionParam.getFileName(),
                    map, connectionTimeout, readTimeout);
            logger.info("销货清单识别返回结果：{}", resultData);

            JSONObject recognitionJson = JSONObject.parseObject(resultData);
            JSONObject response = recognitionJson == null ? null : recognitionJson.getJSONObject("response");
            // A body that parses to null gives errcode "0001" with an empty description. A body
            // without a "response" object takes its errcode and description from the body's
            // "error" and "message" fields.
            if (response == null) {
                recognitionResult.setErrcode(recognitionJson == null ? "0001" : recognitionJson.getString("error"));
                recognitionResult.setDescription(recognitionJson == null ? "" : recognitionJson.getString("message"));
                return recognitionResult;
            }
            List<JSONObject> saleLists = new ArrayList<>();
            JSONObject data = response.getJSONObject("data");
            // A response without data or without identify_results still succeeds, with an empty
            // list.
            JSONArray identifyResults = data == null ? null : data.getJSONArray("identify_results");
            if (identifyResults != null) {
                for (int i = 0; i < identifyResults.size(); i++) {
                    JSONObject details = identifyResults.getJSONObject(i).getJSONObject("details");
                    // Results without a details object are dropped, so the list can be shorter
                    // than identify_results.
                    if (details == null) {
                        continue;
                    }
                    // Each sale-list page reports the invoice it belongs to and its own page
                    // number.
                    JSONObject saleList = new JSONObject();
                    saleList.put("invoiceCode", details.getString("code"));
                    saleList.put("invoiceNo", details.getString("number"));
                    saleList.put("pageNum", details.getString("page_num"));
                    saleLists.add(saleList);
                }
            }
            recognitionResult.setErrcode("0000");
            recognitionResult.setDescription(ResManager.loadKDString("操作成功", "RecognitionFactory_1", "imc-rim-common", new Object[0]));
            recognitionResult.setData(saleLists);
            return recognitionResult;
        }

        @Override
        public String getServiceType(RecognitionParam recognitionParam) {
            // A fixed type tag that does not depend on the parameter.
            return "salelist";
        }
    }
}
