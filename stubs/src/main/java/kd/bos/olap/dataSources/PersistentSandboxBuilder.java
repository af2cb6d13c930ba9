// Stand-in for the OLAP client's persistent sandbox builder: creates and drops a named copy of the connection's cube.
package kd.bos.olap.dataSources;

import kd.bos.olap.server.OlapServer;

public class PersistentSandboxBuilder {

    private final String name;
    private final OlapConnection conn;

    public PersistentSandboxBuilder(String name, OlapConnection conn) {
        this.name = name;
        this.conn = conn;
    }

    public void createSandbox(String[] measures) {
        OlapServer server = conn.server();
        synchronized (server) {
            conn.baseCube().createSandbox(name, measures);
        }
    }

    public void dropSandbox() {
        OlapServer server = conn.server();
        synchronized (server) {
            conn.baseCube().dropSandbox(name);
        }
    }
}
