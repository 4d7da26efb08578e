/*
 * Stand-in for the host platform: the rows of a DataSet grouped by some fields; finish() gives
 * the result set: one row per group, of the group fields (then the count, when asked for), in the
 * order the groups first appear.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta sourceMeta;
    private final List<Object[]> sourceRows;
    private final String[] groupFields;
    private String countAlias;

    GroupbyDataSet(RowMeta sourceMeta, List<Object[]> sourceRows, String[] groupFields) {
        this.sourceMeta = sourceMeta;
        this.sourceRows = sourceRows;
        this.groupFields = groupFields.clone();
    }

    /** Adds the number of rows of each group, as an Integer field of that name. */
    public GroupbyDataSet count(String alias) {
        this.countAlias = alias;
        return this;
    }

    public DataSet finish() {
        int[] keyIndexes = new int[groupFields.length];
        Field[] fields = new Field[groupFields.length + (countAlias == null ? 0 : 1)];
        for (int i = 0; i < groupFields.length; i++) {
            keyIndexes[i] = sourceMeta.getFieldIndex(groupFields[i]);
            if (keyIndexes[i] < 0) {
                throw new IllegalArgumentException("The data set has no field " + groupFields[i]);
            }
            fields[i] = sourceMeta.getField(keyIndexes[i]);
        }
        if (countAlias != null) {
            fields[groupFields.length] = new Field(countAlias, DataType.IntegerType);
        }
        Map<List<Object>, Integer> groups = new LinkedHashMap<>();
        for (Object[] row : sourceRows) {
            Object[] key = new Object[keyIndexes.length];
            for (int i = 0; i < keyIndexes.length; i++) {
                key[i] = row[keyIndexes[i]];
            }
            groups.merge(Arrays.asList(key), 1, Integer::sum);
        }
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (Map.Entry<List<Object>, Integer> group : groups.entrySet()) {
            Object[] row = Arrays.copyOf(group.getKey().toArray(), fields.length);
            if (countAlias != null) {
                row[groupFields.length] = group.getValue();
            }
            rows.add(row);
        }
        return new RowsDataSet(new RowMeta(fields), rows);
    }
}
