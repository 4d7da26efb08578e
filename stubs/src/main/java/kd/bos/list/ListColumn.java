/* Stand-in for the host platform: a list column showing a field's value as text. */
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;

public class ListColumn extends AbstractListColumn {

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new DynamicTextColumnDesc(getKey() == null ? fieldKey() : getKey(), fieldKey());
    }
}
