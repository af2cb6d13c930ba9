// Stand-in for the platform's transactions on the embedded store: nested required() calls join the outer one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    static final class State {
        Connection conn;
        int depth;
        boolean rollback;
    }

    public static TXHandle required() {
        State state = CURRENT.get();
        if (state == null) {
            state = new State();
            try {
                state.conn = DB.newConnection();
                state.conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            CURRENT.set(state);
        }
        state.depth++;
        return new TXHandle(state);
    }

    public static Connection currentConnection() {
        State state = CURRENT.get();
        return state == null ? null : state.conn;
    }

    static void leave(State state) {
        if (--state.depth > 0) {
            return;
        }
        CURRENT.remove();
        try (Connection conn = state.conn) {
            if (state.rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
