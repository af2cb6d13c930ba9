// Stand-in for the OLAP client's result reader: rows of a select, distinct select or transaction trace, read one at a time.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;
    private boolean closed;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    public boolean next() {
        if (closed || index >= rows.size()) {
            return false;
        }
        return ++index < rows.size();
    }

    /** Copies the current row into values, as far as either reaches. */
    public void getValues(Object[] values) {
        if (closed || index < 0 || index >= rows.size()) {
            throw new OlapServerRuntimeException("The reader has no current row.");
        }
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(values.length, row.length));
    }

    public int getFieldCount() {
        return fieldCount;
    }

    @Override
    public void close() {
        closed = true;
    }
}
