/*
 * Stand-in for the host platform: hands out the host's global configuration.
 */
package kd.bos.config.client;

public final class ConfigurationFactory {

    private static final Configuration GLOBAL = new Configuration();

    private ConfigurationFactory() {
    }

    public static Configuration getGlobalConfiguration() {
        return GLOBAL;
    }
}
