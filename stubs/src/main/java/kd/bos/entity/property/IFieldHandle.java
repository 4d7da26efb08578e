/*
 * Stand-in for the host platform: a field that can be offered as a filter column.
 */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    FilterField createFilterField(MainEntityType entityType, String fieldName);
}
