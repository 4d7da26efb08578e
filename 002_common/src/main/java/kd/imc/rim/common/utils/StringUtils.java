package kd.imc.rim.common.utils;

/**
 * The string helpers of commons-lang3, plus blank and empty checks that take any value: null is
 * blank and empty, any other value is judged by its text.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || isEmpty(value.toString());
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
