// Stand-in for the OLAP client's data writer: rows of [value, members] are kept as given and committed as one transaction by flush.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.server.Cube;
import kd.bos.olap.server.OlapServer;

/**
 * A row is [value, one member per dimension of the command]; the fixed dimensions fill the rest,
 * and every dimension of the cube needs a member. Slot 0 may be a ValuePair (its current value is
 * written). Null deletes the cell, increment adds to it, and with ignoreZeroValue a zero leaves
 * the cell empty.
 */
public class OlapDataWriter implements AutoCloseable {

    private final OlapConnection conn;
    private final SaveCommandInfo command;
    private final List<Object[]> rows = new ArrayList<>();
    PropertyBag transaction;

    OlapDataWriter(OlapConnection conn, SaveCommandInfo command) {
        this.conn = conn;
        this.command = command;
    }

    public void setValues(Object[] values) {
        Object[] row = values.clone();
        if (row.length > 0 && row[0] instanceof ValuePair) {
            row[0] = ((ValuePair) row[0]).currentValue;
        }
        rows.add(row);
    }

    public void flush() {
        if (rows.isEmpty()) {
            transaction = OlapCommand.bag(null);
            return;
        }
        OlapServer server = conn.server();
        synchronized (server) {
            Cube cube = conn.space();
            List<Cube.Dim> dims = cube.dims();
            Cube.Member[] fixed = new Cube.Member[dims.size()];
            for (FixedDimension f : command.fixedDimensions) {
                Cube.Dim dim = cube.findDim(f.dimension);
                fixed[dim.index] = cube.findMember(dim, f.member);
            }
            Cube.Dim[] rowDims = new Cube.Dim[command.dimensions.size()];
            for (int i = 0; i < rowDims.length; i++) {
                rowDims[i] = cube.findDim(command.dimensions.get(i));
            }
            List<Cube.Member[]> keys = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                if (row.length != rowDims.length + 1) {
                    throw new OlapServerRuntimeException("A row holds " + row.length + " values, the command expects " + (rowDims.length + 1) + ".");
                }
                Cube.Member[] key = fixed.clone();
                for (int i = 0; i < rowDims.length; i++) {
                    key[rowDims[i].index] = cube.findMember(rowDims[i], row[i + 1] == null ? null : row[i + 1].toString());
                }
                for (Cube.Dim dim : dims) {
                    if (key[dim.index] == null) {
                        throw new OlapServerRuntimeException("A row names no member of dimension \"" + dim.name + "\" in " + Arrays.toString(row) + ".");
                    }
                }
                keys.add(key);
            }
            Cube.Transaction tx = cube.begin(server.nextTransactionId(), OlapCommand.traceId(command), command.toString());
            for (int r = 0; r < rows.size(); r++) {
                List<Cube.Member> key = Arrays.asList(keys.get(r));
                Object value = OlapCommand.value(rows.get(r)[0]);
                Object old = cube.stored(key);
                if (command.increment && value instanceof BigDecimal && old instanceof BigDecimal) {
                    value = ((BigDecimal) old).add((BigDecimal) value);
                }
                if (command.ignoreZeroValue && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
                    value = null;
                }
                cube.write(tx, key, value);
            }
            transaction = OlapCommand.bag(tx);
        }
        rows.clear();
    }

    /** Drops the rows not flushed. */
    @Override
    public void close() {
        rows.clear();
    }
}
