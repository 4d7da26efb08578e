/*
 * Stand-in for the host platform: the host's global configuration, read from host.properties.
 */
package kd.bos.config.client;

import stubs.host.HostSettings;

public class Configuration {

    Configuration() {
    }

    /** The configured value, or null when it is not configured. */
    public String getProperty(String key) {
        return HostSettings.get(key, null);
    }
}
