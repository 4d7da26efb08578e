/*
 * Collects the columns and filter columns chosen for an invoice list. As each column is added it
 * keeps two indexes: key to source field, and the keys of masked columns. Columns must go through
 * addColumn for those indexes to match the list.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;

/**
 * 发票列表配置：附加的列、过滤条件，以及列标识到分表字段的映射和需脱敏的列
 */
public class ListConfig {

    private final List<ColumnConfig> listColumn = new ArrayList<>(8);

    private final List<FilterColumn> listFilterColumn = new ArrayList<>(4);

    /**
     * 列标识 -> 发票分表字段
     */
    private final Map<String, String> refMap = new HashMap<>(8);

    private final Set<String> encryptFieldSet = new HashSet<>(4);

    /**
     * 增加一列，带分表字段的列登记到映射，脱敏列登记到脱敏集合
     */
    public void addColumn(ColumnConfig column) {
        listColumn.add(column);
        // A null or empty refField leaves the column unmapped. A repeated key keeps both list
        // entries, but the map holds the later field.
        if (column.getRefField() != null && !column.getRefField().isEmpty()) {
            refMap.put(column.getKey(), column.getRefField());
        }
        if (column.isEncrypt()) {
            encryptFieldSet.add(column.getKey());
        }
    }

    public void addFilterColumn(FilterColumn filterColumn) {
        listFilterColumn.add(filterColumn);
    }

    /**
     * Returns the internal list itself, so adding to it directly skips the indexing done in
     * addColumn.
     */
    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    public List<FilterColumn> getListFilterColumn() {
        return listFilterColumn;
    }

    public Map<String, String> getRefMap() {
        return refMap;
    }

    public Set<String> getEncryptFieldSet() {
        return encryptFieldSet;
    }
}
