/*
 * Stand-in for the host platform: text helpers of the login module.
 */
package kd.bos.login.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, empty text or text of whitespace only. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
