/*
 * Holds fixed lookup tables that map the data keys of each invoice type to target field names,
 * plus tables from long type ids to icon URL strings and to list key strings. One static block
 * fills every table once when the class loads, and all members are static, so every caller shares
 * the same maps. getInvoiceField picks a type's table by comparing with InputInvoiceTypeEnum
 * codes; when the rim_invoice_edit configuration holds cus_fields_ entries, it returns a copy
 * extended with those entries, and getAllInvoiceField gathers target names from every typed table
 * and every configured entry. Smaller helpers expose the overseas tables, a list of amount keys,
 * the icon lookup and the test that marks four target names for encryption outside edit mode.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state. The protected maps are mutable and reachable from subclasses and the same
 * package, so any change made to them there alters what every lookup below returns.
 */
public class InvoiceCollectField {
    /**
     * Keyed by long type id, with values already wrapped as CSS url("...") strings. It ends up
     * with 22 entries, and several ids share one image path. An id that was never put here gives
     * null from getIconUrl.
     */
    protected static final Map<Long, String> ICON_MAP = new HashMap<>(19);
    /**
     * Maps the same kind of long ids to list key strings. Its 19 keys are a subset of ICON_MAP's
     * keys, so an id can have an icon but no list key.
     */
    protected static final Map<Long, String> invoiceMap;
    //普通电子发票
    protected static final Map<String, String> invoiceField_1;
    //专用电子发票
    protected static final Map<String, String> invoiceField_2;
    //普通纸质发票
    protected static final Map<String, String> invoiceField_3;
    //专用纸质发票
    protected static final Map<String, String> invoiceField_4;
    //普通卷票
    protected static final Map<String, String> invoiceField_5;
    //常规机打
    protected static final Map<String, String> invoiceField_7;
    //通用机打电子发票
    protected static final Map<String, String> invoiceField_23;
    //出租车发票
    protected static final Map<String, String> invoiceField_8;
    //火车票
    protected static final Map<String, String> invoiceField_9;
    //航空运输电子客票行程单
    protected static final Map<String, String> invoiceField_10;
    //机动车发票
    protected static final Map<String, String> invoiceField_12;
    //机动车电子发票
    protected static final Map<String, String> invoiceField_83;
    //二手车发票
    protected static final Map<String, String> invoiceField_13;
    //二手车电子
    protected static final Map<String, String> invoiceField_84;
    //定额发票
    protected static final Map<String, String> invoiceField_14;
    //通行费电子票
    protected static final Map<String, String> invoiceField_15;
    //客运汽车票
    protected static final Map<String, String> invoiceField_16;
    //过路过桥费
    protected static final Map<String, String> invoiceField_17;
    //完税证明
    protected static final Map<String, String> invoiceField_19;
    //船票
    protected static final Map<String, String> invoiceField_20;
    //海关缴款书
    protected static final Map<String, String> invoiceField_21;
    //火车退票
    protected static final Map<String, String> invoiceField_24;
    //金融保险费
    protected static final Map<String, String> invoiceField_25;
    //电子普通发票
    protected static final Map<String, String> invoiceField_26;
    //电子专用发票
    protected static final Map<String, String> invoiceField_27;
    //其他
    protected static final Map<String, String> invoiceField_11;
    //海外
    protected static final Map<String, String> invoiceField_30;
    //铁路电票
    protected static final Map<String, String> invoiceField_31;
    //航空电票
    protected static final Map<String, String> invoiceField_32;
    //代扣代缴
    protected static final Map<String, String> invoiceField_33;
    //海外回执
    protected static final Map<String, String> invoiceField_34;
    //海外字段
    protected static final Map<String, String> overSeaField;
    //海外字段
    protected static final Map<String, String> overSeaReField;

    static {
        // ICON_MAP is created by its own initializer, which runs before this block in textual
        // order, so it already exists here. invoiceMap and the field tables are final and assigned
        // only in this block.
        ICON_MAP.put(961634333825754112L,
            "url(\"icons/pc/other/fpy_ptdzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961639304377984000L,
            "url(\"icons/pc/other/fpy_zpdzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961639799666521088L,
            "url(\"icons/pc/other/fpy_ptzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640097369875456L,
            "url(\"icons/pc/other/fpy_zyzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640365939504128L,
            "url(\"icons/pc/other/fpy_ptzzjp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640584051745792L,
            "url(\"icons/pc/other/fpy_tyjdzzfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640786812744704L,
            "url(\"icons/pc/other/fpy_dsp_56_56.png?v=1.0\")");
        ICON_MAP.put(961640926684439552L,
            "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641064953820160L,
            "url(\"icons/pc/other/fpy_fjp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641254855173120L,
            "url(\"icons/pc/other/fpy_qt_56_56.png?v=1.0\")");
        ICON_MAP.put(961641829533496320L,
            "url(\"icons/pc/other/fpy_jdcfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961641980209718272L,
            "url(\"icons/pc/other/fpy_esc_56_56.png?v=1.0\")");
        ICON_MAP.put(961642274356212736L,
            "url(\"icons/pc/other/fpy_defp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642468384760832L,
            "url(\"icons/pc/other/fpy_txffp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642651029877760L,
            "url(\"icons/pc/other/fpy_kyfp_56_56.png?v=1.0\")");
        ICON_MAP.put(961642798694589440L,
            "url(\"icons/pc/other/fpy_glgqf_56_56.png?v=1.0\")");
        ICON_MAP.put(1153677132925255680L,
            "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");
        ICON_MAP.put(961642939052733440L,
            "url(\"icons/pc/other/fpy_lcp_56_56.png?v=1.0\")");
        ICON_MAP.put(1064297140039193600L,
            "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");
        // This id reuses the image path already given to 1153677132925255680. The ids at 129 and
        // 131 likewise reuse the paths of the ids at 103 and 125. None of these three ids gets an
        // invoiceMap entry below.
        ICON_MAP.put(961643098478273536L,
            "url(\"icons/pc/other/fpy_wszm_56_56.png?v=1.0\")");
        ICON_MAP.put(1289853151331127296L,
            "url(\"icons/pc/other/fpy_hcp_56_56.png?v=1.0\")");
        ICON_MAP.put(1289853364628262912L,
            "url(\"icons/pc/other/fpy_tyjddzfp_56_56.png?v=1.0\")");
        // Values are plain key strings, not URLs. Callers reach this map only through
        // getInvoicemap.
        invoiceMap = new HashMap<>(19);
        invoiceMap.put(961634333825754112L, "ele_ordinary_list");
        invoiceMap.put(961639304377984000L, "ele_special_list");
        invoiceMap.put(961639799666521088L, "ordinary_list");
        invoiceMap.put(961640097369875456L, "special_list");
        invoiceMap.put(961640365939504128L, "roll_ordinary_list");
        invoiceMap.put(961640584051745792L, "general_machine_list");
        invoiceMap.put(961640786812744704L, "taxi_list");
        invoiceMap.put(961640926684439552L, "train_list");
        invoiceMap.put(961641064953820160L, "air_list");
        invoiceMap.put(961641254855173120L, "other_list");
        invoiceMap.put(961641829533496320L, "motorvehicle_list");
        invoiceMap.put(961641980209718272L, "usedcar_list");
        invoiceMap.put(961642274356212736L, "quota_list");
        invoiceMap.put(961642468384760832L, "toll_list");
        invoiceMap.put(961642651029877760L, "highway_bus_list");
        invoiceMap.put(961642798694589440L, "road_bridge_list");
        invoiceMap.put(1153677132925255680L, "tax_paid_proof_list");
        invoiceMap.put(961642939052733440L, "boat_list");
        invoiceMap.put(1064297140039193600L, "general_ele_list");
        //        普通电子发票
        invoiceField_1 = new LinkedHashMap<String, String>(11) {
            // LinkedHashMap is Serializable, so each anonymous subclass carries its own
            // serialVersionUID. The value matters only if an instance is ever serialized.
            private static final long serialVersionUID = -2012333430055776732L;

            {
                put("serialNo", "serialno_1");
                put("invoiceMessage", "invoicemessage_1");
                put("invoiceCode", "invoicecode_1");
                put("invoiceNo", "invoiceno_1");
                put("totalAmount", "totalamount_1");
                put("invoiceDate", "invoicedate_1");
                // The key is a single literal string that holds two names. The map never splits
                // it, so get("amount") returns null here and only the whole string
                // "invoiceAmount,amount" matches.
                put("invoiceAmount,amount", "invoiceamount_1");
                put("totalTaxAmount,taxAmount", "totaltaxamount_1");
                put("salerName", "salername_1");
                put("salerTaxNo", "salertaxno_1");
                put("buyerName", "buyername_1");
                put("buyerTaxNo", "buyertaxno_1");
                // checkCode appears in tables 1, 3, 5, 15 and 26 but not in 2, 4 or 27. Its
                // absence therefore follows the table, not a shared rule.
                put("checkCode", "checkcode_1");
            }
        };
        //专用电子发票
        invoiceField_2 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 6570157140340761882L;

            {
                put("serialNo", "serialno_2");
                put("invoiceMessage", "invoicemessage_2");
                put("invoiceCode", "invoicecode_2");
                put("invoiceNo", "invoiceno_2");
                put("totalAmount", "totalamount_2");
                put("invoiceDate", "invoicedate_2");
                put("invoiceAmount,amount", "invoiceamount_2");
                put("totalTaxAmount,taxAmount", "totaltaxamount_2");
                put("salerName", "salername_2");
                put("salerTaxNo", "salertaxno_2");
                put("buyerName", "buyername_2");
                put("buyerTaxNo", "buyertaxno_2");

            }
        };
        //普通纸质发票
        invoiceField_3 = new LinkedHashMap<String, String>(11) {
            private static final long serialVersionUID = -66694043192430337L;

            {

                put("serialNo", "serialno_3");
                put("invoiceMessage", "invoicemessage_3");
                put("invoiceCode", "invoicecode_3");
                put("invoiceNo", "invoiceno_3");
                put("totalAmount", "totalamount_3");
                put("invoiceDate", "invoicedate_3");

                put("invoiceAmount,amount", "invoiceamount_3");
                put("totalTaxAmount,taxAmount", "totaltaxamount_3");
                put("salerName", "salername_3");
                put("salerTaxNo", "salertaxno_3");
                put("buyerName", "buyername_3");
                put("buyerTaxNo", "buyertaxno_3");
                put("checkCode", "checkcode_3");

            }
        };
        //专用纸质发票
        invoiceField_4 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 7673253722902185711L;

            {
                put("serialNo", "serialno_4");
                put("invoiceMessage", "invoicemessage_4");
                put("invoiceCode", "invoicecode_4");
                put("invoiceNo", "invoiceno_4");
                put("totalAmount", "totalamount_4");
                put("invoiceDate", "invoicedate_4");
                put("invoiceAmount,amount", "invoiceamount_4");
                put("totalTaxAmount,taxAmount", "totaltaxamount_4");
                put("salerName", "salername_4");
                put("salerTaxNo", "salertaxno_4");
                put("buyerName", "buyername_4");
                put("buyerTaxNo", "buyertaxno_4");

            }
        };
        //普通卷票
        invoiceField_5 = new LinkedHashMap<String, String>(11) {
            private static final long serialVersionUID = 7385700312677238386L;

            {
                put("serialNo", "serialno_5");
                put("invoiceMessage", "invoicemessage_5");
                put("invoiceCode,", "invoicecode_5");
                put("invoiceNo", "invoiceno_5");
                put("totalAmount", "totalamount_5");
                put("invoiceDate", "invoicedate_5");
                put("invoiceAmount,amount", "invoiceamount_5");
                put("totalTaxAmount,taxAmount", "totaltaxamount_5");
                put("salerName", "salername_5");
                put("salerTaxNo", "salertaxno_5");
                put("buyerName", "buyername_5");
                put("buyerTaxNo", "buyertaxno_5");
                put("checkCode", "checkcode_5");
            }
        };
        //常规机打
        invoiceField_7 = new LinkedHashMap<String, String>(8) {
            private static final long serialVersionUID = 2654571844620539963L;

            {


                put("serialNo", "serialno_7");
                put("invoiceMessage", "invoicemessage_7");
                put("invoiceCode", "invoicecode_7");
                put("invoiceNo", "invoiceno_7");
                put("totalAmount", "totalamount_7");

                put("invoiceDate", "invoicedate_7");
                put("salerName", "salername_7");
                put("salerTaxNo", "salertaxno_7");
                put("buyerName", "buyername_7");
                put("buyerTaxNo", "buyertaxno_7");
            }
        };
        //通用机打电子发票
        invoiceField_23 = new LinkedHashMap<String, String>(8) {
            private static final long serialVersionUID = 2937051217084308090L;

            {
                put("serialNo", "serialno_23");
                put("invoiceMessage", "invoicemessage_23");
                put("invoiceCode", "invoicecode_23");
                put("invoiceNo", "invoiceno_23");
                put("totalTaxAmount", "totaltaxamount_23");
                put("totalAmount", "totalamount_23");
                put("invoiceDate", "invoicedate_23");
                put("salerName", "salername_23");
                put("salerTaxNo", "salertaxno_23");
                put("buyerName", "buyername_23");
                put("buyerTaxNo", "buyertaxno_23");
            }
        };
        //出租车发票
        invoiceField_8 = new LinkedHashMap<String, String>(8) {
            private static final long serialVersionUID = -5653697279311597047L;

            {
                put("serialNo", "serialno_8");
                put("invoiceMessage", "invoicemessage_8");
                put("invoiceCode", "invoicecode_8");
                put("invoiceNo", "invoiceno_8");
                put("totalAmount", "totalamount_8");
                put("invoiceDate", "invoicedate_8");
                put("timeGetOn", "timegeton_8");
                put("timeGetOff", "timegetoff_8");
                put("mileage", "mileage_8");

                put("place", "place_8");

            }
        };
        //火车票
        invoiceField_9 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = -2441121463734825930L;

            {
                put("serialNo", "serialno_9");
                put("invoiceMessage", "invoicemessage_9");
                put("printingSequenceNo", "printingsequenceno_9");
                put("trainNum", "trainnum_9");
                put("totalAmount", "totalamount_9");
                put("invoiceDate", "invoicedate_9");
                put("travelDate", "traveldate_9");
                put("totalTaxAmount", "totaltaxamount_9");
                put("stationGetOn", "stationgeton_9");
                put("stationGetOff", "stationgetoff_9");
                put("passengerName", "passengername_9");
                // customeridentitynum_9 is one of the four targets for which encryptField returns
                // true.
                put("customerIdentityNum", "customeridentitynum_9");
                put("seat", "seat_9");
                put("businessType", "business_type_9");

            }
        };
        //航空运输电子客票行程单
        invoiceField_10 = new LinkedHashMap<String, String>(16) {
            private static final long serialVersionUID = 6904463165982976423L;

            {
                put("serialNo", "serialno_10");
                put("invoiceMessage", "invoicemessage_10");
                put("electronicTicketNum", "electronicticketnum_10");
                put("printNum", "printnum_10");
                put("totalAmount", "totalamount_10");
                put("invoiceDate", "invoicedate_10");
                put("totalTaxAmount", "totaltaxamount_10");
                put("placeOfDeparture", "placeofdeparture_10");
                put("fillingUnit", "fillingunit_10");
                put("destination", "destination_10");
                // Either customerName or passengerName is meant to feed customername_10, but the
                // whole string is the single key, as in table 1.
                put("customerName,passengerName", "customername_10");
                // Also one of the four targets that encryptField flags.
                put("customerIdentityNum", "customeridentitynum_10");
                put("seatGrade", "seatgrade_10");
                put("seatGradeName", "seatname_10");
                put("airportConstructionFee", "airportconstructionfee_10");
                put("fuelSurcharge", "fuelsurcharge_10");
                put("invoiceAmount", "invoiceamount_10");
                put("otherTotalTaxAmount", "othertotaltaxamount_10");
                put("insurancePremium", "insurancepremium_10");
                put("flightNum", "flightnum_10");

                put("internationalFlag", "internationalflag_10");
                put("airNum", "airnum_10");

            }
        };
        //机动车发票
        invoiceField_12 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 6224039663332467301L;

            {

                put("serialNo", "serialno_12");
                put("invoiceMessage", "invoicemessage_12");
                put("invoiceCode", "invoicecode_12");
                put("invoiceNo", "invoiceno_12");
                put("totalAmount", "totalamount_12");
                put("invoiceDate", "invoicedate_12");
                put("invoiceAmount,amount", "invoiceamount_12");
                // Three names are joined into one key; the string also contains taxAccount, which
                // getAmountField lists on its own.
                put("totalTaxAmount,taxAmount,taxAccount", "totaltaxamount_12");
                put("salerName", "salername_12");
                put("salerTaxNo", "salertaxno_12");
                put("buyerName", "buyername_12");
                put("buyerTaxNo", "buyertaxno_12");

            }
        };
        //机动车电子发票
        invoiceField_83 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 6224039663332467108L;

            {

                put("serialNo", "serialno_83");
                put("invoiceMessage", "invoicemessage_83");
                put("invoiceNo", "invoiceno_83");
                put("totalAmount", "totalamount_83");
                put("invoiceDate", "invoicedate_83");
                put("invoiceAmount,amount", "invoiceamount_83");
                put("totalTaxAmount,taxAmount,taxAccount", "totaltaxamount_83");
                put("salerName", "salername_83");
                put("salerTaxNo", "salertaxno_83");
                put("buyerName", "buyername_83");
                put("buyerTaxNo", "buyertaxno_83");

            }
        };
        //二手车发票
        invoiceField_13 = new LinkedHashMap<String, String>(8) {
            private static final long serialVersionUID = -3802705135998752686L;

            {
                put("serialNo", "serialno_13");

                put("invoiceMessage", "invoicemessage_13");
                put("invoiceCode", "invoicecode_13");
                put("invoiceNo", "invoiceno_13");
                put("totalAmount", "totalamount_13");
                put("invoiceDate", "invoicedate_13");
                put("buyerName", "buyername_13");
                // Lists buyerIdNo and buyerTaxNo together, so either name is meant to fill
                // buyeridno_13.
                put("buyerIdNo,buyerTaxNo", "buyeridno_13");
                put("salerName", "salername_13");
                // Both salerIdNo and salerIdNO are listed because map lookups and string
                // comparison are case-sensitive, so each spelling is a different name.
                put("salerIdNo,salerIdNO,salerTaxNo", "saleridno_13");

            }
        };
        //二手车电子
        invoiceField_84 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 7321564891023456789L;

            {
                put("serialNo", "serialno_84");

                put("invoiceMessage", "invoicemessage_84");
                put("invoiceNo", "invoiceno_84");
                put("totalAmount", "totalamount_84");
                put("invoiceDate", "invoicedate_84");
                put("salerName", "salername_84");
                put("salerIdNo,salerIdNO,salerTaxNo", "saleridno_84");
                put("buyerName", "buyername_84");
                put("buyerIdNo,buyerTaxNo", "buyeridno_84");
            }
        };
        //定额发票
        invoiceField_14 = new LinkedHashMap<String, String>(4) {
            private static final long serialVersionUID = -9098313853824652289L;

            {
                put("serialNo", "serialno_14");
                put("invoiceMessage", "invoicemessage_14");
                put("invoiceCode", "invoicecode_14");
                put("invoiceNo", "invoiceno_14");
                put("totalAmount", "totalamount_14");
                put("place", "place_14");
            }
        };
        //通行费电子票
        invoiceField_15 = new LinkedHashMap<String, String>(11) {
            private static final long serialVersionUID = -7284695498195639371L;

            {
                put("serialNo", "serialno_15");
                put("invoiceMessage", "invoicemessage_15");
                put("invoiceCode", "invoicecode_15");
                put("invoiceNo", "invoiceno_15");
                put("totalAmount", "totalamount_15");
                put("invoiceDate", "invoicedate_15");
                put("invoiceAmount,amount", "invoiceamount_15");
                put("totalTaxAmount,taxAmount", "totaltaxamount_15");
                put("salerName", "salername_15");
                put("salerTaxNo", "salertaxno_15");
                put("buyerName", "buyername_15");
                put("buyerTaxNo", "buyertaxno_15");
                put("checkCode", "checkcode_15");

            }
        };
        //客运汽车票
        invoiceField_16 = new LinkedHashMap<String, String>(11) {
            private static final long serialVersionUID = -3352392941766666502L;

            {
                put("serialNo", "serialno_16");
                put("invoiceMessage", "invoicemessage_16");
                put("invoiceCode", "invoicecode_16");
                put("invoiceNo", "invoiceno_16");
                put("totalAmount", "totalamount_16");
                put("invoiceDate", "invoicedate_16");
                put("totalTaxAmount", "totaltaxamount_16");
                put("stationGetOn", "stationgeton_16");
                put("stationGetOff", "stationgetoff_16");
                put("passengerName", "passengername_16");
                put("currency", "currency_16");
                put("time", "time_16");
                put("insurancePremium", "insurancepremium_16");
                put("customerIdentityNum", "customeridentitynum_16");

            }
        };
        //过路过桥费
        invoiceField_17 = new LinkedHashMap<String, String>(8) {
            private static final long serialVersionUID = 5519799707899669279L;

            {
                put("serialNo", "serialno_17");

                put("invoiceMessage", "invoicemessage_17");
                put("invoiceCode", "invoicecode_17");
                put("invoiceNo", "invoiceno_17");
                put("totalAmount", "totalamount_17");
                put("invoiceDate", "invoicedate_17");
                put("entrance", "entrance_17");

                put("exit", "exit_17");
                // ftime and time are joined into one key that feeds time_17.
                put("ftime,time", "time_17");
                put("place", "place_17");

            }
        };
        //完税证明
        invoiceField_19 = new LinkedHashMap<String, String>(5) {
            private static final long serialVersionUID = -5805951841765427585L;

            {
                put("serialNo", "serialno_19");
                put("invoiceMessage", "invoicemessage_19");
                put("buyerTaxNo", "buyertaxno_19");
                put("taxPaidProofNo", "taxpaidproofno_19");
                put("totalAmount", "totalamount_19");
                put("invoiceDate", "invoicedate_19");
                put("taxAuthorityName", "taxauthorityname_19");
            }
        };
        //船票
        invoiceField_20 = new LinkedHashMap<String, String>(9) {
            private static final long serialVersionUID = 3460372694476494754L;

            {
                put("serialNo", "serialno_20");

                put("invoiceMessage", "invoicemessage_20");
                put("invoiceCode", "invoicecode_20");
                put("invoiceNo", "invoiceno_20");
                put("totalAmount", "totalamount_20");
                put("invoiceDate", "invoicedate_20");
                put("totalTaxAmount", "totaltaxamount_20");

                put("stationGetOn", "stationgeton_20");
                put("stationGetOff", "stationgetoff_20");
                put("passengerName", "passengername_20");
                put("currency", "currency_20");
            }
        };
        //海关缴款书
        invoiceField_21 = new LinkedHashMap<String, String>(9) {
            private static final long serialVersionUID = 3460372694476494754L;

            {
                put("serialNo", "serialno_21");
                put("invoiceDate", "invoicedate_21");
                // customDeclarationNo and invoiceNo both map to invoiceno_21, so target names in
                // this table are not unique. The set in getAllInvoiceField keeps that name once.
                put("customDeclarationNo", "invoiceno_21");
                put("invoiceNo", "invoiceno_21");
                put("totalAmount", "totalamount_21");
                put("totalTaxAmount", "totaltaxamount_21");
                put("deptName", "dept_name");
                put("deptTaxNo", "dept_tax_no");
                put("secondDeptName", "second_dept_name");
            }
        };
        //火车退票
        invoiceField_24 = new LinkedHashMap<String, String>(4) {
            private static final long serialVersionUID = 3460372694476494755L;

            {
                put("serialNo", "serialno_24");
                put("invoiceDate", "invoicedate_24");
                put("number", "invoiceno_24");
                put("totalAmount", "totalamount_24");
            }
        };
        //金融保险费
        invoiceField_25 = new LinkedHashMap<String, String>(4) {
            private static final long serialVersionUID = 3460372694476494756L;

            {
                put("serialNo", "serialno_25");
                put("invoiceCode", "invoicecode_25");
                put("invoiceDate", "invoicedate_25");
                put("invoiceNo", "invoiceno_25");
                put("totalAmount", "totalamount_25");
                put("invoicingPartyCode", "invoicingpartycode_25");
                put("invoicingPartyName", "invoicingpartyname_25");
                put("payerPartyCode", "payerpartycode_25");
                put("payerPartyName", "payerpartyname_25");
            }
        };
        //电子普通发票
        invoiceField_26 = new LinkedHashMap<String, String>(11) {
            private static final long serialVersionUID = 3460372694476494757L;

            {
                put("serialNo", "serialno_26");

                put("invoiceMessage", "invoicemessage_26");
                put("invoiceNo", "invoiceno_26");
                put("totalAmount", "totalamount_26");
                put("invoiceDate", "invoicedate_26");
                put("invoiceAmount,amount", "invoiceamount_26");
                put("totalTaxAmount,taxAmount", "totaltaxamount_26");
                put("salerName", "salername_26");
                put("salerTaxNo", "salertaxno_26");
                put("buyerName", "buyername_26");
                put("buyerTaxNo", "buyertaxno_26");
                put("checkCode", "checkcode_26");

            }
        };
        //电子专用发票
        invoiceField_27 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 3460372694476494758L;

            {
                put("serialNo", "serialno_27");

                put("invoiceMessage", "invoicemessage_27");
                put("invoiceNo", "invoiceno_27");
                put("totalAmount", "totalamount_27");
                put("invoiceDate", "invoicedate_27");
                put("invoiceAmount,amount", "invoiceamount_27");
                put("totalTaxAmount,taxAmount", "totaltaxamount_27");
                put("salerName", "salername_27");
                put("salerTaxNo", "salertaxno_27");
                put("buyerName", "buyername_27");
                put("buyerTaxNo", "buyertaxno_27");

            }
        };
        //其他
        invoiceField_11 = new LinkedHashMap<String, String>(2) {
            private static final long serialVersionUID = 104616318076364897L;

            {
                put("serialNo", "serialno_11");
                put("invoiceNo", "invoiceno_11");
                put("invoiceCode", "invoicecode_11");
                put("invoiceMessage", "invoicemessage_11");
                put("totalAmount", "totalamount_11");
                put("remark", "remark_11");

            }
        };
        //海外票
        invoiceField_30 = new LinkedHashMap<String, String>(2) {
            private static final long serialVersionUID = 104616318076364898L;

            {

                put("serialNo", "serialno_30");
                put("invoiceNo", "invoiceno_30");
                put("invoiceDate", "invoicedate_30");
                put("totalAmount", "totalamount_30");
                put("invoiceAmount", "invoiceamount_30");
                put("totalTaxAmount", "totaltaxamount_30");
                put("salerName", "salername_30");
                put("buyerName", "buyername_30");
                put("orderNo", "orderno_30");
                put("dueDate", "duedate_30");
                put("currencyId", "currencyid_30");

            }
        };
        //铁路电票
        invoiceField_31 = new LinkedHashMap<String, String>(2) {
            private static final long serialVersionUID = 104616318076364811L;

            {
                put("invoiceNo", "invoice_no_31");
                put("invoiceDate", "invoice_date_31");
                put("businessType", "business_type_31");
                put("departureStation", "departure_station_31");
                put("destinationStation", "destination_station_31");
                put("trainNum", "train_num_31");
                put("trainTime", "train_time_31");
                put("seatLevel", "seat_level_31");
                put("totalAmount", "total_amount_31");
                put("eleTicketNumber", "ele_ticket_number_31");
                put("idNumber", "id_number_31");
                put("passengerName", "passenger_name_31");
                put("detailAmount", "detail_amount_31");
                put("taxRate", "tax_rate_31");
                put("taxAmount", "tax_amount_31");
                put("originalInvoiceNo", "original_invoice_num_31");
              // The buyer entries were added last, so they iterate after every ticket entry.
              put("buyerName", "buyername_31");
              put("buyerTaxNo", "buyertaxno_31");

            }
        };
        //航空电票
        invoiceField_32 = new LinkedHashMap<String, String>(2) {
            private static final long serialVersionUID = 104616318076364111L;

            {
                put("internationalFlag", "international_flag_32");
                put("gpOrderNo", "gp_order_no_32");
                put("invoiceNo", "invoice_no_32");
                put("customerName", "customer_name_32");
                put("customerIdentityNum", "customer_identity_num_32");
                put("placeOfDeparture", "place_of_departure_32");
                put("destination", "destination_32");
                put("flightNum", "flight_num_32");
                put("seatGrade", "seat_grade_32");
                put("carrierDate", "carrier_date_32");
                put("ticketPrice", "ticket_price_32");
                put("invoiceAmount", "invoice_amount_32");
                put("fuelSurcharge", "fuel_surcharge_32");
                put("taxRate", "tax_rate_32");
                put("taxAmount", "tax_amount_32");
                put("airportConstructionFee", "air_construction_fee_32");
                put("otherTotalTaxAmount", "other_total_tax_amount_32");
                put("totalAmount", "total_amount_32");
                put("electronicTicketNum", "electronic_ticket_num_32");
                put("insurancePremium", "insurance_premium_32");
                put("issueDate", "issue_date_32");
                put("buyerName", "buyername_32");
                put("buyerTaxNo", "buyertaxno_32");

            }
        };
        //代扣代缴
        invoiceField_33 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 6224039663332467302L;

            {
                put("serialNo", "serialno_33");
                put("invoiceMessage", "invoicemessage_33");
                put("invoiceNo", "invoiceno_33");
                put("invoiceDate", "invoicedate_33");
                put("buyerName", "buyername_33");
                put("buyerTaxNo", "buyertaxno_33");
                put("salerName", "salername_33");
                put("salerTaxNo", "salertaxno_33");
                put("invoiceAmount,amount", "invoiceamount_33");
                put("totalTaxAmount,taxAmount,taxAccount", "totaltaxamount_33");

            }
        };
        //海外回执
        invoiceField_34 = new LinkedHashMap<String, String>(10) {
            private static final long serialVersionUID = 6224039663322267302L;

            {
                put("serialNo", "serialno_34");
                put("invoiceNo", "invoiceno_34");
                put("invoiceDate", "invoicedate_34");
                put("salerName", "salername_34");
                put("salerTaxNo", "salertaxno_34");
                put("invoiceAmount,amount", "invoiceamount_34");
                put("totalTaxAmount,taxAmount,taxAccount", "totaltaxamount_34");
                put("currencyId", "currencyid_34");
                put("totalAmount", "totalamount_34");
            }
        };
        //海外基础字段 (普通)
        overSeaField = new LinkedHashMap<String, String>(10) {

            {
                put("invoiceNo", "invoiceno");
                put("invoiceDate", "invoicedate");
                put("totalAmount", "totalamount");
                put("totalTaxAmount", "totaltaxamount");
                put("currencyName", "currency");
                put("buyerName", "buyer_name");
                put("salerName", "saler_name");
                put("dueDate", "due_date");
            }
        };
        //海外基础字段（回执）
        overSeaReField = new LinkedHashMap<String, String>(10) {

            {
                put("invoiceNo", "invoiceno1");
                put("invoiceDate", "invoicedate1");
                put("totalAmount", "totalamount1");
                put("totalTaxAmount", "totaltaxamount1");
                put("invoiceAmount", "notaxamount1");
                put("currencyName", "currency1");
                put("salerName", "saler_name1");
                put("salerTaxNo", "saler_taxno1");
            }
        };
    }

    /**
     * 判断字段是否需要加密（编辑状态下不加密）
     */
    public static final Boolean encryptField(String field, Boolean editFlag) {

        // A null field must be caught before the switch, because switching on a null String throws
        // NullPointerException. editFlag is unboxed, so true short-circuits straight to false for
        // any field.
        if (field == null || editFlag) {
            return false;
        }

        // String switch cases match by equals, so only these exact lowercase target names are
        // flagged. Data keys such as customerIdentityNum return false.
        switch (field) {
            case "customeridentitynum_9":
            case "customeridentitynum_10":
            case "buyeridno_13":
            case "saleridno_13":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the shared static map itself, so anything a caller puts into it or removes from it
     * is seen by every later caller.
     */
    public static Map<Long, String> getInvoicemap() {

        return invoiceMap;
    }

    /**
     * A plain HashMap get: an id missing from ICON_MAP gives null, and so does a null id.
     */
    public static final String getIconUrl(Long invoiceType) {
        return ICON_MAP.get(invoiceType);
    }

    /**
     * Picks the field map for an invoice type by comparing it with each enum code in turn. It
     * returns null when no branch matches, and a null type matches none. The returned map is the
     * shared static instance, not a copy, unless custom fields are configured for the type; then
     * it is a fresh copy holding the built-in and configured entries.
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {

        // Stays null when no branch matches. The custom-field step below then leaves it null.
        Map<String, String> fieldMap = null;
        // Branches are tested top to bottom and the first equal code wins. The order only matters
        // if two enum constants share a code.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_1;
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_2;
        } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_3;
        } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_4;
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_5;
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_7;
        } else if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_23;
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_8;
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_9;
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_10;
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_11;
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_12;
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_13;
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_14;
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_15;
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_16;
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_17;
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_19;
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_20;
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_21;
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_24;
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_25;
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_26;
        } else if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_27;
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_30;
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_31;
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_32;
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_33;
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_34;
        } else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_83;
        } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = invoiceField_84;
        }

        // 配置中追加的自定义字段，格式为 key:value 或 key，多个以逗号分隔
        String cusFields = RimConfigUtils.getConfig("rim_invoice_edit", "cus_fields_" + invoiceType);
        // isNotEmpty treats both null and "" as no configuration, so the built-in table is
        // returned unchanged.
        if (StringUtils.isNotEmpty(cusFields)) {
            // Configured fields only extend a type that has a built-in table; for an unknown type
            // the configuration is ignored and null is returned.
            if (fieldMap != null) {
                // Copying keeps the static table free of configured entries. Writing into it
                // directly would carry one call's configuration into every later call and into
                // getAllInvoiceField. The copy keeps the built-in order, and new keys are appended
                // after it.
                fieldMap = new LinkedHashMap<>(fieldMap);
                // String.split drops trailing empty pieces, so "a:b," gives just ["a:b"]. An inner
                // empty piece, as in "a,,b", still yields "".
                String[] fields = cusFields.split(",");
                for (String fieldInfo : fields) {
                    // Example: "payer:payer_cus,memo" puts payer→payer_cus and then memo→memo.
                    // "a:b:c" splits into three parts, and only a→b is used.
                    String[] field = fieldInfo.split(":");
                    if (field.length > 1) {
                        // A key that already exists keeps its position in the LinkedHashMap but
                        // takes the configured value, so configuration can redirect a built-in key
                        // to another target.
                        fieldMap.put(field[0], field[1]);
                    } else if (field.length > 0) {
                        // A piece without a colon maps to itself. An empty piece splits into [""],
                        // which has length 1, so it puts ""→"".
                        fieldMap.put(field[0], field[0]);
                    }
                }
            }

        }

        return fieldMap;
    }

    // 获取所有发票字段
    public static final Set<String> getAllInvoiceField() {
        // A new set is built on each call, so callers may change it. Duplicate target names across
        // tables collapse to one.
        Set<String> set = new HashSet<>();
        // Only values are added, so the set holds target names such as serialno_1, never data
        // keys.
        set.addAll(invoiceField_1.values());
        set.addAll(invoiceField_2.values());
        set.addAll(invoiceField_3.values());
        set.addAll(invoiceField_4.values());
        set.addAll(invoiceField_5.values());
        set.addAll(invoiceField_7.values());
        set.addAll(invoiceField_8.values());
        set.addAll(invoiceField_9.values());
        set.addAll(invoiceField_10.values());
        set.addAll(invoiceField_11.values());
        set.addAll(invoiceField_12.values());
        set.addAll(invoiceField_13.values());
        set.addAll(invoiceField_14.values());
        set.addAll(invoiceField_15.values());
        set.addAll(invoiceField_16.values());
        set.addAll(invoiceField_17.values());
        set.addAll(invoiceField_19.values());
        set.addAll(invoiceField_20.values());
        set.addAll(invoiceField_23.values());
        set.addAll(invoiceField_21.values());
        set.addAll(invoiceField_24.values());
        set.addAll(invoiceField_25.values());
        set.addAll(invoiceField_26.values());
        set.addAll(invoiceField_27.values());
        set.addAll(invoiceField_30.values());
        set.addAll(invoiceField_31.values());
        set.addAll(invoiceField_32.values());
        set.addAll(invoiceField_33.values());
        set.addAll(invoiceField_34.values());
        set.addAll(invoiceField_83.values());
        set.addAll(invoiceField_84.values());
        // Reads the whole rim_invoice_edit group rather than one type's key, so fields configured
        // for every type are gathered in one pass.
        Map<String, String> map = ImcConfigUtil.getValue("rim_invoice_edit");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // indexOf >= 0 accepts any key that contains cus_fields_ anywhere, not only as a
            // prefix. Unlike getInvoiceField, it also includes fields configured for types that
            // have no built-in table.
            if (entry.getKey().indexOf("cus_fields_") >= 0
                    && !StringUtils.isEmpty(entry.getValue())) {
                String[] fields = entry.getValue().split(",");
                for (String fieldInfo : fields) {
                    String[] field = fieldInfo.split(":");
                    if (field.length > 1) {
                        // The target side is kept, to match the values() gathered above:
                        // "payer:payer_cus" adds payer_cus, while "memo" alone adds memo.
                        set.add(field[1]);
                    } else if (field.length > 0) {
                        set.add(field[0]);
                    }
                }
            }
        }
        return set;
    }

    /**
     * A new list is built on each call. It holds data-key names, not targets; the parts of the
     * joined keys, such as amount and taxAccount, appear as separate entries.
     */
    public static final List<String> getAmountField() {
        List<String> amountField = new ArrayList<>();
        amountField.add("invoiceAmount");
        amountField.add("amount");
        amountField.add("totalTaxAmount");
        amountField.add("taxAmount");
        amountField.add("totalAmount");
        amountField.add("invoiceAmount");
        amountField.add("taxAccount");
        amountField.add("airportConstructionFee");
        amountField.add("fuelSurcharge");
        amountField.add("otherTotalTaxAmount");
        amountField.add("insurancePremium");
        amountField.add("otherTotalTaxAmount");
        amountField.add("ticketPrice");


        return amountField;
    }

    //获取海外相关的字段
    public static final Set<String> getOverSeaField() {
        // A new set is built on each call, holding the target names of both overseas base tables.
        // Because the receipt targets end in 1, invoiceno and invoiceno1 are both present.
        Set<String> set = new HashSet<>();
        set.addAll(overSeaField.values());
        set.addAll(overSeaReField.values());
        return set;
    }

    /**
     * Returns one of the two shared overseas base tables without any configured fields, unlike
     * getInvoiceField. Any other type, or null, gives null.
     */
    public static Map<String, String> getOverSeaAndRecField(Long invoiceType) {
        Map<String, String> fieldMap = null;
        if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
            fieldMap = overSeaField;
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            fieldMap = overSeaReField;
        }
        return fieldMap;
    }

}
