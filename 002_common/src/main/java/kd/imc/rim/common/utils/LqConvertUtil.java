/*
 * Static helpers that turn invoice JSON returned by the 乐企 interface into the field names used
 * here (invoiceType, invoiceNo, invoiceStatus, deductionPurpose and others), and that call that
 * interface. convertInvoiceMainInfo maps one detail record and relies on getInvoiceStatus and
 * getRiskLevel. For list responses, getPeriodInvoices first picks the record array out of the
 * response data by type code, then convertPeriodInvoice maps each element, calling
 * handleElectricPaper for types 85 and 87. invokeService sends a request through
 * DispatchServiceHelper, or returns a canned result when CommonUtils supplies one for the
 * request's api_type. All methods are static and keep no state between calls.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

/**
 * 乐企转换工具类
 */
public class LqConvertUtil {
    private static Log LOGGER = LogFactory.getLog(LqConvertUtil.class);
    /** 服务名-采集 */
    public static final String SERVICE_NAME_COLLECT = "InvoiceCollectionService";
    /** 服务名-抵扣 */
    public static final String SERVICE_NAME_DEDUCT = "DeductApiService";

    /**
     * 获取发票状态
     * 
     * @param fpzt 发票状态
     * @param hzsdbs 锁定标识
     * @return 发票状态
     */
    public static String getInvoiceStatus(String fpzt, String hzsdbs) {
        // Statuses 7 and 8 are returned before the lock flag is checked, so a lock cannot override
        // them: ("8","Y") gives "8", ("0","02") gives "6", and ("0", null) gives "0" unchanged.
        if ("7".equals(fpzt) || "8".equals(fpzt)) {
            return fpzt;
        } else if ("Y".equals(hzsdbs) || "02".equals(hzsdbs)) {
            fpzt = "6";
        }
        return fpzt;
    }

    /**
     * 获取勾选目的
     * 
     * @param fpyt 发票用途
     * @return 勾选目的，无法识别时为 null
     */
    public static String getDeductionPurpose(String fpyt) {
        // Maps 1 to 1, 2 to 3, and both 4 and 6 to 2. Any other value, including null, returns
        // null, so callers can tell that the purpose was not recognised.
        if ("1".equals(fpyt)) {
            return "1";
        } else if ("2".equals(fpyt)) {
            return "3";
        } else if ("4".equals(fpyt) || "6".equals(fpyt)) {
            return "2";
        }
        return null;
    }

    /**
     * 转换发票主信息
     * 
     * @param invoice  发票详情
     * @param invoiceType 发票类型
     * @return 转换后的发票
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice, String invoiceType) {
        // A new object is returned even for null or empty input, so callers never receive null
        // from this method.
        JSONObject newInvoice = new JSONObject();
        if (ObjectUtils.isEmpty(invoice)) {
            return newInvoice;
        }
        newInvoice.put("invoiceType", invoiceType);
        // The date and the buyer tax number each have two candidate source keys; which one
        // supplies the value is decided by CommonUtils.getJsonValue.
        String invoiceDate = CommonUtils.getJsonValue(invoice, String.class, new String[] {"kprq", "tfrq"});
        String gfsbh = CommonUtils.getJsonValue(invoice, String.class, new String[] {"gfsbh", "jkdwrnsrsbh"});
        // Cuts the text at the first dot, so a trailing fraction such as ".0" is dropped before
        // the value is parsed as a date further down.
        if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.indexOf('.') != -1) {
            invoiceDate = invoiceDate.substring(0, invoiceDate.indexOf('.'));
        }
        // The electronic ordinary and special types carry no invoice code, so the code is written
        // as an empty string and the number comes from fphm.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
            // 电子发票不存在发票代码
            newInvoice.put("invoiceCode", "");
            newInvoice.put("invoiceNo", invoice.getString("fphm"));
        } else if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            // For customs declarations, the declaration number is written both as invoiceNo and as
            // customDeclarationNo, and the buyer tax number comes from jkdwrnsrsbh.
            String customDeclarationNo = CommonUtils.getJsonValue(invoice, String.class, new String[] {"hgjkshm", "fphm"});
            newInvoice.put("invoiceNo", customDeclarationNo);
            newInvoice.put("customDeclarationNo", customDeclarationNo);
            newInvoice.put("buyerTaxNo", invoice.getString("jkdwrnsrsbh"));
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            // For withholding records, the voucher number becomes invoiceNo, and the withheld
            // party's tax number fills both invoiceCode and salerTaxNo.
            newInvoice.put("invoiceNo", invoice.getString("dkdjwspzh"));
            newInvoice.put("buyerTaxNo", invoice.getString("kjywrsbh"));
            // 代扣代缴发票代码用销方纳税人识别号
            newInvoice.put("invoiceCode", invoice.getString("bkjnsrsbh"));
            newInvoice.put("salerTaxNo", invoice.getString("bkjnsrsbh"));
        } else {
            // For all other types, the zzfpDm and zzfphm fields win whenever they are non-null;
            // otherwise fpdm and fphm are used.
            String invoiceCode = Optional.ofNullable(invoice.getString("zzfpDm")).orElseGet(() -> invoice.getString("fpdm"));
            String invoiceNo = Optional.ofNullable(invoice.getString("zzfphm")).orElseGet(() -> invoice.getString("fphm"));

            // For 85, 86 and 87 the computed code and number are not written. Instead, fphm goes
            // to etaxInvoiceNo and invoiceType is replaced by the mapped paper type.
            if ("85".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                // 85 转为专票
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType());
            } else if ("86".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType());
            } else if ("87".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType());
            } else {
                newInvoice.put("invoiceCode", invoiceCode);
                newInvoice.put("invoiceNo", invoiceNo);
            }
        }

        // This check uses the caller's original invoiceType, not the one replaced above. It
        // overwrites code and number with zzfpDm and zzfphm, and falls back to etaxInvoiceNo when
        // zzfphm is empty.
        if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            // 数电纸票
            newInvoice.put("invoiceCode", invoice.getString("zzfpDm"));
            newInvoice.put("invoiceNo", invoice.getString("zzfphm"));
            if (StringUtils.isEmpty(newInvoice.getString("invoiceNo"))) {
                newInvoice.put("invoiceNo", newInvoice.getString("etaxInvoiceNo"));
            }
        }

        //购买方
        if (StringUtils.isNotEmpty(gfsbh) || StringUtils.isEmpty(newInvoice.getString("buyerTaxNo"))) {
            newInvoice.put("buyerTaxNo", gfsbh);
        }
        // 开票日期
        newInvoice.put("invoiceDate", invoiceDate);

        // fpzt
        String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("hzsdbs"));
        newInvoice.put("invoiceStatus", invoiceStatus);

        // The tax amount is copied as the raw value, and only when it is non-empty; otherwise the
        // key is absent rather than null.
        if (StringUtils.isNotEmpty(invoice.getString("yxdkse"))) {
            newInvoice.put("effectiveTaxAmount", invoice.get("yxdkse"));
        }
        // The date string stored above is read back through getDate and rewritten as "yyyy-MM-dd
        // HH:mm:ss". This is why the fraction was cut off first.
        if (newInvoice.get("invoiceDate") != null) {
            newInvoice.put("invoiceDate", DateUtils.format(newInvoice.getDate("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
        }
        //发票风险等级
        newInvoice.put("invoiceRiskLevel", getRiskLevel(invoice.getString("ycpzzt")));
        return newInvoice;
    }

    /**
     * 获取发票风险等级
     * 
     * @param ycpzzt 异常凭证状态  03疑点发票  01正常
     * @return 风险等级
     */
    public static String getRiskLevel(String ycpzzt) {
        // A null or empty code gives "", the same as an unrecognised code. Only 01, 02 and 03
        // produce a label.
        if (StringUtils.isEmpty(ycpzzt)) {
            return "";
        }
        switch (ycpzzt) {
            case "01": {
                return "正常";

            }
            case "02": {
                return "异常凭证";

            }
            case "03": {
                return "疑点发票";
            }
            default: {
                return "";

            }
        }
    }

    /**
     * Defaults to the collection service; use the two-argument form for the deduction service.
     */
    public static JSONObject invokeService(JSONObject param) {
        return invokeService(param, SERVICE_NAME_COLLECT);
    }

    public static JSONObject invokeService(JSONObject param, String serviceName) {
        LOGGER.info("请求乐企接口参数:{}-{}", serviceName, param);
        // When a non-empty canned result exists for prefix "Lq-" and this api_type, the remote
        // call is skipped. Its data object, created if missing, gets one freshly generated id in
        // both lsh and pclsh.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", param.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)) {
            JSONObject result = JSONObject.parseObject(unitTestResult);
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            String lsh = UUID.randomUUID();
            data.put("lsh", lsh);
            data.put("pclsh", lsh);
            result.put("data", data);
            return result;
        }
        // Otherwise the named service's send method in app imc/bdm is called with the request as
        // its single argument. The result is cast, so the service must return a JSONObject or
        // null.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", serviceName,
            "send", new Object[] {param});
    }

    /**
     * 转换特定业务标识
     * 
     * @param specialTypeMark 乐企特定业务标识
     * @param invoiceType 发票类型
     * @return 特定业务标识
     */
    public static String converSpecialTypeMark(String specialTypeMark, String invoiceType) {
        // A null or empty mark is returned as it came in, not converted to "".
        if (StringUtils.isEmpty(specialTypeMark)) {
            return specialTypeMark;
        }
        // Electronic types, including those for which isElectricPaper is true, use the "ele_"
        // configuration prefix and the longer code table. Every other type uses the "paper_"
        // prefix and the short table.
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
            || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
            || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
            || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType)
        		||InvoiceDownloadConstant.isElectricPaper(invoiceType)) {

            // A custom error code configured under "lq_special_type_mark" overrides the built-in
            // table; for example, mark "01" first looks up "ele_01" and returns that entry's code
            // if one exists.
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "ele_" + specialTypeMark);
            if (errorCode != null) {
                return errorCode.getCode();
            }
            switch (specialTypeMark) {
                // 成品油
                case "01":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                // 农产品收购
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                // 建筑服务
                case "03":
                    return SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();
                // 运输服务
                case "04":
                    return SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();
                // 不动产销售服务
                case "05":
                    return SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();
                // 不动产租赁服务
                case "06":
                    return SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();
                // 代收车船税
                case "07":
                    return SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();
                // 通行费
                case "08":
                    return SpecialTypeMarkEnum.TOLL_FEE.getCode();
                // 客运服务
                case "09":
                    return SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();
                // 住院服务
                case "10":
                    return SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();
                // 门诊服务
                case "11":
                    return SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();
                // 拖拉机和联合收割机
                case "13":
                    return SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();
                // 二手车
                case "15":
                // Codes 15 and 31 both map to the same used-car mark.
                case "31":
                    return SpecialTypeMarkEnum.USERED_CAR.getCode();
                // 农产品
                case "20":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();
                // 机动车
                case "14":
                    return SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();
                case "12":
                    return SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();
                // 正常出票
                case "51":
                    return SpecialTypeMarkEnum.NORMAL_ISSUANCE.getCode();
                // 反向开具
                case "52":
                    return SpecialTypeMarkEnum.REVERSE_ISSUANCE.getCode();
                // Unknown marks give "" rather than echoing the input.
                default:
                    return "";
            }
        } else {
            // Same override rule with the "paper_" prefix. The same code can mean different things
            // in the two tables: "03" is construction service for electronic types but rare-earth
            // mineral products for paper types.
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "paper_" + specialTypeMark);
            if (errorCode != null) {
                return errorCode.getCode();
            }
            switch (specialTypeMark) {
                // 农产品收购
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                // 稀土矿产品发票
                case "03":
                    return SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();
                // 稀土产品发票
                case "04":
                    return SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();
                // 石脑油发票
                case "05":
                    return SpecialTypeMarkEnum.NAPHTHA.getCode();
                // 成品油专用发票
                case "08":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                default:
                    return "";
            }
        }
    }

    /**
     * Picks the record array from a list response by numeric type code: customs uses hgjksgxcljgmx
     * or jkshm, withholding uses dkdjmx, and every other type, including a null type, uses fpmx.
     * Null data or a missing array yields an empty array, never null.
     */
    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        if (data == null) {
            return new JSONArray();
        }
        JSONArray invoices;
        // hgjksgxcljgmx 或者 jkshm
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            invoices = CommonUtils.getJsonValue(data, JSONArray.class, new String[] {"hgjksgxcljgmx", "jkshm"});
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            invoices = data.getJSONArray("dkdjmx");
        } else {
            invoices = data.getJSONArray("fpmx");
        }
        return invoices != null ? invoices : new JSONArray();
    }

    /**
     * 乐企数据转成金蝶数据
     * 
     * @param items 乐企发票明细
     * @param invoiceType 发票类型
     * @return 转换后的发票
     */
    public static JSONArray convertPeriodInvoice(JSONArray items, Long invoiceType) {
        // Each input element produces one output invoice in the same order. Empty or null input
        // gives an empty array.
        JSONArray invoices = new JSONArray();
        if (CollectionUtils.isEmpty(items)) {
            return invoices;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject json = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();

            // 发票类型
            String fplx = json.getString("fplx");
            // 开票日期
            invoice.put("invoiceDate", json.getString("kprq"));
            // 发票代码
            invoice.put("invoiceCode", json.getString("fpdm"));
            // 发票号码
            invoice.put("invoiceNo", json.getString("fphm"));

            // Customs records replace number and date with jkshm and tfrq, but invoiceCode keeps
            // the fpdm value set above.
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", json.getString("jkshm"));
                invoice.put("customDeclarationNo", json.getString("jkshm"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                // Withholding records use the voucher number and tfrq, and fill both invoiceCode
                // and salerTaxNo with the withheld party's tax number.
                invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                invoice.put("invoiceNo", json.getString("dkdjwspzh"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                // 代扣代缴发票代码用销方纳税人识别号
                invoice.put("invoiceCode", json.getString("bkjnsrsbh"));
                invoice.put("salerTaxNo", json.getString("bkjnsrsbh"));
            } else {
                String invoiceTypeAws;
                // Only 85 and 87 get the number move in handleElectricPaper. Every other fplx, 86
                // included, is resolved by getAwsTypeByLqType alone.
                if ("85".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                    handleElectricPaper(invoice);
                } else if ("87".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                    handleElectricPaper(invoice);
                } else {
                    invoiceTypeAws = InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
                }
                invoice.put("invoiceType", invoiceTypeAws);
            }
            // 税款所属期
            invoice.put("taxPeriod", json.getString("skssq"));
            // selectTime
            invoice.put("selectTime", json.getString("gxsj"));
            // invoiceStatus
            String fpzt = json.getString("fpzt");
            // Here status 8 becomes 3, whereas getInvoiceStatus keeps 8 unchanged.
            if ("8".equals(fpzt)) {
                fpzt = "3";
            }
            invoice.put("invoiceStatus", fpzt);
            // 发票锁定状态
            String sdzt = json.getString("sdzt");
            // Lock state 02 overrides any status with 6, including a status just mapped from 8.
            if ("02".equals(sdzt)) {
                invoice.put("invoiceStatus", "6");
            }
            // The flag defaults to 0. hxyt 4 gives purpose 2 and flag 2; hxyt 6 gives purpose 2
            // and flag 1; hxyt 1 gives purpose 1 and flag 1. Any other hxyt leaves purpose absent
            // and the flag at 0.
            invoice.put("authenticateFlag", "0");
            // deductionPurpose
            String hxyt = json.getString("hxyt");
            if ("4".equals(hxyt) || "6".equals(hxyt)) {
                invoice.put("deductionPurpose", "2");
                if ("4".equals(hxyt)) {
                    invoice.put("authenticateFlag", "2");
                } else {
                    invoice.put("authenticateFlag", "1");
                }
            } else if ("1".equals(hxyt)) {
                invoice.put("deductionPurpose", hxyt);
                invoice.put("authenticateFlag", "1");
            }
            // selectTime
            String gxsj = json.getString("gxsj");
            // A non-empty gxsj is parsed as a date and reformatted. An empty one leaves the raw
            // value written earlier in place.
            if (!org.apache.commons.lang.StringUtils.isEmpty(gxsj)) {
                invoice.put("selectTime", DateUtils.format(json.getDate("gxsj")));
            }
            // taxPeriod
            String skssq = json.getString("skssq");
            if (!org.apache.commons.lang.StringUtils.isEmpty(skssq)) {
                invoice.put("taxPeriod", skssq);
            }
            if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                // Withholding records drop invoiceStatus entirely, after it has been computed.
                invoice.remove("invoiceStatus");
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    /**
     * 处理数电纸票数据
     * @param invoice 转换后的发票
     */
    private static void handleElectricPaper(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        // Only a record with no invoice code is changed: its number moves to etaxInvoiceNo, and
        // both the code and number keys are removed. A record that has a code is left as it is.
        if (StringUtils.isEmpty(invoice.getString("invoiceCode"))) {
            //将发票号给数电纸票
            invoice.put("etaxInvoiceNo", invoice.getString("invoiceNo"));
            invoice.remove("invoiceCode");
            invoice.remove("invoiceNo");
        }
    }

}
