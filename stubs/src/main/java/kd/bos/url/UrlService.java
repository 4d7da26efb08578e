/*
 * Stand-in for the host platform: the host's addresses (host.properties domain.url) and the
 * download and preview URLs of stored attachments.
 */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.host.HostSettings;

public class UrlService {

    protected UrlService() {
    }

    /** The host's address, without a trailing slash. */
    public static String getDomainContextUrl() {
        return HostSettings.domainUrl();
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
