/*
 * Stand-in for the host platform: the rows of a DataSet grouped by some fields; finish() gives
 * the result set: one row per group, of the group fields, in the order the groups first appear.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupbyDataSet {

    private final RowMeta sourceMeta;
    private final List<Object[]> sourceRows;
    private final String[] groupFields;

    GroupbyDataSet(RowMeta sourceMeta, List<Object[]> sourceRows, String[] groupFields) {
        this.sourceMeta = sourceMeta;
        this.sourceRows = sourceRows;
        this.groupFields = groupFields.clone();
    }

    public DataSet finish() {
        int[] keyIndexes = new int[groupFields.length];
        Field[] fields = new Field[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            keyIndexes[i] = sourceMeta.getFieldIndex(groupFields[i]);
            if (keyIndexes[i] < 0) {
                throw new IllegalArgumentException("The data set has no field " + groupFields[i]);
            }
            fields[i] = sourceMeta.getField(keyIndexes[i]);
        }
        Set<List<Object>> groups = new LinkedHashSet<>();
        for (Object[] row : sourceRows) {
            Object[] key = new Object[keyIndexes.length];
            for (int i = 0; i < keyIndexes.length; i++) {
                key[i] = row[keyIndexes[i]];
            }
            groups.add(Arrays.asList(key));
        }
        List<Object[]> rows = new ArrayList<>(groups.size());
        for (List<Object> key : groups) {
            rows.add(key.toArray());
        }
        return new RowsDataSet(new RowMeta(fields), rows);
    }
}
