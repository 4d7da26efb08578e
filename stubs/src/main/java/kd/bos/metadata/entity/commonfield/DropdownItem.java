/* Stand-in for the host platform: one drop-down item of a toolbar item (key, text, operation key). */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class DropdownItem {

    private final String key;
    private final String text;
    private final String icon;
    private final String operationKey;
    private final String tips;
    private boolean isSwitch;

    public DropdownItem(String key, String text, String icon, String operationKey, String tips) {
        this.key = key;
        this.text = text;
        this.icon = icon;
        this.operationKey = operationKey;
        this.tips = tips;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isIsSwitch() {
        return isSwitch;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }

    /** The item as the client gets it. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("text", text);
        map.put("icon", icon);
        map.put("operationKey", operationKey);
        map.put("tips", tips);
        map.put("isSwitch", isSwitch);
        return map;
    }
}
