/*
 * Stand-in for the host platform: reads the host's settings file host.properties from the classpath
 * (default user, org and tenant, the host's address, the file folder). A system property of the
 * same name overrides a value of the file.
 */
package stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class HostSettings {

    private static final Properties PROPS = load();

    private HostSettings() {
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key, PROPS.getProperty(key));
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    /** The host's address, e.g. http://127.0.0.1:8080/ierp (no trailing slash). */
    public static String domainUrl() {
        String url = get("domain.url", "http://127.0.0.1:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The folder under which the file service and the temp file cache keep their files. */
    public static File fileDir() {
        String dir = get("file.dir", new File(System.getProperty("java.io.tmpdir"), "rim-host-files").getPath());
        File file = new File(dir);
        file.mkdirs();
        return file;
    }
}
