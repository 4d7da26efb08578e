package kd.imc.rim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

/**
 * RPA 答复内容转换
 */
public class RpaConvertUtil {

    private static final String INVOICE_SUFFIX = "发票";

    private RpaConvertUtil() {
    }

    /**
     * RPA 返回的特定业务类型(编码或名称，名称可带或不带“发票”)转为特定业务类型编码；无法识别时为空串
     */
    public static String convertSpecialTypeMark(String businessType) {
        if (StringUtils.isBlank(businessType)) {
            return "";
        }
        String value = businessType.trim();
        String shortValue = stripSuffix(value);
        for (SpecialTypeMarkEnum mark : SpecialTypeMarkEnum.values()) {
            if (mark.getCode().equals(value)) {
                return mark.getCode();
            }
            String name = mark.getName();
            if (name != null && (name.equals(value) || stripSuffix(name).equals(shortValue))) {
                return mark.getCode();
            }
        }
        return "";
    }

    private static String stripSuffix(String text) {
        return text.endsWith(INVOICE_SUFFIX) ? text.substring(0, text.length() - INVOICE_SUFFIX.length()) : text;
    }
}
