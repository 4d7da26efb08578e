/* Stand-in for the host platform: a text column of a list; it shows the row's value of its field as is. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicTextColumnDesc extends AbstractColumnDesc {

    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }

    @Override
    public Object getValue(DynamicObject rowData) {
        return rowData.get(getFieldKey());
    }
}
