/* Stand-in for the host platform: the click on an item of a toolbar, menu or carousel. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private final String operationKey;
    private final Map<String, Object> paramsMap;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey, operationKey, null);
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey, Map<String, Object> paramsMap) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
        this.paramsMap = paramsMap == null ? new HashMap<>() : paramsMap;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
