/*
 * Turns loose values into BigDecimal and formats amounts as text. Parsing drops commas and falls
 * back to zero on bad input. Formatting uses two-decimal patterns and returns an empty string for
 * null.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 金额转换工具类
 *
 */
public class BigDecimalUtil {

    /**
     * new BigDecimal(0) equals BigDecimal.ZERO, both with scale 0.
     */
    public static final BigDecimal ZERO = new BigDecimal(0);

    @SdkDeprecated
    public static BigDecimal transDecimal(Object val) {
        if (null == val || "".equals(val))
            return BigDecimal.ZERO;
        if (val instanceof BigDecimal)
            return (BigDecimal) val;
        try {
            return new BigDecimal(String.valueOf(val).replaceAll(",", ""));
        } catch (NumberFormatException e) {
        }
        return BigDecimal.ZERO;
    }

    /**
     * 按指定格式格式化
     *
     * @param format 格式
     */
    public static String format(BigDecimal val, String format) {
        if (val == null)
            return "";
        DecimalFormat decimalFormat = new DecimalFormat(format);
        return decimalFormat.format(val);
    }

    /**
     * Uses the pattern "##0.00", which always shows two decimals and no grouping: 1234.5 becomes
     * "1234.50". DecimalFormat rounds half-even by default.
     */
    public static String format(BigDecimal val) {
        if (val == null)
            return "";
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        return decimalFormat.format(val);
    }

    /**
     * 四舍五入
     */
    public static String transToPoint(String val, int scale) {
        if (!isNumber(val)) {
            return "";
        }
        return new BigDecimal(val).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Any exception counts as not a number, including the one thrown for null input.
     */
    public static boolean isNumber(String number) {
        try {
            new BigDecimal(number);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 格式化 有千分位分隔符
     */
    public static String decimalFormat(BigDecimal value) {
        // Adds thousands separators and two decimals: 1234567.891 becomes "1,234,567.89". Null
        // gives "".
        if (null != value) {
            DecimalFormat df4 = new DecimalFormat("##,##0.00");
            return df4.format(value);
        }
        return "";
    }


}
