package kd.imc.rim.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;

/**
 * The app's settings: rows of invsm_param_configuration (config_type, config_key, config_value),
 * read a type at a time as a key to value map and kept in the shared cache for ten minutes, or
 * until removeCache.
 */
public class ImcConfigUtil {

    private static final String ENTITY = "invsm_param_configuration";

    private static final String CACHE_PREFIX = "rim_imc_config_";

    /**
     * Ten minutes in seconds, as CacheHelper.put takes it.
     */
    private static final int CACHE_TIME_OUT = 10 * 60;

    private ImcConfigUtil() {
    }

    /**
     * All settings of the type as key to value (empty when there is none).
     */
    public static Map<String, String> getValue(String configType) {
        String cacheKey = CACHE_PREFIX + configType;
        String cache = CacheHelper.get(cacheKey);
        // An empty map is cached as well, so a type without rows is not queried again until the
        // entry expires.
        if (cache != null) {
            // Each call parses a new map, so changes made by callers never reach the cache.
            return JSON.parseObject(cache, new TypeReference<LinkedHashMap<String, String>>() {});
        }
        Map<String, String> map = new LinkedHashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "config_key,config_value",
            new QFilter[] {new QFilter("config_type", "=", configType)});
        if (rows != null) {
            for (DynamicObject row : rows) {
                // When a key is on several rows, the last row read wins.
                map.put(row.getString("config_key"), row.getString("config_value"));
            }
        }
        CacheHelper.put(cacheKey, JSON.toJSONString(map), CACHE_TIME_OUT);
        return map;
    }

    /**
     * The setting of the type under the key; null when it is not set.
     */
    public static String getValue(String configType, String configKey) {
        return getValue(configType).get(configKey);
    }

    /**
     * The setting of the type under the key; the default when it is not set or empty.
     */
    public static String getValue(String configType, String configKey, String defaultValue) {
        // An empty stored value counts as unset and gives the default.
        return getValue(getValue(configType), configKey, defaultValue);
    }

    /**
     * The value under the key in an already read map; the default when it is missing or empty.
     */
    public static String getValue(Map<String, String> config, String configKey, String defaultValue) {
        String value = config == null ? null : config.get(configKey);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * The setting named by the constant, or its default value.
     */
    public static String getValue(ImcConfigEnum configEnum) {
        return getValue(configEnum.getConfigType(), configEnum.getConfigKey(), configEnum.getDefalutValue());
    }

    /**
     * Drops the cached settings of the type, so the next read sees the stored rows.
     */
    public static void removeCache(String configType) {
        CacheHelper.remove(CACHE_PREFIX + configType);
    }
}
