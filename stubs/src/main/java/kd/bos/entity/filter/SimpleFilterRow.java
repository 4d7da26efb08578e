/*
 * Stand-in for the host platform: one row of a filter condition: brackets, field, compare type,
 * values and the logic joining it to the next row ("0" and, "1" or).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one filter row's fields as plain properties; values and base-data ids start as empty
 * lists, while the brackets, compare type and logic start null.
 */
public class SimpleFilterRow {

    private String id;
    private String leftBracket;
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private List<Object> baseDataIds = new ArrayList<>();
    private String rightBracket;
    private String logic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public List<Object> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<Object> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
