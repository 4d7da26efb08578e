/*
 * Stand-in for the host platform: HTTP calls of the host.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpClientUtils {

    private static final int TIMEOUT_MILLIS = 60000;

    private HttpClientUtils() {
    }

    /** Posts the JSON text with the given headers (may be null) and gives the answer's body. */
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                header.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in == null) {
                    throw new IOException("HTTP " + status + " from " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + url + ": " + body.toString(StandardCharsets.UTF_8));
                }
                return body.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
