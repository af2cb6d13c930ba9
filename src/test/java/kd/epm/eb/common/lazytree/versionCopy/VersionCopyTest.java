/*
 * Builds one model and one loopback OLAP server for all tests, and stops the server once they
 * finish; the tests share the model's cache. It checks how VersionCopyUtils cuts an Entity member
 * tree down to readable members and builds a VersionCopyTreeNode tree with each entity's execution
 * records. It also checks how VersionCopyLazyTreeHandler fills one entry row per node. Further
 * checks cover condition DTOs built from a scheme, generation of unique scheme numbers, and
 * splitting a paging dimension by the cell counts read from the cube.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import static kd.epm.eb.common.ModelFixture.row;
import static kd.epm.eb.common.permission.enums.PermGroupEnum.DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.olap.server.OlapServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapWriter;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * The standard model with Version (VA, VB), DataType (Budget, Actual) and AuditTrail (T1, T2), Entity under control
 * and user u reading E1 and below; view V2 of Entity: E2 over E12 and E11; a cube VC of Account, Entity and BudgetPeriod on a loopback OLAP server.
 */
class VersionCopyTest {

    /**
     * Every member name in a filled row is followed by this range name, so the expected strings
     * are built with it.
     */
    private static final String ONLY = RangeEnum.ONLY.getName();

    private static OlapServer server;
    private static ModelFixture f;
    private static IModelCacheHelper cache;
    private static long user;

    @BeforeAll
    static void setUp() {
        // Port 0 lets the server pick a free port, and getPort then passes it to the data source
        // and the cube.
        server = OlapServer.start(0);
        f = ModelFixture.standard();
        String[][] dims = {{"Version", "VS", "VA", "VB"}, {"DataType", "DT", "Budget", "Actual"}, {"AuditTrail", "AT", "T1", "T2"}};
        // Each entry gives the dimension number, the second argument for f.dimension, and two
        // members; the loop adds a root member named after the dimension with the two members
        // under it.
        for (String[] dim : dims) {
            f.dimension(dim[0], dim[1]);
            f.member(dim[0], dim[0], null);
            f.member(dim[0], dim[2], dim[0]);
            f.member(dim[0], dim[3], dim[0]);
        }
        // In V2, E2 is the root, with E12 and then E11 under it; executionTreeOverReadableEntities
        // checks that this order is kept.
        long v2 = f.view("Entity", "V2", false, null);
        f.viewMember(v2, "Entity", "E2", null);
        f.viewMember(v2, "Entity", "E12", "E2");
        f.viewMember(v2, "Entity", "E11", "E2");
        f.views.put("V2", v2);
        f.dataSource(server.getPort());
        f.cube(server.getPort(), "VC", "Account", "Entity", "BudgetPeriod");
        f.permControl("Entity", "");
        user = ModelFixture.user("vc_u");
        // The Entity dimension is put under permission control before the user's row on E1 is
        // added, so reads by this user are filtered by that row.
        f.permRows(user, DATA, "!EN!", row(4 | 16, "Entity.E1"));
        cache = ModelCacheContext.getOrCreate(f.modelId);
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    /**
     * Whole days are counted in 86400000 ms from a fixed instant; the long literal keeps the
     * product in long arithmetic.
     */
    private static Date day(int day) {
        return new Date(1700000000000L + day * 86400000L);
    }

    private static DynamicObject scheme(String number, Date created) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        scheme.set("schemenum", number);
        scheme.set("schemename", number + " name");
        scheme.set("createdate", created);
        scheme.set("model", f.modelId);
        return scheme;
    }

    /** Copies VA to VB for Budget and Actual of FY2024, audit trail T1 to T2. */
    private static DynamicObject fullScheme(String number) {
        DynamicObject scheme = scheme(number, day(0));
        scheme.set("srcversion", f.member("Version.VA"));
        scheme.set("tarversion", f.member("Version.VB"));
        scheme.getDynamicObjectCollection("ent_datatype").addNew().set("datatype", f.member("DataType.Budget"));
        scheme.getDynamicObjectCollection("ent_datatype").addNew().set("datatype", f.member("DataType.Actual"));
        scheme.getDynamicObjectCollection("ent_period").addNew().set("period", f.member("BudgetPeriod.FY2024"));
        scheme.getDynamicObjectCollection("ent_srctrial").addNew().set("srctrial", f.member("AuditTrail.T1"));
        scheme.getDynamicObjectCollection("ent_tartrial").addNew().set("tartrial", f.member("AuditTrail.T2"));
        // The scheme is saved and then loaded again, so the id and the entry collections come back
        // as they are stored.
        return BusinessDataServiceHelper.loadSingle(ModelFixture.save(scheme), "eb_versioncopyscheme");
    }

    /**
     * Status "1" is the value the filled row later shows as the success text.
     */
    private static void record(DynamicObject scheme, String entity, Date time) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
        record.set("scheme", scheme.getLong("id"));
        record.set("executetime", time);
        record.set("executor", user);
        record.set("status", "1");
        record.getDynamicObjectCollection("ent_entity").addNew().set("entity", f.member(entity));
        ModelFixture.save(record);
    }

    /** The lazy-tree engine of the plug-in: one entry row a shown node, filled by the handler. */
    private static void fill(ILazyTreeHandler handler, VersionCopyTreeNode node, boolean shown, Map<String, DynamicObject> rows) {
        if (shown) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(handler.getEntryKey()));
            handler.doFillEntryRow(row, node);
            rows.put(row.getString("entitynum"), row);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> fill(handler, child, true, rows));
        }
    }

    /**
     * Prints a member as number(children); a member with null or empty children prints "()".
     */
    private static String tree(Member member) {
        return member.getNumber() + (member.getChildren() == null ? "()" :
                member.getChildren().stream().map(VersionCopyTest::tree).collect(Collectors.joining(",", "(", ")")));
    }

    @Test
    void executionTreeOverReadableEntities() {
        RequestContextCreator.createBatch("t", "a", String.valueOf(user), 0L, null);
        long bm = f.ids.get("BM");
        long v1 = f.views.get("V1");
        DynamicObject scheme = fullScheme("VC-001");
        record(scheme, "Entity.Entity", day(1));
        record(scheme, "Entity.E1", day(2));
        record(scheme, "Entity.E1", day(3));
        // Records are grouped by entity member id, and each group is sorted by executetime
        // ascending.
        Map<Long, List<DynamicObject>> records = QueryServiceHelper.query("eb_versioncopyrecord",
                        "id, executetime, executor, status, ent_entity.entity", new QFilter("scheme", "=", scheme.getLong("id")).toArray(), "executetime")
                .stream().collect(Collectors.groupingBy(r -> r.getLong("ent_entity.entity")));

        Member cached = VersionCopyUtils.getRootMember(f.modelId, bm, null);
        Set<Long> readable = DimMembPermHelper.getPermMembIds("Entity", f.modelId, bm, v1, DimMembPermType.READ, true);
        // Only readable members are kept. E2 is unreadable, so E1 moves directly under the root;
        // the result is a new tree, and the cached view tree below keeps E2.
        Member root = VersionCopyUtils.getMemberTree(cached, f.modelId, v1, readable);
        // E1 is lifted under the root past the unreadable E2; the cached view tree keeps its shape.
        assertEquals("Entity(E1(E11()))", tree(root));
        assertEquals("Entity(E2(E1(E11())))", tree(cache.getRootMember("Entity", v1)));

        // A view without the member Entity gives no order: the members keep the view's order.
        long v2 = f.views.get("V2");
        // The order of members is taken from V2 itself: E12 before E11.
        assertEquals("E2(E12(),E11())", tree(VersionCopyUtils.getMemberTree(VersionCopyUtils.getRootMember(f.modelId, bm, v2), f.modelId, v2,
                new HashSet<>(Arrays.asList(f.member("Entity.E12"), f.member("Entity.E11"))))));

        VersionCopyTreeNode node = VersionCopyUtils.buildTree(root, f.modelId, bm, scheme, records);
        VersionCopyLazyTreeHandler handler = new VersionCopyLazyTreeHandler(new DataModel("eb_versioncopyrecord"));
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        // isRootVisable decides whether the root gets a row; the keys show that it does, as
        // "Entity".
        fill(handler, node, handler.isRootVisable(), rows);
        assertEquals(Arrays.asList("Entity", "E1", "E11"), Arrays.asList(rows.keySet().toArray()));
        // The root row has no scheme number, even though a record exists for the root entity.
        assertNull(rows.get("Entity").get("schemenum"));
        DynamicObject e1 = rows.get("E1");
        assertEquals("VC-001", e1.get("schemenum"));
        // Several members are joined by commas, each name followed by ONLY.
        assertEquals("Budget name" + ONLY + ",Actual name" + ONLY, e1.get("datatype"));
        assertEquals("FY2024 name" + ONLY, e1.get("period"));
        // Dimensions are joined by ";" in this order: target version, source version, source
        // trail, target trail, data type, period.
        assertEquals(String.join(";", "Version name:VB name" + ONLY, "Version name:VA name" + ONLY, "AuditTrail name:T1 name" + ONLY,
                "AuditTrail name:T2 name" + ONLY, "DataType name:Budget name" + ONLY + ",Actual name" + ONLY, "BudgetPeriod name:FY2024 name" + ONLY),
                e1.get("dimmemberjson"));
        // The execute parameter lists only the version and audit trail pairs, each labelled as
        // target or source.
        assertEquals("目标Version name:[VB name],源Version name:[VA name],源AuditTrail name:[T1 name],目标AuditTrail name:[T2 name]",
                e1.get("executeparam"));
        assertEquals("vc_u name", e1.get("executorname"));
        assertEquals("执行成功", e1.get("status"));
        // The newest of E1's own records wins, and E11 inherits it.
        assertEquals(day(3), e1.get("executetime"));
        // E11 has no records of its own and shows E1's newest time, day 3.
        assertEquals(day(3), rows.get("E11").get("executetime"));

        assertTrue(handler.match(node, "Enti"));
        // The path runs from the root to the target, both included, as a list of member ids.
        List<ITreeNode> path = handler.findNodeCascadeSuper(f.member("Entity.E11"), node);
        assertEquals(Arrays.asList(f.member("Entity.Entity"), f.member("Entity.E1"), f.member("Entity.E11")),
                path.stream().map(ITreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void aStoredConditionOfAnUnknownDimensionAddsNothingToTheRow() {
        DynamicObject plain = fullScheme("VC-003");
        DynamicObject stored = fullScheme("VC-004");
        VersionCopyConditionDto ghost = new VersionCopyConditionDto();
        ghost.setDimNumber("Ghost");
        ghost.getConditions().add(new MemberCondition(null, "G1", "G1 name", null, RangeEnum.ONLY.getIndStr()));
        stored.set("dimmemberjson", SerializationUtils.toJsonString(Collections.singletonList(ghost)));
        // The nodes are built directly, and the sixth argument carries the scheme: the plain
        // scheme for row 0, and the scheme with the stored Ghost condition for row 1.
        VersionCopyTreeNode root = new VersionCopyTreeNode(1L, "Entity", "Entity", null, null, null, null);
        VersionCopyLazyTreeHandler handler = new VersionCopyLazyTreeHandler(new DataModel("eb_versioncopyrecord"));
        DynamicObject[] rows = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = new DynamicObject(new DynamicObjectType(handler.getEntryKey()));
            handler.doFillEntryRow(rows[i], new VersionCopyTreeNode(2L, "E1", "E1", root, null, i == 0 ? plain : stored, null));
        }
        // Both rows must come out identical, so the Ghost condition changes nothing in
        // dimmemberjson.
        assertEquals(rows[0].get("dimmemberjson"), rows[1].get("dimmemberjson"));
    }

    /**
     * Renders each DTO as dim:type:numbers, joining the DTOs with "|".
     */
    private static String describe(List<VersionCopyConditionDto> dtos) {
        return dtos.stream().map(d -> d.getDimNumber() + ":" + d.getType() + ":"
                + d.getConditions().stream().map(MemberCondition::getNumber).collect(Collectors.joining(","))).collect(Collectors.joining("|"));
    }

    @Test
    void conditionsNamesAndSchemeNumbers() {
        DynamicObject scheme = fullScheme("VC-002");
        List<VersionCopyConditionDto> dtos = VersionCopyUtils.buildVersionCopyConditionDtos(scheme, cache, null);
        // The DTO order is data type, period, target version, source version, source trail, target
        // trail; the type is normal, tar or src.
        String expected = "DataType:normal:Budget,Actual|BudgetPeriod:normal:FY2024|Version:tar:VB|Version:src:VA|AuditTrail:src:T1|AuditTrail:tar:T2";
        assertEquals(expected, describe(dtos));
        // Passing the scheme's stored dimmemberjson gives the same DTO list as passing null.
        assertEquals(expected, describe(VersionCopyUtils.buildVersionCopyConditionDtos(scheme, cache, scheme.getString("dimmemberjson"))));

        DataModel form = new DataModel("eb_versioncopyscheme");
        // Writes the first two DTOs into entry rows from index 0. Member names are joined with
        // ";", and the dim field holds the dimension id.
        VersionCopyUtils.buildNormalConditon(cache, 0, dtos.subList(0, 2), form);
        assertEquals("Budget name;Actual name", form.getEntryRow(0).get("member"));
        assertEquals(cache.getDimension("BudgetPeriod").getId(), form.getEntryRow(1).get("dim"));
        // The condition's stored name "old" is replaced by the member's current name.
        assertEquals("Budget name", VersionCopyUtils.getMemberConditionName(cache.getDimension("DataType"), 0L,
                new MemberCondition(null, "Budget", "old", null, RangeEnum.ONLY.getIndStr())));

        // Numbers follow the pattern source-copy-target-NNN, so with no scheme stored the first is
        // 001.
        assertEquals("VA-copy-VB-001", VersionCopyUtils.getOnlyNumber("Version", dtos));
        ModelFixture.save(scheme("VA-copy-VB-002", day(1)));
        ModelFixture.save(scheme("VA-copy-VB-001", day(2)));
        // With 001 and 002 stored, the next is 003, one past the highest. Creation dates do not
        // matter, since 001 is the newer of the two.
        assertEquals("VA-copy-VB-003", VersionCopyUtils.getOnlyNumber("Version", dtos));
        ModelFixture.save(scheme("VA-copy-VB-X-copy-VB-001", day(3)));
        // A number with extra segments does not match the pattern, so it does not raise the
        // counter.
        assertEquals("VA-copy-VB-003", VersionCopyUtils.getOnlyNumber("Version", dtos));
    }

    @Test
    void pagingDimensionFromCubeCounts() {
        List<String> dims = Arrays.asList("Account", "Entity");
        // The writer fixes BudgetPeriod to FY2024.Q1 and writes four cells of value 1;
        // try-with-resources closes it before the counts are read.
        try (BgmdOlapWriter writer = BgmdShrekDao.getInstance().save(cache, "VC", dims,
                Collections.singletonList(new FixMember("BudgetPeriod", "FY2024.Q1")))) {
            String[][] cells = {{"A1", "E11"}, {"A2", "E11"}, {"A1", "E12"}, {"A2", "E2"}};
            for (String[] cell : cells) {
                Map<String, String> members = new HashMap<>();
                members.put("Account", cell[0]);
                members.put("Entity", cell[1]);
                writer.addValue(new BGCell(members, BigDecimal.ONE), null);
            }
        }
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        filter.put("BudgetPeriod", Collections.singleton("FY2024.Q1"));
        filter.put("Account", new LinkedHashSet<>(Arrays.asList("A1", "A2")));
        filter.put("Entity", new LinkedHashSet<>(Arrays.asList("E11", "E12", "E2")));
        Pair<String, List<Pair<String, Long>>> page = VersionCopyUtils.getPageDimInfo(filter, "VC", cache);
        // Entity is picked as the paging dimension, and cells are counted per member: E11 has 2,
        // E12 and E2 have 1 each.
        assertEquals("Entity", page.getLeft());
        List<Pair<String, Long>> counts = page.getRight().stream().sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(Pair.of("E11", 2L), Pair.of("E12", 1L), Pair.of("E2", 1L)), counts);
        // With a limit of 3, E11's 2 plus E12's 1 would reach 3, so E12 starts a new page; E12 and
        // E2 total 2 and share that page.
        assertEquals(Arrays.asList(Collections.singletonList("E11"), Arrays.asList("E12", "E2")),
                VersionCopyUtils.getDistinctPageList(counts, 3L));
    }
}
