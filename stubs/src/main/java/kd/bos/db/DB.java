// Stand-in for the platform's database access: one embedded H2 store shared by the SQL and ORM stand-ins.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TX;

public final class DB {

    private static final String URL = "jdbc:h2:mem:epm_eb;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    /** The module's own tables, shipped with its main code. */
    private static final String MODULE_SCHEMA = "classpath:/schema.sql";
    /** Platform tables that only the platform knows. */
    private static final String PLATFORM_SCHEMA =
            "CREATE TABLE IF NOT EXISTS t_bos_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),"
                    + " fusername VARCHAR(100), fenable CHAR(1) DEFAULT '1');"
                    + "CREATE TABLE IF NOT EXISTS t_bos_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),"
                    + " fparentid BIGINT REFERENCES t_bos_usergroup(fid));"
                    + "CREATE TABLE IF NOT EXISTS t_bos_usergroupstaff (fid BIGINT PRIMARY KEY, fgroupid BIGINT REFERENCES t_bos_usergroup(fid),"
                    + " fuserid BIGINT REFERENCES t_bos_user(fid));"
                    + "CREATE TABLE IF NOT EXISTS t_bos_app (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));"
                    // Function permission grants: a user or a user group (fuserid) may use an item of an entity in an
                    // app, within one model (fdimobjid).
                    + "CREATE TABLE IF NOT EXISTS t_perm_funcgrant (fid BIGINT PRIMARY KEY, fuserid BIGINT, fdimobjid BIGINT,"
                    + " fappid VARCHAR(36), fentity VARCHAR(100), fpermitemid VARCHAR(36));";

    private static final AtomicLong ID = new AtomicLong(1_000_000_000_000_000L);
    private static final ThreadLocal<Connection> PLAIN = new ThreadLocal<>();
    private static volatile boolean initialized;

    private DB() {
    }

    /** A connection for this thread: the open transaction's, or an auto-commit one. */
    public static Connection getConnection() {
        Connection tx = TX.currentConnection();
        if (tx != null) {
            return tx;
        }
        try {
            Connection conn = PLAIN.get();
            if (conn == null || conn.isClosed()) {
                conn = newConnection();
                PLAIN.set(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection newConnection() throws SQLException {
        init();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static void init() throws SQLException {
        if (initialized) {
            return;
        }
        synchronized (DB.class) {
            if (initialized) {
                return;
            }
            try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
                st.execute(PLATFORM_SCHEMA);
                if (DB.class.getResource("/schema.sql") != null) {
                    st.execute("RUNSCRIPT FROM '" + MODULE_SCHEMA + "' CHARSET 'UTF-8'");
                }
                // References are declared as foreign keys so that the ORM knows their targets; they are not enforced.
                st.execute("SET REFERENTIAL_INTEGRITY FALSE");
            }
            initialized = true;
        }
    }

    /**
     * Counts up in memory from one fixed start, so ids restart with each JVM. The platform hands
     * out ids that are unique across its servers.
     */
    public static long genGlobalLongId() {
        return ID.incrementAndGet();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * Every query runs on this thread's H2 connection, whatever the route or algoKey. The platform
     * sends it to the database that the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return toDataSet(rs, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    /** Runs the statement; true when it ran. */
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        try (PreparedStatement ps = prepare(sql.getSql(), sql.getParams())) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    /** Enums go in by name, flags as '1'/'0', dates as timestamps. */
    public static Object toJdbc(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** Reads a JDBC value as the platform hands it out. */
    public static Object fromJdbc(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        return value;
    }

    /** Materializes a result; names, when given, replace the column labels. */
    public static ListDataSet toDataSet(ResultSet rs, String[] names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        if (names == null) {
            names = new String[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
        }
        ListDataSet ds = new ListDataSet(names);
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = fromJdbc(rs.getObject(i + 1));
            }
            ds.addRow(values);
        }
        return ds;
    }
}
