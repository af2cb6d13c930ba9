// Stand-in for the platform's row metadata: the names of a data set's columns.
package kd.bos.algo;

public interface RowMeta {

    String[] getFieldNames();
}
