/*
 * Stand-in for the host platform: text helpers of the plug-in support kit.
 */
package kd.bos.entity.plugin.support.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
