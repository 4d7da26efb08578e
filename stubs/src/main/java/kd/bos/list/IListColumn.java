/* Stand-in for the host platform: a column of a list. */
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IListColumn {

    String getListFieldKey();

    AbstractColumnDesc createColumnDesc();
}
