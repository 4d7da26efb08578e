/*
 * Recognises the keys of tax Excel imports and converts the Chinese status and invoice-type text
 * read from those sheets into internal codes. getInvoiceStatus maps status wording to a numeric
 * string. getInvoiceType walks an ordered chain of keyword tests, then lets isQdzp override the
 * result for paper invoices. For codes "1" and "3" it instead re-derives the type from the invoice
 * code and number through InvoiceConvertUtils.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

public class TaxExcelImportConstant {
    /**
     * 导入抵扣excel
     */
    public static final String IMPORT_DEDUCT_EXCEL = "import_deduct_excel";
    /**
     * 导入不抵扣excel
     */
    public static final String IMPORT_NOT_DEDUCT_EXCEL = "import_not_deduct_excel";
    /**
     * 导入抵扣excel（hkjk）
     */
    public static final String IMPORT_HKJK_DEDUCT = "import_hkjk_deduct";
    /**
     * 导入不抵扣excel（hkjk）
     */
    public static final String IMPORT_HKJK_NOT_DEDUCT = "import_hkjk_not_deduct";
    /**
     * 导入抵扣excel（dkdj）
     */
    public static final String IMPORT_DKDJ_DEDUCT = "import_dkdj_deduct";
    /**
     * 导入不抵扣excel（dkdj）
     */
    public static final String IMPORT_DKDJ_NOT_DEDUCT = "import_dkdj_not_deduct";
    /**
     * 导入认证excel
     */
    public static final String IMPORT_AUTHENTICATE_EXCEL = "import_authenticate_excel";

    /**
     * Accepts the six deduct and not-deduct keys, including the hkjk and dkdj variants.
     * IMPORT_AUTHENTICATE_EXCEL is excluded, and blank input returns false, never null.
     */
    public static Boolean isDeductTaxExcelImport(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        return IMPORT_DEDUCT_EXCEL.equals(key) || IMPORT_NOT_DEDUCT_EXCEL.equals(key) || IMPORT_HKJK_DEDUCT.equals(key) || IMPORT_HKJK_NOT_DEDUCT.equals(key)
                || IMPORT_DKDJ_DEDUCT.equals(key) || IMPORT_DKDJ_NOT_DEDUCT.equals(key);
    }

    /**
     * Accepts the same keys as isDeductTaxExcelImport plus IMPORT_AUTHENTICATE_EXCEL, seven in
     * all.
     */
    public static Boolean isTaxExcelImport(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        return IMPORT_DEDUCT_EXCEL.equals(key) || IMPORT_NOT_DEDUCT_EXCEL.equals(key) || IMPORT_AUTHENTICATE_EXCEL.equals(key) || IMPORT_HKJK_DEDUCT.equals(key) || IMPORT_HKJK_NOT_DEDUCT.equals(key)
                || IMPORT_DKDJ_DEDUCT.equals(key) || IMPORT_DKDJ_NOT_DEDUCT.equals(key);
    }

    public static String getInvoiceStatus(String status) {
        // An empty or null status stays "0". The tests run in sequence and later ones overwrite
        // earlier ones: 作废 beats 异常 and 红冲, within 红冲 the 全额 test beats 部分, and 待确认 overrides
        // everything. For example, "部分红冲" gives "7" and "作废待确认" gives "6".
        String invoiceStatus = "0";
        if (StringUtils.isNotEmpty(status)) {
            if (StringUtils.contains(status, "正常")) {
                invoiceStatus = "0";
            }
            if (StringUtils.contains(status, "作废")) {
                invoiceStatus = "2";
            } else if (StringUtils.contains(status, "异常")) {
                invoiceStatus = "4";
            } else if (StringUtils.contains(status, "红冲")) {
                invoiceStatus = "3";
                if (StringUtils.contains(status, "部分")) {
                    invoiceStatus = "7";
                }
                if (StringUtils.contains(status, "全额")) {
                    invoiceStatus = "8";
                }
            }
            if (StringUtils.contains(status, "待确认")) {
                invoiceStatus = "6";
            }
        }
        return invoiceStatus;
    }

    public static String getInvoiceType(String invoiceType, String invoiceCode, String invoiceNo) {
        // Empty or null text yields the empty string. So does non-empty text that matches no
        // keyword and no paper pair in isQdzp.
        String awsType = "";
        if (StringUtils.isNotEmpty(invoiceType)) {
            // The first matching branch wins. Text containing 电子普通 gives "1" even if it also
            // mentions 通行费, and the generic 增值税普通发票 and 机动车 tests run only after the more specific
            // 数电 ones.
            if (StringUtils.contains(invoiceType, "电子普通")) {
                awsType = "1";
            } else if (StringUtils.contains(invoiceType, "通行费")) {
                awsType = "15";
            } else if (StringUtils.contains(invoiceType, "电子专用")) {
                awsType = "2";
            } else if (StringUtils.contains(invoiceType, "电子发票")
                    && StringUtils.contains(invoiceType, "普通")) {
                awsType = "26";
            } else if (StringUtils.contains(invoiceType, "电子发票")
                    && StringUtils.contains(invoiceType, "专用")) {
                awsType = "27";
            } else if (StringUtils.contains(invoiceType, "数电")
                    && StringUtils.contains(invoiceType, "普通")) {
                awsType = "26";
            } else if (StringUtils.contains(invoiceType, "数电")
                    && StringUtils.contains(invoiceType, "专用")) {
                awsType = "27";
            } else if (StringUtils.contains(invoiceType, "电子发票")
                    && StringUtils.contains(invoiceType, "数电")) {
                // This branch is reached only when the text has neither 普通 nor 专用, since the two
                // branch pairs above already catch those combinations.
                awsType = "26";
            }  else if (StringUtils.contains(invoiceType, "电子发票")
                    && StringUtils.contains(invoiceType, "铁路")) {
                awsType = "29";
            } else if (isEleTypeExcel(invoiceType)
                    && StringUtils.contains(invoiceType, "航空运输")) {
                // Here the test is for 数电票 or 数电发票 through isEleTypeExcel, not for 电子发票.
                awsType = "28";
            } else if (isEleTypeExcel(invoiceType)
                    && StringUtils.contains(invoiceType, "铁路")) {
                awsType = "29";
            }  else if (StringUtils.contains(invoiceType, "数电")
                    && StringUtils.contains(invoiceType, "机动车")) {
                awsType = "83";
            } else if (StringUtils.contains(invoiceType, "数电")
                    && StringUtils.contains(invoiceType, "二手车")) {
                awsType = "84";
            } else if (StringUtils.contains(invoiceType, "增值税普通发票")) {
                awsType = "3";
            } else if (StringUtils.contains(invoiceType, "增值税专用发票")) {
                awsType = "4";
            } else if (StringUtils.contains(invoiceType, "机动车")) {
                awsType = "12";
            } else if (StringUtils.contains(invoiceType, "二手车")) {
                awsType = "13";
            }
            // Applied after the chain, and its result wins whenever it matches. For example,
            // 数电纸质发票（普通发票） first becomes "26" through the 数电 and 普通 branch, then is overridden to
            // "3".
            String qdzp = isQdzp(invoiceType);
            if (StringUtils.isNotEmpty(qdzp)) {
                awsType = qdzp;
            } else {
                // Only when no paper pair matched are "1" and "3" replaced by what
                // checkInvoiceType returns for the code and number. A paper override to "3" is
                // therefore never re-derived.
                if("1".equals(awsType) || "3".equals(awsType)){
                    // 按发票代码和发票号码重新判断发票类型
                    awsType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                }
            }
        }
        return awsType;
    }

    /**
     * Returns true only for text containing 数电票 or 数电发票; empty or null text gives false.
     */
    public static Boolean isEleTypeExcel(String chniese) {
        if (StringUtils.isEmpty(chniese)) {
            return false;
        }
        return StringUtils.contains(chniese, "数电票") || StringUtils.contains(chniese, "数电发票");
    }

    /**
     * Returns "3" or "4" for paper invoices, or the empty string when no pair matches. Because 普通
     * is tested before 专用, text holding both gives "3".
     */
    public static String isQdzp(String invoiceType) {
        String awsType = "";
        if (StringUtils.contains(invoiceType, "数电纸质发票")
                && StringUtils.contains(invoiceType, "普通")) {
            awsType = "3";
        } else if (StringUtils.contains(invoiceType, "纸质发票")
                && StringUtils.contains(invoiceType, "普通")) {
            awsType = "3";
        } else if (StringUtils.contains(invoiceType, "数电纸质发票")
                && StringUtils.contains(invoiceType, "专用")) {
            awsType = "4";
        } else if (StringUtils.contains(invoiceType, "纸质发票")
                && StringUtils.contains(invoiceType, "专用")) {
            awsType = "4";
        }
        return awsType;
    }
}
