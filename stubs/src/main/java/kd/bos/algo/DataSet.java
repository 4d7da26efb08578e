/*
 * Stand-in for the host platform: a forward-only set of rows. Reading a row (next, or iterating)
 * consumes it; copy() gives an independent set of the rows not read yet.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** True when no row is left to read. */
    boolean isEmpty();

    DataSet copy();

    /** Groups the rows left to read by the given fields. */
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
