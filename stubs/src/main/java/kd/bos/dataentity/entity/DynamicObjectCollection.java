/*
 * Stand-in for the host platform: a list of DynamicObjects of one row type, e.g. the rows of an
 * entry or the result of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    /** The row type; for a collection made without one, the type of its first row. */
    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public int getRowCount() {
        return size();
    }

    /** Adds a new blank row of the row type and returns it. */
    public DynamicObject addNew() {
        DynamicObjectType rowType = getDynamicObjectType();
        if (rowType == null) {
            rowType = new DynamicObjectType();
            type = rowType;
        }
        DynamicObject row = new DynamicObject(rowType, parent);
        add(row);
        return row;
    }
}
