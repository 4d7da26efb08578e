/*
 * Stand-in for the host platform: a DataSet over rows held in memory, each row an Object[] in the
 * order of the RowMeta's fields. The stand-in's SQL and ORM queries return their results this way.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RowsDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    public RowsDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No row left in the data set");
        }
        return new ArrayRow(rowMeta, rows.get(position++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new RowsDataSet(rowMeta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<Object[]> rest = new ArrayList<>(rows.subList(position, rows.size()));
        position = rows.size();
        return new GroupbyDataSet(rowMeta, rest, fields);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return RowsDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return RowsDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }

    private static final class ArrayRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int index = meta.getFieldIndex(field);
            if (index < 0) {
                throw new IllegalArgumentException("The row has no field " + field);
            }
            return values[index];
        }

        @Override
        public String toString() {
            return java.util.Arrays.toString(values);
        }
    }
}
