/*
 * Stand-in for the host platform: a plain field of an entity; the field types below extend it.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    public FieldProp() {
        super();
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return new FilterField(entityType, fieldName, this);
    }
}
