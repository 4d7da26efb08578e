/*
 * Stand-in for the host platform: text helpers of the early-warning kit.
 */
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** The text without the given character at its start and end (null stays null). */
    public static String stripChar(String text, char ch) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == ch) {
            start++;
        }
        while (end > start && text.charAt(end - 1) == ch) {
            end--;
        }
        return text.substring(start, end);
    }
}
