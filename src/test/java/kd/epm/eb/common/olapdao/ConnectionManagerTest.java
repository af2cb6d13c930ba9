/*
 * Starts a local OLAP server on a port it picks itself, builds a standard model fixture whose data
 * source and cube point at that server, and then exercises ConnectionManager against it. The data
 * source is resolved from the model object and from the model number, connections are opened by
 * cube number and by dataset, and reachability is probed by host and port and by URL. Switching
 * the request's account id and clearing the thread-local memos makes the data-source lookup throw.
 * The server is stopped in a finally block, and after that the same probe has to fail.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.server.OlapServer;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

class ConnectionManagerTest {

    @Test
    void connectionsByModelAndDataSourceReadinessAndCubeCount() {
        ConnectionManager manager = ConnectionManager.getInstance();
        // Port 0 lets the server choose a free port; every address below is built from getPort so
        // that it matches.
        OlapServer server = OlapServer.start(0);
        String port = String.valueOf(server.getPort());
        ShrekDataSource ds;
        try {
            ModelFixture f = ModelFixture.standard();
            // The data source has to be registered before the model cache is read, so that
            // getDataSource below resolves to this server.
            f.dataSource(server.getPort());
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
            Model model = cache.getModelobj();
            f.cube(server.getPort(), model.getCubeNumber(), "Account");

            ds = manager.getDataSource(model);
            assertEquals("127.0.0.1", ds.getIp());
            assertEquals(port, ds.getPort());
            assertNotEquals("olap", ds.getUsername());
            assertEquals(ds.getPassword(), manager.getDataSource(f.modelNumber).getPassword());
            // Try-with-resources closes both connections before the probes below, so only the
            // probes hit the server afterwards.
            try (OlapConnection byModel = manager.openConnection(ds, model.getCubeNumber());
                 OlapConnection byDataset = manager.getConnection(model, cache.getDataSet(f.ids.get("DS")))) {
                assertEquals(1, FunctionCommandInfo.getCubeCount(byModel));
                assertEquals(1, FunctionCommandInfo.getCubeCount(byDataset));
            }

            String url = "http://127.0.0.1:" + port + "/bos-olap-webserver/services/httpolap";
            assertTrue(manager.tryOlapConnect("127.0.0.1", port, ds.getUsername(), ds.getPassword()));
            assertTrue(manager.tryOlapConnect(url, ds.getUsername(), ds.getPassword()));
            // The expected 2 follows the two successful probes just made against the same server
            // with the same credentials.
            assertEquals(2, manager.getOlapConnectCount(url, ds.getUsername(), ds.getPassword()));

            String account = RequestContext.get().getAccountId();
            // The account id is restored in finally, so later code on this thread keeps the
            // original account even when the assertion fails.
            try {
                RequestContext.get().setAccountId("another-data-center");
                // A new request starts with empty thread-local memos.
                EpmThreadLocalUtils.remove();
                assertThrows(KDBizException.class, () -> manager.getDataSource(model));
            } finally {
                RequestContext.get().setAccountId(account);
            }
        } finally {
            server.stop();
        }
        // ds is assigned inside the outer try, so it is still usable here, after the server has
        // stopped and the probe must return false.
        assertFalse(manager.tryOlapConnect("127.0.0.1", port, ds.getUsername(), ds.getPassword()));
    }
}
