/*
 * Stand-in for the host platform: the texts shown to users. The stand-in runs in one language, so
 * a text is the one given by the caller; with arguments it is formatted (String.format).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
