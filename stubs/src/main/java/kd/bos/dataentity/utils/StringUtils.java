/*
 * Stand-in for the host platform: text helpers (blank means null, empty or only white space).
 */
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** A value is blank when it is null or its text is empty or only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static int indexOfIgnoreCase(String text, String part) {
        return org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(text, part);
    }

    public static String defaultIfBlank(String text, String defaultText) {
        return isBlank(text) ? defaultText : text;
    }

    public static String defaultIfEmpty(String text, String defaultText) {
        return isEmpty(text) ? defaultText : text;
    }

    public static boolean isNumeric(String text) {
        return org.apache.commons.lang3.StringUtils.isNumeric(text);
    }

    public static String join(Collection<?> items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String lowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }

    public static String replace(String text, String search, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(text, search, replacement);
    }

    public static String[] split(String text, String separators) {
        return org.apache.commons.lang3.StringUtils.split(text, separators);
    }

    public static String substring(String text, int start) {
        return org.apache.commons.lang3.StringUtils.substring(text, start);
    }

    public static String substring(String text, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(text, start, end);
    }

    public static String substringAfterLast(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(text, separator);
    }

    public static String substringBefore(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(text, separator);
    }

    public static String substringBetween(String text, String open, String close) {
        return org.apache.commons.lang3.StringUtils.substringBetween(text, open, close);
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }
}
