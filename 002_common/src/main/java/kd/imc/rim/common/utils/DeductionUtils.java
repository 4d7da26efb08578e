/*
 * Static helpers for deducting input-tax invoices. They work out how much input tax can be
 * deducted from passenger-transport tickets by date, route and amount, and fill in default fields
 * on downloaded invoice JSON. They also store downloaded invoices as staging rows in
 * rim_input_table, which handleInputTable later picks up for asynchronous saving, and they check
 * imported deduction fields. The four ticket-tax methods share one pattern: compare the invoice
 * date with FIRST_TAX_PERIOD, drop excluded places, look up a rate through taxRateByInvoiceDate,
 * then split tax out of a tax-inclusive amount. The e-tax login, retry error-code sets and
 * statistics-lock status are kept in CacheHelper entries and configuration keyed by tax number.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 抵扣工具类
 */
public class DeductionUtils {

    /**
     * Shared logger for every method here, including the login-retry and recalculation traces.
     */
    private static Log logger = LogFactory.getLog(DeductionUtils.class);

    /**
     * 火车票发票类型
     */
    private static final Long TRAIN_INVOICE_TYPE = 961640926684439552L;
    /**
     * 机票发票类型
     */
    private static final Long AIR_INVOICE_TYPE = 961641064953820160L;

    /**
     * 汽车客运发票类型
     */
    private static final Long TRANSPORT_INVOICE_TYPE = 961642651029877760L;

    /**
     * 轮渡发票类型
     */
    private static final Long SHIP_INVOICE_TYPE = 961642939052733440L;

    /**
     * 2019年3月31号之前火车票业务类型对应的抵扣税率
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");

    /**
     * 2019年3月31号之前机票业务类型对应的抵扣税率
     */
    private static final BigDecimal AIR_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");

    /**
     * 2019年3月31号之前汽车客运业务类型对应的抵扣税率
     */
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    /**
     * 2019年3月31号之前轮渡业务类型对应的抵扣税率
     */
    private static final BigDecimal SHIP_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    /**
     * 2019年3月31号之后火车票业务类型对应的抵扣税率
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");

    /**
     * 2019年3月31号之后机票业务类型对应的抵扣税率
     */
    private static final BigDecimal AIR_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");

    /**
     * 2019年3月31号之后汽车客运业务类型对应的抵扣税率
     */
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    /**
     * 2019年3月31号之后轮渡业务类型对应的抵扣税率
     */
    private static final BigDecimal SHIP_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    /**
     * 第一个截止日期
     */
    private static final String FIRST_TAX_PERIOD = "2019-03-31 23:59:59";

    /* 初始化税率模型 */
    private static Map<Long, BigDecimal> taxRateMap1 = new HashMap<>();

    /**
     * The two maps are filled in the static block and never changed after, and
     * taxRateByInvoiceDate picks one per call by date window. An invoice type missing from the
     * chosen map yields a null rate.
     */
    private static Map<Long, BigDecimal> taxRateMap2 = new HashMap<>();

    static {
        // Both maps hold the same four invoice-type keys. For any of these types, either map gives
        // the same rate, for example 0.090000 for AIR_INVOICE_TYPE.
        taxRateMap1.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_ONE);

        taxRateMap2.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_TWO);
    }

    /**
     * 根据开票日期计算并分离机票抵扣进项税额
     * @param totalAmount
     * @return
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal invoiceAmount, BigDecimal fuelSurcharge,
                                String customerName, BigDecimal otherTotalTaxAmount, BigDecimal totalAmount,
                                BigDecimal airportConstructionFee, String placeOfDeparture, String destination) {
        //可抵扣价税合计
        BigDecimal totalTaxAmount = null;
        // The calculation runs only with the ticket amount, fuel surcharge and date present.
        // Otherwise the method returns null, not zero.
        if (null != invoiceAmount && null != fuelSurcharge && null != invoiceDate) {

            // flag starts false, so a failed parse of FIRST_TAX_PERIOD leaves the ticket
            // non-deductible instead of raising an error.
            boolean flag = false;
            try {
                // 开票时间晚于2019-03-31 23:59:59时才计算抵扣税额
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            //目的地或者出发地为香港、澳门、台湾不参与抵扣
            if (checkPlace(placeOfDeparture) || checkPlace(destination)) {
                // A departure or destination containing one of the place names in checkPlace turns
                // deduction off even for a date after the cutoff.
                flag = false;
            }

            //获取对应的时间段的税率
            BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, AIR_INVOICE_TYPE);

            // 超过系统最大金额的不参与计算
            BigDecimal totalAmountTemp = new BigDecimal("0");
            // totalAmountTemp adds up the components that are below FpzsConstant.sysMaxAmount, so
            // it can be compared with totalAmount. A component at or above that limit, or one
            // whose comparison throws, is left out of the sum.
            if (null != airportConstructionFee) {
                try {
                    if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                        totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                    }
                } catch (Exception e) {
                }
            }

            // otherTotalTaxAmount is set to zero here because it is used again in the subtraction
            // below.
            if (otherTotalTaxAmount == null) {
                otherTotalTaxAmount = BigDecimal.ZERO;
            }
            try {
                if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception e) {

            }
            if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
            }
            if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                totalAmountTemp = totalAmountTemp.add(invoiceAmount);
            }

            // When the summed components exceed the stated total, tax is split from totalAmount
            // minus the other taxes instead of from fare plus fuel. Example: fare 1000, fuel 50,
            // airport fee 50, other 20, total 1100 gives a sum of 1120 > 1100, so (1100 − 20) /
            // 1.09 = 990.825688, times 0.09, rounded to 89.17.
            if (null != totalAmount && totalAmountTemp.compareTo(totalAmount) > 0) {
                // In this branch a non-deductible ticket returns zero, while the normal path below
                // returns null for the same case.
                if (!flag) { // 不满足抵扣条件直接返回0
                    return BigDecimal.ZERO;
                } else {
                    totalTaxAmount = totalAmount.subtract(otherTotalTaxAmount);
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. The quotient keeps 6 decimals
                    // before being multiplied by the rate, and only the product is rounded to 2.
                    totalTaxAmount = totalTaxAmount.divide((new BigDecimal("1.00")).add(taxRate), 6, 4).multiply(taxRate)
                            .setScale(2, 4);
                    // A tax that rounds to 0.00 is returned as a scale-0 zero, not as 0.00.
                    if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                        return new BigDecimal(0);
                    }
                    return totalTaxAmount;
                }
            }

            // Normal path: the base is fare plus fuel surcharge only. Example: fare 1000, fuel 50
            // at 0.09 gives 1050 / 1.09 = 963.302752, times 0.09 = 86.69724768, rounded to 86.70.
            if (flag) { // 满足抵扣条件
                totalTaxAmount = invoiceAmount.add(fuelSurcharge);
                totalTaxAmount = totalTaxAmount.divide((new BigDecimal("1.00")).add(taxRate), 6, 4).multiply(taxRate)
                        .setScale(2, 4);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    return new BigDecimal(0);
                }
            }
        }
        // Null here means the required inputs were missing, or the ticket failed the date or place
        // test without taking the total-exceeded branch.
        return totalTaxAmount;
    }

    /**
     * 根据开票日期分离火车票抵扣进项税额
     * @param invoiceDate
     * @param totalAmount
     * @return
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdentityNum, String stationGetOn, String stationGetOff, String businessType) {
        //可抵扣价税合计
        BigDecimal totalTaxAmount = null;
        // A passenger name or an ID number must be present, otherwise no amount is computed and
        // null is returned.
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdentityNum))) {

            boolean flag = false;
            try {
                // 开票时间晚于2019-03-31 23:59:59时才计算抵扣税额
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            //业务类型为2或4时不参与抵扣
            if ("2".equals(businessType) || "4".equals(businessType)) {
                // Business types "2" and "4" are excluded from deduction whatever the date.
                flag = false;
            }
            //香港、澳门、台湾不参与
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }

            // Example at rate 0.09: total 109.00 / 1.09 = 100.000000, times 0.09 = 9.00000000,
            // rounded to 9.00.
            if (flag) {
                //获取对应的时间段的税率
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRAIN_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide((new BigDecimal("1.00")).add(taxRate), 6, 4).multiply(taxRate)
                        .setScale(2, 4);
                // As in the other ticket methods, a result that rounds to zero comes back as a
                // scale-0 zero.
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    return new BigDecimal(0);
                }
            }
        }
        // Returns null when the guard fails or any exclusion cleared flag.
        return totalTaxAmount;
    }

    /**
     * 根据开票日期分离汽车客运抵扣进项税额
     * @param invoiceDate
     * @param totalAmount
     * @return
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdNo, BigDecimal insurancePremium, String stationGetOn, String stationGetOff) {
        //可抵扣价税合计
        BigDecimal totalTaxAmount = null;
        // Same passenger-identity guard as the train method. Without a name or ID number the
        // result is null.
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag = false;
            try {
                // 开票时间晚于2019-03-31 23:59:59时才计算抵扣税额
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            //香港、澳门、台湾不参与
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }

            // The insurance premium is taken out of the tax-inclusive base only on the deductible
            // path. The caller's BigDecimal is not changed, because subtract returns a new value.
            if (flag) {

                if (null != insurancePremium) {
                    // Example at rate 0.03: total 103.00 minus premium 3.00 gives 100.00; 100 /
                    // 1.03 = 97.087379, times 0.03 = 2.91262137, rounded to 2.91.
                    totalAmount = totalAmount.subtract(insurancePremium);
                }

                //获取对应的时间段的税率
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRANSPORT_INVOICE_TYPE);
                // Rate 0.03 from the maps for TRANSPORT_INVOICE_TYPE, split with the same half-up
                // rounding as the other ticket types.
                totalTaxAmount = totalAmount.divide((new BigDecimal("1.00")).add(taxRate), 6, 4).multiply(taxRate)
                        .setScale(2, 4);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    return new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }


    /**
     * 根据开票日期分离轮渡抵扣进项税额
     * @param invoiceDate
     * @param totalAmount
     * @return
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdNo, String stationGetOn, String stationGetOff) {
        //可抵扣价税合计
        BigDecimal totalTaxAmount = null;
        // Unlike the bus method, no premium is subtracted, so the whole total is the tax-inclusive
        // base.
        if (null != totalAmount && null != invoiceDate && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {

            boolean flag = false;
            try {
                // 开票时间晚于2019-03-31 23:59:59时才计算抵扣税额
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            //香港、澳门、台湾不参与
            if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
                flag = false;
            }

            // Example at rate 0.03: total 51.50 / 1.03 = 50.000000, times 0.03 = 1.50.
            if (flag) {
                //获取对应的时间段的税率
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, SHIP_INVOICE_TYPE);
                totalTaxAmount = totalAmount.divide((new BigDecimal("1.00")).add(taxRate), 6, 4).multiply(taxRate)
                        .setScale(2, 4);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    return new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 根据开票日期获取对应的抵扣税率
     * @param invoiceDate
     * @param invoiceType
     * @return
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType, Object... param) {
        // Returns null for a missing date or type, for dates not after FIRST_TAX_PERIOD, and for
        // types absent from both maps.
        BigDecimal taxRate = null;
        if (null != invoiceDate && null != invoiceType) {

            boolean flag = false;
            try {
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            // Only dates after the cutoff get a rate. Within that, compare_date picks map1 for
            // dates before the current time and map2 otherwise.
            if (flag) {
                try {
                    // The upper bound is the current time, so which map is chosen for a given
                    // invoice date depends on when this runs.
                    Date secondTaxPeriod = new Date(System.currentTimeMillis());
                    int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                    if (compare == 1) {
                        taxRate = taxRateMap1.get(invoiceType);
                    } else {
                        taxRate = taxRateMap2.get(invoiceType);
                    }
                } catch (ParseException e) {
                }
            }
        }
        return taxRate;
    }

    /**
     * 根据开票日期获取对应的抵扣税率
     * @param invoiceDate
     * @param invoiceType
     * @return
     */
    public static BigDecimal taxRateByInvoiceDate(Date invoiceDate, Long invoiceType, Object... param) {
        // Unlike taxRateByInvoiceDateAndInvoiceType, there is no cutoff check here: any non-null
        // date gets a rate, and map2 is used for dates on or before the cutoff.
        BigDecimal taxRate = null;
        if (null != invoiceDate) {
            try {
                Date secondTaxPeriod = new Date(System.currentTimeMillis());
                // compare_date returns 1 only when FIRST_TAX_PERIOD < invoiceDate < now.
                int compare = compare_date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                if (compare == 1) {
                    taxRate = taxRateMap1.get(invoiceType);
                } else {
                    taxRate = taxRateMap2.get(invoiceType);
                }
            } catch (ParseException e) {
            }
        }
        // The varargs param is accepted but never read in either rate method.
        return taxRate;
    }

    /**
     * 日期大小比较
     * @param Date1 第一个截止日期
     * @param Date2 第二个截止日期
     * @param Date3 开票日期或采集日期
     * @return
     */
    public static int compare_date(Date Date1, Date Date2, Date Date3) {
        // Returns 1 only for Date1 < Date3 < Date2, with both bounds exclusive. A date equal to
        // either bound, or any exception such as a null argument, gives 0.
        try {
            if (Date1.getTime() >= Date3.getTime() || Date3.getTime() >= Date2.getTime()) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 校验出发地与目的地省市，香港、澳门、台湾不参与抵扣 type为true表示不参与抵扣，为false表示参与抵扣
     * @param place
     * @return
     */
    private static boolean checkPlace(String place) {

        // True means excluded. Null or empty places are never excluded.
        boolean flag = false;

        if (StringUtils.isNotEmpty(place)) {
            // A substring match, so a place name that merely contains one of these words is also
            // excluded.
            if (place.contains("香港") || place.contains("澳门") || place.contains("台湾")) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * 判断当前发票类型是否计算抵扣税款
     * @param invoiceType
     * @return
     */
    public static boolean countDeductionType(Long invoiceType) {

        // Compares by longValue so that boxed Longs with equal values match. Null and every other
        // type return false.
        if (null != invoiceType && (TRAIN_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || AIR_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || TRANSPORT_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || SHIP_INVOICE_TYPE.longValue() == invoiceType.longValue())) {
            return true;
        } else {
            return false;
        }

    }


    public static void unitTest() {
    }

    /**
     * 清除查验结果缓存
     * @param invoice
     */
    public static void deleteCheckCache(JSONObject invoice, Long invoiceType) {

        // Returns without deleting for types that need no check, for an empty invoice, and for
        // invoiceStatus "0".
        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
            return;
        }

        if (ObjectUtils.isEmpty(invoice)) {
            return;
        }

        if ("0".equals(invoice.getString("invoiceStatus"))) {
            return;
        }

        // For the two electric types no invoice-code condition is built, and filter1 stays null in
        // the filter array passed to the delete.
        QFilter filter1 = null;
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            filter1 = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
        }
        QFilter filter2 = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));

        // Deletes every rim_check_result row matching the filters, not just one.
        DeleteServiceHelper.delete("rim_check_result", new QFilter[] { filter1, filter2 });
    }

    /**
     * 购方名称或税号为空时补充购方信息
     * @param invoiceJson
     * @param taxNo
     */
    public static void addBuyerInfo(JSONObject invoiceJson, String taxNo, String companyName, String addFlag) {
        // Needs both the JSON and a tax number. companyName is not checked and may be written as
        // null.
        if (ObjectUtils.isEmpty(invoiceJson) || StringUtils.isEmpty(taxNo)) {
            return;
        }

        // Only addFlag "1" fills values, and only fields that are empty, so values already on the
        // invoice are kept.
        if ("1".equals(addFlag)) {
            String buyerName = invoiceJson.getString("buyerName");
            if (StringUtils.isEmpty(buyerName)) {
                invoiceJson.put("buyerName",companyName);
            }

            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (StringUtils.isEmpty(buyerTaxNo)) {
                invoiceJson.put("buyerTaxNo",taxNo);
            }
        }

    }

    public static void addInvoiceItems(Long invoiceType, DynamicObject invoiceBody, JSONObject invoiceJson) {
        // Customs-payment and withholding types are skipped before the null checks.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return;
        }
        if (invoiceBody == null || invoiceJson == null) {
            return;
        }
        // The map handed to the converter holds only the body's items and the invoice type, which
        // is the input convert is given here.
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(invoiceBody);
        map.put("items",bodyMap.get("items"));
        map.put("invoice_type",invoiceType);
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        // No converter for this invoice type means invoiceJson is left unchanged.
        if(convertService == null){
            return;
        }
        JSONObject convertJson = convertService.convert(map);
        JSONArray items = convertJson.getJSONArray("items");
        // Existing items on invoiceJson are replaced only when the conversion produced a non-empty
        // array.
        if (!CollectionUtils.isEmpty(items)) {
            invoiceJson.put("items",items);
        }
    }

    public static void addTrainEleBusinessType(Long invoiceType, DynamicObject invoiceBody, JSONObject invoiceJson) {
        // Only TRAIN_ELE_INVOICE is handled. Every other type returns at once.
        if (!InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return;
        }
        if (invoiceBody == null || invoiceJson == null) {
            return;
        }

        //收票补充录入，业务类型为空时，取值之前的业务类型字段business_type
        if (StringUtils.isEmpty(invoiceJson.getString("businessType"))) {
            // Falls back to the stored business_type of the body only when the JSON has no
            // businessType.
            String bussinessType = invoiceBody.getString("business_type");
            invoiceJson.put("businessType",bussinessType);
        }

        //收票补充录入，税率为空时，取税率更新到抵扣集合中
        BigDecimal taxRate = invoiceJson.getBigDecimal("taxRate");
        // taxRate is filled from the body only when absent from the JSON, converted through
        // BigDecimalUtil.transDecimal.
        if (taxRate == null) {
            invoiceJson.put("taxRate",BigDecimalUtil.transDecimal(invoiceBody.get("tax_rate")));
        }
    }

    /**
     * 设置收票默认抵扣信息
     * @param invoiceJson
     */
    public static void setTaxDownCollectInfo(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }

        // Every collected invoice is marked allowDeduction "1", overwriting any value already
        // present.
        invoiceJson.put("allowDeduction","1");

        logger.info("数据来源不为空时的来源{}",invoiceJson.getString("resource"));
        // A missing resource is derived from the tax number's dkType: "4" and "5" each get their
        // own download label, and any other value gets the default label.
        if (StringUtils.isEmpty(invoiceJson.getString("resource"))) {
            String dkType = DeductionConstant.getDkType(invoiceJson.getString("taxNo"));
            logger.info("获取的抵扣类型和税号{}，{}",dkType,invoiceJson.getString("taxNo"));
            if ("4".equals(dkType)) {
                invoiceJson.put("resource","电子税局下载");
            } else if ("5".equals(dkType)) {
                invoiceJson.put("resource","乐企下载");
            } else {
                invoiceJson.put("resource","税盘");
            }
        }
        // collect_type defaults to the PC_SHUIPAN code when absent.
        if (StringUtils.isEmpty(invoiceJson.getString("collect_type"))) {
            invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        }
        // overrideOrg comes from rim_deduction.down_override_org when that is set, otherwise "0".
        // An existing value is never replaced.
        if (StringUtils.isEmpty(invoiceJson.getString("overrideOrg"))) {
            // 下载默认覆盖组织配置
            String downOverrideOrg = RimConfigUtils.getConfig("rim_deduction", "down_override_org");
            if (StringUtils.isNotEmpty(downOverrideOrg)){
                invoiceJson.put("overrideOrg",downOverrideOrg);
            } else {
                invoiceJson.put("overrideOrg", "0");
            }
        }

        // Config value "0" for update_delete marks the invoice with delete "99".
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        // 更新时删除
        if ("0".equals(updateDelete)) {
            invoiceJson.put("delete", "99");
        }

        // Customs-payment invoices get subject "1".
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            invoiceJson.put("subject", "1");
        }

        // A redLockFlag of "Y" in any case sets invoiceStatus "6".
        if ("Y".equalsIgnoreCase(invoiceJson.getString("redLockFlag"))) {
            invoiceJson.put("invoiceStatus","6");
        }
    }

    /**
     * Only successful results are changed. A failed result is returned untouched.
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo, String taskNo) {
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            // A null asyncFlag is stored as "0". batchNo is added only when non-null, while taskNo
            // is always written, even as null.
            asyncFlag = Optional.ofNullable(asyncFlag).orElse("0");
            data.put("asyncFlag",asyncFlag);
            if(batchNo != null){
                data.put("batchNo",batchNo);
            }
            data.put("taskNo",taskNo);
            // The data object is put back so that a newly created data object ends up on the
            // result.
            result.put("data",data);
        }
        return result;
    }

    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo) {
        // Each call generates a new random UUID as the task number.
        return setBatchNo2Result(result, asyncFlag, batchNo, UUID.randomUUID().toString());
    }

    /**
     * Reads the title and result JSON that the operation left in the page cache under
     * recorded_title and operation_result.
     */
    public static void showResultRecorded(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("recorded_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        //移除登录锁定的检查
        RecordedConstant.removeLoopLoginCache(plugin.getPageCache());
        // The loop-login cache is cleared before this check, so it is removed even when no result
        // was cached.
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            // getIntValue yields 0 for missing counts.
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            //结果弹窗
            ViewUtil.showMessageRecorded(plugin, title, message, successNum, failNum);
        }
    }

    /**
     * Same flow as showResultRecorded, but reads deduct_title and clears the login cache through
     * DeductionConstant.
     */
    public static void showResultReadySelectConfirm(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        //移除登录锁定的检查
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            //是否成功弹窗
            ViewUtil.showMessageSelectConfirm(plugin, title, message, successNum, failNum);
        }
    }

    /**
     * Same as showResultReadySelectConfirm except for the ViewUtil dialog used.
     */
    public static void showResultSelect(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        //移除登录锁定的检查
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        if (org.apache.commons.lang.StringUtils.isNotBlank(resultCache)) {
            JSONObject result = JSONObject.parseObject(resultCache);
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            //是否成功弹窗
            ViewUtil.showMessageSelect(plugin, title, message, successNum, failNum);
        }
    }

    /**
     * Unlike the other show methods, a missing or failed result is reported as a tip notification.
     */
    public static void showResult(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        //移除登录锁定的检查
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        // parseObject returns null for null text, so a missing cache entry falls into the else
        // branch.
        JSONObject result = JSONObject.parseObject(resultCache);
        if (ResultContant.isSuccess(result)) {
            String message = result.getString("message");
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            ViewUtil.showMessage(plugin, title, message, successNum, failNum);
            // On success the billlistap list's selection is cleared before refreshing, so stale
            // rows are not left selected.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            //刷新列表页面
            billlist.refresh();
        } else {
            // Uses the result's description when a result exists, otherwise the generic failure
            // text.
            String description = result != null ? String
                    .format(ResManager.loadKDString("操作失败:%1$s", "DeductionUtils_1", "imc-rim-common"),
                            result.getString("description")) : ResManager
                    .loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common");
            plugin.getView().showTipNotification(description);
        }
    }

    /**
     * Builds a fresh set on each call: the default collect codes, "0200" and any configured
     * retry_errcode values. Duplicates collapse in the HashSet.
     */
    public static Set<String> getHolyRetryErrcodes() {
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.add("0200");
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "retry_errcode");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * tryCodeStr names the rim_deduction config key, so callers choose which configured codes are
     * added on top of the defaults, the network-lock code and the RPA-handling codes.
     */
    public static Set<String> getEtaxHeadAsynRetryErrcodes(String tryCodeStr) {
        Set<String> set = new HashSet<>(1);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        // 全电网络锁定，重试
        set.add(ErrorType.ALL_E_TOKEN_FAIL.getCode());
        // RPA正在处理的错误码
        set.addAll(Arrays.asList(DeductionConstant.RPA_HANDLING_ERRCODE));
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", tryCodeStr);
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * Defaults plus the e-tax collect codes and the all_e_retry_errcode config.
     */
    public static Set<String> getEtaxRetryErrcodes() {
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.addAll(Arrays.asList(DeductionConstant.E_TAX_COLLECT_ERRCODE));
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "all_e_retry_errcode");
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 根据错误码判断是否需要重新申请
     * @param errorCode
     * @return
     */
    public static boolean needAgainApply(String errorCode, String taxNo) {
        // "1319" is decided on its own: re-apply only if an all-electric account is found for the
        // tax number. The code set below is not consulted for it.
        if ("1319".equals(errorCode)) {
            String allEaccount = AllEleAuthUtil.getAllEaccount(taxNo);
            return StringUtils.isNotEmpty(allEaccount);
        }

        // "1404" and "1320" always trigger re-application, and rim_down.rpa_again_apply_codes can
        // add more.
        Set<String> set = new HashSet<>(8);
        set.add("1404");
        set.add("1320");
        String errors = RimConfigUtils.getConfig("rim_down", "rpa_again_apply_codes");
        if (StringUtils.isNotEmpty(errors)) {
            set.addAll(CommonUtils.getMultiValues(errors));
        }
        // A null or empty code never matches.
        return StringUtils.isNotEmpty(errorCode) && set.contains(errorCode);
    }

    /**
     * Lock logic runs only when rim_deduction.e_login_lock is "1". The cache key holds the failure
     * count per tax number.
     */
    public static JSONObject eTaxClientLogin(Long orgId, String taxNo) {
        String loginKey = "e_down_login_" + taxNo;
        String loginConfig = RimConfigUtils.getConfig("rim_deduction","e_login_lock");
        int failTimes = 0;
        if ("1".equals(loginConfig)) {
            String loginCache = CacheHelper.get(loginKey);
            // Default limit 5. Example: a stored count of 4 allows one more attempt; if it fails
            // the count becomes 5, and the next call is rejected here without calling login.
            int loginTimes = InvoiceDownloadConstant
                    .getPageSizeFromConfig(5, "e_login_retry_times");
            // No cache entry means no recorded failures, so failTimes stays 0.
            if (StringUtils.isNotEmpty(loginCache)) {
                failTimes = Integer.parseInt(loginCache);
                if (failTimes >= loginTimes) {
                    return ResultContant.createJSONObject("0001",
                            ResManager.loadKDString("登陆已锁定30分钟", "DeductionUtils_3",
                                    "imc-rim-common"));
                }
            }
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        JSONObject login = deductService.login(taxNo);
        if (!ResultContant.isSuccess(login)) {
            // isNotConfig must be evaluated before errcode is overwritten with NEED_LOGIN below.
            // Afterwards every failure would match the NEED_LOGIN test and never count toward the
            // lock.
            boolean flag = isNotConfig(login);
            // A null response is replaced with a login-failure result so the errcode can be set on
            // it.
            if (login == null) {
                // 登陆无响应
                login = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL);
            }
            // 登陆失败，需要点配置手动登录
            login.put("errcode", ErrorType.NEED_LOGIN.getCode());
            // 未启动数电版，不用锁定登陆
            if ("1".equals(loginConfig) && !flag) {
                // Only failures that do not look like a missing client or configuration are
                // counted. The configured value (default 30 * 60) is passed as the cache entry
                // lifetime.
                failTimes++;
                int loginFailTimes = InvoiceDownloadConstant
                        .getPageSizeFromConfig(30 * 60, "e_login_fail_times");
                CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
                return login;
            }
            return login;
        }

        // A successful call can still report that a manual login page is needed, which is handled
        // by polling below.
        JSONObject data = login.getJSONObject("data");
        if (deductService.needOpenLoginPage(data)) {
            // 未登陆，打开登陆页面
            int retryTime = InvoiceDownloadConstant
                    .getPageSizeFromConfig(1, "all_e_login_retry_times");
            int sleepTime = InvoiceDownloadConstant
                    .getPageSizeFromConfig(1000, "all_e_login_sleep_times");
            // The predicate means "retry": keep polling while the status call fails or the page is
            // still required. Retries default to 1 with a 1000 sleep value.
            Predicate<JSONObject> predicate = s -> !ResultContant.isSuccess(s)
                    || deductService.needOpenLoginPage(s.getJSONObject("data"));
            login = RimRetryPostUtil.retryPost(() -> getLoginStatus(orgId, taxNo), predicate,
                    retryTime, sleepTime);
            logger.info("获取手工登录结果{},{}", taxNo, login);
            if (ResultContant.isSuccess(login) && !deductService
                    .needOpenLoginPage(login.getJSONObject("data"))) {
                // A confirmed login clears the failure count when locking is enabled.
                removeLoginCache(loginConfig, loginKey);
                return login;
            }
            if (login == null) {
                login = new JSONObject();
            }
            // After polling gives up, the caller always receives NEED_LOGIN with its name as the
            // description.
            login.put("errcode", ErrorType.NEED_LOGIN.getCode());
            login.put("description", ErrorType.NEED_LOGIN.getName());
            return login;
        }
        removeLoginCache(loginConfig, loginKey);
        return login;
    }

    /**
     * True when the description mentions a client not started or the configuration text, or the
     * errcode is already NEED_LOGIN. Null gives false.
     */
    public static boolean isNotConfig(JSONObject login) {
        return login != null && (StringUtils.contains(login.getString("description"), "客户端未启动")
                || StringUtils.contains(login.getString("description"),
                ResManager.loadKDString("数电配置","DeductionUtils_5","imc-rim-common"))
                || ErrorType.NEED_LOGIN.getCode().equals(login.getString("errcode"))
        );
    }

    /**
     * The cache is only touched when locking is enabled, matching where it is written.
     */
    private static void removeLoginCache(String loginConfig, String loginKey) {
        if ("1".equals(loginConfig)) {
            CacheHelper.remove(loginKey);
        }
    }

    /**
     * Builds a login-status request for the e-tax path and posts it through
     * AwsFpyService.allEPostAppJson.
     */
    private static JSONObject getLoginStatus(Long orgId, String taxNo) {
        JSONObject paramJson = new JSONObject();
        // getRequestId receives the same paramJson that then carries requestId.
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/etax/login/status");
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        // A missing or empty e_tax_check_auth counts as "0". Any other value sends checkAuth true.
        checkAuth = Optional.ofNullable(checkAuth).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).orElse("0");
        paramJson.put("checkAuth", !"0".equals(checkAuth));
        AwsFpyService service = AwsFpyService.newInstance();
        return service.allEPostAppJson(orgId, taxNo, paramJson);
    }


    /**
     * 转换发票来源
     * 无/Empty -> 0
     * 增值税发票管理系统/VAT Invoice Management System -> 1
     * 电子发票服务平台/E-Invoice Service Platform -> 2
     * @param invoiceSource
     * @return
     */
    public static String convertInvoiceSource(String invoiceSource) {
        // Null and empty inputs are returned as they are.
        if (StringUtils.isEmpty(invoiceSource)) {
            return invoiceSource;
        }
        // Chinese and English labels map to the same code. Unknown text passes through unchanged.
        switch (invoiceSource) {
            case "无":
            case "Empty":
                return "0";
            case "增值税发票管理系统":
            case "VAT Invoice Management System":
                return "1";
            case "电子发票服务平台":
            case "E-Invoice Service Platform":
                return "2";
            default:
                return invoiceSource;
        }
    }

    /**
     * 转换发票风险等级
     * 无/Empty -> 0
     * 正常/Normal -> 1
     * 疑点发票/Questionable Invoice -> 2
     * 异常凭证/Abnormal Voucher -> 3
     * @param invoiceRiskLevel
     * @return
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        // Null and empty inputs are returned as they are.
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return invoiceRiskLevel;
        }
        // Same pattern as convertInvoiceSource, with codes 0 to 3.
        switch (invoiceRiskLevel) {
            case "无":
            case "Empty":
                return "0";
            case "正常":
            case "Normal":
                return "1";
            case "疑点发票":
            case "Questionable Invoice":
                return "2";
            case "异常凭证":
            case "Abnormal Voucher":
                return "3";
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * 将风险等级编码转换为风险等级名称
     * @param invoiceRiskLevel
     * @return
     */
    public static String convertInvoiceRiskLevelToAws(String invoiceRiskLevel) {
        // Reverses convertInvoiceRiskLevel, but an empty code becomes the name for "1" instead of
        // passing through.
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "0":
                return "无";
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            // Unknown codes pass through unchanged.
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * Checks for an empty value, then the yyyyMM format, then a parse, throwing MsgException with
     * PARAM_ERROR at the first failure.
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        if (StringUtils.isEmpty(taxPeriod)) {
            // 税款所属期不能为空
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager
                    .loadKDString("税款所属期不能为空", "DeductionUtils_14",
                            "imc-rim-common"));
        }
        Date taxPeriodDate = null;
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager
                            .loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DeductionUtils_13",
                                    "imc-rim-common"), taxPeriod, "yyyyMM"));
        }
        // Parse failures are rethrown with the parser's own message.
        try {
            taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
        }
        // A period is rejected only when its date falls after the last date of the current month.
        // Any earlier month, and the current month itself, pass.
        Date lastDate = DateUtils.getLastDateOfMonth(new Date());
        if (taxPeriodDate.compareTo(lastDate) > 0) {
            // 税款所属期[%1$s]不能大于当前月份
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    String.format(ResManager.loadKDString("税款所属期[%1$s]不能大于当前月份", "DeductionUtils_15",
                            "imc-rim-common"), taxPeriod));
        }
        return taxPeriodDate;
    }

    /**
     * Leaves resource, collect_type and overrideOrg null on every row.
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo, String batchNo) {
        saveInvoiceToInputTable(invoiceArray,orgId,taxNo,batchNo,null,null,null);
    }

    /**
     * 全电同步时把数据放入同步结果表
     * @param invoiceArray
     * @param orgId
     * @param taxNo
     * @param batchNo
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo, String batchNo, String resource, String collect_type, String overrideOrg) {
        // Each invoice becomes its own new rim_input_table row, saved with a separate
        // SaveServiceHelper call inside the loop.
        if (!CollectionUtils.isEmpty(invoiceArray)) {
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject invoice = invoiceArray.getJSONObject(i);
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
                String invoiceCode = StringUtils.trimToEmpty(invoice.getString("invoiceCode"));
                // The number is taken from the first of invoiceNo, jkshm and customDeclarationNo
                // that getJsonValue finds.
                String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, new String[] {"invoiceNo","jkshm","customDeclarationNo"});
                DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_input_table");
                accountObject.set("org", orgId);
                accountObject.set("tax_no", taxNo);
                accountObject.set("batch_no", batchNo);
                accountObject.set("invoice_type", invoiceType);
                accountObject.set("invoice_code", invoiceCode);
                accountObject.set("invoice_no", invoiceNo);
                accountObject.set("electronic_no",invoice.getString("etaxInvoiceNo"));
                accountObject.set("collect_type",collect_type);
                accountObject.set("override_org", overrideOrg);
                accountObject.set("resource", resource);
                Object date = invoice.get("invoiceDate");
                accountObject.set("invoice_date", changeDateField(invoice,date,"invoiceDate"));
                accountObject.set("tax_operatetime", changeDateField(invoice,invoice.get("operateTime"),"operateTime"));
                accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
                accountObject.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount")));
                BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
                // A zero tax total falls back to the skje field.
                if(BigDecimal.ZERO.compareTo(totalTaxAmount) == 0){
                    totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
                }
                accountObject.set("total_tax_amount",totalTaxAmount);
                String invoiceStatus = invoice.getString("invoiceStatus");
                accountObject.set("invoice_status", invoiceStatus);
                accountObject.set("invoice_source", DeductionUtils.convertInvoiceSource(invoice.getString("invoiceSource")));
                accountObject.set("invoice_risk_level", DeductionUtils.convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel")));
                // Rows start in status "3", which is the status handleInputTable looks for.
                accountObject.set("status", "3");
                accountObject.set("effective_tax_amount",invoice.getBigDecimal("effectiveTaxAmount"));

                // Later checks override earlier ones: scan "3" beats check-authenticate "2", which
                // beats check "1", and an explicit authenticateFlag beats all. Example: checkFlag
                // "1" with checkAuthenticateFlag "1" gives "2".
                accountObject.set("authenticate_flag", "0");
                // 勾选标识
                if (StringUtils.isNotEmpty(invoice.getString("checkFlag"))
                        && "1".equals(invoice.getString("checkFlag"))) {
                    accountObject.set("authenticate_flag", "1");
                }
                // 勾选认证
                if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag"))
                        && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
                    accountObject.set("authenticate_flag", "2");
                }
                // 扫码认证
                if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag"))
                        && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
                    accountObject.set("authenticate_flag", "3");
                }
                // 直接指定的勾选认证标识优先
                if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
                    accountObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
                }
                Object selectTime = invoice.get("selectTime");
                accountObject.set("select_time",changeDateField(invoice,selectTime,"selectTime"));
                // The authentication time source follows the final flag: "2" reads
                // selectAuthenticateTime and "3" parses scanAuthenticateTime. Any other flag
                // stores null.
                Date authenticateTime = null;
                if ("2".equals(accountObject.getString("authenticate_flag"))){
                    Object selectAuthenticateTime = invoice.get("selectAuthenticateTime");
                    authenticateTime = changeDateField(invoice,selectAuthenticateTime,"selectAuthenticateTime");
                    // 扫码认证
                } else if ("3".equals(accountObject.getString("authenticate_flag"))){
                    authenticateTime = StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime"));
                }
                accountObject.set("authenticate_time",authenticateTime);
                // An empty taxPeriod stores null, otherwise the value is parsed as yyyyMM.
                accountObject.set("tax_period", StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null : DateUtils.stringToDate(invoice.getString("taxPeriod"),"yyyyMM"));
                String deductionPurpose = invoice.getString("deductionPurpose");
                accountObject.set("deduction_purpose", deductionPurpose);
                // The non-deductible reason is stored only for purpose "2".
                if ("2".equals(deductionPurpose)) {
                    accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
                }
                accountObject.set("manage_status", invoice.getString("manageStatus"));
                accountObject.set("buyer_name", invoice.getString("buyerName"));
                accountObject.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
                accountObject.set("saler_name", invoice.getString("salerName"));
                accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
                SaveServiceHelper.save(new DynamicObject[]{accountObject});
            }
        }
    }

    /**
     * Long values are read as epoch milliseconds. For Date and String the value is re-read from
     * invoice by fileName, so dateParam must be the value of that same field.
     */
    private static Date changeDateField(JSONObject invoice, Object dateParam,String fileName) {
        if(dateParam instanceof Long){
            return new Date((Long)dateParam);
        } else if(dateParam instanceof Date){
            return invoice.getDate(fileName);
        } else if(dateParam instanceof String){
            // Strings are tried as full date-time first and then date-only. If both fail, it is
            // logged and null is returned. Other types also return null.
            try {
                return DateUtils.stringToDate(invoice.getString(fileName),"yyyy-MM-dd HH:mm:ss");
            }catch (Exception e){
                try {
                    return DateUtils.stringToDate(invoice.getString(fileName),"yyyy-MM-dd");
                }catch (Exception exception){
                    logger.info("日期格式错误，{}",invoice.getString(fileName));
                }
            }
        }
        return null;
    }

    /**
     * Converts staged rim_input_table rows back into download JSON and hands them to
     * DeductInvoiceOperateService for asynchronous saving.
     */
    public static void handleInputTable(Object[] ids){
        if(ObjectUtils.isEmpty(ids)){
            return;
        }
        String userId = RequestContext.get().getUserId();
        DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
        DynamicObject[] inputTables = BusinessDataServiceHelper
                .load(ids, EntityMetadataCache.getDataEntityType("rim_input_table"));
        List<JSONObject> invoiceList = new ArrayList<>(inputTables.length);
        Long orgId = null;
        String taxNo = null;
        // Only rows in status "3" are taken. Other loaded rows are left as they are.
        for (DynamicObject inputTable : inputTables) {
            if("3".equals(inputTable.getString("status"))){
                // orgId and taxNo come from the first status-3 row, and the whole batch is
                // submitted under them.
                if(orgId == null){
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(inputTable.get("org"));
                }
                if(taxNo == null){
                    taxNo = inputTable.getString("tax_no");
                }
                inputTable.set("modifytime", new Date());
                // Status "1" is set before the update, so the same row is not picked up again as
                // status "3".
                inputTable.set("status", "1");
                //映射成下载发票的格式
                JSONObject invoice = InvoiceConvertService.convertInviceMainInfo(inputTable);
                invoice.put("salerTaxNo",DynamicObjectUtil.fieldToString(inputTable.get("saler_tax_no")));
                invoice.put("collect_type",inputTable.get("collect_type"));
                invoice.put("overrideOrg",inputTable.get("override_org"));
                invoice.put("resource",inputTable.get("resource"));
                invoice.put("etaxInvoiceNo",inputTable.get("electronic_no"));
                invoice.put("operateTime",inputTable.getDate("tax_operatetime"));
                invoiceList.add(invoice);
            }
        }
        // All loaded rows are written back, including the untouched ones. If none was status "3",
        // an empty list with null orgId and taxNo is passed on.
        SaveServiceHelper.update(inputTables);
        operateService.asyncSaveDownInvoice(invoiceList,orgId,userId,taxNo);

    }

    /**
     * Checks only invoices with deduction purpose "1": flag "1" needs a select time, a tax period
     * and a purpose, and flags "2" and "3" also need an authentication time.
     */
    public static String checkDeductionFiledNew(JSONObject invoice) {
        String authenticateFlag = CommonUtils.getJsonValue(invoice, String.class, "authenticate_flag","authenticateFlag");
        String taxPeriod = CommonUtils.getJsonValue(invoice, String.class, "tax_period","taxPeriod");
        String deductionPurpose = CommonUtils.getJsonValue(invoice, String.class, "deduction_purpose","deductionPurpose");
        String selectTime = CommonUtils.getJsonValue(invoice, String.class, "select_time", "selectTime");
        String authenticateTime = CommonUtils.getJsonValue(invoice, String.class, true, "authenticate_time", "selectAuthenticateTime", "scanAuthenticateTime", "authenticateTime");
        if(invoice == null) {
            return null;
        }
        // 勾选，校验所有字段必填
        if ("1".equals(deductionPurpose)) {
            if ("1".equals(authenticateFlag) && (
                    ObjectUtils.isEmpty(selectTime)
                            || ObjectUtils.isEmpty(taxPeriod)
                            || ObjectUtils.isEmpty(deductionPurpose)
            )) {
                return ResManager.loadKDString("导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空", "DeductionUtils_7", "imc-rim-common");
            }
            if (("2".equals(authenticateFlag) || "3".equals(authenticateFlag))
                    && (ObjectUtils.isEmpty(selectTime)
                    || ObjectUtils.isEmpty(taxPeriod)
                    || ObjectUtils.isEmpty(deductionPurpose)
                    || ObjectUtils.isEmpty(authenticateTime))) {
                return ResManager.loadKDString("导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空", "DeductionUtils_9", "imc-rim-common");
            }
        }
        return null;

    }

    /**
     * 校验发票的抵扣信息字段
     * @param invoice 发票对象，字段名可能是实体字段名，也可能是下载和勾选返回的字段名
     * @return
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        // Each key pair accepts either the entity field name or the download-response name, so one
        // check covers both shapes.
        if(invoice == null) {
            return null;
        }
        String authenticateFlag = CommonUtils.getJsonValue(invoice, String.class, "authenticate_flag","authenticateFlag");
        String taxPeriod = CommonUtils.getJsonValue(invoice, String.class, "tax_period","taxPeriod");
        String deductionPurpose = CommonUtils.getJsonValue(invoice, String.class, "deduction_purpose","deductionPurpose");
        String notDeductibleType = CommonUtils.getJsonValue(invoice, String.class, "not_deductible_type","notDeductibleType");
        String selectTime = CommonUtils.getJsonValue(invoice, String.class, "select_time", "selectTime");
        String transportDeduction = CommonUtils.getJsonValue(invoice, String.class, "transport_deduction", "transportDeduction");
        String authenticateTime = CommonUtils.getJsonValue(invoice, String.class, true, "authenticate_time", "selectAuthenticateTime", "scanAuthenticateTime", "authenticateTime");

        // 预勾选情况下必须填写税期和抵扣用途
        if ("4".equals(authenticateFlag)) {
            // Pre-check "4" needs a period and a purpose, plus a reason when the purpose is "2"
            // (not deductible).
            if (ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败:预勾选状态,抵扣用途和税期均不允许为空", "DeductionUtils_6", "imc-rim-common");
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8", "imc-rim-common");
            }
        }
        // Checked "1" adds select time to the required fields.
        if ("1".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod)
                    || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空", "DeductionUtils_7", "imc-rim-common");
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8", "imc-rim-common");
            }
        }
        // Authenticated flags "2" and "3" also need an authentication time.
        if ("2".equals(authenticateFlag) || "3".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime) || ObjectUtils.isEmpty(taxPeriod)
                    || ObjectUtils.isEmpty(deductionPurpose)
                    || ObjectUtils.isEmpty(authenticateTime)) {
                return ResManager.loadKDString("导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空", "DeductionUtils_9", "imc-rim-common");
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8", "imc-rim-common");
            }
        }
        // Transport deduction "1" or "2" needs a tax period regardless of the authentication flag.
        if(("1".equals(transportDeduction) || "2".equals(transportDeduction)) && ObjectUtils.isEmpty(taxPeriod)) {
            return ResManager.loadKDString("导入失败:旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空", "DeductionUtils_10", "imc-rim-common");
        }
        return null;

    }
    public static boolean isAgricItems(String goodsCode)
    {
        // Uses 0.03 as the default rate, so only the goods code decides.
        return isAgricItems(goodsCode, "0.03");
    }
    public static boolean isAgricItems(String goodsCode, String taxRate)
    {
        if(!StringUtils.isEmpty(goodsCode)&&!StringUtils.isEmpty(taxRate))
        {
            BigDecimal taxRateDecimal = BigDecimalUtil.transDecimal(taxRate);
            // compareTo ignores scale, so "0.030" also matches 0.03. Any other rate returns false
            // before the lookup.
            if(taxRateDecimal.compareTo(new BigDecimal("0.03")) != 0 )
                return false;
            //根据商品编号获取农产品编号
            QFilter qFilter = new QFilter("number", "=", goodsCode);
            // A goods code is agricultural when a bdm_agric_goodscode row with that number exists
            // in the cache-backed load.
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdm_agric_goodscode", "id", new QFilter[] { qFilter });
            if(object == null)
                return false;
            else return true;
        }
        else
            return false;
    }

    /**
     * 转换农产品预处理类型编码
     * @param deductibleMode
     * @return
     */
    public static String convertAgricPrehandleType(String deductibleMode) {
        if (StringUtils.isEmpty(deductibleMode)) {
            return deductibleMode;
        }
        // Codes 13 to 17 map to 1, 2, 5, 4 and 3 in that order.
        switch(deductibleMode) {
            case "13":
                return "1";
            case "14":
                return "2";
            case "15":
                return "5";
            case "16":
                return "4";
            case "17":
                return "3";
        }
        // Unlike the other converters, unknown codes return null instead of the input.
        return null;
    }
    public static boolean isNotDownDiffTable(String taxNo) {
        if(ObjectUtils.isEmpty(taxNo)){
            return false;
        }
        // Reads the rim_rpa_not_down_diff config map. Missing config or an empty tax number gives
        // false.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_rpa_not_down_diff");
        if(ObjectUtils.isEmpty(downAsyncMap)){
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        // taxnos is tested by substring, so a tax number found inside that text matches. all_taxno
        // "1" applies to every tax number, and an entry keyed by the tax number set to "1" applies
        // to that number alone.
        return StringUtils.contains(batchTaxNos,taxNo)
                ||"1".equals(allAsync)
                ||"1".equals(taxNoAsync);

    }

    /**
     * 校验抵扣用途
     * @param deductionPurpose
     * @return
     */
    public static boolean checkDeductionPurpose(String deductionPurpose) {
        // Only "1", "2" and "3" are valid. Null gives false.
        return "1".equals(deductionPurpose) || "2".equals(deductionPurpose)
        || "3".equals(deductionPurpose);
    }

    /**设置统计表锁定信息*/
    public static void setStatisticsStatusCahche(String taxNo,String statisticsStatus){
        // A blank status clears the tax number's entry instead of storing it.
        if(StringUtils.isBlank(taxNo)){
            return;
        }
        if(StringUtils.isBlank(statisticsStatus)){
            CacheHelper.remove("statistics_status_"+taxNo);
            return;
        }
        //默认缓存30分钟
        int time = RimConfigUtils.getPageSizeFromConfig(30,"rim_deduction","statistics_status_time");
        CacheHelper.put("statistics_status_"+taxNo,statisticsStatus,time*60);
        return;
    }

    /**验证统计是否处于锁定的状态*/
    public static boolean checkStatisticsStatus(String taxNo,Long orgId){
        // The cached status is used when present. Otherwise the status is fetched and cached, so
        // later calls avoid the remote query until the entry expires.
        if(StringUtils.isBlank(taxNo)){
            return false;
        }
        String status = CacheHelper.get("statistics_status_"+taxNo);
        if(StringUtils.isNotBlank(status)){
            return StatisticsStatusEnum.isSelectLockStatus(status);
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        // dkType "5" first asks for the tax period and maps zt 1, 2 and 0 to status codes. If that
        // query fails or returns no data, the generic statistic-table path below runs.
        if("5".equals(dkType)){
            // 查期属期，判断是否能勾选
            DeductService deductService = new LqDeductService(orgId);
            JSONObject taxperiod = deductService.queryTaxperiod(taxNo);
            if(ResultContant.isSuccess(taxperiod) && !ObjectUtils.isEmpty(taxperiod.getJSONObject("data"))){
                JSONObject data = taxperiod.getJSONObject("data");
                String zt = data.getString("zt");// 申报状态：1：已创建待确认，2：已确认，0：申报表未创建
                if("1".equals(zt)){
                    status = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                }else if("2".equals(zt)){
                    status = StatisticsStatusEnum.CONFIRMED.getCode();
                }else if("0".equals(zt)){
                    status = StatisticsStatusEnum.UN_CREATE.getCode();
                }
                // A zt outside 0 to 2 leaves status blank, which clears the cache entry and gives
                // isSelectLockStatus a blank status.
                setStatisticsStatusCahche(taxNo,status);
                return StatisticsStatusEnum.isSelectLockStatus(status);
            }
        }
        // 电子税局或者乐企
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo",taxNo);
        JSONObject statisticTable = deductService.getStatisticTable(param);
        if(ResultContant.isSuccess(statisticTable) && !ObjectUtils.isEmpty(statisticTable.getJSONObject("data"))){
            JSONObject data  = statisticTable.getJSONObject("data");
            status = data.getString("createTjbbStatus");
            setStatisticsStatusCahche(taxNo,status);
            return StatisticsStatusEnum.isSelectLockStatus(status);
        }
        // No status could be found, so the tax number is treated as not locked.
        return false;
    }

    /**
     * 重新计算抵扣税额
     * @param obj 收票主表
     * @param detailObj 发票明细实体
     * @return
     */
    public static BigDecimal recalculateEffectiveTaxAmount(DynamicObject obj, DynamicObject detailObj) {
        // Recalculates only when a detail is given and the stored effective amount is zero or
        // negative. Otherwise null is returned, meaning keep the stored value.
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(obj.get("effective_tax_amount"));
        if(detailObj != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            BigDecimal recalculateEffectiveTaxAmount = BigDecimal.ZERO;
            if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(detailObj.get("invoice_amount"));
                BigDecimal fuelSurcharge = BigDecimalUtil.transDecimal(detailObj.get("fuel_surcharge"));
                BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(detailObj.get("other_amount"));
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
                BigDecimal airportConstructionFee = BigDecimalUtil.transDecimal(detailObj.get("airport_construction_fee"));
                //开票日期传当前时间，重新计算只计算金额部分，不校验日期等
                recalculateEffectiveTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(new Date(), invoiceAmount, fuelSurcharge, "1",
                        otherTotalTaxAmount, totalAmount, airportConstructionFee, "1", "1");
                logger.info("飞机票重新计算的抵扣税额为：{}", recalculateEffectiveTaxAmount);
            } else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
                //开票日期传当前时间，重新计算只计算金额部分，不校验日期等
                recalculateEffectiveTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(new Date(), totalAmount, "1", "1", "1", "1", "1");
                logger.info("火车票重新计算的抵扣税额为：{}", recalculateEffectiveTaxAmount);
            } else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
                BigDecimal insurancePremium = BigDecimalUtil.transDecimal(detailObj.get("insurance_premium"));
                //开票日期传当前时间，重新计算只计算金额部分，不校验日期等
                recalculateEffectiveTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(new Date(), totalAmount, "1", "1", insurancePremium, "1", "1");
                logger.info("客运票重新计算的抵扣税额为：{}", recalculateEffectiveTaxAmount);
            } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(detailObj.get("total_amount"));
                //开票日期传当前时间，重新计算只计算金额部分，不校验日期等
                recalculateEffectiveTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(new Date(), totalAmount, "1", "1", "1", "1");
                logger.info("轮船票重新计算的抵扣税额为：{}", recalculateEffectiveTaxAmount);
            } else {
                // Types outside the four ticket types use the invoice's own total tax amount as
                // the deductible amount.
                recalculateEffectiveTaxAmount = BigDecimalUtil.transDecimal(obj.get("total_tax_amount"));
                logger.info("抵扣税额取票面税额：{}", recalculateEffectiveTaxAmount);
            }
            return recalculateEffectiveTaxAmount;
        }
        return null;

    }
}
