/*
 * Stand-in for the host platform: the type of a DynamicObject. Its properties are declared (see
 * EntityMetadataCache) or learned from the values that are set on its objects.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType {

    public static final String PRIMARY_KEY = "id";

    private String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Table name of the entity: the declared one, else "t_" + entity name. */
    public String getAlias() {
        if (alias != null) {
            return alias;
        }
        return name == null ? null : "t_" + name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    /** The row type of the entry (child collection) with the given name; declared on first use. */
    public DynamicObjectType getEntryType(String entryName) {
        IDataEntityProperty property = properties.get(entryName);
        if (property instanceof EntryProp) {
            return ((EntryProp) property).getItemType();
        }
        synchronized (properties) {
            property = properties.get(entryName);
            if (property instanceof EntryProp) {
                return ((EntryProp) property).getItemType();
            }
            EntryProp entryProp = new EntryProp(entryName, new DynamicObjectType(entryName));
            addProperty(entryProp);
            return entryProp.getItemType();
        }
    }

    /** Learns a property from a value set under that name, unless it is known with a value class. */
    public void learn(String propertyName, Object value) {
        if (propertyName == null || propertyName.indexOf('.') >= 0) {
            return;
        }
        IDataEntityProperty known = properties.get(propertyName);
        if (known != null && (value == null || known.getPropertyType() != Object.class)) {
            return;
        }
        synchronized (properties) {
            known = properties.get(propertyName);
            if (known != null && known.getPropertyType() != Object.class) {
                return;
            }
            DynamicProperty property;
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
                property = new EntryProp(propertyName, itemType == null ? new DynamicObjectType(propertyName) : itemType);
            } else if (value instanceof DynamicObject) {
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(propertyName);
                basedataProp.setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
                property = basedataProp;
            } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
                property = named(new DecimalProp(), propertyName);
            } else if (value instanceof Date) {
                property = named(new DateTimeProp(), propertyName);
            } else if (value instanceof Boolean) {
                property = named(new BooleanProp(), propertyName);
            } else if (value instanceof String || value instanceof ILocaleString) {
                property = named(new TextProp(), propertyName);
            } else if (value == null) {
                property = new DynamicProperty(propertyName, Object.class);
            } else {
                property = new FieldProp(propertyName, value.getClass());
            }
            addProperty(property);
        }
    }

    private static DynamicProperty named(DynamicProperty property, String propertyName) {
        property.setName(propertyName);
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
