/*
 * Drives BgmdShrekDao against a live OLAP server and a ModelFixture model whose data source points
 * at that server's port. Shared state (server, fixture, model cache and model) is built once in
 * setUp and the server is stopped in tearDown. Most tests create a fresh cube through cube(), so
 * their data never meets that of another test. Data flows through two helpers: write opens a DAO
 * writer with BudgetPeriod fixed to FY2024.Q1 and adds cells four arguments at a time, and read
 * opens a DAO reader over a range with Entity on the rows. Tests that change model parameters or
 * thread-bound OLAP contexts restore them in finally blocks.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.server.OlapServer;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.mq.publisher.AuditPublisher;
import kd.epm.eb.common.olapdao.BgmdShrekDao.TransactionTraceInfo;
import kd.epm.eb.common.shrek.controller.ShrekTransactionInfo;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;

/**
 * Cube data through BgmdShrekDao on a model of the platform's data and a cube of the OLAP server on a loopback port.
 */
class BgmdShrekDaoTest {

    private static final BgmdShrekDao DAO = BgmdShrekDao.getInstance();
    /**
     * Column order of the cells passed to write: index 0 is the account, 1 the entity and 2 the
     * metric. BudgetPeriod is missing because the writer fixes it.
     */
    private static final List<String> DIMS = Arrays.asList("Account", "Entity", "Metric");

    private static OlapServer server;
    private static ModelFixture f;
    private static IModelCacheHelper cache;
    private static Model model;
    /**
     * Counter behind cube names, so each call yields a new name.
     */
    private static int cubes;

    @BeforeAll
    static void setUp() {
        // The real port is read back with getPort for the data source and every cube.
        server = OlapServer.start(0);
        f = ModelFixture.standard();
        f.metric();
        f.param("BG094", "true");
        f.dataSource(server.getPort());
        // The cache is created only after the fixture is complete (metric dimension, parameter and
        // data source), and its model object is shared by all reads.
        cache = ModelCacheContext.getOrCreate(f.modelId);
        model = cache.getModelobj();
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    private static String cube() {
        // Pre-increment makes the first name CUBE_T1. Each cube gets the four dimensions the
        // helpers use.
        String cube = "CUBE_T" + (++cubes);
        f.cube(server.getPort(), cube, "Account", "Entity", "BudgetPeriod", "Metric");
        return cube;
    }

    private static void write(String cube, Object... cells) {
        write(cache, cube, null, cells);
    }

    /** Writes (account, entity, metric, value) cells of FY2024.Q1, in one transaction when one is given. */
    private static void write(IModelCacheHelper cache, String cube, ShrekTransactionInfo tx, Object... cells) {
        // The writer is closed by try-with-resources before any read in a test runs; tx may be
        // null, which writes without a transaction.
        try (BgmdOlapWriter writer = DAO.save(cache, cube, DIMS, Collections.singletonList(new FixMember("BudgetPeriod", "FY2024.Q1")), null, tx)) {
            // Cells come in groups of four, so 12 arguments give three cells; a length that is not
            // a multiple of four overruns the array.
            for (int i = 0; i < cells.length; i += 4) {
                Map<String, String> members = new HashMap<>();
                // The first three values of a group are cast to String and keyed by DIMS.
                for (int d = 0; d < 3; d++) {
                    members.put(DIMS.get(d), (String) cells[i + d]);
                }
                // The value is passed through unchanged, so it may be a BigDecimal, a numeric
                // string, a double, text or null; the save test relies on each of these.
                writer.addValue(new BGCell(members, cells[i + 3]), null);
            }
        }
    }

    private static Map<String, Set<String>> range(String account, String metric, String... entities) {
        // LinkedHashMap and LinkedHashSet keep dimension order and the caller's entity order,
        // which the reads return rows in and the tests assert on.
        Map<String, Set<String>> range = new LinkedHashMap<>();
        range.put("Account", Collections.singleton(account));
        range.put("Entity", new LinkedHashSet<>(Arrays.asList(entities)));
        range.put("BudgetPeriod", Collections.singleton("FY2024.Q1"));
        range.put("Metric", Collections.singleton(metric));
        return range;
    }

    /** Entity to value of the FY2024 cells of one account and metric. */
    private static Map<String, Object> read(String cube, String account, String metric, OlapReadOption option, String... entities) {
        // Each row holds the value at index 0 and the Entity member at index 1. A LinkedHashMap
        // keeps row order, and a repeated entity would overwrite the earlier value.
        Map<String, Object> values = new LinkedHashMap<>();
        try (BgmdOlapReader reader = DAO.read(model, cube, range(account, metric, entities), Collections.singletonList("Entity"), option)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                values.put((String) row[1], row[0]);
            }
        }
        return values;
    }

    private static void assertValue(String expected, Object actual) {
        // compareTo ignores scale, so 7 equals 7.00; actual must be a BigDecimal, and null fails.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " != " + actual);
    }

    /**
     * The parents are summed from the written leaves: Entity is 1 + 2 + 4 = 7 and E1 is 1 + 2 = 3.
     */
    @Test
    void readCellsParentsLimitsExcludesAndUnknownMembers() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"), "A1", "E12", "M1", new BigDecimal("2"), "A1", "E2", "M1", new BigDecimal("4"));

        Map<String, Object> values = read(cube, "A1", "M1", null, "Entity", "E1", "E11", "E12", "E2");
        assertEquals(Arrays.asList("Entity", "E1", "E11", "E12", "E2"), new ArrayList<>(values.keySet()));
        assertValue("7", values.get("Entity"));
        assertValue("3", values.get("E1"));

        OlapReadOption limited = new OlapReadOption();
        limited.setFetchOlapDataLimit(2);
        // Three cells exceed a limit of 2, which throws by default; with throwing turned off the
        // result is cut to the first two in range order.
        assertThrows(KDBizException.class, () -> read(cube, "A1", "M1", limited, "E11", "E12", "E2"));
        limited.setDataOverLimitThrowErr(false);
        assertEquals(Arrays.asList("E11", "E12"), new ArrayList<>(read(cube, "A1", "M1", limited, "E11", "E12", "E2").keySet()));

        OlapReadOption exclude = new OlapReadOption();
        // With Account and Entity on the rows, excluding index 0 turns three columns into two
        // while E2 stays at index 1.
        exclude.setExcludes(new int[]{0});
        try (BgmdOlapReader reader = DAO.read(model, cube, range("A1", "M1", "E2"), Arrays.asList("Account", "Entity"), exclude)) {
            Object[] row = reader.next();
            assertEquals(2, row.length);
            assertEquals("E2", row[1]);
        }

        // An entity number not in the model fails the read with a message naming the dimension and
        // the member.
        KDBizException unknown = assertThrows(KDBizException.class, () -> read(cube, "A1", "M1", null, "E9"));
        assertTrue(unknown.getMessage().contains("“Entity name”维度“E9”成员"), unknown.getMessage());
    }

    /**
     * Float mode with Metric removed from the range returns the metric as the first column. The OR
     * rows keep only the Account/Entity pairs A1/E11 and A2/E12, so A2/E11/M3 is left out. The
     * unmodifiable map and list make any change to the caller's collections throw.
     */
    @Test
    void floatReadTakesOrRowsAndLeavesTheCallersCollections() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"), "A2", "E12", "M2", "t", "A2", "E11", "M3", new BigDecimal("3"));
        OlapReadOption option = new OlapReadOption();
        option.setFloatMember(true);
        Map<String, Set<String>> range = range("A1", "M1", "E11");
        range.remove("Metric");
        List<String[]> orRows = Arrays.asList(new String[]{"A1", "E11"}, new String[]{"A2", "E12"});

        List<String> metrics = new ArrayList<>();
        try (BgmdOlapReader reader = DAO.read(model, cube, Collections.unmodifiableMap(range), Collections.unmodifiableList(Arrays.asList("Account", "Entity", "Metric")),
                Arrays.asList("Account", "Entity"), orRows, option)) {
            while (reader.hasNext()) {
                metrics.add((String) reader.next()[0]);
            }
        }
        assertEquals(Arrays.asList("M1", "M2"), metrics);
    }

    @Test
    void functionMembersLiveInASandboxWhereTheHookRunsBeforeTheQuery() throws IOException {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"));
        // The hook gets the query's connection and writes 5 to the function member VE1. Values are
        // ordered as the measure followed by the dimensions in addDimensions order.
        ICalcRuleInvoke hook = conn -> {
            SaveCommandInfo save = new SaveCommandInfo();
            save.addDimensions("Account", "Entity", "BudgetPeriod", "Metric");
            save.setMeasures(new String[]{"FMONEY"});
            OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter();
            writer.setValues(new Object[]{new BigDecimal("5"), "A1", "VE1", "FY2024.Q1", "M1"});
            writer.flush();
        };
        List<Closeable> closeables = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        // VE1 is declared as a function member of Entity through the fn map; the DAO adds
        // resources it opens into closeables for the caller to close.
        try (BgmdOlapReader reader = DAO.read(model, cube, range("A1", "M1", "E11", "VE1"), Collections.singletonList("Entity"), null,
                cache.getDataSet(f.ids.get("DS")), Collections.singletonMap("Entity", Collections.singletonMap("fn", "VE1")), closeables, null, hook)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                values.put((String) row[1], row[0]);
            }
        }
        // The caller owns whatever the DAO put into the list and closes it after reading.
        for (Closeable closeable : closeables) {
            closeable.close();
        }
        assertValue("5", values.get("VE1"));
        // A plain read of VE1 fails as an unknown member, so neither the function member nor the
        // hook's 5 ever reached the cube.
        assertThrows(KDBizException.class, () -> read(cube, "A1", "M1", null, "VE1"));
    }

    @Test
    void saveRoundsAndClampsConvertedNumbersKeepsTextAndDeletesOnNull() {
        String cube = cube();
        // The string 1.236 is stored rounded to 1.24, so E1 sums to 1.24 + 2.5 = 3.74. 2E18 and
        // -5e18 clamp to BgConstant's maximum and minimum, and the text note on M2 is kept as
        // text.
        write(cube, "A1", "E11", "M1", "1.236", "A1", "E12", "M1", new BigDecimal("2.5"),
                "A2", "E11", "M1", "2E18", "A2", "E12", "M1", -5e18, "A1", "E11", "M2", "note");

        Map<String, Object> a1 = read(cube, "A1", "M1", null, "E1", "E11", "E12");
        assertValue("1.24", a1.get("E11"));
        assertValue("3.74", a1.get("E1"));
        Map<String, Object> a2 = read(cube, "A2", "M1", null, "E11", "E12");
        assertValue(BgConstant.MAX_VALUE.toPlainString(), a2.get("E11"));
        assertValue(BgConstant.MIN_VALUE.toPlainString(), a2.get("E12"));
        assertEquals("note", read(cube, "A1", "M2", null, "E11").get("E11"));

        // A null value deletes the cell: E11 disappears from the rows and E1 falls to 2.5.
        write(cube, "A1", "E11", "M1", null);
        a1 = read(cube, "A1", "M1", null, "E1", "E11", "E12");
        assertEquals(Arrays.asList("E1", "E12"), new ArrayList<>(a1.keySet()));
        assertValue("2.5", a1.get("E1"));
    }

    @Test
    void deleteClearsTheRangeOnly() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"), "A1", "E12", "M1", new BigDecimal("2"), "A2", "E11", "M1", new BigDecimal("3"));
        // Only A1 is deleted for E11 and E12; the A2 cell outside the range keeps its 3.
        DAO.delete(model, cube, range("A1", "M1", "E11", "E12"));
        assertTrue(read(cube, "A1", "M1", null, "E11", "E12").isEmpty());
        assertValue("3", read(cube, "A2", "M1", null, "E11").get("E11"));
    }

    @Test
    void distinctTuplesCountsAndTheRowLimit() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"), "A1", "E12", "M1", new BigDecimal("2"), "A2", "E11", "M1", new BigDecimal("3"));
        Map<String, Set<String>> filter = new HashMap<>();
        filter.put("Metric", Collections.singleton("M1"));
        List<String> dims = Arrays.asList("Account", "Entity");

        // Only Metric is filtered, so every stored Account/Entity pair with an M1 value appears
        // once.
        assertEquals(Arrays.asList("A1!E11", "A1!E12", "A2!E11"), keys(DAO.distinct(model, cube, dims, filter)));
        Map<String, Set<String>> withParent = new HashMap<>(filter);
        withParent.put("Entity", new LinkedHashSet<>(Arrays.asList("E1", "E11")));
        // With the parent E1 in the filter, dynamic tuples add A1!E1 and A2!E1, while E12 is
        // dropped because it is not listed.
        assertEquals(Arrays.asList("A1!E1", "A1!E11", "A2!E1", "A2!E11"), keys(DAO.distinctIncludeDynamic(model, cube, dims, withParent)));
        // Counts of distinct tuples per Account: A1 has E11 and E12, A2 has E11.
        assertEquals(Arrays.asList(Pair.of("A1", 2L), Pair.of("A2", 1L)), DAO.distinctCount(model, cube, "Account", filter));

        // The test treats BG075 as a row cap. At 3, three tuples and two count groups pass; at 2,
        // three tuples throw; at 1, two count groups throw. The finally block restores a large
        // value because the fixture is shared by every test.
        try {
            f.param("BG075", "3");
            assertEquals(3, DAO.distinct(model, cube, dims, filter).size());
            assertEquals(2, DAO.distinctCount(model, cube, "Account", filter).size());
            f.param("BG075", "2");
            assertThrows(KDBizException.class, () -> DAO.distinct(model, cube, dims, filter));
            assertThrows(KDBizException.class, () -> DAO.distinctIncludeDynamic(model, cube, dims, filter));
            f.param("BG075", "1");
            assertThrows(KDBizException.class, () -> DAO.distinctCount(model, cube, "Account", filter));
        } finally {
            f.param("BG075", "100000");
        }
    }

    private static List<String> keys(List<String[]> tuples) {
        // Joins a tuple's members with ! so lists of tuples compare as strings.
        return tuples.stream().map(t -> String.join("!", t)).collect(Collectors.toList());
    }

    @Test
    void queryRowsBecomeCellsThatWriteBack() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1.5"), "A1", "E12", "M3", new BigDecimal("2"));
        Map<String, Set<String>> range = range("A1", "M1", "E11", "E12");
        range.put("Metric", new LinkedHashSet<>(Arrays.asList("M1", "M3")));
        List<BGCell> cells = new ArrayList<>();
        // Reading with all of DIMS on the rows gives rows that BGCells.of turns into cells keyed
        // in DIMS order.
        try (BgmdOlapReader reader = DAO.read(model, cube, range, DIMS, null)) {
            while (reader.hasNext()) {
                cells.add(BGCells.of(reader.next(), DIMS));
            }
        }
        assertEquals(Arrays.asList("A1!E11!M1", "A1!E12!M3"), cells.stream().map(c -> c.getKey(DIMS)).collect(Collectors.toList()));

        // the cells, moved to A2, go back through the writer as simple cells
        String[] dims = DIMS.toArray(new String[0]);
        try (BgmdOlapWriter writer = DAO.save(cache, cube, DIMS, Collections.singletonList(new FixMember("BudgetPeriod", "FY2024.Q1")))) {
            for (BGCell cell : cells) {
                cell.getMemberMap().put("Account", "A2");
                // toSimpleCell orders members by dims, and the toArray/of round trip must give an
                // equal cell.
                SimpleBgCell simple = cell.toSimpleCell(dims);
                assertEquals(simple, BGCells.of(BGCells.toArray(simple, DIMS), DIMS).toSimpleCell(dims));
                writer.addValue(simple, null, 2);
            }
        }
        // The Entity and Metric roots sum both moved cells: 1.5 + 2 = 3.5.
        assertValue("3.5", read(cube, "A2", "Metric", null, "Entity").get("Entity"));
        List<String> accountEntity = Arrays.asList("Account", "Entity");
        List<String[]> tuples = DAO.distinct(model, cube, accountEntity, Collections.singletonMap("Metric", Collections.singleton("M3")));
        assertEquals(Arrays.asList("A1!E12", "A2!E12"), keys(tuples));
        // ofDistinct builds a cell from a distinct tuple whose key matches the tuple joined in the
        // same dimension order.
        assertEquals("A2!E12", BGCells.ofDistinct(tuples.get(1), accountEntity).getKey(accountEntity));
    }

    /** One rule that sets Account A2. */
    private static List<kd.epm.eb.common.Pair<String, String>> rule(String expression) {
        // The expression may refer to other members, as in Account@A1*3.
        return Collections.singletonList(new kd.epm.eb.common.Pair<>("Account@A2", expression));
    }

    private static String key(SimpleBgCell cell) {
        // The members are joined in the cell's own order, which includes BudgetPeriod, for example
        // A2!E11!FY2024.Q1!M1.
        return String.join("!", cell.getMemberNumber());
    }

    @Test
    void calcRuleComputesRangesOrRowsAndFullModeAndItsChangedCellsWriteBack() {
        String cube = cube();
        write(cube, "A1", "E11", "M1", new BigDecimal("1"), "A1", "E12", "M1", new BigDecimal("2"));
        List<kd.epm.eb.common.Pair<String, String>> times3 = rule("Account@A1*3");
        OlapExecuteOption option = new OlapExecuteOption();
        // Without returnChangeData the result is empty, yet the computed values are in the cube:
        // A2 is A1 times 3, which gives 3 and 6.
        assertTrue(DAO.calcRule(model, cube, "Account", range("A2", "M1", "E11", "E12"), times3, true, option).isEmpty());
        Map<String, Object> a2 = read(cube, "A2", "M1", null, "E11", "E12");
        assertValue("3", a2.get("E11"));
        assertValue("6", a2.get("E12"));

        // the changed cells follow the range's order; a writer of another dimension order puts them on their members
        option.setReturnChangeData(true);
        List<SimpleBgCell> changed = DAO.calcRule(model, cube, "Account", range("A2", "M1", "E11", "E12"),
                rule("Account@A1*5"), false, option);
        assertEquals(Arrays.asList("A2!E11!FY2024.Q1!M1", "A2!E12!FY2024.Q1!M1"), changed.stream().map(BgmdShrekDaoTest::key).collect(Collectors.toList()));
        // This writer lists the dimensions in reverse order, yet each changed cell lands on its
        // own members; setting both to 10 makes E12 read 10.
        try (BgmdOlapWriter writer = DAO.save(cache, cube, Arrays.asList("Metric", "BudgetPeriod", "Entity", "Account"), null)) {
            for (SimpleBgCell cell : changed) {
                cell.setValue(BigDecimal.TEN);
                writer.addValue(cell, null, 3);
            }
        }
        assertValue("10", read(cube, "A2", "M1", null, "E12").get("E12"));

        // OR rows and full mode on a connection of the caller's sandbox, which stays open and private
        option.setFullComputeMode(true);
        // The caller opens the connection and creates the sandbox; calcRule works on it without
        // closing it, as isSandboxEnv still holds at the end of the block.
        try (OlapConnection conn = ConnectionManager.getInstance().openConnection(ConnectionManager.getInstance().getDataSource(model), cube)) {
            conn.createSandbox();
            List<SimpleBgCell> orRow = DAO.calcRule(conn, model, cube, "Account", range("A2", "M1", "E11", "E12"), times3,
                    Collections.singletonList("Entity"), Collections.singletonList(new String[]{"E12"}), false, option);
            assertEquals(Collections.singletonList("A2!E12!FY2024.Q1!M1"), orRow.stream().map(BgmdShrekDaoTest::key).collect(Collectors.toList()));
            List<SimpleBgCell> full = DAO.calcRule(conn, model, cube, "Account", range("A2", "M1", "E11", "E12", "E2"),
                    rule("7"), false, option);
            // Full mode computes the constant 7 for every cell of the range, E2 included, which
            // gives three cells.
            assertEquals(3, full.size());
            assertTrue(conn.isSandboxEnv());
        }
        // After the connection closes, nothing from the sandbox shows in the cube: E2 stays empty
        // and E12 keeps 10.
        assertEquals(Arrays.asList("E11", "E12"), new ArrayList<>(read(cube, "A2", "M1", null, "E11", "E12", "E2").keySet()));
        assertValue("10", read(cube, "A2", "M1", null, "E12").get("E12"));

        // A1 times 10^18 exceeds the value range; unlike save, which clamps, calcRule throws with
        // code EB060001.
        KDBizException tooBig = assertThrows(KDBizException.class, () -> DAO.calcRule(model, cube, "Account", range("A2", "M1", "E11"),
                rule("Account@A1*1000000000000000000"), false, new OlapExecuteOption()));
        assertEquals("EB060001", tooBig.getErrorCode().getCode());
    }

    @Test
    void cellHistoryIsNewestFirstWithCommandTraceAndStorageAndTransactionsGiveTheirCells() {
        // A separate EB-type model is used; its cube number comes from the model, and it gets its
        // own data source on the same server.
        ModelFixture eb = ModelFixture.standard(ApplicationTypeEnum.EB);
        eb.metric();
        eb.dataSource(server.getPort());
        IModelCacheHelper ebCache = ModelCacheContext.getOrCreate(eb.modelId);
        Model ebModel = ebCache.getModelobj();
        String cube = ebModel.getCubeNumber();
        eb.cube(server.getPort(), cube, "Account", "Entity", "BudgetPeriod", "Metric");
        // E1 keeps a value of its own
        MetadataCommandInfo alter = new MetadataCommandInfo();
        alter.setMetadataType(MetadataTypes.Member);
        alter.setAction(CommandTypes.alter);
        alter.setOwnerUniqueName(cube + ".Entity");
        MemberMetadataItem e1 = new MemberMetadataItem("E1");
        // Changing E1's storage type lets the parent hold a stored value, so the transaction can
        // write 5 to it.
        e1.setStorageType(MemberStorageTypes.DynamicCalcAndStored);
        alter.getItems().add(e1);
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(ebModel);
        try (OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cube)) {
            new OlapCommand(conn, alter).executeNonQuery();
        }
        write(ebCache, cube, null, "A1", "E11", "M1", new BigDecimal("1"));
        ShrekTransactionInfo tx = new ShrekTransactionInfo();
        // The second write runs in a transaction, adding E11 = 2 over the earlier 1 and E1 = 5.
        write(ebCache, cube, tx, "A1", "E11", "M1", new BigDecimal("2"), "A1", "E1", "M1", new BigDecimal("5"));

        // Account is not listed: every Account member of the EB model counts
        Map<String, Set<String>> cell = new LinkedHashMap<>(range("A1", "M1", "E11", "E1"));
        cell.remove("Account");
        List<TransactionTraceInfo> history = BgmdShrekDao.ShrekDB.queryCommandInfo(eb.modelId, null, null, cell, null, null, 10, ebCache);
        // Three entries: the plain write of E11 and the transaction's two cells, newest first, so
        // the transaction comes first.
        assertEquals(3, history.size());
        assertEquals(tx.getTransactionId(), (long) history.get(0).transactionId);
        List<TransactionTraceInfo> e11 = history.stream().filter(t -> "E11".equals(t.members[1])).collect(Collectors.toList());
        // Values are normalised with stripTrailingZeros so 2.00 and 2 compare equal; E11's newest
        // value comes first.
        assertEquals(Arrays.asList("2", "1"), e11.stream().map(t -> new BigDecimal(t.value.toString()).stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        assertEquals(StorageTypeEnum.STORAGE, e11.get(0).storage);
        assertEquals(StorageTypeEnum.DYNAMIC_STORAGE, history.stream().filter(t -> "E1".equals(t.members[1])).findFirst().get().storage);
        assertEquals(RequestContext.get().getTraceId(), history.get(0).traceStr);
        assertTrue(history.get(0).command.startsWith("SAVE") && history.get(0).command.contains("reqId="), history.get(0).command);

        // the cells of the transaction, by the dataset's dimensions, and on the caller's own connection (a retry reads them afresh)
        List<SimpleBgCell> cells = BgmdShrekDao.ShrekDB.queryTransData(ebModel, ebCache.getDataSet(eb.ids.get("DS")), ebCache, tx, BgmdShrekDaoUtils.getSimpleFunction());
        // The dataset's dimensions are Account, Entity and BudgetPeriod, so the keys have no
        // metric, and the cells follow the write order.
        assertEquals(Arrays.asList("A1!E11!FY2024.Q1", "A1!E1!FY2024.Q1"), cells.stream().map(BgmdShrekDaoTest::key).collect(Collectors.toList()));
        // A one-element array serves as a counter the lambda can change.
        int[] calls = {0};
        try (OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cube)) {
            assertEquals(Arrays.asList("E11", "E1"), BgmdShrekDao.ShrekDB.queryTransData(conn, new String[]{"Entity"}, tx, true, (row, c) -> {
                // Only the second call throws. The retry's calls are the third and fourth, and the
                // result is E11 then E1 without a duplicate, so the retry's rows replace the
                // partial first attempt.
                if (++calls[0] == 2) {
                    throw new IllegalStateException("java.io.FileNotFoundException: segment");
                }
                return (String) row.value[0];
            }));
        }

        // a history entry without a time sorts last
        TransactionTraceInfo older = new TransactionTraceInfo(), none = new TransactionTraceInfo(), newer = new TransactionTraceInfo();
        older.tranTime = new Date(1000);
        newer.tranTime = new Date(2000);
        List<TransactionTraceInfo> sorted = new ArrayList<>(Arrays.asList(older, none, newer));
        // The 2000 ms entry sorts before the 1000 ms one, and the entry with a null time goes
        // last.
        sorted.sort(BgmdShrekDao.ShrekDB.NEWEST_FIRST);
        assertEquals(Arrays.asList(newer, older, none), sorted);
    }

    @Test
    void sandboxesAndConnectionsBoundToThemByTheAnalysisContext() {
        Dataset dataset = cache.getDataSet(f.ids.get("DS"));
        // This test uses the dataset's own cube rather than a fresh one, so the analysis context
        // can map that dataset to a sandbox.
        String cube = ShrekOlapUtils.getCubeNumber(dataset);
        f.cube(server.getPort(), cube, "Account", "Entity", "BudgetPeriod", "Metric");
        write(cube, "A1", "E11", "M1", new BigDecimal("1"));
        assertFalse(DAO.existSandbox(model, cube, "SB1"));
        DAO.createSandbox(model, cube, "SB1");
        assertTrue(DAO.existSandbox(model, cube, "SB1"));

        ConnectionManager manager = ConnectionManager.getInstance();
        ShrekDataSource ds = manager.getDataSource(model);
        String url = "http://127.0.0.1:" + server.getPort() + "/bos-olap-webserver/services/httpolap";
        AnalysisContext context = new AnalysisContext(1L);
        // Mapping the dataset id to SB1 binds the DAO's reads and writes for that cube to the
        // sandbox while the context is set on the thread.
        context.getAnalysisCubeMap().put(dataset.getId(), "SB1");
        OlapContext.setAnalysisContext(context);
        try {
            write(cube, "A1", "E11", "M1", new BigDecimal("5"));
            // Inside the context the write and read go to SB1, which holds 5.
            assertValue("5", read(cube, "A1", "M1", null, "E11").get("E11"));
            // connections that name no cube are not bound
            assertTrue(manager.tryOlapConnect(url, ds.getUsername(), ds.getPassword()));
            assertTrue(manager.getOlapConnectCount(url, ds.getUsername(), ds.getPassword()) > 0);
            assertNotNull(manager.getEmptyConnection(model));
        } finally {
            // The context is cleared in finally so later tests on this thread hit the base cube.
            OlapContext.clearAnalysisContext();
        }
        // The base cube still holds 1, so the sandbox write never reached it.
        assertValue("1", read(cube, "A1", "M1", null, "E11").get("E11"));
        DAO.dropSandbox(model, cube, "SB1");
        assertFalse(DAO.existSandbox(model, cube, "SB1"));
    }

    @Test
    void savesCarryTheAuditEventTraceAndRequestIdsAndTheEventEndsWithTheSave() throws InterruptedException {
        String cube = cube();
        // Entries are counted up front because other tests also add audits and trace records; the
        // assertions index from these offsets.
        int audited = OlapAuditServiceHelper.getEnhanced().size();
        int traced = kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.getRecorded().size();
        // The unqualified OlapTraceServiceHelper is not imported, so it is this package's class,
        // while the recorded list comes from the fully qualified epbs class.
        OlapTraceServiceHelper.setTraceOpInfo("target");
        Long id = OlapContext.getContextUniqueIdLong();
        // All saves in this block carry the BizRule event and the context id.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
        try {
            write(cube, "A1", "E11", "M1", BigDecimal.ONE);
            write(cube, "A1", "E12", "M1", BigDecimal.ONE);
        } finally {
            OlapContext.setContextUniqueIdLong(null);
            OlapContext.clearSaveDataContext();
        }
        List<List<Object>> enhanced = OlapAuditServiceHelper.getEnhanced();
        // One enhanced audit per save, starting with model id and cube, followed by the commands.
        assertEquals(audited + 2, enhanced.size());
        assertEquals(Arrays.asList(f.modelId, cube), enhanced.get(audited).subList(0, 2));
        Map<String, String> ext = ((CommandInfo) ((List<?>) enhanced.get(audited).get(2)).get(0)).getExtProperties();
        // The command's traceId is the context unique id, and the user and request ids come from
        // the request context.
        assertEquals(String.valueOf(id), ext.get("traceId"));
        assertEquals(RequestContext.get().getUserId(), ext.get("userId"));
        assertNotNull(ext.get("reqId"));

        List<List<Object>> recorded = kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.getRecorded();
        assertEquals(Arrays.asList("opInfo", id, null, null, "target"), recorded.get(traced));
        assertEquals(Arrays.asList("opInfo", id, OlapDataAuditEventEnum.BizRule), recorded.get(traced + 1).subList(0, 3));
        assertEquals(Arrays.asList("traceLog", id, RequestContext.get().getTraceId()), recorded.get(traced + 2));
        // The fourth trace record carries no event, so the BizRule event ended with the save.
        assertEquals(Arrays.asList("opInfo", id, null), recorded.get(traced + 3).subList(0, 3));

        String flag = f.modelNumber + "isOpenOlapDataAudit";
        // The flag key is the model number followed by isOpenOlapDataAudit; clearCache must remove
        // it.
        Cache.get().set(flag, "true", 60);
        OlapDataAuditService.getInstance().clearCache(f.modelNumber);
        assertNull(Cache.get().get(flag));

        // the audit document goes out on a pooled thread
        BlockingQueue<String> docs = new LinkedBlockingQueue<>();
        // The handler collects AuditPublisher log messages, which lets the test wait for the
        // document published on another thread.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { docs.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger logger = Logger.getLogger(AuditPublisher.class.getName());
        logger.addHandler(handler);
        try {
            OlapDataBusinessEvent event = new OlapDataBusinessEvent();
            event.setModelId(f.modelId);
            event.setCubeNumber(cube);
            event.setEventEnum(OlapDataAuditEventEnum.BizRule);
            OlapDataAuditService.getInstance().insertDoc(event);
            // poll waits up to ten seconds for the document and returns null on timeout, which
            // then fails the assertion.
            String doc = docs.poll(10, TimeUnit.SECONDS);
            assertTrue(doc != null && doc.contains(cube) && doc.contains("BizRule"), doc);
        } finally {
            // The handler is removed so later log records do not reach this queue.
            logger.removeHandler(handler);
        }
    }
}
