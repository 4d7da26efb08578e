/*
 * Stand-in for the host platform: files kept for a while under a download URL of the host
 * (.../tempfile/download.do?id=...). The stand-in writes them into the host's file folder
 * (host.properties file.dir) under "tempfile"; a file is gone after its timeout.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import stubs.host.HostSettings;

public class TempFileCache {

    private static final String ID_PARAM = "id=";

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    private static File folder() {
        File dir = new File(HostSettings.fileDir(), "tempfile");
        dir.mkdirs();
        return dir;
    }

    /** The file id in a temp file URL (its "id" parameter), or the text itself when it has none. */
    private static String idOf(String url) {
        int at = url.indexOf('?');
        String query = at < 0 ? url : url.substring(at + 1);
        for (String param : query.split("&")) {
            if (param.startsWith(ID_PARAM)) {
                return param.substring(ID_PARAM.length());
            }
        }
        return url;
    }

    /** Keeps the stream's content for timeoutSeconds and gives the URL to download it. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        try {
            Files.copy(in, new File(folder(), id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return HostSettings.domainUrl() + "/tempfile/download.do?configKey=tempfile&id=" + id
                + "&name=" + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8);
    }

    public boolean exists(String url) {
        String id = idOf(url);
        Long expiry = expiries.get(id);
        if (expiry == null) {
            return false;
        }
        if (expiry <= System.currentTimeMillis()) {
            expiries.remove(id);
            new File(folder(), id).delete();
            return false;
        }
        return true;
    }

    public InputStream getInputStream(String url) {
        if (!exists(url)) {
            throw new KDException("Temp file not found or timed out: " + url);
        }
        try {
            return new ByteArrayInputStream(Files.readAllBytes(new File(folder(), idOf(url)).toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
