/*
 * Stand-in for the host platform: a field of an entity offered as a filter grid column, with the
 * compare types that suit the field's type.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

import static kd.bos.entity.filter.CompareTypeEnum.*;

/**
 * Builds a filter-grid column as an ordered map: the field name, a caption from the display name's
 * locale value or else the field name, optionally the compare types as DTOs (enum id and constant
 * name), and a drop-down's value-to-name items. Compare types come from the first match, in order:
 * combo, date, decimal or numeric type, boolean, reference, else text.
 */
public class FilterField {

    private static final Set<CompareTypeEnum> TEXT = EnumSet.of(EQUAL, NOTEQUAL, IN, NOTIN, LIKE, NOTLIKE, LEFTLIKE,
            RIGHTLIKE, ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL);
    private static final Set<CompareTypeEnum> NUMBER = EnumSet.of(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS,
            LESSOREQUAL, BETWEEN, ISNULL, ISNOTNULL, FIELDEQUAL, FIELDNOTEQUAL, FIELDGREATER, FIELDGREATEROREQUAL);
    private static final Set<CompareTypeEnum> DATE = EnumSet.of(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS,
            LESSOREQUAL, BETWEEN, TODAY, YESTERDAY, TOMORROW, THISWEEK, LASTWEEK, NEXTWEEK, THISMONTH, LASTMONTH,
            NEXTMONTH, LASTTHREEMONTH, THISQUARTER, LASTQUARTER, NEXTQUARTER, THISYEAR, LASTYEAR, NEXTYEAR,
            TODAYBEFORE, TODAYAFTER, LESSTHANOREQUALTODAY, MORETHANOREQUALTODAY, ISNULL, ISNOTNULL);
    private static final Set<CompareTypeEnum> COMBO = EnumSet.of(CHECKBOXEQUAL, CHECKBOXIN, CHECKBOXNOTEQUAL,
            CHECKBOXNOTIN, COMBOBOXISNULL, COMBOBOXISNOTNULL);
    private static final Set<CompareTypeEnum> BOOLEAN = EnumSet.of(EQUAL, NOTEQUAL);
    private static final Set<CompareTypeEnum> REFERENCE = EnumSet.of(EQUAL, NOTEQUAL, IN, NOTIN, ISNULL, ISNOTNULL);

    private final MainEntityType entityType;
    private final String fieldName;
    private final DynamicProperty property;

    public FilterField(MainEntityType entityType, String fieldName, DynamicProperty property) {
        this.entityType = entityType;
        this.fieldName = fieldName;
        this.property = property;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The column for a filter grid: "fieldName", "caption", "compareTypes" (CompareTypeDto list,
     * when withCompareTypes) and, for a drop-down, "comboItems" (value to name).
     */
    public Map<String, Object> createFilterColumn(boolean withCompareTypes) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", property.getDisplayName() == null ? fieldName : property.getDisplayName().getLocaleValue());
        if (withCompareTypes) {
            List<CompareTypeDto> compareTypes = new ArrayList<>();
            for (CompareTypeEnum type : compareTypes()) {
                compareTypes.add(new CompareTypeDto(type.getId(), type.name()));
            }
            column.put("compareTypes", compareTypes);
        }
        if (property instanceof ComboProp) {
            Map<String, String> items = new LinkedHashMap<>();
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.put(item.getValue(), item.getName() == null ? item.getValue() : item.getName().getLocaleValue());
            }
            column.put("comboItems", items);
        }
        return column;
    }

    private Set<CompareTypeEnum> compareTypes() {
        if (property instanceof ComboProp) {
            return COMBO;
        }
        if (property instanceof DateTimeProp) {
            return DATE;
        }
        if (property instanceof DecimalProp || Number.class.isAssignableFrom(property.getPropertyType())) {
            return NUMBER;
        }
        if (property instanceof BooleanProp) {
            return BOOLEAN;
        }
        if (property instanceof BasedataProp) {
            return REFERENCE;
        }
        return TEXT;
    }
}
