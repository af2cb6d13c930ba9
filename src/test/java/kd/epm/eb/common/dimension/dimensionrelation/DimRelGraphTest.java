/*
 * Builds one dimension-relation graph for the standard model and checks which Account members
 * follow given Entity members. The results are narrowed by period and by the current user's read
 * permission. setUp saves the relation rows, reads them back through DimMemRelDao, adds each row
 * as an edge with its period bounds, and then calls build. The tests query the graph through
 * DimRelGraphHelper. Thread-local state is removed after every test, so one user's results don't
 * carry into the next check.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import static kd.epm.eb.common.ModelFixture.row;
import static kd.epm.eb.common.permission.enums.PermGroupEnum.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimMemRelDao;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Relation rows Entity to Account: E1-A1 always, E1-A2 from FY2024.M02 on, E2-A1 always. Account is under control:
 * u1 reads A1, u2 reads nothing.
 */
class DimRelGraphTest {

    private static ModelFixture f;
    private static IModelCacheHelper cache;
    private static DimRelGraph graph;
    /**
     * Keyed by "dim.member", so each member maps to one node instance. The queries pass the same
     * node objects the graph was built from.
     */
    private static final Map<String, DimRelGraphNode> NODES = new HashMap<>();
    private static long u1;
    private static long u2;
    private static long bm;

    /**
     * A null start period is stored as 0, which stands for the relations that hold "always". The
     * end period is always 0. Status "1" is what lets queryDimMemRel return the row.
     */
    private static void relation(long relationId, String entity, String account, String startPeriod) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
        row.set("relationid", relationId);
        row.set("dimension1", entity);
        row.set("dimension2", account);
        row.set("startperiod", startPeriod == null ? 0L : f.member("BudgetPeriod." + startPeriod));
        row.set("endperiod", 0L);
        row.set("status", "1");
        ModelFixture.save(row);
    }

    private static DimRelGraphNode node(String dim, String member) {
        return NODES.computeIfAbsent(dim + "." + member, k -> new DimRelGraphNode(dim, member));
    }

    @BeforeAll
    static void setUp() {
        f = ModelFixture.standard();
        f.member("BudgetPeriod", "FY2024.M01", "FY2024");
        f.member("BudgetPeriod", "FY2024.M02", "FY2024");
        // Account is put under permission control. u1 is given data read on A1 only, and u2 gets
        // no rows at all.
        f.permControl("Account", "");
        u1 = ModelFixture.user("rel_u1");
        u2 = ModelFixture.user("rel_u2");
        f.permRows(u1, DATA, "!AC!", row(4, "Account.A1"));
        bm = f.ids.get("BM");
        cache = ModelCacheContext.getOrCreate(f.modelId);

        // All three rows share one relation id, so a single query loads every edge of the graph.
        long relationId = GlobalIdUtil.genGlobalLongId();
        relation(relationId, "E1", "A1", null);
        relation(relationId, "E1", "A2", "FY2024.M02");
        relation(relationId, "E2", "A1", null);
        graph = new DimRelGraph(relationId);
        try (DataSet rows = DimMemRelDao.getInstance().queryDimMemRel(relationId)) {
            for (Row row : rows) {
                DimRelGraphHelper.addNode2Graph(graph, node("Entity", row.getString("dimension1")), node("Account", row.getString("dimension2")),
                        row.getLong("startperiod"), row.getLong("endperiod"));
            }
        }
        // build runs only after every edge has been added.
        graph.build();
    }

    @AfterEach
    void clearThreadCache() {
        EpmThreadLocalUtils.remove();
    }

    /**
     * The followers are collected into a TreeSet, so comparisons ignore the order the helper
     * returns them in.
     */
    private static Set<String> accountsAfter(long bizModelId, Long period, String... entities) {
        DimRelGraphNode[] pre = Arrays.stream(entities).map(e -> node("Entity", e)).toArray(DimRelGraphNode[]::new);
        return DimRelGraphHelper.getPostNode(cache, bizModelId, period, "Account", graph, pre).stream()
                .map(DimRelGraphNode::getMemNum).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> set(String... members) {
        return new TreeSet<>(Arrays.asList(members));
    }

    @Test
    void followersByChainAndPeriod() {
        // With no Entity given, every Account reachable in the graph is returned.
        assertEquals(set("A1", "A2"), accountsAfter(0L, null));
        assertEquals(set("A1", "A2"), accountsAfter(0L, null, "E1"));
        // FY2024.M01 comes before FY2024.M02, where E1-A2 starts, so only A1 follows E1. From M02
        // on, A2 follows as well.
        assertEquals(set("A1"), accountsAfter(0L, f.member("BudgetPeriod.FY2024.M01"), "E1"));
        assertEquals(set("A1", "A2"), accountsAfter(0L, f.member("BudgetPeriod.FY2024.M02"), "E1"));
        // A period of 0 for E2 still yields only A1, because E2 has no edge to A2.
        assertEquals(set("A1"), accountsAfter(0L, 0L, "E2"));
        assertTrue(DimRelGraphHelper.isValidRel(cache, 0L, null, graph, node("Entity", "E1"), node("Account", "A2")));
        // E1-A2 is valid when no period is given, but E2-A2 is not, because no such row was saved.
        assertFalse(DimRelGraphHelper.isValidRel(cache, 0L, null, graph, node("Entity", "E2"), node("Account", "A2")));
    }

    @Test
    void followersByReadPermission() {
        // With business model bm and a request context for u1, the followers are narrowed to the
        // Accounts u1 can read, so only A1 remains.
        RequestContextCreator.createBatch("t", "a", String.valueOf(u1), 0L, null);
        assertEquals(set("A1"), accountsAfter(bm, null, "E1"));
        // Cleared before switching users, so u1's cached state cannot answer for u2.
        EpmThreadLocalUtils.remove();
        RequestContextCreator.createBatch("t", "a", String.valueOf(u2), 0L, null);
        assertEquals(Collections.emptySet(), accountsAfter(bm, null, "E1"));
    }
}
