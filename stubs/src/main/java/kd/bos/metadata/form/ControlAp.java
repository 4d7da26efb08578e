/* Stand-in for the host platform: the metadata of a control built at run time; createControl gives it as the client gets it (id, type and the properties set). */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String key;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        set("name", name == null ? null : name.toString());
    }

    public void setWidth(LocaleString width) {
        set("width", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        set("height", height == null ? null : height.toString());
    }

    public void setStyle(Style style) {
        set("style", style == null ? null : style.toMap());
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    protected void set(String property, Object value) {
        properties.put(property, value);
    }

    /** The kind of control the client builds. */
    protected abstract String getType();

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", getType());
        control.putAll(properties);
        return control;
    }
}
