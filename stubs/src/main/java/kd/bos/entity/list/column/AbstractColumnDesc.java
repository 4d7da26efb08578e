/* Stand-in for the host platform: how one column of a list formats its cells (the column key and the field it shows). */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc {

    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey == null ? key : fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** The value the column shows for a row, before plug-ins format it. */
    public abstract Object getValue(DynamicObject rowData);
}
