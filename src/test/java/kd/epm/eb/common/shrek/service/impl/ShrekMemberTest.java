/*
 * Drives the IShrekMember service against dataset cubes on one OLAP server, which is started once
 * and shared by all tests. model builds a fresh fixture per test with n datasets of one business
 * model, each with its own cube, and then loads the model cache. conn, cube and members turn a
 * dataset or member numbers into the connection, cube number and cached members the service takes.
 * cubeMembers reads the cube's Entity members back through getFactors, and write stores cells with
 * zeros kept. Together they let tests check storage types, aggregation operators and where data
 * exists after each call.
 */
package kd.epm.eb.common.shrek.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * Member maintenance of dataset cubes on models of the platform's data and an OLAP server on a loopback port.
 */
class ShrekMemberTest {

    private static final IShrekMember SM = ShrekServiceFactory.SHREK_MEMBER;
    private static final String[] DIMS = {"Account", "Entity", "BudgetPeriod", "Metric"};
    private static final String EN = "Entity";

    private static OlapServer server;
    private ModelFixture f;
    private IModelCacheHelper cache;
    private Model model;

    @BeforeAll
    static void start() {
        server = OlapServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The standard model with a Metric dimension and n datasets of a business model without views, each with its
     * cube; beforeCube and afterCube (either may be null) change the model before the cache loads it.
     */
    private List<Dataset> model(int n, Consumer<ModelFixture> beforeCube, Consumer<ModelFixture> afterCube) {
        f = ModelFixture.standard();
        f.metric();
        f.dataSource(server.getPort());
        // beforeCube runs before any cube exists, so the members it adds are in each cube from the
        // start. afterCube changes only the model's records after the cubes are built, which lets
        // a test put the cube and the model out of step.
        if (beforeCube != null) {
            beforeCube.accept(f);
        }
        long bm = f.businessModel("BM0");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            long id = f.dataset("D" + i, bm, DIMS);
            // The cube name joins the loop index and the dataset id, so every dataset gets a cube
            // of its own.
            f.cube(server.getPort(), "CUBED" + i + id, DIMS);
            ids.add(id);
        }
        if (afterCube != null) {
            afterCube.accept(f);
        }
        // The cache loads only after afterCube has run, so it sees the changed model.
        cache = ModelCacheContext.getOrCreate(f.modelId);
        model = cache.getModelobj();
        List<Dataset> datasets = new ArrayList<>();
        ids.forEach(id -> datasets.add(cache.getDataSet(id)));
        return datasets;
    }

    private OlapConnection conn(Dataset ds) {
        return ShrekOlapServiceHelper.getConnection(model, ds);
    }

    private static String cube(Dataset ds) {
        return ShrekOlapUtils.getCubeNumber(ds);
    }

    private List<Member> members(String... numbers) {
        List<Member> list = new ArrayList<>();
        for (String number : numbers) {
            // Looks up each number in the Entity dimension with a null view.
            list.add(cache.getMember(EN, null, number));
        }
        return list;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** Entity members of the cube as getFactors tells them: name to "storageType factor+operator...". */
    private static Map<String, String> cubeMembers(OlapConnection conn) {
        PropertyBag in = new PropertyBag();
        in.set("path", EN);
        Map<String, String> result = new LinkedHashMap<>();
        // getFactors returns JSON text under "result". Each entry has a name, a storageType and an
        // optional factors array of name and operator. For example, a parent with two added
        // children reads as "dynamicCalc E11+ E12+", and a leaf reads as just its storage type.
        for (Object o : JSON.parseArray(new OlapCommand(conn, new FunctionCommandInfo("getFactors", in)).executeFunction().get("result"))) {
            JSONObject m = (JSONObject) o;
            StringBuilder text = new StringBuilder(m.getString("storageType"));
            if (m.getJSONArray("factors") != null) {
                m.getJSONArray("factors").forEach(x -> text.append(' ').append(((JSONObject) x).getString("name")).append(((JSONObject) x).getString("operator")));
            }
            result.put(m.getString("name"), text.toString());
        }
        return result;
    }

    /** Writes (account, entity, value) cells of FY2024.Q1 and M1, zeros kept. */
    private void write(Dataset ds, Object... cells) {
        OlapWriteOption option = new OlapWriteOption();
        // Zero values are written rather than skipped. That is why E12 with a zero cell counts as
        // having data in most lookups but not in the not-null one.
        option.setIgnoreZeroValue(false);
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache, cube(ds), Arrays.asList(DIMS), Collections.emptyList(), option)) {
            // The arguments come in threes (account, entity, value), so their count must be a
            // multiple of three.
            for (int i = 0; i < cells.length; i += 3) {
                Map<String, String> members = new HashMap<>();
                members.put("Account", (String) cells[i]);
                members.put(EN, (String) cells[i + 1]);
                members.put("BudgetPeriod", "FY2024.Q1");
                members.put("Metric", "M1");
                writer.addValue(new BGCell(members, cells[i + 2]), null);
            }
        }
    }

    @Test
    void createMemberAddsStoredLeavesResyncsParentsAndRefusesReservedOrBadNumbers() {
        // E3 is added under E2 only after the cube exists, and E2's storagetype field is set to
        // "2". After createMember, E3 is a stored leaf, and E2 comes back stored with E3+ as its
        // only factor.
        Dataset ds = model(1, null, m -> {
            m.member(EN, "E3", "E2");
            m.memberSet(EN, "E2", "storagetype", "2");
        }).get(0);
        try (OlapConnection conn = conn(ds)) {
            SM.createMember(conn, model, cube(ds), EN, null, members("E3", "E11"), new ShrekConfig(MemberStorageTypes.DynamicCalc));
            Map<String, String> cube = cubeMembers(conn);
            assertEquals("stored", cube.get("E3"));
            assertEquals("stored E3+", cube.get("E2"));

            // Each of these numbers must be refused with KDBizException. The number is passed as
            // the assertion message so a failure names the case.
            for (String bad : new String[]{"Null", "-E4", "E4..1", "E_4"}) {
                Member member = new Member();
                member.setNumber(bad);
                assertThrows(KDBizException.class, () -> SM.createMember(conn, model, cube(ds), EN, null,
                        Collections.singletonList(member), new ShrekConfig(MemberStorageTypes.Stored)), bad);
            }
        }
    }

    @Test
    void updateMembersSetsStorageByLevelAndCubeParamsAndWritesOperators() {
        // E13 is in the cube from creation. Afterwards the model gives E12 operator "-" and E13
        // operator "~", and BG100 names level 2 of Entity in the cube params that
        // getCubeParamsByCache reads.
        Dataset ds = model(1, m -> m.member(EN, "E13", "E1"), m -> {
            m.memberSet(EN, "E12", "aggoprt", "-");
            m.memberSet(EN, "E13", "aggoprt", "~");
            m.param("BG100", "{\"Entity\":[2]}");
        }).get(0);
        ShrekConfig config = new ShrekConfig(MemberStorageTypes.DynamicCalc);
        config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(f.modelId));
        try (OlapConnection conn = conn(ds)) {
            // Expected after the update: E1, at the level named by BG100, becomes
            // dynamicCalcAndStored with E11+ and E12-, and E13 with "~" is not a factor. The
            // Entity root is dynamicCalc over E1+ and E2+, and leaf E11 is stored.
            assertTrue(SM.updateMembers(conn, cube(ds), EN, members("Entity", "E1", "E11", "E13"), config));
            Map<String, String> cube = cubeMembers(conn);
            assertEquals("dynamicCalcAndStored E11+ E12-", cube.get("E1"));
            assertEquals("dynamicCalc E1+ E2+", cube.get("Entity"));
            assertEquals("stored", cube.get("E11"));
        }
    }

    @Test
    void dropMembersKeepsPlatformMembersAndResyncsSurvivingParents() {
        Dataset ds = model(1, m -> {
            m.member(EN, "X8", "E1");
            m.member(EN, "X9", "E2");
        }, m -> DeleteServiceHelper.delete(ModelFixture.MEMBER_ENTITY,
                new QFilter[]{new QFilter("id", "in", Arrays.asList(m.member("Entity.X8"), m.member("Entity.X9")))})).get(0);
        try (OlapConnection conn = conn(ds)) {
            // Only X9 is dropped, because E11 still exists in the model and stays, so the first
            // call returns true. The repeat finds nothing left to drop and returns false.
            // getAllMembers with true gives lower-cased names, and x8 is still there.
            assertTrue(SM.dropMembers(conn, cube(ds), EN, Arrays.asList("E11", "X9"), cache));
            assertFalse(SM.dropMembers(conn, cube(ds), EN, Arrays.asList("E11", "X9"), cache));
            assertEquals(set("entity", "e1", "e11", "e12", "e2", "x8"), SM.getAllMembers(conn, cube(ds), EN, true));

            Member x8 = new Member();
            x8.setNumber("X8");
            x8.setParent(cache.getMember(EN, null, "E1"));
            List<String> needDelete = new ArrayList<>(Arrays.asList("X8", "E12"));
            // The overload with a member map drops X8 and rebuilds its parent E1 as E11+ E12+. It
            // also edits needDelete in place, removing E12 so that only X8 is left.
            assertTrue(SM.dropMembers(conn, cache, cube(ds), EN, null, Collections.singletonMap("X8", x8), needDelete));
            assertEquals(Collections.singletonList("X8"), needDelete);
            Map<String, String> cube = cubeMembers(conn);
            assertFalse(cube.containsKey("X8"));
            assertEquals("dynamicCalc E11+ E12+", cube.get("E1"));
        }
    }

    @Test
    void alterMemberRenamesCubeMembersThatDifferOnlyByCase() {
        List<Dataset> datasets = model(1, null, null);
        Dataset ds = datasets.get(0);
        try (OlapConnection conn = conn(ds)) {
            // On one connection, "e11" differs from the cube's E11 only by case, so it is renamed
            // and returned. "E12" already matches, and "ZZ" is not in the cube. The dataset
            // overload then renames it back to E11.
            assertEquals(set("e11"), SM.alterMember(conn, cube(ds), EN, set("e11", "E12", "ZZ")));
            assertTrue(SM.getAllMembers(conn, cube(ds), EN, false).contains("e11"));
            assertEquals(set("E11"), SM.alterMember(model, datasets, EN, set("E11", "ZZ")));
            Set<String> names = SM.getAllMembers(conn, cube(ds), EN, false);
            assertTrue(names.contains("E11") && !names.contains("e11"));
        }
    }

    @Test
    void existDataFindsStoredDataAndLeavesTheCallersConnectionOpen() {
        List<Dataset> datasets = model(1, null, null);
        Dataset ds = datasets.get(0);
        write(ds, "A1", "E11", new BigDecimal("5"));
        try (OlapConnection conn = conn(ds)) {
            // Only E11 has a stored cell. The second call on the same connection shows that the
            // first left it open. The model-and-datasets overload opens its own connections.
            assertTrue(SM.existData(conn, EN, set("E11", "E2")));
            assertFalse(SM.existData(conn, EN, set("E1", "E2")));
        }
        assertTrue(SM.existData(model, datasets, EN, set("E11")));
        assertFalse(SM.existData(model, datasets, EN, set("E12", "E1")));
    }

    @Test
    void membersWithDataByBatchByDetailByParentsAndNotNull() {
        Dataset ds = model(1, null, null).get(0);
        // E11 gets 5 and E12 an explicit zero, which write keeps as a cell.
        write(ds, "A1", "E11", new BigDecimal("5"), "A2", "E12", BigDecimal.ZERO);

        // The plain and by-detail lookups return both leaves with cells, zero included, and leave
        // out E2. ByAll also reports parent E1 through its child E11. ByNotNull with true keeps
        // only E11, dropping the zero cell of E12 and the parent E1. With false, E12's zero
        // counts.
        assertEquals(set("E11", "E12"), SM.getExistDataMember(model, ds, EN, set("E11", "E12", "E1", "E2")));
        assertEquals(set("E11", "E12"), SM.getExistDataMemberByDetail(model, ds, EN, set("E11", "E12", "E2")));
        assertEquals(set("E1", "E11"), SM.getExistDataMemberByAll(model, ds, EN, set("E1", "E11", "E2")));
        assertEquals(set("E11"), SM.getExistDataMemberByNotNull(model, ds, EN, set("E11", "E12", "E1"), true));
        assertEquals(set("E11", "E12"), SM.getExistDataMemberByNotNull(model, ds, EN, set("E11", "E12"), false));

        // One filter map for several dimensions in turn: each call sees only the caller's entries.
        Map<String, Set<String>> filters = new HashMap<>();
        filters.put("Metric", set("M1"));
        // The shared Metric filter narrows each lookup. Entity and E1 are found by ByAll, E11 by
        // detail, and both accounts when asking on Account. The key-set check shows no call added
        // its own dimension to the caller's map.
        assertEquals(set("E1", "Entity"), SM.getExistDataMemberByAll(model, ds, EN, set("Entity", "E1"), filters));
        assertEquals(set("E11"), SM.getExistDataMemberByDetail(model, ds, EN, set("E11"), filters));
        assertEquals(set("A1", "A2"), SM.getExistDataMemberByDetail(model, ds, "Account", set("A1", "A2"), filters));
        assertEquals(Collections.singleton("Metric"), filters.keySet());
    }

    @Test
    void verifyMemberFactorsReportsAndUpdatesEachDatasetsOwnErrors() {
        // E12's membersource is set to "4" after the cubes are built. D0's E1 is then made stored
        // and D1's dynamicCalc, and D1's factors list only E11+, so E12 is not a factor.
        List<Dataset> datasets = model(2, null, m -> m.memberSet(EN, "E12", "membersource", "4"));
        try (OlapConnection c0 = conn(datasets.get(0)); OlapConnection c1 = conn(datasets.get(1))) {
            SM.updateMembers(c0, cube(datasets.get(0)), EN, members("E1"), new ShrekConfig(MemberStorageTypes.Stored));
            SM.updateMembers(c1, cube(datasets.get(1)), EN, members("E1"), new ShrekConfig(MemberStorageTypes.DynamicCalc));
            assertEquals("dynamicCalc E11+", cubeMembers(c1).get("E1"));

            ShrekConfig config = new ShrekConfig(MemberStorageTypes.DynamicCalc);
            // With a DynamicCalc config, only D0's E1 differs, so it is reported under the dataset
            // number D0. With the flag true, D0's E1 is also rebuilt to dynamicCalc E11+. A
            // following call with null members and false reports nothing.
            Map<String, Set<String>> errors = SM.verifyMemberFactors(cache, datasets, EN, set("E1"), true, config);
            assertEquals(Collections.singletonMap("D0", set("E1")), errors);
            assertEquals("dynamicCalc E11+", cubeMembers(c0).get("E1"));
            assertEquals(Collections.emptyMap(), SM.verifyMemberFactors(cache, datasets, EN, null, false, config));
        }
    }
}
