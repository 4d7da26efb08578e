/*
 * Collects deduction statistics per invoice type in JSON buckets holding counts, amounts and tax.
 * initStatisticMap creates zeroed buckets keyed by type code, plus the agricultural codes "41" and
 * "42". getStatictMapData maps an invoice to a bucket code and adds its amount and effective tax
 * to the deductible or non-deductible counters. Callers build the map first and then feed it each
 * invoice.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.login.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class StatisticService {

    /**
     * Buckets are keyed by AWS type, and LinkedHashMap keeps them in enum order. ELECTRIC_SPECIAL
     * gets no bucket because getStatictMapData counts it under the SPECIAL_ELECTRON bucket.
     */
    public static Map<String, JSONObject> initStatisticMap() {
        Map<String, JSONObject> statisticMap = new LinkedHashMap<>(8);
        InputInvoiceTypeEnum[] types = InputInvoiceTypeEnum.getDeductionTypeEnums();
        for (InputInvoiceTypeEnum invoiceType : types) {
            if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType.getCode())) {
                statisticMap.put(invoiceType.getAwsType(), getStatistJson(invoiceType.getAwsType()));
            }
        }
        statisticMap.put("41", getStatistJson("41")); // 农产品收购
        statisticMap.put("42", getStatistJson("42")); // 自产农产品
        return statisticMap;
    }

    /**
     * Fresh bucket with both counters at 0 and all four amounts at BigDecimal.ZERO, so later
     * getInteger and getBigDecimal reads never see null.
     */
    public static JSONObject getStatistJson(String invoiceType) {
        JSONObject itemMap = new JSONObject();
        itemMap.put("invoiceType", invoiceType);
        itemMap.put("deductibleNum", 0);
        itemMap.put("deductibleAmount", BigDecimal.ZERO);
        itemMap.put("deductibleTax", BigDecimal.ZERO);
        itemMap.put("unDeductibleNum", 0);
        itemMap.put("unDeductibleAmount", BigDecimal.ZERO);
        itemMap.put("unDeductibleTax", BigDecimal.ZERO);
        return itemMap;
    }

    /**
     * 处理发票统计数据
     *
     * @param statisticMap 统计数据
     * @param item 发票基础数据
     * @param invoiceType 发票类型
     */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject item, String invoiceType) {
        String specialTypeMark = item.getString("specialTypeMark");//特殊发票标识
        // 自产农产品
        boolean isSelfAgriculturalSales = (SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark)
                && (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                || (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType) && StringUtils.isNotBlank(item.getString("etaxInvoiceNo")))));
        if (isSelfAgriculturalSales) {
            invoiceType = "42";
        }

        // An already-handled purchase ticket on an ORDINARY_ELECTRON invoice, or on an
        // ORDINARY_PAPER invoice without etaxInvoiceNo, is counted under "42".
        if ("1".equals(item.getString("purchaseTicket"))//收购凭证
                && "1".equals(item.getString("agricHandleStatus"))//已处理
                && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(invoiceType) ||
                (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType) && StringUtils.isBlank(item.getString("etaxInvoiceNo"))))) {
            invoiceType = "42";
        }
        // 农产品收购
        boolean isAgriculturalProductsPurchase = (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
                && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)));
        if (isAgriculturalProductsPurchase) {
            invoiceType = "41";
        }

        // 电子专票、纸质专票折叠
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType();
        }

        // 机动车电子发票、机动车发票折叠
        if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
            invoiceType = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
        }

        // The bucket is changed in place, so an existing map entry reflects the update without
        // being put back.
        JSONObject itemMap = statisticMap.getOrDefault(invoiceType, getStatistJson(invoiceType));
        String deductionPurpose = item.getString("deductionPurpose");

        // Purpose "1" adds one and the invoice's amount and effective tax to the deductible side,
        // and "2" does the same for the non-deductible side. Any other purpose changes nothing.
        // For example, deductibleNum 2 and deductibleAmount 100 with an item amount of 50 become 3
        // and 150.
        if ("1".equals(deductionPurpose)) {
            itemMap.put("deductibleNum", itemMap.getInteger("deductibleNum") + 1);
            itemMap.put("deductibleAmount", itemMap.getBigDecimal("deductibleAmount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("deductibleTax", itemMap.getBigDecimal("deductibleTax").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        } else if ("2".equals(deductionPurpose)) {
            itemMap.put("unDeductibleNum", itemMap.getInteger("unDeductibleNum") + 1);
            itemMap.put("unDeductibleAmount", itemMap.getBigDecimal("unDeductibleAmount").add(BigDecimalUtil.transDecimal(item.get("invoiceAmount"))));
            itemMap.put("unDeductibleTax", itemMap.getBigDecimal("unDeductibleTax").add(BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"))));
        }
    }
}
