/*
 * Wraps an OLAP data reader as an iterator that looks one row ahead. hasNext fetches and caches
 * the next row, next hands it out and clears the cache, and fetch applies the row limit and column
 * exclusion from OlapReadOption before returning a row. Once the source is exhausted or the limit
 * is hit, the ended flag makes every later call return no rows. close releases both the reader and
 * the connection, so this object owns the connection it is given.
 */
package kd.epm.eb.common.olapdao;

import java.util.NoSuchElementException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 多维数据读取器：逐行读出查询结果，关闭时一并关闭读取器和交给它的连接。
 * 读取参数在这里生效：取数上限（超出时报错或停止读取）、剔除的维度列。
 */
public class BgmdOlapReader implements AutoCloseable {

    private final OlapConnection conn;
    private final OlapDataReader reader;
    private final OlapReadOption readOption;

    private Object[] current;
    private boolean fetched;
    private boolean ended;
    private long count;

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader) {
        this(conn, reader, new OlapReadOption());
    }

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader, OlapReadOption readOption) {
        this.conn = conn;
        this.reader = reader;
        // A null option falls back to a fresh default OlapReadOption, so later code never checks
        // for null.
        this.readOption = readOption == null ? new OlapReadOption() : readOption;
    }

    public boolean hasNext() {
        // Repeated hasNext calls read at most one row; the cached row stays until next consumes
        // it.
        if (!fetched) {
            current = fetch();
            fetched = true;
        }
        return current != null;
    }

    /**
     * 一行：查询为 [值, 查询维度成员...]，去重查询只有成员
     */
    public Object[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        fetched = false;
        return current;
    }

    private Object[] fetch() {
        if (ended || !reader.next()) {
            ended = true;
            return null;
        }
        // The count rises before the comparison. With a limit of 3, rows 1 to 3 come back, and
        // reading a fourth row ends the stream, either silently or with the over-limit error. That
        // fourth row has been read from the source but is never returned.
        if (++count > readOption.getFetchOlapDataLimit()) {
            ended = true;
            if (readOption.isDataOverLimitThrowErr()) {
                throw new KDBizException(ResManager.loadResFormat("查询多维数据超过%1行的上限，请缩小查询范围。", "BgmdOlapReader_0",
                        "epm-eb-common", readOption.getFetchOlapDataLimit()));
            }
            return null;
        }
        Object[] row = new Object[reader.getFieldCount()];
        reader.getValues(row);
        return exclude(row);
    }

    /**
     * 去掉 excludes 指定位置（按查询维度顺序，从0起）的维度列；行首为值列时（非 hasDimHead）维度列从下标1开始
     */
    private Object[] exclude(Object[] row) {
        int[] excludes = readOption.getExcludes();
        if (excludes == null || excludes.length == 0) {
            return row;
        }
        // Example: excludes {0, 2} on a value-first row [v, a, b, c] gives offset 1, drops columns
        // 1 and 3, and returns [v, b].
        int offset = readOption.isHasDimHead() ? 0 : 1;
        boolean[] drop = new boolean[row.length];
        int dropped = 0;
        for (int index : excludes) {
            int col = index + offset;
            // Negative or too-large indexes are skipped and duplicates count once, so dropped
            // always equals the number of marked columns and kept is sized exactly.
            if (col >= offset && col < row.length && !drop[col]) {
                drop[col] = true;
                dropped++;
            }
        }
        Object[] kept = new Object[row.length - dropped];
        for (int i = 0, k = 0; i < row.length; i++) {
            if (!drop[i]) {
                kept[k++] = row[i];
            }
        }
        return kept;
    }

    @Override
    public void close() {
        ShrekOlapUtils.close(reader, conn);
    }
}
