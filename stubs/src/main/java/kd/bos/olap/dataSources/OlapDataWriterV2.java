// Stand-in for the OLAP client's data writer that reports its transaction: save commits like flush and returns the transaction bag.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class OlapDataWriterV2 extends OlapDataWriter {

    OlapDataWriterV2(OlapConnection conn, SaveCommandInfo command) {
        super(conn, command);
    }

    /** Commits the rows; the bag holds "transactionId" and "validWriteCount" (the cells it changed). */
    public PropertyBag save() {
        flush();
        return transaction;
    }
}
