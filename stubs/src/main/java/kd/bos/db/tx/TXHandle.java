// Stand-in for the platform's transaction handle: closing the outermost handle commits or rolls back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.State state;
    private boolean closed;

    TXHandle(TX.State state) {
        this.state = state;
    }

    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.leave(state);
        }
    }
}
