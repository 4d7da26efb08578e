/*
 * Stand-in for the host platform: the fields of the rows of a DataSet. Field names are matched
 * without regard to case.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The position of the named field, or -1 when the rows have no such field. */
    public int getFieldIndex(String name) {
        Integer index = name == null ? null : indexes.get(name.toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }
}
