/* Stand-in for the host platform: the page cache, one store of string values per page id, shared by everything that names the page. */
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId == null ? "" : pageId;
    }

    private Map<String, String> values() {
        return PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return key == null ? null : values().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values().remove(key);
        }
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values());
    }
}
