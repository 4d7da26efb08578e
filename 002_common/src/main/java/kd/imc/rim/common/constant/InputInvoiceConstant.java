/*
 * Holds the shared flag values, status codes, file type codes and other string constants used in
 * processing input invoices. It adds a few small helpers. One maps an invoice status code to its
 * display name. Another builds the map of fields compared when an electronic invoice is checked. A
 * third tests whether a delete flag is one of the three active values. All values are strings, so
 * callers compare them with equals rather than as numbers.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 进项发票常量类
 */
public class InputInvoiceConstant {

    /**
     * 是
     */
    public static final String YES = "1";

    /**
     * 否
     */
    public static final String NO = "0";

    /**
     * 是
     */
    public static final String YES_Y = "Y";

    /**
     * 否
     */
    public static final String NO_N = "N";

    /**
     * 已生成
     */
    public static final String GENERATE = "2";

    /**
     * 错误提示
     */
    public static final String ERROR = "1";

    /**
     * 警告提示
     */
    public static final String WARNING = "2";

    /**
     * 删除标志启用
     */
    public static final String DELETE_FLAG_ENABLE = "1";

    /**
     * 删除标志禁用
     */
    public static final String DELETE_FLAG_DISABLE = "2";

    /**
     * 删除标志删除
     */
    public static final String DELETE_FLAG_DELETE = "3";

    /**
     * 删除标志不更新
     */
    public static final String DELETE_FLAG_NOT_UPDATE = "99";

    /**
     * 国内
     */
    public static final String INTERNATIONAL_FLAG_1 = "1";

    /**
     * 国际
     */
    public static final String INTERNATIONAL_FLAG_2 = "2";

    /**
     * 发票状态：正常
     */
    public static final String INVOICE_STATUS_NORMAL = "0";

    /**
     * 发票状态：失控
     */
    public static final String INVOICE_STATUS_NOCONTROL = "1";

    /**
     * 发票状态：作废
     */
    public static final String INVOICE_STATUS_INVALID = "2";

    /**
     * 发票状态：红冲
     */
    public static final String INVOICE_STATUS_RED = "3";

    /**
     * 发票状态：全额红冲
     */
    public static final String INVOICE_STATUS_RED_ALL = "8";

    /**
     * 发票状态：部分红冲
     */
    public static final String INVOICE_STATUS_RED_PART = "7";

    /**
     * 发票状态：锁定红冲
     */
    public static final String INVOICE_STATUS_RED_LOCK = "6";

    /**
     * 发票状态：异常
     */
    public static final String INVOICE_STATUS_ABNORMAL = "4";

    /**
     * 文件类型：1-PDF
     */
    public static final String FILE_TYPE_PDF = "1";

    /**
     * 文件类型：2-IMAGE
     */
    public static final String FILE_TYPE_IMAGE = "2";

    /**
     * 文件类型：3-VEDIO
     */
    public static final String FILE_TYPE_VEDIO = "3";

    /**
     * 文件类型：4-OFD
     */
    public static final String FILE_TYPE_OFD = "4";

    /**
     * 文件类型：5-WORD
     */
    public static final String FILE_TYPE_WORD = "5";

    /**
     * 文件类型：6-EXCEL
     */
    public static final String FILE_TYPE_EXCEL = "6";

    /**
     * 文件类型：7-PPT
     */
    public static final String FILE_TYPE_PPT = "7";

    /**
     * 文件类型：8-TXT
     */
    public static final String FILE_TYPE_TXT = "8";

    /**
     * 文件类型：9-XML
     */
    public static final String FILE_TYPE_XML = "9";

    /**
     * 文件类型：10-ZIP
     */
    public static final String FILE_TYPE_ZIP = "10";

    /**
     * 文件的原始状态0 原始
     */
    public static final String FILE_ORIGINAL_STATE_0 = "0";

    /**
     * 文件的原始状态1 非原始
     */
    public static final String FILE_ORIGINAL_STATE_1 = "1";

    /**
     * 文件的原始状态2 原始-冒充
     */
    public static final String FILE_ORIGINAL_STATE_2 = "2";

    /**
     * 文件的原始状态3 非关联文件
     */
    public static final String FILE_ORIGINAL_STATE_3 = "3";

    /**
     * 禁止保存标志
     */
    public static final String FORBID_SAVE_FLAG = "forbid_save";

    /**
     * 原始文件
     */
    public static final String ORIGINAL_STATE_0 = "0";

    /**
     * 非原始文件
     */
    public static final String ORIGINAL_STATE_1 = "1";

    /**
     * 业务类型 （1-销售火车票，2-退售火车票）
     */
    public static final String TRAIN_ELE_BUSINESSTYPE_SALE = "1";

    /**
     * 业务类型 （1-销售火车票，2-退售火车票）
     */
    public static final String TRAIN_ELE_BUSINESSTYPE_REFUND = "2";

    /**
     * 业务事件编码
     */
    public static final String EVENT_CODE = "rim_event_code:";

    /**
     * 获取进项红蓝状态
     */
    public static final String CONFIG_TYPE = "dim_imc_config_fpy";

    /**
     * 销货清单完整性 0：无标记（老数据）
     *
     */
    public static final String SALE_LIST_COMPLETE0 = "0";

    /**
     * 销货清单完整性 1：不完整/OCR识别
     *
     */
    public static final String SALE_LIST_COMPLETE1 = "1";

    /**
     * 销货清单完整性 2：完整/手工维护
     *
     */
    public static final String SALE_LIST_COMPLETE2 = "2";

    /**
     * 销货清单完整性 3：完整/批量导入
     *
     */
    public static final String SALE_LIST_COMPLETE3 = "3";

    /**
     * 发票导入自定义字段
     */
    public static final String INVOICE_IMPORT_CUSTOM_FIELD = "CustomFieldValue";

    /**
     * 推票修改扣税类型
     */
    public static final String BILL_MODIFY_DEDUCT_0 = "0";

    /**
     * 推票修改扣税类型
     */
    public static final String BILL_MODIFY_DEDUCT_1 = "1";

    /**
     * 推票修改扣税类型
     */
    public static final String BILL_MODIFY_DEDUCT_2 = "2";

    /**
     * 获取发票状态名称
     */
    public static String getInvoiceStatusName(String status) {
        // The constant is placed on the left of equals, so a null status matches no branch and
        // falls through to the empty string without an exception. Only the five statuses 0, 1, 2,
        // 3 and 4 have names here. The red-invoice statuses 6, 7 and 8 are not named, so for
        // example status "8" returns "".
        if (INVOICE_STATUS_NORMAL.equals(status)) {
            return "正常";
        } else if (INVOICE_STATUS_NOCONTROL.equals(status)) {
            return "失控";
        } else if (INVOICE_STATUS_INVALID.equals(status)) {
            return "作废";
        } else if (INVOICE_STATUS_RED.equals(status)) {
            return "红冲";
        } else if (INVOICE_STATUS_ABNORMAL.equals(status)) {
            return "异常";
        }
        // The empty string is returned for unknown statuses, for red-invoice statuses 6, 7 and 8,
        // and for null.
        return "";

    }

    /**
     * 允许的文件类型
     */
    public static final String[] ALLOW_FILE_TYPE =
            {"png", "bmp", "jpg", "jpeg", "webp", "pdf", "doc", "docx", "xls", "xlsx", "pptx", "txt", "jfif", "gif",
                    "tif", "ppt", "dib", "emf", "rle", "pcx", "dcx", "pic", "tga", "wmf"};

    /**
     * 电子发票查验比对字段
     * 
     * @return {aws字段 : 发票字段}
     */
    public static final Map<String, String> eInvoiceCompareFields() {
        // A new HashMap is built on each call, so a caller may change its copy without affecting
        // others. Iteration order follows hashing, not the order of the put calls. The initial
        // capacity of 12 holds the nine entries without resizing.
        Map<String, String> eInvoiceCompareFields = new HashMap<>(12);
        eInvoiceCompareFields.put("invoiceNo", "发票号码");
        eInvoiceCompareFields.put("invoiceAmount", "不含税金额");
        eInvoiceCompareFields.put("buyerName", "购方名称");
        eInvoiceCompareFields.put("totalAmount", "价税合计");
        eInvoiceCompareFields.put("totalTaxAmount", "税额");
        eInvoiceCompareFields.put("salerName", "销方名称");
        eInvoiceCompareFields.put("buyerTaxNo", "购方税号");
        eInvoiceCompareFields.put("salerTaxNo", "销方税号");
        eInvoiceCompareFields.put("invoiceDate", "开票日期");
        return eInvoiceCompareFields;
    }

    /**
     * 删除标志是否为启用、禁用或删除
     */
    public static boolean checkDeleteValidity(String delete) {
        // The literals are the values of DELETE_FLAG_ENABLE, DELETE_FLAG_DISABLE and
        // DELETE_FLAG_DELETE. "99" (DELETE_FLAG_NOT_UPDATE), any other value and null all give
        // false.
        return "1".equals(delete) || "2".equals(delete) || "3".equals(delete);
    }

}
