/*
 * Holds four static lookup tables that map Chinese column-header text to camel-case field keys:
 * one for invoice headers, one for invoice detail rows, one for air and train itinerary items, and
 * one for motor-vehicle items. The static initializer fills all four once, when the class loads.
 * Each getter returns the live map itself, so a put or remove by any caller changes the table for
 * every later caller. Lookups need the exact key text, including the comma-joined keys.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

public class TaxExcelResolverConstant {
    /**
     * Header table, filled in the static block. Here "序号" maps to "seq", while the three item
     * tables map it to "xh".
     */
    private static final Map<String, String> VAT_ELE_ORDINARY_MAPPING;
    /**
     * These three maps are created in declaration order before the static block runs, because the
     * block comes later in the text. Moving the block above these fields would make its put calls
     * run against null.
     */
    private static final Map<String, String> VAT_ELE_ORDINARY_ITEM_MAPPING = new HashMap(8);
    private static final Map<String, String> ELE_AIR_ITEM_MAPPING = new HashMap(8);
    private static final Map<String, String> ELE_MOTO_ITEM_MAPPING = new HashMap(8);

    /**
     * Returns the shared mutable HashMap, not a copy. Its iteration order does not follow the
     * order of the put calls below.
     */
    public static Map<String, String> getInvoiceResolver() {
        return VAT_ELE_ORDINARY_MAPPING;
    }


    /**
     * Detail-row table, which repeats the invoice identity keys. "金额" and "税额" map to detailAmount
     * and taxAmount here, but to invoiceAmount and totalTaxAmount in the header table. The same
     * header name therefore gives a different field depending on which table is used.
     */
    public static Map<String, String> getInvoiceResolverItem() {
        return VAT_ELE_ORDINARY_ITEM_MAPPING;
    }

    /**
     * Returns the itinerary item table, which holds both flight and train-number keys.
     */
    public static Map<String, String> getResolverAirItem() {
        return ELE_AIR_ITEM_MAPPING;
    }

    /**
     * Returns the motor-vehicle item table.
     */
    public static Map<String, String> getResolverMotoItem() {
        return ELE_MOTO_ITEM_MAPPING;
    }

    static {
        // The initial capacity of 8 is only a starting size. The HashMap resizes itself as the 27
        // header entries are added.
        VAT_ELE_ORDINARY_MAPPING = new HashMap(8);
        VAT_ELE_ORDINARY_MAPPING.put("序号", "seq");
        VAT_ELE_ORDINARY_MAPPING.put("发票代码", "invoiceCode");
        VAT_ELE_ORDINARY_MAPPING.put("发票号码", "invoiceNo");
        // A single key holding three header names joined by commas. A lookup with just one of
        // those names, such as "数电票号码", misses this entry unless the caller splits the key first.
        VAT_ELE_ORDINARY_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        VAT_ELE_ORDINARY_MAPPING.put("销方识别号", "salerTaxNo");
        VAT_ELE_ORDINARY_MAPPING.put("销方名称", "salerName");
        VAT_ELE_ORDINARY_MAPPING.put("购方识别号", "buyerTaxNo");
        VAT_ELE_ORDINARY_MAPPING.put("购买方名称", "buyerName");
        VAT_ELE_ORDINARY_MAPPING.put("开票日期", "invoiceDate");
        VAT_ELE_ORDINARY_MAPPING.put("金额", "invoiceAmount");
        VAT_ELE_ORDINARY_MAPPING.put("税额", "totalTaxAmount");
        VAT_ELE_ORDINARY_MAPPING.put("价税合计", "totalAmount");
        VAT_ELE_ORDINARY_MAPPING.put("发票来源", "invoiceSource");
        VAT_ELE_ORDINARY_MAPPING.put("发票票种", "invoiceType");
        VAT_ELE_ORDINARY_MAPPING.put("发票状态", "invoiceStatus");
        VAT_ELE_ORDINARY_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        VAT_ELE_ORDINARY_MAPPING.put("开票人", "drawer");
        VAT_ELE_ORDINARY_MAPPING.put("备注", "remark");
        VAT_ELE_ORDINARY_MAPPING.put("校验码", "checkCode");
        VAT_ELE_ORDINARY_MAPPING.put("销售方地址、电话", "salerAddressPhone");
        VAT_ELE_ORDINARY_MAPPING.put("销售方开户行及账号", "salerAccount");
        VAT_ELE_ORDINARY_MAPPING.put("购买方地址、电话", "buyerAddressPhone");
        VAT_ELE_ORDINARY_MAPPING.put("购买方开户行及账号", "buyerAccount");
        VAT_ELE_ORDINARY_MAPPING.put("密码区", "cipherArea");
        VAT_ELE_ORDINARY_MAPPING.put("机器编号", "machineNo");
        VAT_ELE_ORDINARY_MAPPING.put("收款人", "payee");
        VAT_ELE_ORDINARY_MAPPING.put("复核人", "reviewer");

        VAT_ELE_ORDINARY_ITEM_MAPPING.put("序号", "xh");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票代码", "invoiceCode");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票号码", "invoiceNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("销方识别号", "salerTaxNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("销方名称", "salerName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("购方识别号", "buyerTaxNo");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("购买方名称", "buyerName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("开票日期", "invoiceDate");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税收分类编码", "goodsCode");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("货物或应税劳务名称", "goodsName");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("规格型号", "specModel");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单位", "unit");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("数量", "num");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("单价", "unitPrice");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("金额", "detailAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税率", "taxRate");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("税额", "taxAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("价税合计", "totalAmount");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票来源", "invoiceSource");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票票种", "invoiceType");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票状态", "invoiceStatus");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("发票风险等级", "invoiceRiskLevel");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("开票人", "drawer");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("备注", "remark");
        VAT_ELE_ORDINARY_ITEM_MAPPING.put("特定业务类型", "specialTypeMark");

        //电子发票（航空运输电子客票行程单)
        ELE_AIR_ITEM_MAPPING.put("序号", "xh");
        ELE_AIR_ITEM_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        ELE_AIR_ITEM_MAPPING.put("旅客姓名", "passengerName");
        ELE_AIR_ITEM_MAPPING.put("有效身份证号", "idNumber");
        ELE_AIR_ITEM_MAPPING.put("出发地", "placeOfDeparture");
        ELE_AIR_ITEM_MAPPING.put("到达地", "destination");
        ELE_AIR_ITEM_MAPPING.put("承运人", "carrier");
        ELE_AIR_ITEM_MAPPING.put("航班号", "flightNum");
        // Date and time come from separate columns and land in separate fields, carrierDate and
        // airTime.
        ELE_AIR_ITEM_MAPPING.put("日期", "carrierDate");
        ELE_AIR_ITEM_MAPPING.put("时间", "airTime");
        ELE_AIR_ITEM_MAPPING.put("出行车次", "trainNum");

        // 电子发票（机动车销售统一发票）
        ELE_MOTO_ITEM_MAPPING.put("序号", "xh");
        ELE_MOTO_ITEM_MAPPING.put("数电票号码,全电发票号码,数电发票号码", "eleInvoiceNo");
        ELE_MOTO_ITEM_MAPPING.put("销货方联系电话", "salerPhoneNumber");
        ELE_MOTO_ITEM_MAPPING.put("销方地址", "salerAddress");
        ELE_MOTO_ITEM_MAPPING.put("购买方地址", "buyerAddress");
        ELE_MOTO_ITEM_MAPPING.put("购买方联系电话", "buyerPhoneNumber");
        ELE_MOTO_ITEM_MAPPING.put("备注", "remark");
        ELE_MOTO_ITEM_MAPPING.put("车辆识别代号/车架号", "vehicleIdentificationNo");
        ELE_MOTO_ITEM_MAPPING.put("车牌照号", "licensePlateNumber");
        ELE_MOTO_ITEM_MAPPING.put("登记证号", "registrationNumber");
        ELE_MOTO_ITEM_MAPPING.put("转入地车辆管理所名称", "vehicleManagementName");
        ELE_MOTO_ITEM_MAPPING.put("经营/拍卖单位", "auctionName");
        // This key and "经营/拍卖单位" above are distinct exact keys. Each header text maps only to its
        // own field.
        ELE_MOTO_ITEM_MAPPING.put("经营/拍卖单位纳税人识别号", "auctionTaxpayerId");
        ELE_MOTO_ITEM_MAPPING.put("二手车市场", "marketName");
        ELE_MOTO_ITEM_MAPPING.put("二手车市场纳税人识别号", "marketTaxpayerId");
        ELE_MOTO_ITEM_MAPPING.put("合格证号", "certificateNum");
        ELE_MOTO_ITEM_MAPPING.put("发动机号码", "engineNum");
        ELE_MOTO_ITEM_MAPPING.put("产地", "producingArea");
        // "商检单号" and "商检号码" are different headers kept apart: the first goes to
        // commodityInspectionNum and the second to commodityInspectionNo.
        ELE_MOTO_ITEM_MAPPING.put("商检单号", "commodityInspectionNum");
        ELE_MOTO_ITEM_MAPPING.put("商检号码", "commodityInspectionNo");
    }
}
