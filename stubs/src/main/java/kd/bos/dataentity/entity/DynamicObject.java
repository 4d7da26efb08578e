/*
 * Stand-in for the host platform: a property bag holding one row of an entity. Typed getters
 * give the type's blank value for a property that holds nothing ("", 0, false, zero, an empty
 * entry collection that is then kept); get gives null, or that collection for an entry property.
 * A dotted name ("org.name") reads through the referenced row; "<field>_id" of a reference
 * field is the id of that reference: setting it sets the reference, reading it gives the id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Values;

public class DynamicObject implements com.alibaba.fastjson.JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object parent) {
        this(type);
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The names that hold a value on this object, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        String reference = referenceOfId(name);
        if (reference != null) {
            return Values.plain(get(reference));
        }
        synchronized (values) {
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        if (name == null) {
            return null;
        }
        if (type.getProperty(name) instanceof EntryProp) {
            synchronized (values) {
                return values.computeIfAbsent(name, k -> new DynamicObjectCollection(type.getEntryType(k), this));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = reference(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && DynamicObjectType.PRIMARY_KEY.equals(rest) ? head : null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            Object ref = values.get(base);
            if (ref != null || type.getProperty(base) instanceof BasedataProp) {
                return Values.plain(ref);
            }
        }
        return null;
    }

    /** The reference field whose id "<field>_id" names (one value with it), or null. */
    private String referenceOfId(String name) {
        String base = name != null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : "";
        return !base.isEmpty() && type.getProperty(base) instanceof BasedataProp ? base : null;
    }

    /** The value of a reference field, read from the store when only its id is held. */
    private Object reference(String name) {
        Object value = get(name);
        if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)
                && type.getProperty(name) instanceof BasedataProp) {
            String baseEntity = ((BasedataProp) type.getProperty(name)).getBaseEntityId();
            DynamicObject row = baseEntity == null ? null : DataStore.get().loadRow(baseEntity, value);
            return row == null ? value : row;
        }
        return value;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        String reference = referenceOfId(name);
        if (reference != null) {
            type.learn(name, Values.plain(value));
            set(reference, value);
            return;
        }
        synchronized (values) {
            values.put(name, value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getParent() == null) {
                rows.setParent(this);
            }
        }
        type.learn(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        Object pk = get(DynamicObjectType.PRIMARY_KEY);
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public String getString(String name) {
        String value = Values.toStr(get(name));
        return value == null ? "" : value;
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = name.indexOf('.') > 0 ? get(name) : reference(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(Values.toStr(value));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        synchronized (values) {
            value = values.get(name);
            if (value instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) value;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
            values.put(name, rows);
            return rows;
        }
    }

    /** As JSON a row is the object of its values (fields at the top, entries as arrays of rows). */
    @Override
    public String toJSONString() {
        synchronized (values) {
            return com.alibaba.fastjson.JSON.toJSONString(values);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
