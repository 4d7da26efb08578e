/*
 * Stand-in for the host platform: the apps of the suite. The stand-in knows an app by its number
 * only: the number is also its id and its name.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        return APPS.computeIfAbsent(appNumber, number -> new AppInfo(number, number, new LocaleString(number)));
    }
}
