/*
 * Sends an invoice image to a remote recognition service and turns the JSON reply into a
 * RecognitionResult whose data is an entity list filled by ConvertFieldUtil. recognitionInvoice
 * copies the input stream and base64-encodes it. It posts the image with the signed form fields
 * from getPostMap, then walks each entry of response.data.identify_results. Entries judged to be
 * custom payment forms (21) or financial e-bills (25) take dedicated paths, which may post the
 * same image to separately configured URLs. Other entries, and entries whose dedicated path fails,
 * go through normalConvert, and fixInvoiceInfo adds layout data to each entry before conversion.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.Handle;

import org.apache.commons.compress.utils.Lists;

/**
 * Holds no instance state; each call builds its own result array and passes it down to the helper
 * methods.
 */
public class RuiqiRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(RuiqiRecognitionService.class);
    /**
     * Connect timeout in milliseconds for every post, except the single retry, which uses 5000.
     */
    private static final int connectionTimeout = 8000;
    /**
     * Read timeout in milliseconds for every post, including the custom and financial calls.
     */
    private static final int readTimeout = 20000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) throws Exception {



        // 识别返回的结果
        RecognitionResult recognitionResult = new RecognitionResult();
        // 识别参数
        Map<String, String> configMap = recognitionParam.getRecogConfigMap();
        // Only the URL comes from the per-call config map; the main service's key and secret are
        // read from global config in getPostMap.
        String postUrl = configMap.get("rposturl");

        // 发票集合
        List<?> entityList = Lists.newArrayList();

        // 文件流
        ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();

        // 复制一份
        byte[] streamByte = FileUtils.getByte(valueInputStream);
        // The bytes are wrapped in a new stream so that base64 encoding reads the whole file from
        // the start.
        ByteArrayInputStream copyInputStream = new ByteArrayInputStream(streamByte);
        // 文件流转文件base64
        String fileBase64Str = FileUtils.encodeBase64File(copyInputStream);

        // Built once with a single timestamp and token, so a retry resends exactly the same form
        // fields.
        Map<String, Object> map = getPostMap(fileBase64Str);
        String valueFileName = recognitionParam.getFileName();

        long startTime = System.currentTimeMillis();
        String resultData = null;
        // Counts attempts only for the log lines below; it ends at 1 or 2.
        int reqTimes = 0;
        try {
            reqTimes++;
            resultData = HttpUtil.postFormData(postUrl, null, null, null, valueFileName, map, connectionTimeout, readTimeout);
        } catch (MsgException e) {
            // Only a MsgException with code "1022" gets one retry, with a shorter connect timeout;
            // other codes are rethrown. A failure on the retry propagates to the caller.
            if ("1022".equals(e.getErrorCode())) {
                reqTimes++;
                resultData = HttpUtil.postFormData(postUrl, null, null, null, valueFileName, map, 5000, readTimeout);
            } else {
                throw e;
            }
        }
        logger.info("苍穹睿琪识别耗时：{},请求次数{}", System.currentTimeMillis() - startTime, reqTimes);
        logger.info("苍穹睿琪识别返回结果{}：{}", reqTimes, resultData);

        JSONObject recognitionJson = JSONObject.parseObject(resultData);
        JSONObject response = recognitionJson.getJSONObject("response");
        // A present "response" object counts as success with code "0000"; otherwise the top-level
        // "error" and "message" become the result code and description.
        if (response != null) {
            JSONObject recognitionData = response.getJSONObject("data");

            recognitionResult.setErrcode("0000");
            recognitionResult.setDescription(ResManager.loadKDString("操作成功", "RuiqiRecognitionService_0", "imc-rim-common", new Object[0]));
            // Returns before setData, so the result carries no entity list when data is absent.
            if (recognitionData == null) {
                return recognitionResult;
            }
            JSONArray recognitionArray = recognitionData.getJSONArray("identify_results");
            JSONArray barcodeArray = new JSONArray();
            JSONObject extra = recognitionData.getJSONObject("extra");
            if (extra != null) {
                // One barcode array from "extra" is shared by the whole image; it is null if
                // "extra" has no "barcode" key.
                barcodeArray = extra.getJSONArray("barcode");
            }

            JSONArray resultArray = new JSONArray();
            // 一张图可能包含多张发票，逐张处理
            for (int i = 0; i < recognitionArray.size(); i++) {

                String invoiceTypeStr = recognitionArray.getJSONObject(i).getString("type");
                JSONObject invoiceInfo = recognitionArray.getJSONObject(i).getJSONObject("details");
                JSONArray qrcodeArray = recognitionArray.getJSONObject(i).getJSONArray("qrcode");

                // Only 21 and 25 select dedicated paths. Any other value leaves isSuccess false,
                // so the entry falls through to the normal conversion below.
                int typeNum = ConvertFieldUtil.checkCustomOrFinancialByTitle(invoiceInfo);
                boolean isSuccess = false;

                // 海关缴税书单独处理
                JSONArray currentArray = new JSONArray();
                // Wraps only entry i so that a dedicated path's fallback handles this single
                // entry.
                currentArray.add(recognitionArray.getJSONObject(i));
                if (typeNum == 21) {
                    // Gets only entry i, so a custom payment form writes just its own entry into
                    // resultArray when no dedicated service is set.
                    isSuccess = recognizeCustomInvoice(resultArray, currentArray, valueFileName, fileBase64Str, configMap);
                } 
                // 财政电子票单独处理
                else if (typeNum == 25) {
                    // Passes the main service's details so the financial result can borrow its
                    // total when its own total is zero.
                    isSuccess = recognizeFinancialElectronicInvoice(invoiceInfo, currentArray, resultArray, valueFileName, fileBase64Str, configMap);
                }
                // 其它票据处理
                if (typeNum == 0 || !isSuccess) {
                    // Reached for ordinary entries and also when a dedicated call failed or
                    // returned no results. normalConvert mutates the details object in place.
                    normalConvert(invoiceInfo, invoiceTypeStr);

                    JSONArray barcode = barcodeArray;
                    // Every ordinary entry receives the same image-level barcode array, while the
                    // qrcode array is per entry.
                    invoiceInfo.put("barcode", barcode);
                    invoiceInfo.put("qrcode", qrcodeArray);
                    // Layout data comes from the raw entry, not its "details", because
                    // orientation, region and image_size sit at entry level.
                    fixInvoiceInfo(invoiceInfo, recognitionArray.getJSONObject(i));


                    resultArray.add(invoiceInfo);
                }
            }
            // 统一解析识别结果
            String itemsKey = "items";
            // Fills entityList in place from every collected details object, reading line items
            // under the "items" key.
            ConvertFieldUtil.convertRecognitionEntity(entityList, resultArray, itemsKey);
        } else {
            recognitionResult.setErrcode(recognitionJson.getString("error"));
            recognitionResult.setDescription(recognitionJson.getString("message"));
        }
        // 发票集合
        recognitionResult.setData(entityList);

        return recognitionResult;
    }

    /**
     * 处理海关缴税书
     * 
     * @param resultArray 结果列表
     * @param identifyResults  当前识别结果
     * @param valueFileName   文件名
     * @param fileBase64Str  图像base64
     * @param configMap  识别配置
     * @return  是否识别成功
     */
    private boolean recognizeCustomInvoice(JSONArray resultArray, JSONArray identifyResults, String valueFileName, String fileBase64Str, Map<String, String> configMap) {
        Map<String, Object> map = Maps.newLinkedHashMap();
        String postUrl = configMap.get("customposturl");
        // With no dedicated URL, the main service's own details are used as is and reported as
        // success, so the normal path is skipped.
        if (StringUtils.isEmpty(postUrl)) {
            setHkjksResult(resultArray, identifyResults);
            return true;
        }
        String appKey = configMap.get("customappkey");
        String appSecret = configMap.get("customappsecret");

        long timeStampSec = System.currentTimeMillis() / 1000;
        // Seconds since the epoch, zero-padded to ten digits; for example, 123 seconds becomes
        // "0000000123".
        String timestamp = String.format("%010d", timeStampSec);

        // Signature is the MD5 hex of key, timestamp and secret joined by "+"; the same scheme is
        // used in all three request builders.
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);

        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);
        
        String resultData = null;
        try {
            resultData = HttpUtil.postFormData(postUrl, null, null, null, valueFileName, map, connectionTimeout, readTimeout);
            logger.info("睿琪海关缴税书识别结果：" + resultData);
        } catch (Exception e) {
            logger.info("recognizeCustomInvoice exception:", e);
            return false;
        }
        JSONObject recognitionJson = JSONObject.parseObject(resultData);
        JSONArray recognitionArray = getRecognitionArray(recognitionJson);
        // A reply without response, data or results is treated like a failed call.
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return false;
        }

        // Every entry in the dedicated reply is added, so one image entry can yield several
        // results.
        setHkjksResult(resultArray, recognitionArray);
        return true;
    }

    /**
     * 设置海关缴税书结果
     * 
     * @param resultArray 结果列表
     * @param identifyResults  当前识别结果
     */
    private void setHkjksResult(JSONArray resultArray, JSONArray identifyResults) {
        // Runs over either the single wrapped main-service entry or all entries of the dedicated
        // reply.
        for (int i = 0; i < identifyResults.size(); i++) {
            JSONObject invoiceInfo = identifyResults.getJSONObject(i).getJSONObject("details");
            Long invoiceType = InputInvoiceTypeEnum.HGJKS.getCode();
            invoiceInfo.put("invoiceType", invoiceType);
            if (Handle.isNotEmpty(invoiceInfo.getString("company_name"))) {
                // Splits a combined name at the company suffix. For example, "AX公司BY公司" gives
                // "AX公司" and "BY公司", while "AX公司" yields one part and stays whole. Parts past the
                // second are dropped.
                String[] splitStr = invoiceInfo.getString("company_name").split("公司");
                String deptName = "";
                String secondDeptName = "";
                if (splitStr.length > 1) {
                    deptName = splitStr[0] + "公司";
                    secondDeptName = splitStr[1] + "公司";
                } else {
                    deptName = invoiceInfo.getString("company_name");
                }
                invoiceInfo.put("company_name", deptName);
                // The second name is an empty string when only one company was found.
                invoiceInfo.put("second_company_name", secondDeptName);
            }
            fixInvoiceInfo(invoiceInfo, identifyResults.getJSONObject(i));
            resultArray.add(invoiceInfo);
        }
    }

    /**
     * 识别电子发票（财政电子票据）
     * @param otherInvoice  其它发票
     * @param identifyResults  当前识别结果
     * @param resultArray   结果列表
     * @param valueFileName   文件名
     * @param fileBase64Str  图像base64
     * @param configMap  识别配置
     * @return  是否识别成功
     */
    private boolean recognizeFinancialElectronicInvoice(JSONObject otherInvoice, JSONArray identifyResults, JSONArray resultArray, 
        String valueFileName, String fileBase64Str,  Map<String, String> configMap) {

        Map<String, Object> map = Maps.newLinkedHashMap();
        // 获取配置
        String postUrl = configMap.get("financialposturl");
        // Without a configured URL, the main service's entry is used directly as the financial
        // e-bill result.
        if (StringUtils.isEmpty(postUrl)) {
            setFinancialResult(otherInvoice, resultArray, identifyResults);
            return true;
        }
        String appKey = configMap.get("financialappkey");
        String appSecret = configMap.get("financialappsecret");

        long timeStampSec = System.currentTimeMillis() / 1000;
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);

        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);

        // 调用识别
        String resultData = null;
        try {
            resultData = HttpUtil.postFormData(postUrl, null, null, null, valueFileName, map, connectionTimeout, readTimeout);
            logger.info("睿琪财政电子票据识别结果：" + resultData);
        } catch (Exception e) {
            // Failures return false so the entry is still converted by the normal path.
            logger.info("recognizeFinancialElectronicInvoice exception:", e);
            return false;
        }

        // 获取识别值
        JSONObject recognitionJson = JSONObject.parseObject(resultData);
        JSONArray recognitionArray = getRecognitionArray(recognitionJson);
        // A missing or empty result list is treated like a failed call.
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return false;
        }
        // 设置识别结果
        setFinancialResult(otherInvoice, resultArray, recognitionArray);
        return true;
    }

    /**
     * 设置财政电子票据识别结果
     * 
     * @param otherInvoice 其它票据
     * @param resultArray 结果列表
     * @param recognitionArray  当前识别结果
     */
    private void setFinancialResult(JSONObject otherInvoice, JSONArray resultArray, JSONArray recognitionArray) {
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i).getJSONObject("details");
            BigDecimal totalFina = BigDecimalUtil.transDecimal(invoiceInfo.get("total"));
            BigDecimal totalOther = BigDecimalUtil.transDecimal(otherInvoice.get("total"));
            // A zero financial total is replaced by a non-zero main total. For example, "0" with
            // main "100.00" becomes "100.00". In the no-URL fallback both objects are the same, so
            // nothing changes.
            if (BigDecimal.ZERO.compareTo(totalFina) == 0 && BigDecimal.ZERO.compareTo(totalOther) != 0) {
                invoiceInfo.put("total", otherInvoice.get("total"));
            }
            Long invoiceType = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode();
            invoiceInfo.put("invoiceType", invoiceType);
            fixInvoiceInfo(invoiceInfo, recognitionArray.getJSONObject(i));
            resultArray.add(invoiceInfo);
        }
    }

    /**
     * 从识别结果中取出识别列表
     * 
     * @param recognitionJson 识别结果
     * @return  JSONArray
     */
    private JSONArray getRecognitionArray(JSONObject recognitionJson) {
        // Returns null as soon as any level of response, data or identify_results is missing, so
        // callers need one null check.
        if (recognitionJson == null) {
            return null;
        }
        JSONObject response = recognitionJson.getJSONObject("response");
        if (response == null) {
            return null;
        }
        JSONObject data = response.getJSONObject("data");
        if (data == null) {
            return null;
        }
        JSONArray recognitionArray = data.getJSONArray("identify_results");
        return recognitionArray;
    }

    /**
     * 转换识别结果字段和值
     * 
     * @param invoiceInfo  当前行识别结果
     * @param invoiceTypeStr  识别返回发票类型
     */
    private void normalConvert(JSONObject invoiceInfo, String invoiceTypeStr) {
        // 发票代码、号码
        String code = invoiceInfo.getString("code");
        String number = invoiceInfo.getString("number");
        String electronicMark = invoiceInfo.getString("electronic_mark");
        // Type "10102" with no code, no number and electronic_mark "1" is remapped to "10900"
        // before the type lookup.
        if ("10102".equals(invoiceTypeStr) && StringUtils.isEmpty(code) && StringUtils.isEmpty(number) && "1".equals(electronicMark)) {
            invoiceTypeStr = "10900";
        }
        String transitMark = invoiceInfo.getString("transit_mark");
        // The resolved type depends on the type string and on both marks, and is also used below
        // in the linked-invoice query.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByRuiqiType(invoiceTypeStr, electronicMark, transitMark);
        // 102021、102015 类型补开票日期
        if ("102021".equals(invoiceTypeStr) || "102015".equals(invoiceTypeStr)) {
            // 开票日期
            String date = invoiceInfo.getString("date");
            // The date is filled only when both bill number and bill code are present; otherwise
            // it stays empty.
            if (StringUtils.isEmpty(date)) { // 无开票日期时，取关联发票的开票日期，否则取当前日期
                // 关联发票详情
                String invoiceNo = invoiceInfo.getString("bill_number");
                String invoiceCode = invoiceInfo.getString("bill_code");
                if (!StringUtils.isEmpty(invoiceNo) && !StringUtils.isEmpty(invoiceCode)) {
                    QFilter fileter1 = new QFilter("invoice_no", "=", invoiceNo);
                    QFilter fileter2 = new QFilter("invoice_code", "=", invoiceCode);
                    QFilter fileter3 = new QFilter("invoice_type", "=", invoiceType);

                    // Looks up a stored invoice with the same number, code and resolved type and
                    // takes its invoice date.
                    DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "invoice_date", new QFilter[] {fileter1, fileter2, fileter3});

                    if (obj != null && obj.get("invoice_date") != null) {
                        date = DateUtils.format(obj.getDate("invoice_date"));
                    } else {
                        // Falls back to today when no matching invoice or no stored date exists.
                        date = DateUtils.format(new Date());
                    }
                    invoiceInfo.put("date", date);
                }
            }
        }

        invoiceInfo.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) { // 航空运输电子客票行程单

            // Only the exact value "国内" gives "1"; anything else, including a missing flag, gives
            // "2".
            if ("国内".equals(invoiceInfo.getString("international_flag"))) {
                invoiceInfo.put("internationalFlag", "1");
            } else {
                invoiceInfo.put("internationalFlag", "2");
            }

            if (StringUtils.isNotEmpty(invoiceInfo.getString("tax_rate"))) {
                // Strips the percent sign and scales to a fraction, for example "9%" becomes 0.09.
                // Dividing by 100 always terminates, so the unrounded divide cannot throw. Rates
                // of 100 or more leave taxRate unset.
                BigDecimal taxRate = BigDecimalUtil.transDecimal(invoiceInfo.getString("tax_rate").replace("%", ""));
                if (taxRate.compareTo(new BigDecimal(100)) < 0) {
                    invoiceInfo.put("taxRate", taxRate.divide(new BigDecimal(100)));
                }
            }
        }
        // 保险费
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            BigDecimal insuranceDecimal = BigDecimal.ZERO;
            String insurance = invoiceInfo.getString("insurance");
            try {
                // A missing or non-numeric insurance value leaves zero, since the constructor's
                // exception is swallowed.
                insuranceDecimal = new BigDecimal(insurance);
            } catch (Exception e) {
                // 无法解析时保险费取0
            }
            invoiceInfo.put("insurance", insuranceDecimal);

            JSONArray flights = invoiceInfo.getJSONArray("flights");
            if (flights != null && flights.size() > 0) {
                // Departure, carrier, flight number, seat and time come from the first leg, and
                // destination from the last leg; a single leg supplies both.
                JSONObject flight = flights.getJSONObject(0);
                invoiceInfo.put("placeOfDeparture", flight.getString("from"));
                invoiceInfo.put("carrier", flight.getString("carrier"));
                invoiceInfo.put("flightNum", flight.getString("flight_number"));
                invoiceInfo.put("seatGrade", flight.getString("seat"));
                invoiceInfo.put("airTime", flight.getString("time"));
                // 航班日期
                String date = flight.getString("date");
                // 非电子客票行程单取航班日期做开票日期
                if (!InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && StringUtils.isNotEmpty(date) && !"OPEN".equalsIgnoreCase(date)) {
                    invoiceInfo.put("date", date);
                }

                JSONObject flightLast = flights.getJSONObject(flights.size() - 1);

                invoiceInfo.put("destination", flightLast.getString("to"));
            }
        }

    }

    /**
     * 获取识别参数
     * @param fileBase64Str   文件base64
     * @return  识别参数
     */
    private Map<String, Object> getPostMap(String fileBase64Str) {
        Map<String, Object> map = Maps.newLinkedHashMap();
        // 获取配置
        String appKey = RimConfigUtils.getConfig("rim_recog_check", "rappkey");
        String appSecret = RimConfigUtils.getConfig("rim_recog_check", "rappsecret");

        long timeStampSec = System.currentTimeMillis() / 1000;
        String timestamp = String.format("%010d", timeStampSec);
        String token = MD5.md5Hex(appKey + "+" + timestamp + "+" + appSecret);

        map.put("app_key", appKey);
        map.put("token", token);
        map.put("timestamp", timestamp);
        map.put("image_data", fileBase64Str);
        // 识别等级
        map.put("extract_level", "1");
        return map;
    }

    /**
     * 补充旋转角度、区域和像素信息
     * @param invoice  当前行识别结果
     * @param jsonObject  识别结果
     */
    private static void fixInvoiceInfo(JSONObject invoice, JSONObject jsonObject) {
        String rotationAngle = jsonObject.getString("orientation");
        String region = jsonObject.getString("region");
        String pixel = jsonObject.getString("image_size");
        // Orientation and region are always written, even when null.
        invoice.put("rotationAngle", rotationAngle);
        invoice.put("region", region);
        if (StringUtils.isNotEmpty(pixel)) {
            // Strips the brackets from the size, for example "[800, 600]" becomes "800, 600"; an
            // empty size leaves "pixel" unset.
            pixel = pixel.replace("[", "").replace("]", "");
            invoice.put("pixel", pixel);
        }
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // Returns the same type string whatever parameter is passed.
        return "ruiqi";
    }

}
