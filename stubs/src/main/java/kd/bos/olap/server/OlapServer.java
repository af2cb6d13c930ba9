// Stand-in for the OLAP server process (stand-in only, no real counterpart in the client): an in-memory store of cubes on a loopback port.
package kd.bos.olap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One store per address: {@code start(port)} binds 127.0.0.1 and answers the readiness POST;
 * connections whose data source URL names that host and port reach its cubes until {@code stop()},
 * which drops the store. Client classes lock the server while they run a command.
 */
public final class OlapServer {

    private static final String LOOPBACK = "127.0.0.1";
    private static final Map<String, OlapServer> RUNNING = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Map<String, Cube> cubes = new LinkedHashMap<>();
    private long lastTransactionId;

    private OlapServer(HttpServer http) {
        this.http = http;
    }

    public static OlapServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), port), 0);
            http.createContext("/bos-olap-webserver/services/dbmanage/isReady", OlapServer::ready);
            OlapServer server = new OlapServer(http);
            http.start();
            RUNNING.put(LOOPBACK + ":" + server.getPort(), server);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        RUNNING.remove(LOOPBACK + ":" + getPort(), this);
        http.stop(0);
        synchronized (this) {
            cubes.clear();
        }
    }

    /** The running server at "host:port", or null. */
    public static OlapServer find(String host, int port) {
        String h = "localhost".equalsIgnoreCase(host) ? LOOPBACK : host;
        return RUNNING.get(h + ":" + port);
    }

    private static void ready(HttpExchange exchange) throws IOException {
        byte[] body = "true".getBytes(StandardCharsets.UTF_8);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    // ---- the store (callers hold this server's lock)

    public Cube cube(String name) {
        return name == null ? null : cubes.get(Cube.key(name));
    }

    /** Creates the cube; an existing cube of that name is left as it is. */
    public Cube createCube(String name) {
        return cubes.computeIfAbsent(Cube.key(name), k -> new Cube(name.trim()));
    }

    public void renameCube(String name, String newName) {
        Cube other = cube(newName);
        if (other != null && other != cube(name)) {
            throw new kd.bos.olap.dataSources.OlapServerRuntimeException("Cube \"" + newName + "\" already exists.");
        }
        Cube cube = cubes.remove(Cube.key(name));
        if (cube != null) {
            cube.setName(newName.trim());
            cubes.put(Cube.key(newName), cube);
        }
    }

    public void dropCube(String name) {
        cubes.remove(Cube.key(name));
    }

    public int cubeCount() {
        return cubes.size();
    }

    public long nextTransactionId() {
        return ++lastTransactionId;
    }
}
