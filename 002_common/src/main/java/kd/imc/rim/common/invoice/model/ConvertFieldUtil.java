/*
 * Maps raw invoice JSON from recognition and check responses onto invoice entity classes by
 * reflecting over field annotations, then normalises the result. convert builds a map from each
 * field name to the source keys it accepts, taken from a class and its direct superclass, and
 * copies matching input keys into a new JSONObject. convertRecognitionEntity and
 * convertCheckEntityByInvoiceType add type-specific fixes on top (proxy-issuer detection,
 * BigDecimal coercion of amounts, item tax-rate parsing and discount marking) before fastjson's
 * toJavaObject binds the JSON to the entity. Other helpers build check parameters, test required
 * fields through NullValidate, classify titles and tidy raw values in place. Every method is
 * static, and the only shared state is the logger.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.query.GoodsCodeQueryService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringRegUtils;

public class ConvertFieldUtil {

    /**
     * Selector values for convert: "1" uses RecognitionConvert keys and "2" uses CheckConvert
     * keys. Any other value leaves the relation map empty, so convert returns an empty object.
     */
    public static final String RECOGNITION = "1";
    public static final String CHECK = "2";
    private static Log logger = LogFactory.getLog(ConvertFieldUtil.class);

    /**
     * 获取识别发票类型字段映射关系
     *
     * @param clazz
     * @return
     */
    public static Map<String, String[]> getFieldRecognitionRelation(Class clazz) {
        // Maps each field name to the source keys it accepts, scanning the class and only its
        // immediate superclass, not deeper ancestors. Superclass fields go in first, so a subclass
        // field with the same name overwrites that entry but keeps its earlier position in the
        // linked map. A field without RecognitionConvert maps to its own name; for example, an
        // unannotated field invoiceNo accepts only the key "invoiceNo". A null class yields an
        // empty map.
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        relationMap.put(name, new String[]{name});
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[]{name});
                }
            }
        }
        return relationMap;
    }

    /**
     * 获取校验字段映射关系
     *
     * @param clazz
     * @return
     */
    public static Map<String, String[]> getFieldCheckRelation(Class clazz) {
        // Built the same way as the recognition relation, with the same ordering and override
        // rules, but reads the keys from CheckConvert.
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        relationMap.put(name, new String[]{name});
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[]{name});
                }
            }
        }
        return relationMap;
    }

    /**
     * 获取货运运输发票映射关系
     *
     * @param clazz
     * @return
     */
    public static Map<String, String> getFieldTransportDeductionRelation(Class clazz) {
        // The direction is reversed compared with the other relation builders: the annotation's
        // single key is the map key and the field name is the value. Unannotated fields are left
        // out. If two fields declare the same key, the one scanned later wins, and subclass fields
        // are scanned after superclass fields.
        Map<String, String> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    TransportDeductionConvert fieldAnnotation = f.getDeclaredAnnotation(TransportDeductionConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        relationMap.put(fieldAnnotation.key(), name);
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                TransportDeductionConvert fieldAnnotation = f.getDeclaredAnnotation(TransportDeductionConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    relationMap.put(fieldAnnotation.key(), name);
                }
            }
        }
        return relationMap;
    }


    /**
     * 根据jsonobject获取校验部分字段
     *
     * @param invoiceInfo
     * @return
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoiceInfo) {
        // Returns null for null input and also when any exception is thrown while reading or
        // mapping the fields, such as an unparseable invoiceDate. Callers must treat null as "no
        // check parameters could be built".
        if(invoiceInfo == null){
            return null;
        }
        try {
            // The JSON carries an external type code, which is translated to the internal Long
            // code; every comparison below uses the internal code.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
            String invoiceCode = invoiceInfo.getString("invoiceCode");
            String invoiceNo = invoiceInfo.getString("invoiceNo");
            Date invoiceDate = invoiceInfo.getDate("invoiceDate");
            String checkCode = invoiceInfo.getString("checkCode");

            // The check code is blanked when it is absent and for these four types, so this
            // overload always hands CheckParam a non-null string.
            if (checkCode == null || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                checkCode = "";
            }

            // For example, with invoiceAmount 100 and totalAmount 113, a used-car invoice is
            // checked with 113 and an ordinary invoice with 100.
            BigDecimal checkAmount = invoiceInfo.getBigDecimal("invoiceAmount");
            //二手车发票及需替换金额的发票类型，取价税合计作为校验金额
            boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
            boolean isElectric = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType);
            if (isUsedCar || isElectric) {
                checkAmount = invoiceInfo.getBigDecimal("totalAmount");
            }
            CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, checkAmount, checkCode, null);
            // The electronic tax invoice number is optional and is set only when it is non-empty.
            if (StringUtils.isNotEmpty(invoiceInfo.getString("etaxInvoiceNo"))) {
                checkParam.setEtaxInvoiceNo(invoiceInfo.getString("etaxInvoiceNo"));
            }
            return checkParam;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取校验参数
     *
     * @param invoiceEntity
     * @return
     */
    public static CheckParam getInvoiceCheckPart(Object invoiceEntity) {
        // Dispatches on the concrete entity class with instanceof, and the first matching branch
        // wins. Unlike the JSON overload, check codes are passed as read, possibly null, and
        // exceptions are not caught. Null or any other type yields null.
        if(invoiceEntity == null){
            return null;
        }
        if(invoiceEntity instanceof OrdinaryInvoice){
            final OrdinaryInvoice ordinaryInvoice = (OrdinaryInvoice) invoiceEntity;
            return new CheckParam(ordinaryInvoice.getInvoiceCode(),ordinaryInvoice.getInvoiceNo(),ordinaryInvoice.getInvoiceType(),
                    ordinaryInvoice.getInvoiceDate(),ordinaryInvoice.getInvoiceAmount(),ordinaryInvoice.getCheckCode(), null);

        }else if(invoiceEntity instanceof SpecialInvoice){
            final SpecialInvoice specialInvoice = (SpecialInvoice) invoiceEntity;
            return new CheckParam(specialInvoice.getInvoiceCode(), specialInvoice.getInvoiceNo(),specialInvoice.getInvoiceType(),
                    specialInvoice.getInvoiceDate(),specialInvoice.getInvoiceAmount(),specialInvoice.getCheckCode(), null);
        }else if(invoiceEntity instanceof TollInvoice){
            final TollInvoice tollInvoice = (TollInvoice) invoiceEntity;
            return new CheckParam(tollInvoice.getInvoiceCode(),tollInvoice.getInvoiceNo(),tollInvoice.getInvoiceType(),
                    tollInvoice.getInvoiceDate(),tollInvoice.getInvoiceAmount(),tollInvoice.getCheckCode(), null);
        }else if(invoiceEntity instanceof MotorInvoice){
            final MotorInvoice motorInvoice = (MotorInvoice) invoiceEntity;
            return new CheckParam(motorInvoice.getInvoiceCode(),motorInvoice.getInvoiceNo(),motorInvoice.getInvoiceType(),
                    motorInvoice.getInvoiceDate(),motorInvoice.getInvoiceAmount(),motorInvoice.getCheckCode(), null);
        }else if(invoiceEntity instanceof UsedCarInvoice){
            final UsedCarInvoice usedCarInvoice = (UsedCarInvoice) invoiceEntity;
            // Used-car invoices send totalAmount as the check amount and no check code.
            return new CheckParam(usedCarInvoice.getInvoiceCode(),usedCarInvoice.getInvoiceNo(),usedCarInvoice.getInvoiceType(),
                    usedCarInvoice.getInvoiceDate(),usedCarInvoice.getTotalAmount(),null, null);
        }else if(invoiceEntity instanceof ElectricInvoice){
            final ElectricInvoice electricInvoice = (ElectricInvoice) invoiceEntity;
            // Electric invoices send an empty code, a null type and totalAmount, so only the
            // number, date and amount identify them.
            return new CheckParam("",electricInvoice.getInvoiceNo(),null,
                    electricInvoice.getInvoiceDate(),electricInvoice.getTotalAmount(),null, null);
        }
        return null;
    }

    /**
     * Turns a check-service result into an entity of the class registered for invoiceType, and
     * returns null when either argument is null. The steps run in a fixed order: field mapping
     * with CheckConvert keys; setType, which reads totalAmount; setProxyMark; totalTaxAmount
     * coercion; setProxySalerInfoByRemark, which needs proxyMark; and finally item conversion.
     * Item conversion uses the type computed earlier to mark discounts.
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject checkResult, String itemsKey) {
        if (invoiceType != null && checkResult != null) {

            Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            JSONObject invoice = convert(entityClazz, checkResult, CHECK);

            setType(invoice);
            setProxyMark(invoice);
            // totalTaxAmount may arrive as text, so it is replaced by the BigDecimal that
            // transDecimal returns before toJavaObject binds it.
            String totalTaxAmount = invoice.getString("totalTaxAmount");
            BigDecimal finalVal = BigDecimalUtil.transDecimal(totalTaxAmount);

            invoice.put("totalTaxAmount", finalVal);
            setProxySalerInfoByRemark(invoice);
            String type = invoice.getString("type");

            Class itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
            // Items are read from the raw checkResult under the caller's key, not from the mapped
            // invoice, because convert keeps only keys that match entity fields.
            JSONArray itemsArray = checkResult.getJSONArray(itemsKey);
            if (itemClazz != null && itemsArray != null) {
                JSONArray itemsConvertArray = new JSONArray();
                for (int j = 0; j < itemsArray.size(); j++) {
                    JSONObject invoiceItem = convert(itemClazz, itemsArray.getJSONObject(j), CHECK);
                    dealItemInfo(invoiceItem);
                    itemsConvertArray.add(invoiceItem);
                }
                // Discounts are marked over the whole converted list at once because each item's
                // flag depends on the next item's amount.
                setDisCountType(itemsConvertArray, type);
                invoice.put("items", itemsConvertArray);
            }
            // Falls back to the requested type when no invoiceType was mapped from the check
            // result.
            if (invoice.get("invoiceType") == null) {
                invoice.put("invoiceType", invoiceType);
            }

            return JSONObject.toJavaObject(invoice, entityClazz);
        }
        return null;
    }

    /**
     * Writes type "0" by default and "1" only when totalAmount is present and below zero. For
     * example, -50.00 gives "1", while 0 or a missing amount gives "0". setDisCountType reads this
     * value afterwards.
     */
    private static void setType(JSONObject invoice) {
        BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
        invoice.put("type", "0");
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            invoice.put("type", "1");
        }
    }

    /**
     * Derives proxyMark only when the input did not already supply one. A remark that mentions
     * either tax-office label is tested first and sets "1". Otherwise, a seller name containing
     * "国家税务" or "代开" sets "1", and an empty or any other name sets "0". After this runs, the key
     * always holds "0" or "1" if it was empty before.
     */
    private static void setProxyMark(JSONObject invoice) {
        String proxyMark = invoice.getString("proxyMark");
        if (StringUtils.isEmpty(proxyMark)) {
            String salerName = invoice.getString("salerName");
            String remark = invoice.getString("remark");
            if (remark != null && (remark.contains("代开发票税务机构名称") || remark.contains("代开发票税务机构代码"))) {
                invoice.put("proxyMark", "1");
                return;
            }
            if (StringUtils.isEmpty(salerName)) {
                invoice.put("proxyMark", "0");
            } else if (salerName.contains("国家税务") || salerName.contains("代开")) {
                invoice.put("proxyMark", "1");
            } else {
                invoice.put("proxyMark", "0");
            }
        }
    }

    //从备注中获取代开企业信息
    public static void setProxySalerInfoByRemark(JSONObject invoice) {
        // Acts only when proxyMark is "1", so it must run after setProxyMark. The remark passes
        // through chineseCharToEnglishChar first, and the ':' markers below are matched against
        // the converted text. The proxy seller's tax number and name are then parsed from it, and
        // a config flag decides whether they replace the invoice's seller fields.
        String proxyMark = invoice.getString("proxyMark");
        String salerTaxNo = "";
        String salerName = "";
        if ("1".equals(proxyMark)) {
            String remark = invoice.getString("remark");
            boolean proxyTaxInstitute = false;
            if (StringUtils.isNotEmpty(remark)) {
                remark = StringRegUtils.chineseCharToEnglishChar(remark);
                // Company form: the tax number is the text between "代开企业税号:" and "代开企业名称". The
                // name is everything after the last "代开企业名称" with colons removed, cut at the index
                // that getEndIndex returns.
                if (remark.contains("代开企业名称")) {
                    salerTaxNo = kd.bos.dataentity.utils.StringUtils.substringBetween(remark, "代开企业税号:", "代开企业名称");
                    salerTaxNo = StringRegUtils.filterChar(salerTaxNo);
                    salerName = kd.bos.dataentity.utils.StringUtils.substringAfterLast(remark, "代开企业名称").replaceAll(":", "");
                    int endIndex = StringRegUtils.getEndIndex(salerName);
                    salerName = salerName.substring(0, endIndex);
                    // A name longer than 80 characters is cut to 80 characters without trimming,
                    // and a shorter one is trimmed. A name containing "国家税务" marks the issuer as a
                    // tax office.
                    if (StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerName)) {
                        if (salerName.contains("国家税务")) {
                            proxyTaxInstitute = true;
                        }
                        salerTaxNo = salerTaxNo.trim();
                        if (salerName.length() > 80) {
                            salerName = salerName.substring(0, 80);
                        } else {
                            salerName = salerName.trim();
                        }
                    }
                }
                // The tax-office form is checked second, so when a remark carries both markers,
                // these values replace the company ones and proxyTaxInstitute is forced to true.
                if (remark.contains("代开发票税务机构名称")) {
                    proxyTaxInstitute = true;
                    salerTaxNo = kd.bos.dataentity.utils.StringUtils.substringBetween(remark, "代开发票税务机构代码", "代开发票税务机构名称");
                    salerTaxNo = StringRegUtils.filterAllChar(salerTaxNo);
                    salerName = kd.bos.dataentity.utils.StringUtils.substringAfterLast(remark, "代开发票税务机构名称");
                    int endIndex = StringRegUtils.getEndIndex(salerName);
                    salerName = salerName.substring(0, endIndex).replaceAll(":", "");
                    if (StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerName)) {
                        salerTaxNo = salerTaxNo.trim();
                        if (salerName.length() > 80) {
                            salerName = salerName.substring(0, 80);
                        } else {
                            salerName = salerName.trim();
                        }
                    }
                }
            }
            // When the rim_recog_check/proxymarkremake config value is "1", the parsed proxy
            // seller replaces the seller fields. A tax-office issuer forces the other branch,
            // which restores the seller from originalSalerTaxNo/originalSalerName only when both
            // are non-empty.
            String proxyMarkRemakeStr = RimConfigUtils.getConfig("rim_recog_check", "proxymarkremake");
            String originalSalerTaxNo = invoice.getString("originalSalerTaxNo");
            String originalSalerName = invoice.getString("originalSalerName");
            if (proxyTaxInstitute) {
                proxyMarkRemakeStr = "0";
            }
            if ("1".equals(proxyMarkRemakeStr)) {
                // The parsed tax number is written together with the name whenever the name is
                // non-empty, even if the number itself is empty.
                if (StringUtils.isNotEmpty(salerName)) {
                    invoice.put("salerTaxNo", salerTaxNo);
                    invoice.put("salerName", salerName);
                }
            } else {
                if (StringUtils.isNotEmpty(originalSalerTaxNo) && StringUtils.isNotEmpty(originalSalerName)) {
                    invoice.put("salerTaxNo", originalSalerTaxNo);
                    invoice.put("salerName", originalSalerName);
                }
            }
            // Whenever proxyMark is "1", the parsed values are recorded in
            // proxySalerTaxNo/proxySalerName, even when they are empty strings.
            invoice.put("proxySalerTaxNo", salerTaxNo);
            invoice.put("proxySalerName", salerName);
        }
    }

    /**
     * Sets discountType on each item. Every item of a negative invoice (type "1") and the item of
     * a single-item list get 0. Otherwise, an item whose detailAmount is negative gets 1, an item
     * followed by a negative item gets 2, and all others get 0. For example, amounts [100, -10,
     * 50] give 2, 1 and 0. The last item can only get 1 or 0, and an empty detailAmount counts as
     * non-negative.
     */
    public static void setDisCountType(JSONArray invoiceItemArray, String type) {
        for (int i = 0; i < invoiceItemArray.size(); i++) {
            JSONObject item = invoiceItemArray.getJSONObject(i);
            if ("1".equals(type)) {
                item.put("discountType", 0);
            } else {
                if (invoiceItemArray.size() == 1) {
                    item.put("discountType", 0);
                } else if (i != invoiceItemArray.size() - 1) {
                    if (StringUtils.isNotEmpty(item.getString("detailAmount")) && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                        item.put("discountType", 1);
                    } else if (StringUtils.isNotEmpty(invoiceItemArray.getJSONObject(i + 1).getString("detailAmount")) && invoiceItemArray.getJSONObject(i + 1).getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                        item.put("discountType", 2);
                    } else {
                        item.put("discountType", 0);
                    }
                } else {
                    if (StringUtils.isNotEmpty(item.getString("detailAmount")) && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                        item.put("discountType", 1);
                    } else {
                        item.put("discountType", 0);
                    }
                }
            }
        }
    }

    /**
     * 将识别接口数据转换成对象实体
     *
     * @param recognitionArray
     * @param itemsKey
     */
    public static void convertRecognitionEntity(List entityList, JSONArray recognitionArray, String... itemsKey) {
        // Does nothing for a null or empty array. Null entries, and entries whose type maps to no
        // class, are skipped, so entityList can gain fewer entities than there are inputs; the
        // rest are appended in input order.
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            if (invoiceInfo != null) {
                // Unlike the check path, invoiceType is read here directly as the internal Long
                // code.
                Long invoiceType = invoiceInfo.getLong("invoiceType");
                Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
                if (entityClazz != null) {
                    JSONObject invoice = convert(entityClazz, invoiceInfo, RECOGNITION);
                    // setProxySalerInfoByRemark depends on the proxyMark written here, so the two
                    // calls must stay in this order.
                    setProxyMark(invoice);
                    setProxySalerInfoByRemark(invoice);
                    Set<String> keySet = invoice.keySet();
                    // Every mapped key containing "Amount" with a non-null, non-empty value is
                    // replaced by a BigDecimal. For example, invoiceAmount "100.00" becomes
                    // 100.00.
                    keySet.forEach(f -> {
                        if (f.contains("Amount") && invoice.get(f) != null && !"".equals(invoice.get(f))) {
                            invoice.put(f, BigDecimalUtil.transDecimal(invoice.get(f)));
                        }
                    });

                    //取第一个存在的明细数组
                    JSONArray itemsArray = null;
                    // With several candidate keys, the first key present in the raw input supplies
                    // the items. A null itemsKey array leaves items unset unless the air-ticket
                    // branch below finds flights.
                    if (itemsKey != null) {
                        for (int j = 0; j < itemsKey.length; j++) {
                            itemsArray = invoiceInfo.getJSONArray(itemsKey[j]);
                            if (itemsArray != null) {
                                break;
                            }
                        }
                    }

                    Class itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
                    //机票需要处理国内国际标识
                    if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                        // The snake_case key takes priority when it is non-empty. "1" and "2" are
                        // kept, "国际(I)" becomes "2", and anything else, including an empty value,
                        // becomes "1".
                        String internationalFlag = StringUtils.isEmpty(invoiceInfo.getString("international_flag")) ? invoiceInfo.getString("internationalFlag") : invoiceInfo.getString("international_flag");

                        if (("1".equals(internationalFlag) || "2".equals(internationalFlag))) {
                            invoice.put("internationalFlag", internationalFlag);
                        } else {
                            invoice.put("internationalFlag", "1");
                            if ("国际(I)".equals(internationalFlag)) {
                                invoice.put("internationalFlag", "2");
                            }
                        }

                        // A non-empty flights array replaces whatever items array the keys above
                        // found.
                        if (invoiceInfo.getJSONArray("flights") != null && invoiceInfo.getJSONArray("flights").size() > 0) {
                            itemsArray = invoiceInfo.getJSONArray("flights");
                        }
                    }

                    // Train invoices take invoiceDate from date_of_issue when it is present,
                    // overriding any mapped date.
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) && StringUtils.isNotEmpty(invoiceInfo.getString("date_of_issue"))) {
                        invoice.put("invoiceDate", invoiceInfo.getString("date_of_issue"));
                    }
                    //数电飞机票：转换开具状态，票价为空时用不含税金额补全
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        String issuingStatus = invoiceInfo.getString("issuingStatus");
                        if (StringUtils.isNotEmpty(issuingStatus)) {
                            // The translated state from getInvoiceStateByCN is stored under both
                            // issuingStatus and invoiceStatus.
                            String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(issuingStatus);
                            invoice.put("issuingStatus", invoiceStateByCN);
                            invoice.put("invoiceStatus", invoiceStateByCN);
                        }
                        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                            try {
                                // When ticketPrice is zero or below and invoiceAmount is positive,
                                // ticketPrice takes the current invoiceAmount. invoiceAmount is
                                // then recomputed as totalAmount minus the tax that getJsonValue
                                // reads from taxAmount or totalTaxAmount. For example,
                                // invoiceAmount 900, totalAmount 1000 and tax 90 give ticketPrice
                                // 900 and invoiceAmount 910. An exception is logged with the
                                // invoice number, and anything already written stays.
                                if (BigDecimalUtil.transDecimal(invoice.get("ticketPrice")).compareTo(BigDecimal.ZERO) <= 0
                                        && BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).compareTo(BigDecimal.ZERO) > 0) {
                                    invoice.put("ticketPrice", invoice.getBigDecimal("invoiceAmount"));
                                    BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
                                    BigDecimal taxAmount = CommonUtils.getJsonValue(invoice, BigDecimal.class, "taxAmount", "totalTaxAmount");
                                    BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
                                    invoice.put("invoiceAmount", invoiceAmount);
                                }
                            } catch (Exception e) {
                                logger.error("数电飞机票，设置不含税金额报错, 发票号码：" + invoiceInfo.getString("invoiceNo"), e);
                            }
                        }
                    }

                    if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                        // Oversea invoices carry up to five rates, taxRate1 to taxRate5. Percent
                        // strings become fractions, so "6%" becomes 0.06, and values without '%'
                        // are left unchanged.
                        for (int j = 1; j < 6; j++) {
                            String taxRate = invoice.getString("taxRate" + j);
                            if (!StringUtils.isEmpty(taxRate) && taxRate.contains("%")) {
                                taxRate = taxRate.replace("%", "");
                                invoice.put("taxRate" + j, BigDecimalUtil.transDecimal(taxRate).divide(new BigDecimal("100")));
                            }
                        }
                    }

                    // Items are built only when both an item class and an items array exist;
                    // otherwise the entity gets no items.
                    if (itemClazz != null && itemsArray != null) {
                        JSONArray itemsConvertArray = new JSONArray();
                        for (int j = 0; j < itemsArray.size(); j++) {
                            JSONObject invoiceItem = convert(itemClazz, itemsArray.getJSONObject(j), RECOGNITION);
                            dealItemInfo(invoiceItem);
                            itemsConvertArray.add(invoiceItem);
                        }
                        invoice.put("items", itemsConvertArray);
                    }
                    Object entity = JSONObject.toJavaObject(invoice, entityClazz);
                    entityList.add(entity);
                }
            }
        }
    }

    /**
     * Normalises one converted item in place: zero-rate labels, amount coercion, percent rates,
     * and a goods code looked up by name when the code is missing.
     */
    private static void dealItemInfo(JSONObject invoiceItem) {
        String taxRate = invoiceItem.getString("taxRate");
        // Labels containing "免税" or "不征", or equal to "零税率", set taxRate to "0" and
        // zeroTaxRateFlag to "1", "2" or "3" respectively. The local taxRate still holds the
        // label, so the '%' test below skips it.
        if (StringUtils.isNotEmpty(taxRate) && (taxRate.contains("免税") || taxRate.contains("不征") || taxRate.equals("零税率"))) {
            invoiceItem.put("taxRate", "0");
            if (taxRate.contains("免税")) {
                invoiceItem.put("zeroTaxRateFlag", "1");
            } else if (taxRate.contains("不征")) {
                invoiceItem.put("zeroTaxRateFlag", "2");
            } else if (taxRate.contains("零税率")) {
                invoiceItem.put("zeroTaxRateFlag", "3");
            }
        }

        Set<String> keySet = invoiceItem.keySet();
        // Keys containing "Amount", plus unitPrice, go through transDecimal whatever their value.
        // The invoice-level loop, by contrast, skips null and empty values.
        keySet.stream().forEach(f -> {
            if (f.contains("Amount") || "unitPrice".equals(f)) {
                invoiceItem.put(f, BigDecimalUtil.transDecimal(invoiceItem.get(f)));
            }
        });
        String goodsCode = invoiceItem.getString("goodsCode");
        String goodsName = invoiceItem.getString("goodsName");
        // For example, "13%" becomes 0.13 after the sign is stripped and the number is divided by
        // 100.
        if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
            taxRate = taxRate.replace("%", "");
            invoiceItem.put("taxRate", BigDecimalUtil.transDecimal(taxRate).divide(new BigDecimal("100")));
        }
        // goodsCode is filled only when it is absent and a name exists, and the lookup result is
        // stored as returned.
        if (StringUtils.isEmpty(goodsCode) && StringUtils.isNotEmpty(goodsName)) {
            //查询税收分类编码
            invoiceItem.put("goodsCode", GoodsCodeQueryService.getGoodsCodeByName(goodsName));
        }
    }

    /**
     * Copies each input key into every entity field whose accepted keys include it, so one input
     * key can fill several fields. A field that already holds a non-empty value is not
     * overwritten. When several input keys map to one field, the first one met in the input's
     * iteration order wins. Each field is looked up on the class first, then on its superclass.
     */
    public static JSONObject convert(Class entityClazz, JSONObject invoiceInfo, String convertType) {
        JSONObject invoice = new JSONObject();
        Map<String, String[]> relationMap = Maps.newHashMap();
        if (RECOGNITION.equals(convertType)) {
            relationMap = getFieldRecognitionRelation(entityClazz);
        } else if (CHECK.equals(convertType)) {
            relationMap = getFieldCheckRelation(entityClazz);
        }

        for (Map.Entry<String, Object> entries : invoiceInfo.entrySet()) {
            String key = entries.getKey();
            Object value = entries.getValue();
            for (Map.Entry<String, String[]> entry : relationMap.entrySet()) {
                String[] annotationKeys = entry.getValue();
                List<String> list = Arrays.asList(annotationKeys);
                if (list.contains(key)) {
                    String key1 = entry.getKey();
                    Object modelValue = invoice.get(entry.getKey());
                    boolean isEmpty = modelValue == null || StringUtils.isEmpty(modelValue.toString());
                    if (isEmpty) {
                        Field f = null;
                        try {
                            f = entityClazz.getDeclaredField(key1);
                        } catch (Exception e) {
                            try {
                                f = entityClazz.getSuperclass().getDeclaredField(key1);
                            } catch (NoSuchFieldException e1) {
                            }
                        }

                        if (f != null) {
                            Class<?> type = f.getType();
                            // A string bound for a Date field is cut at its first '.' before
                            // TypeUtils.castToDate parses it. If parsing fails, the failure is
                            // logged and the field stays unset, so a later input key for the same
                            // field can still fill it.
                            if (type.isAssignableFrom(Date.class) && value instanceof String) {
                                try {
                                    String valueDate = (String) value;
                                    if (!StringUtils.isEmpty(valueDate) && valueDate.indexOf('.') != -1) {
                                        valueDate = valueDate.substring(0, valueDate.indexOf('.'));
                                    }
                                    invoice.put(entry.getKey(), TypeUtils.castToDate(valueDate));
                                } catch (Exception e) {
                                    logger.info("日期转换异常[{}]", value);
                                }
                            } else {
                                // Non-date values, and non-string values for Date fields, are
                                // copied unchanged.
                                invoice.put(entry.getKey(), value);
                            }
                        }
                    }
                }
            }
        }
        return invoice;
    }

    /**
     * Returns false for null input, or when any required field is empty in the raw JSON. Returns
     * true when nothing is required. Field names are looked up directly as JSON keys, without the
     * annotation key mapping that convert uses. For VAT types, missing fields declared on the
     * superclass are ignored, so only fields declared on the subclass can make the check fail.
     */
    public static boolean checkNullValidate(JSONObject recognitionInfo, Class clazz) {
        if (recognitionInfo == null) {
            return false;
        }
        Long invoiceType = recognitionInfo.getLong("invoiceType");
        Map<String, List<String>> result = getNeedCheckList(invoiceType, clazz);
        List<String> needCheckList = result.get("result");
        List<String> superList = result.get("super");
        if (CollectionUtils.isEmpty(needCheckList)) {
            return true;
        }
        List<String> collect = needCheckList.stream().filter(f -> ObjectUtils.isEmpty(recognitionInfo.get(f))).collect(Collectors.toList());
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            collect.removeAll(superList);
        }
        if (!CollectionUtils.isEmpty(collect)) {
            return false;
        }
        return true;
    }

    /**
     * "result" holds every required field name, superclass fields first, and "super" holds only
     * the superclass ones. A field is dropped when its exclude list contains
     * String.valueOf(invoiceType), which turns a null type into "null".
     */
    private static Map<String, List<String>> getNeedCheckList(Long invoiceType, Class clazz) {
        Map<String, List<String>> resultMap = Maps.newHashMap();
        List<String> result = Lists.newArrayList();
        List<String> superResult = Lists.newArrayList();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                    if (fieldAnnotation != null) {
                        String[] exclude = fieldAnnotation.exclude();
                        boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                        if (!isContains) {
                            result.add(f.getName());
                            superResult.add(f.getName());
                        }
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                if (fieldAnnotation != null) {
                    String[] exclude = fieldAnnotation.exclude();
                    boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                    if (!isContains) {
                        result.add(f.getName());
                    }
                }
            }
        }
        resultMap.put("super", superResult);
        resultMap.put("result", result);
        return resultMap;
    }

    /**
     * Returns 21 when the title matches ".*海关.*专用缴款书". Returns 25 when it ends in "票据", optionally
     * followed by "电子" in optional ASCII brackets. Returns 0 for null input, empty input, a
     * missing title or no match. Pattern.matches requires the whole title to match, so trailing
     * text fails, and the first pattern is tested first.
     */
    public static int checkCustomOrFinancialByTitle(JSONObject invoiceInfo) {
        if (invoiceInfo == null || invoiceInfo.size() == 0) {
            return 0;
        }
        String title = invoiceInfo.getString("title");
        if (StringUtils.isEmpty(title)) {
            return 0;
        }
        String checkCustom = ".*海关.*专用缴款书";
        if (Pattern.matches(checkCustom, title)) {
            return 21;
        }
        String checkFinancial = ".*票据([(]?电子[)]?)?";
        if (Pattern.matches(checkFinancial, title)) {
            return 25;
        }
        return 0;
    }

    /**
     * 常规发票信息处理
     *
     * @param invoiceInfo
     */
    public static void getStandardInvoice(JSONObject invoiceInfo) {
        // Cleans a raw recognition result in place. A check code longer than six characters keeps
        // only its last six; for example, a 20-character code keeps characters 15 to 20.
        String checkCode = invoiceInfo.getString("checkCode");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            invoiceInfo.put("checkCode", checkCode.substring(checkCode.length() - 6));
        }
        String invoiceNo = invoiceInfo.getString("invoiceNo");
        Long invoiceType = invoiceInfo.getLong("invoiceType");
        // Except for oversea receipts, oversea invoices and electronic types, an invoice number
        // longer than 32 characters is replaced by its first eight characters.
        if (!InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.isEleInvoice(invoiceType)
                && StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 32) {

            invoiceNo = invoiceNo.substring(0, 8);
            invoiceInfo.put("invoiceNo", invoiceNo);
        }
        String remark = invoiceInfo.getString("remark");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(remark)) {
            invoiceInfo.put("remark", StringRegUtils.filterChar(remark));
        }
        // The invoiceInfo value, with every '[' and ']' removed, is stored under pixel, and the
        // invoiceInfo key is left in place.
        String pixel = invoiceInfo.getString("invoiceInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(pixel)) {
            pixel = pixel.replace("[", "").replace("]", "");
            invoiceInfo.put("pixel", pixel);
        }
    }

    /**
     * 混合型发票其他字段处理
     *
     * @param cyjgObj
     */
    public static void mixLqPartField(JSONObject cyjgObj, Long invoiceType) {
        // Adjusts a check-result object in place, and ignores null input.
        if (cyjgObj == null) {
            return;
        }
        //开票类型转换：1转为0，2转为1
        String kjlx = cyjgObj.getString("kjlx");
        if ("1".equals(kjlx)) {
            cyjgObj.put("kjlx", "0");
        } else if ("2".equals(kjlx)) {
            cyjgObj.put("kjlx", "1");
        }
        // When either part is non-empty, the buyer bank and account are joined into gmfkhh, with a
        // missing part taken as "" by getSafeStr. xsfkhh/xsfzh are joined the same way for the
        // seller, and the account keys themselves are kept.
        if (StringUtils.isNotEmpty(cyjgObj.getString("gmfkhh")) || StringUtils.isNotEmpty(cyjgObj.getString("gmfzh"))) {
            cyjgObj.put("gmfkhh", getSafeStr(cyjgObj.getString("gmfkhh")) + getSafeStr(cyjgObj.getString("gmfzh")));
        }
        if (StringUtils.isNotEmpty(cyjgObj.getString("xsfkhh")) || StringUtils.isNotEmpty(cyjgObj.getString("xsfzh"))) {
            cyjgObj.put("xsfkhh", getSafeStr(cyjgObj.getString("xsfkhh")) + getSafeStr(cyjgObj.getString("xsfzh")));
        }

        // The changes below depend on invoiceType, and at most one branch runs.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.converAirEleInvocie(cyjgObj);
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.converTrainEleInvocie(cyjgObj);
            // Train electronic invoices also get address and phone joined into gmfdz and xsfdz,
            // after converTrainEleInvocie has run.
            if (StringUtils.isNotEmpty(cyjgObj.getString("gmfdz")) || StringUtils.isNotEmpty(cyjgObj.getString("gmflxdh"))) {
                cyjgObj.put("gmfdz", getSafeStr(cyjgObj.getString("gmfdz")) + getSafeStr(cyjgObj.getString("gmflxdh")));
            }
            if (StringUtils.isNotEmpty(cyjgObj.getString("xsfdz")) || StringUtils.isNotEmpty(cyjgObj.getString("xsflxdh"))) {
                cyjgObj.put("xsfdz", getSafeStr(cyjgObj.getString("xsfdz")) + getSafeStr(cyjgObj.getString("xsflxdh")));
            }
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            InvoiceDownService.convertToll(cyjgObj);
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            // Roll invoices copy xm, hsdj and hsje into hwhyslwfwmc, dj and je on each goods row,
            // overwriting those keys.
            JSONArray hwxx = cyjgObj.getJSONArray("hwxx");
            if (!CollectionUtils.isEmpty(hwxx)) {
                for (int i = 0; i < hwxx.size(); i++) {
                    hwxx.getJSONObject(i).put("hwhyslwfwmc", hwxx.getJSONObject(i).get("xm"));
                    hwxx.getJSONObject(i).put("dj", hwxx.getJSONObject(i).get("hsdj"));
                    hwxx.getJSONObject(i).put("je", hwxx.getJSONObject(i).get("hsje"));
                }
            }
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            // For used-car invoices, fphm is replaced by zzfphm and jshj is set from cjhj through
            // transDecimal.
            cyjgObj.put("fphm", cyjgObj.getString("zzfphm"));
            cyjgObj.put("jshj", BigDecimalUtil.transDecimal(cyjgObj.get("cjhj")));
        }
    }

    /**
     * Turns null into an empty string, so the concatenations above never produce the text "null".
     */
    public static String getSafeStr(String val) {
        if (val == null) {
            return "";
        } else {
            return val;
        }
    }
}
