/*
 * Writes rows through ShrekOlapSave to a cube on an in-process OLAP server, then reads them back
 * through BgmdShrekDao. open builds the writer on a connection to the dataset's cube, using the
 * four dimensions and the FMONEY measure. Each try-with-resources block is one transaction, and
 * its ShrekTransactionInfo counts the valid writes. read gathers the FY2024.Q1 cells keyed as
 * account!entity!metric.
 */
package kd.epm.eb.common.shrek.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.server.OlapServer;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

class ShrekOlapSaveTest {

    /**
     * This sets the member order of every row. add takes members in this order; addValues takes
     * the value first, then members in this order.
     */
    private static final String[] DIMS = {"Account", "Entity", "BudgetPeriod", "Metric"};

    /** The row writer on a connection to the dataset's cube, as its callers open it. */
    private static ShrekOlapSave open(IModelCacheHelper cache, Dataset dataset, ShrekTransactionInfo transaction) {
        OlapConnection conn = ShrekOlapServiceHelper.getConnection(cache.getModelobj(), dataset);
        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(DIMS);
        command.setMeasures(new String[]{"FMONEY"});
        // The same DIMS array goes to the command and to the writer, so member positions in each
        // row line up with the command's dimensions.
        return new ShrekOlapSave(DIMS, conn, new OlapCommand(conn, command).createWriterV2(), cache, transaction);
    }

    @Test
    void rowsAreRoundedClampedKeptAsTextOrDeletedInOneTransaction() {
        // Port 0 lets the server choose a free port, and the fixture's data source and cube are
        // then pointed at server.getPort().
        OlapServer server = OlapServer.start(0);
        try {
            ModelFixture f = ModelFixture.standard();
            f.metric();
            f.param("BG094", "true");
            long datasetId = f.dataset("DSM", f.ids.get("BM"), DIMS);
            f.dataSource(server.getPort());
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
            Dataset dataset = cache.getDataSet(datasetId);
            String cube = ShrekOlapUtils.getCubeNumber(dataset);
            f.cube(server.getPort(), cube, DIMS);

            ShrekTransactionInfo first = new ShrekTransactionInfo();
            try (ShrekOlapSave save = open(cache, dataset, first)) {
                // The expected reads show the rules: 1.236 comes back as 1.24 (two decimals), 5E18
                // as BgConstant.MAX_VALUE, -5E18 as BgConstant.MIN_VALUE, and "note" stays text.
                save.add(new String[]{"A1", "E11", "FY2024.Q1", "M1"}, new BigDecimal("1.236"));
                save.add(new String[]{"A1", "E12", "FY2024.Q1", "M1"}, new BigDecimal("5E18"));
                save.addValues(new Object[]{new BigDecimal("-5E18"), "A2", "E11", "FY2024.Q1", "M1"});
                save.add(new String[]{"A2", "E12", "FY2024.Q1", "M2"}, "note");
            }
            // All four rows count as valid writes, the text row included. The reads come after the
            // block closes the writer.
            assertEquals(4, first.getValidWriteCount());
            Map<String, Object> cells = read(cube, cache);
            assertEquals(0, new BigDecimal("1.24").compareTo((BigDecimal) cells.get("A1!E11!M1")));
            assertEquals(0, BgConstant.MAX_VALUE.compareTo((BigDecimal) cells.get("A1!E12!M1")));
            assertEquals(0, BgConstant.MIN_VALUE.compareTo((BigDecimal) cells.get("A2!E11!M1")));
            assertEquals("note", cells.get("A2!E12!M2"));

            ShrekTransactionInfo second = new ShrekTransactionInfo();
            try (ShrekOlapSave save = open(cache, dataset, second)) {
                // A null value deletes the cell. The second transaction counts it as one valid
                // write, and the next read no longer has the key.
                save.addValues(new Object[]{null, "A1", "E11", "FY2024.Q1", "M1"});
            }
            assertEquals(1, second.getValidWriteCount());
            assertNull(read(cube, cache).get("A1!E11!M1"));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }

    private static Map<String, Object> read(String cube, IModelCacheHelper cache) {
        Map<String, Set<String>> range = new HashMap<>();
        range.put("BudgetPeriod", Collections.singleton("FY2024.Q1"));
        Map<String, Object> cells = new HashMap<>();
        // Each row read back holds the value at index 0 and then the three listed dimensions in
        // order, so the key is built from row[1] to row[3].
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(cache.getModelobj(), cube, range, Arrays.asList("Account", "Entity", "Metric"), null)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                cells.put(row[1] + "!" + row[2] + "!" + row[3], row[0]);
            }
        }
        return cells;
    }
}
