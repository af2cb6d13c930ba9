// Stand-in for the OLAP client's connection: reaches the in-memory server named by the data source URL and the cube named by the catalog.
package kd.bos.olap.dataSources;

import java.io.Closeable;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.olap.server.Cube;
import kd.bos.olap.server.OlapServer;

/**
 * Commands need an open connection. createSandbox gives the connection a private copy of its cube
 * until the returned Closeable is closed; a connection string naming a persistent sandbox works
 * inside that sandbox.
 */
public class OlapConnection implements AutoCloseable {

    private final String dataSource;
    final String catalog;
    private final String persistentSandbox;
    private String userName;
    private String password;
    private boolean open;
    private Cube sandbox;

    public OlapConnection(String connectionString) {
        Map<String, String> values = new HashMap<>();
        for (String pair : connectionString.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).replace(" ", "").toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim());
            }
        }
        this.dataSource = values.get("datasource");
        this.catalog = blankToNull(values.get("initialcatalog"));
        this.persistentSandbox = blankToNull(values.get("persistentsandboxname"));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void Open() {
        open = true;
        try {
            server();
        } catch (RuntimeException e) {
            open = false;
            throw e;
        }
    }

    public void Close() {
        open = false;
        sandbox = null;
    }

    @Override
    public void close() {
        Close();
    }

    public boolean isSandboxEnv() {
        return sandbox != null;
    }

    public Closeable createSandbox() {
        OlapServer server = server();
        Cube copy;
        synchronized (server) {
            copy = space().copy();
        }
        sandbox = copy;
        return () -> {
            if (sandbox == copy) {
                sandbox = null;
            }
        };
    }

    /** The running server of this connection's address. */
    OlapServer server() {
        if (!open) {
            throw new OlapServerRuntimeException("The connection is not open.");
        }
        OlapServer server = null;
        try {
            URI uri = URI.create(dataSource);
            server = OlapServer.find(uri.getHost(), uri.getPort());
        } catch (RuntimeException e) {
            // a data source that is not a URL names no server
        }
        if (server == null) {
            throw new OlapServerRuntimeException("No OLAP server answers at " + dataSource + ".");
        }
        return server;
    }

    /** The cube this connection works on: its open sandbox, its persistent sandbox, or the catalog. */
    Cube space() {
        if (sandbox != null) {
            return sandbox;
        }
        Cube cube = baseCube();
        if (persistentSandbox == null) {
            return cube;
        }
        Cube named = cube.sandbox(persistentSandbox);
        if (named == null) {
            throw new OlapServerRuntimeException("Sandbox \"" + persistentSandbox + "\" does not exist in cube \"" + catalog + "\".");
        }
        return named;
    }

    /** The catalog's own cube. */
    Cube baseCube() {
        Cube cube = server().cube(catalog);
        if (cube == null) {
            throw new OlapServerRuntimeException("Cube \"" + catalog + "\" does not exist.");
        }
        return cube;
    }

    /** The cube a metadata command names: this connection's space when it is the catalog, else that cube. */
    Cube space(String cubeName) {
        if (catalog != null && catalog.equalsIgnoreCase(cubeName.trim())) {
            return space();
        }
        Cube cube = server().cube(cubeName);
        if (cube == null) {
            throw new OlapServerRuntimeException("Cube \"" + cubeName + "\" does not exist.");
        }
        return cube;
    }
}
