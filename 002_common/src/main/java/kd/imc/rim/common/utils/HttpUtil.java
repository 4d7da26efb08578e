/*
 * Builds Apache HttpClient clients and sends requests for the app, returning reply bodies as UTF-8
 * text. doGet and doPostJson pass the url through replaceUrl and then execute. execute sets the
 * headers, opens a new client for the call and closes both client and response, turning any IO
 * failure into null. postFormData instead assembles the multipart body by hand in memory and
 * throws MsgException with a code on failure. getProxy picks whether a proxy applies from the
 * url's host.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * HTTP calls of the app: clients with an optional proxy ("host:port" or "scheme://host:port"),
 * GET, JSON POST and multipart form POST, all giving the reply body as text.
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * Milliseconds: 20 s to connect and 60 s of read inactivity.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    /** Error codes of CheckContant: network timeout and request timeout. */
    private static final String READ_TIMEOUT_CODE = "1021";
    private static final String CONNECT_TIMEOUT_CODE = "1022";

    private HttpUtil() {
    }

    /**
     * Follows redirects and uses the default timeouts.
     */
    public static CloseableHttpClient getConnection(String proxy) {
        return getConnection(proxy, true);
    }

    /**
     * A client through the proxy (none when empty); redirect tells whether redirects are followed
     * (callers that handle 302 themselves pass false).
     */
    public static CloseableHttpClient getConnection(String proxy, boolean redirect) {
        return getConnection(proxy, redirect, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static CloseableHttpClient getConnection(String proxy, boolean redirect, int connectTimeout,
        int readTimeout) {
        // The connect timeout also bounds the wait for a pooled connection; the socket timeout
        // limits the gap between received packets, not the whole request.
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(readTimeout)
            .setRedirectsEnabled(redirect);
        if (StringUtils.isNotBlank(proxy)) {
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config.build());
        if (!redirect) {
            // Removing redirect handling from the builder means even a request carrying its own
            // config with redirects enabled will not follow a 302.
            builder.disableRedirectHandling();
        }
        // Each call builds a separate client with its own connections; the caller must close it.
        return builder.build();
    }

    public static HttpGet getHttpGet(String url) {
        return new HttpGet(url);
    }

    /**
     * The proxy to reach the url with: none for addresses of this machine or the local network,
     * else the given proxy.
     */
    public static String getProxy(String url, String proxy) {
        try {
            // The host is taken after replaceUrl so the decision concerns the address actually
            // requested, and the percent-encoding lets URI.create accept urls with spaces or
            // Chinese text.
            String host = URI.create(replaceUrl(url)).getHost();
            if (host == null || isLocalHost(host)) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            // A url that still cannot be parsed keeps the given proxy.
            return proxy;
        }
        return proxy;
    }

    private static boolean isLocalHost(String host) {
        // Covers loopback and the private ranges 10.x and 192.168.x by text prefix.
        if ("localhost".equalsIgnoreCase(host) || host.startsWith("127.") || host.startsWith("10.")
            || host.startsWith("192.168.")) {
            return true;
        }
        if (host.startsWith("172.")) {
            String[] parts = host.split("\\.");
            if (parts.length > 1 && parts[1].matches("\\d+")) {
                int second = Integer.parseInt(parts[1]);
                return second >= 16 && second <= 31;
            }
        }
        return false;
    }

    /**
     * The url as it is to be requested: the prefixes set in the rim_config setting url_replace (a
     * JSON object from old prefix to new prefix) are replaced, and spaces and non-ASCII characters
     * are percent-encoded.
     */
    public static String replaceUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String result = url.trim();
        String replaceConfig = RimConfigUtils.getConfig(RimConfigUtils.url_replace);
        if (StringUtils.isNotBlank(replaceConfig)) {
            try {
                JSONObject replaceMap = JSONObject.parseObject(replaceConfig);
                for (Map.Entry<String, Object> entry : replaceMap.entrySet()) {
                    if (result.startsWith(entry.getKey())) {
                        result = entry.getValue() + result.substring(entry.getKey().length());
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // Malformed JSON in the setting is only logged; the url is still encoded and used
                // without any prefix change.
                LOGGER.info("url_replace配置错误:{}", replaceConfig);
            }
        }
        StringBuilder sb = new StringBuilder(result.length());
        for (char c : result.toCharArray()) {
            // Only spaces and non-ASCII characters are encoded; an existing "%" is left alone, so
            // an already encoded url is not encoded twice.
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 127) {
                // Each character is encoded as its UTF-8 bytes, masked to unsigned for formatting.
                // Example: 'é' gives "%C3%A9".
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * GETs the url; the reply body, or null when the server cannot be reached.
     */
    public static String doGet(String url, String proxy) {
        return doGet(url, proxy, null);
    }

    public static String doGet(String url, String proxy, Map<String, String> headers) {
        HttpGet get = getHttpGet(replaceUrl(url));
        return execute(get, proxy, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * POSTs the JSON body; the reply body, or null when the server cannot be reached.
     */
    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body) {
        return doPostJson(url, proxy, headers, body, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body,
        int connectTimeout, int readTimeout) {
        HttpPost post = new HttpPost(replaceUrl(url));
        // A null body is sent as an empty one; APPLICATION_JSON marks it as UTF-8.
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return execute(post, proxy, headers, connectTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, String proxy, Map<String, String> headers,
        int connectTimeout, int readTimeout) {
        if (headers != null) {
            // setHeader replaces any header of the same name instead of adding a second one.
            headers.forEach(request::setHeader);
        }
        // The body is read inside the block because closing the response and the client releases
        // the connection.
        try (CloseableHttpClient client = getConnection(proxy, true, connectTimeout, readTimeout);
            CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // A reply without an entity gives "" rather than null, so null means only that the
            // request failed; the status code is not checked, so an error page comes back as text
            // too.
            return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Timeouts land here as well and also give null, unlike postFormData, which throws.
            LOGGER.error("请求失败:" + request.getURI(), e);
            return null;
        }
    }

    /**
     * POSTs a multipart form: the file (when given) as the part "file" under its file name, and
     * every body entry as a text part. A connect timeout throws MsgException 1022, a read timeout
     * 1021, another failure 0999.
     */
    public static String postFormData(String url, String proxy, Map<String, String> headers, InputStream file,
        String fileName, Map<String, Object> body, int connectTimeout, int readTimeout) {
        // The boundary separates the parts and must not occur inside them, hence the generated
        // suffix.
        String boundary = "----RimFormBoundary" + UUID.randomUUIDZero();
        HttpPost post = new HttpPost(replaceUrl(url));
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        try (CloseableHttpClient client = getConnection(proxy, true, connectTimeout, readTimeout)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (body != null) {
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    // Null values are dropped rather than sent empty; other values go as
                    // String.valueOf, so a JSON object is sent as its text.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    writeText(out, "--" + boundary + "\r\n");
                    writeText(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                    writeText(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    writeText(out, String.valueOf(entry.getValue()));
                    writeText(out, "\r\n");
                }
            }
            // Text parts come first and the file last; the stream is read to its end but not
            // closed here, since the caller owns it.
            if (file != null) {
                writeText(out, "--" + boundary + "\r\n");
                writeText(out, "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + (fileName == null ? "file" : fileName) + "\"\r\n");
                writeText(out, "Content-Type: application/octet-stream\r\n\r\n");
                // The whole body is built in memory, so a file's size is bounded by the heap.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = file.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                writeText(out, "\r\n");
            }
            // The closing delimiter is the boundary with a trailing "--"; without it the server
            // may reject the body as truncated.
            writeText(out, "--" + boundary + "--\r\n");
            // The boundary parameter in the Content-Type header must match the one written into
            // the body.
            post.setEntity(new ByteArrayEntity(out.toByteArray(),
                ContentType.create("multipart/form-data").withParameters(
                    new org.apache.http.message.BasicNameValuePair("boundary", boundary))));
            try (CloseableHttpResponse response = client.execute(post)) {
                HttpEntity entity = response.getEntity();
                return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        } catch (ConnectTimeoutException e) {
            throw new MsgException(e, CONNECT_TIMEOUT_CODE,
                ResManager.loadKDString("请求超时，请稍后再试", "HttpUtil_0", "imc-rim-common"));
        } catch (SocketTimeoutException e) {
            throw new MsgException(e, READ_TIMEOUT_CODE,
                ResManager.loadKDString("网络超时", "HttpUtil_1", "imc-rim-common"));
        } catch (IOException e) {
            // e.getMessage() can be null, so the resulting MsgException may carry no text.
            throw new MsgException(e, "0999", e.getMessage());
        }
    }

    /**
     * Field names and file names are written as raw UTF-8 bytes, not encoded.
     */
    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
