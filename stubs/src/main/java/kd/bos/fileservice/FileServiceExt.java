/*
 * Stand-in for the host platform: path helpers of the file service.
 */
package kd.bos.fileservice;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileServiceExt {

    private static final String PATH_PARAM = "path=";

    FileServiceExt() {
    }

    /**
     * The stored path behind a download or preview URL of the host (its "path" parameter); any
     * other text is already a path and comes back as it is.
     */
    public String getRealPath(String url) {
        int at = url == null ? -1 : url.indexOf('?');
        if (at < 0) {
            return url;
        }
        for (String param : url.substring(at + 1).split("&")) {
            if (param.startsWith(PATH_PARAM)) {
                return URLDecoder.decode(param.substring(PATH_PARAM.length()), StandardCharsets.UTF_8);
            }
        }
        return url;
    }
}
