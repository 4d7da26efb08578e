/* Stand-in for the host platform: a list column showing an amount. */
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;

public class DecimalListColumn extends AbstractListColumn {

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new DecimalColumnDesc(getKey() == null ? fieldKey() : getKey(), fieldKey());
    }
}
