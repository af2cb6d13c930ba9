/*
 * Checks member-level data permissions on one shared standard model, acting mostly as user u1 and
 * sometimes as admin. A static fixture is built once with permission rows for u1, its group and
 * the dimension group Account+Entity. Each test starts a request as u1 and ends by clearing the
 * thread-local memos, so checkers and member sets cached for one user or test are not reused by
 * the next. The tests cover which dimensions are controlled, per-dimension trees and member sets,
 * combination checks, the view-aware lookups on a separate two-view model, and the thread-local
 * caching rules. Tests that change f's rows put them back as they were in setUp.
 */
package kd.epm.eb.common.permission;

import static kd.epm.eb.common.ModelFixture.row;
import static kd.epm.eb.common.permission.enums.PermGroupEnum.DATA;
import static kd.epm.eb.common.permission.enums.PermGroupEnum.MANAGER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMembPermFilterReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.DimMemberPermQChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.tree.model.DataPermTreeNode;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The standard model with Account and Entity under control and the group Account+Entity. User u1 is in group G (under
 * PG): G reads E2; u1 reads E1 and below but not E11, reads A1, reads A2 with E2, and manages E1 and below.
 */
class DimMembPermTest {

    /**
     * Bit values OR-ed into permission rows; a value of 0 makes a deny row, as with E11 below. Per
     * the class comment, R|EXT on E1 (4|16 = 20) is what lets u1 read E1 and everything below it.
     */
    private static final int R = 4;
    private static final int EXT = 16;
    private static final int MAN = 1;
    private static final int GIVE = 2;

    /**
     * Built once for all tests. Any test that edits its rows has to leave them as setUp wrote
     * them, because the other tests rely on E11 being denied.
     */
    private static ModelFixture f;
    private static long u1;
    private static long admin;
    private static long group;
    private static long bm;
    private static long ds;

    @BeforeAll
    static void setUp() {
        f = ModelFixture.standard();
        bm = f.ids.get("BM");
        ds = f.ids.get("DS");
        u1 = ModelFixture.user("u1");
        admin = ModelFixture.user("admin");
        group = ModelFixture.userGroup("G", ModelFixture.userGroup("PG", 0L), u1);
        f.admin(admin);
        f.permControl("Account!Entity", "");
        f.permDimGroup("AE", "Entity", "Account");
        f.permRows(group, DATA, "!EN!", row(R, "Entity.E2"));
        f.permRows(1L, u1, DATA, "!EN!", row(R | EXT, "Entity.E1"), row(0, "Entity.E11"));
        f.permRows(u1, DATA, "!AC!", row(R, "Account.A1"));
        f.permRows(u1, DATA, "!AC!!EN!", row(R, "Account.A2", "Entity.E2"));
        f.permRows(u1, MANAGER, "!EN!", row(MAN, "Entity.E1"));
    }

    @BeforeEach
    void asU1() {
        RequestContextCreator.createBatch("t", "a", String.valueOf(u1), 0L, null);
    }

    @AfterEach
    void clearThreadCache() {
        EpmThreadLocalUtils.remove();
    }

    /**
     * Keys each item by the text before the first dot, so "Account.A1" lands under "Account". A
     * second member of the same dimension overwrites the first one.
     */
    private static Map<String, MemberItem> group(ModelFixture m, String... dimMembers) {
        Map<String, MemberItem> items = new HashMap<>();
        for (String dimMember : dimMembers) {
            items.put(dimMember.substring(0, dimMember.indexOf('.')), new MemberItem(true, m.member(dimMember)));
        }
        return items;
    }

    /**
     * Adds BudgetPeriod.FY2023, a dimension that is not under control, so the result depends only
     * on Account and Entity.
     */
    private static boolean check(DimMemberPermChecker checker, String account, String entity) {
        return checker.check(group(f, "Account." + account, "Entity." + entity, "BudgetPeriod.FY2023"));
    }

    /**
     * Renders the node as its number followed by its children in parentheses, joined by commas; a
     * leaf renders as "E1()", so a chain gives "Entity(E2(E1()))".
     */
    private static String tree(DimMembPermTreeNode node) {
        return node.getNumber() + node.getChildren().stream().map(DimMembPermTest::tree).collect(Collectors.joining(",", "(", ")"));
    }

    private static Set<Long> ids(ModelFixture m, String... dimMembers) {
        return Arrays.stream(dimMembers).map(m::member).collect(Collectors.toSet());
    }

    @Test
    void controlledDimensionsAndGroups() {
        ModelFixture plain = ModelFixture.standard();
        // A plain standard model controls only Entity, while f also controls Account because of
        // permControl in setUp.
        assertEquals(Collections.singletonList("Entity"), numbers(DimMembPermUtil.getPermControlDim(plain.modelId)));
        assertEquals(Arrays.asList("Account", "Entity"), numbers(DimMembPermUtil.getPermControlDim(f.modelId)));
        assertFalse(DimMembPermUtil.needCheckDataPerm("BudgetPeriod", f.modelId));
        // A list counts as needing a check only when every dimension in it is controlled; adding
        // the uncontrolled BudgetPeriod turns the answer to false.
        assertTrue(DimMembPermUtil.needCheckDataPerm(Arrays.asList("Entity", "Account"), f.modelId));
        assertFalse(DimMembPermUtil.needCheckDataPerm(Arrays.asList("Entity", "BudgetPeriod"), f.modelId));
        assertTrue(DimMembPermUtil.isPassCheckPerm("BudgetPeriod", f.modelId));
        assertFalse(DimMembPermUtil.isPassCheckPerm("Entity", f.modelId));
        // The remaining assertions run as admin, who passes the check on a controlled dimension
        // where u1 does not.
        RequestContextCreator.createBatch("t", "a", String.valueOf(admin), 0L, null);
        assertTrue(DimMembPermUtil.isPassCheckPerm("Entity", f.modelId));

        // Business model BM has no dimension group of its own, while the model-wide list holds AE.
        assertTrue(DimMembPermUtil.getPermControlDimGroup(f.modelId, bm).isEmpty());
        List<PermDimGroup> groups = DimMembPermUtil.getPermControlDimGroup(f.modelId);
        // AE was declared as Entity, Account, yet its short-number string and its dimension list
        // come out in the order Account, Entity.
        assertEquals("!AC!!EN!", groups.get(0).getDimShortNumStr());
        assertEquals(Arrays.asList("Account", "Entity"), groups.get(0).getDimNums());
        assertEquals(new HashSet<>(Arrays.asList("!EN!", "!AC!!EN!")),
                DimMembPermUtil.getRefDimShortNums(Collections.singleton(f.dims.get("Entity")), f.modelId));
        assertFalse(DimMembPermUtil.isViewControl(f.modelId, "Entity"));

        plain.permDimGroup("AE", "Account", "Entity");
        // Deletion is keyed by the short-number string, so the group added to plain just before
        // disappears.
        DimMembPermUtil.delPermCtrlDimGroup(plain.modelId, Collections.singleton("!AC!!EN!"));
        assertTrue(DimMembPermUtil.getPermControlDimGroup(plain.modelId).isEmpty());
    }

    private static List<String> numbers(List<Dimension> dims) {
        return dims.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    @Test
    void permissionTreesOfADimension() {
        // Business model BM shows Entity through view V1: Entity > E2 > E1 > E11. E11 is denied and drops out.
        assertEquals("Entity(E2(E1()))", tree(DimMembPermUtil.getMembTreeNodeWithDataPerm(f.modelId, bm, u1, "Entity", null)));
        DimMembPermTreeNode all = DimMembPermUtil.getMembTreeNodeWithDataPerm(f.modelId, bm, admin, "Entity", null);
        assertEquals("Entity(E2(E1(E11())))", tree(all));
        // Every node in the admin's tree carries DimMembPermUtil.dataPermVal at permission index
        // 0.
        all.iterate(4, node -> assertEquals(DimMembPermUtil.dataPermVal, node.getPerm(0)));

        // With false, u1's manager row on E1 yields E1 with both children. With true, the result
        // is E1 and the root Entity instead.
        assertEquals(ids(f, "Entity.E1", "Entity.E11", "Entity.E12"),
                DimMembPermUtil.getDimManagerHasPermMembIds(f.modelId, u1, "Entity", null, false));
        assertEquals(ids(f, "Entity.Entity", "Entity.E1"), DimMembPermUtil.getDimManagerHasPermMembIds(f.modelId, u1, "Entity", null, true));
        // Admin gets null here rather than a set.
        assertNull(DimMembPermUtil.getDimManagerHasPermMembIds(f.modelId, admin, "Entity", null, false));
    }

    @Test
    void checkerAllowsAndDeniesCombinations() {
        // The read checker without a user id checks for the current request user, u1: A1 is
        // readable, and E1 is readable through R|EXT.
        assertTrue(check(DimMembPermHelper.getReadPermChecker(f.modelId, ds), "A1", "E1"));
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(f.modelId, ds, u1, DimMembPermType.READ);
        // E11 is denied by u1's own 0 row, even though it lies under E1.
        assertFalse(check(checker, "A1", "E11"));
        // E2 is granted to u1 only through group G's row.
        assertTrue(check(checker, "A1", "E2"));
        // A2 is granted only together with E2 by the Account+Entity row, so A2 with E1 fails on
        // the next line.
        assertTrue(check(checker, "A2", "E2"));
        assertFalse(check(checker, "A2", "E1"));
        assertTrue(check(DimMembPermHelper.getPermChecker(f.modelId, ds, admin, DimMembPermType.READ), "A2", "E11"));

        // The deny row goes while the version stays: the second checker still reads the cached permissions.
        f.permRows(1L, u1, DATA, "!EN!", row(R | EXT, "Entity.E1"));
        assertFalse(check(DimMembPermHelper.getReadPermChecker(f.modelId, ds), "A1", "E11"));
        // A new version makes the changed rows visible: without the deny row, E11 is readable
        // through E1's R|EXT.
        f.permRows(2L, u1, DATA, "!EN!", row(R | EXT, "Entity.E1"));
        assertTrue(check(DimMembPermHelper.getReadPermChecker(f.modelId, ds), "A1", "E11"));
        // Version 3 restores the rows from setUp, so later tests see E11 denied again.
        f.permRows(3L, u1, DATA, "!EN!", row(R | EXT, "Entity.E1"), row(0, "Entity.E11"));
        assertFalse(check(DimMembPermHelper.getReadPermChecker(f.modelId, ds), "A1", "E11"));
    }

    @Test
    void visibleMembersThroughTheFilterReader() {
        // The readable Entity members for u1 are E1, E12 and E2, because E11 is denied and the
        // root has no row.
        assertEquals(ids(f, "Entity.E1", "Entity.E12", "Entity.E2"),
                DimMembPermHelper.getPermMembIds("Entity", f.modelId, bm, null, DimMembPermType.READ, true));
        // With false, the call returns the other Entity members, the ones without permission: the
        // root and E11.
        assertEquals(ids(f, "Entity.Entity", "Entity.E11"), DimMembPermHelper.getPermMembIds("Entity", f.modelId, bm, null, null, false));
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")),
                DimMembPermHelper.getPermMembNumbers(u1, "Entity", f.modelId, bm, f.views.get("V1"), DimMembPermType.READ, true));
        assertNull(DimMembPermHelper.getPermMembNumbers(admin, "Entity", f.modelId, bm, null, DimMembPermType.READ, true));

        // A property value granted for only one of the asked types is not visible.
        long giver = ModelFixture.user("giver");
        long north = f.propertyValue("Entity", "Region", "North", "E1");
        // giver is granted MAN|GIVE on E1 but only GIVE on the property value North.
        f.permRows(giver, MANAGER, "!EN!", row(MAN | GIVE, "Entity.E1"), row(GIVE, north));
        DimMembPermFilterReader reader = new DimMembPermFilterReader(null, "Entity", null);
        reader.init(ModelCacheContext.getOrCreate(f.modelId), bm, giver, Arrays.asList(DimMembPermType.MANAGER, DimMembPermType.GIVE),
                Collections.singletonList("Entity"));
        // The reader asks for both MANAGER and GIVE, and North lacks MANAGER, so it is left out.
        assertFalse(reader.readPerm(null).contains(north));
    }

    @Test
    void signedPermissionNumbersOnTrees() {
        DataPermTreeNode root = node(1L, u1);
        DataPermTreeNode own = node(2L, admin);
        DataPermTreeNode other = node(3L, u1);
        DataPermTreeNode leaf = node(4L, u1);
        root.addChild(own);
        root.addChild(other);
        other.addChild(leaf);
        // Traced here, [1, 1] for READ and WRITE on a root created by u1, passed with admin,
        // leaves the root with [1, -2].
        DimMembPermUtil.setRootNodePermInfo(new ArrayList<>(Arrays.asList(1, 1)), root,
                Arrays.asList(DataPermTypeEnum.READ, DataPermTypeEnum.WRITE), admin);
        assertEquals(Arrays.asList(1, -2), root.getPermNums());
        Map<Long, List<Integer>> set = new HashMap<>();
        set.put(2L, new ArrayList<>(Collections.singletonList(-1)));
        // Node 2 takes its numbers from the map entry [-1] and ends with [-1, 2]. The leaf has no
        // entry and ends with the same numbers as the root.
        DimMembPermUtil.fillMembPermInfo(set, new HashMap<>(), root, admin);
        assertEquals(Arrays.asList(-1, 2), own.getPermNums());
        assertEquals(Arrays.asList(1, -2), leaf.getPermNums());
    }

    private static DataPermTreeNode node(long id, long creator) {
        // The creator is the only property, so it alone feeds the user comparison in the calls
        // above.
        return new DataPermTreeNode(id, "N" + id, false, Collections.singletonMap("creator", creator));
    }

    @Test
    void threadMemoClearedByRemove() throws Exception {
        ModelFixture plain = ModelFixture.standard();
        // The first answer (false) is memoized for this thread, so the permControl call on the
        // next line does not change what this thread sees.
        assertFalse(EpmThreadLocalUtils.needCheckDataPerm("Account", plain.modelId));
        plain.permControl("Account", "");
        assertFalse(EpmThreadLocalUtils.needCheckDataPerm("Account", plain.modelId));
        // A pool thread has no memo yet and so sees the new control.
        assertTrue(CompletableFuture.supplyAsync(() -> EpmThreadLocalUtils.needCheckDataPerm("Account", plain.modelId)).get());
        // Once the memo is cleared, this thread reads the new answer too.
        EpmThreadLocalUtils.remove();
        assertTrue(EpmThreadLocalUtils.needCheckDataPerm("Account", plain.modelId));

        // The same filter on another entity is another lookup.
        QFilter filter = new QFilter("id", "=", u1);
        // Only bos_user has a row with u1's id, so the two lookups give 1 and 0 even though the
        // filter is the same.
        assertEquals(1, EpmThreadLocalUtils.getAdjustDys("bos_user", "id", filter).size());
        assertEquals(0, EpmThreadLocalUtils.getAdjustDys("bos_usergroup", "id", filter).size());

        // Without a user id, each current user gets their own checker and members.
        List<String> dims = Arrays.asList("Account", "Entity", "BudgetPeriod");
        assertFalse(check(EpmThreadLocalUtils.getDimPermChecker(f.modelId, bm, dims, null, DimMembPermType.READ), "A1", "E11"));
        // u1's rows grant only read bits, so the write checker denies A1 with E1.
        assertFalse(check(EpmThreadLocalUtils.getWritePermChecker(f.modelId, ds), "A1", "E1"));
        assertEquals(ids(f, "Entity.E1", "Entity.E12", "Entity.E2"),
                EpmThreadLocalUtils.getPermMembIds("Entity", f.modelId, bm, null, DimMembPermType.READ, true));
        // No memo is cleared before switching to admin, yet the answers change, so these memos
        // depend on the current user.
        RequestContextCreator.createBatch("t", "a", String.valueOf(admin), 0L, null);
        assertTrue(check(EpmThreadLocalUtils.getDimPermChecker(f.modelId, bm, dims, null, DimMembPermType.READ), "A1", "E11"));
        assertTrue(check(EpmThreadLocalUtils.getWritePermChecker(f.modelId, ds), "A1", "E1"));
        // Admin gets null, matching DimMembPermHelper.getPermMembNumbers for admin.
        assertNull(EpmThreadLocalUtils.getPermMembIds("Entity", f.modelId, bm, null, DimMembPermType.READ, true));
    }

    @Test
    void singleDimensionParseKeepsEachTypeApart() {
        // The result has one map per asked type, in the order given, each keyed as shown by 0L.
        List<Map<Long, SinglePermInfo>> perm = DimMembPermUtil.parseSingleDimPerm(f.modelId, bm, "Account",
                Collections.singletonList(u1), Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE));
        int a1 = ModelCacheContext.getOrCreate(f.modelId).getMember("Account", 0L, "A1").getGlobalSeq();
        // u1's read row on A1 sets the bit at A1's global sequence number.
        assertTrue(perm.get(0).get(0L).getMemberPermVal().get(a1));
        // u1 has no write rows on Account, so the WRITE map stays empty.
        assertTrue(perm.get(1).isEmpty());
    }

    @Test
    void eachCombinationHasItsOwnDataFlag() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
        List<MemberTree> trees = DimMembPermUtil.getDimViews(Collections.singleton("Entity"), cache, 0L);
        List<List<PermMemberItem>> members = Collections.singletonList(Arrays.asList(
                new PermMemberItem(true, cache.getMember("Entity", 0L, "E1"), true),
                new PermMemberItem(true, cache.getMember("Entity", 0L, "E2"), false)));
        List<Boolean> flags = new ArrayList<>();
        // The callback runs once per member, in order, and the context reports the third
        // constructor argument of that member's PermMemberItem.
        DimMembPermUtil.parseMemberDKRJ(2, trees, members, context -> flags.add(context.isIgnoreDataPerm()));
        assertEquals(Arrays.asList(true, false), flags);
    }

    @Test
    void groupCheckThroughTheRowEngine() {
        DimMemberPermQChecker checker = new DimMemberPermQChecker();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
        checker.init(cache, bm, u1, Collections.singletonList(DimMembPermType.READ), Arrays.asList("Account", "Entity"));
        // Only rows on Entity are loaded, for u1 and for every group u1 belongs to.
        checker.setAllRowRecords(MembPermRecordUtil.getUsersPermRowRecords(cache, bm, Collections.singletonList("Entity"),
                UserUtils.getAllRefUserGroupIds(u1), DATA, false, false, false));
        Map<Long, Byte> results = new HashMap<>();
        checker.checkGroupAll(group(f, "Account.A1", "Entity.E11"), result -> results.put(result.getRefUserGroup(), result.getPermVal()));
        // A1 with E11 is decided only by u1's own deny row, so the callback reports u1 with value
        // 0.
        assertEquals(Collections.singletonMap(u1, (byte) 0), results);
        results.clear();
        checker.checkGroupAll(group(f, "Account.A1", "Entity.E2"), result -> results.put(result.getRefUserGroup(), result.getPermVal()));
        // A1 with E2 is decided by group G's read row, so only the group is reported, with value
        // R.
        assertEquals(Collections.singletonMap(group, (byte) R), results);
    }

    /**
     * Entity members in two views of one group, used by business model BM: VA has E1 > E11 and E2, VB has E1 > E12
     * and E2. A1 sits in Account.
     */
    private static ModelFixture viewModel(String viewControlDims) {
        ModelFixture v = new ModelFixture(ApplicationTypeEnum.BG);
        v.dimension("Account", "AC");
        v.dimension("Entity", "EN");
        v.member("Account", "Account", null);
        v.member("Account", "A1", "Account");
        v.member("Entity", "Entity", null);
        v.member("Entity", "E1", "Entity");
        v.member("Entity", "E11", "E1");
        v.member("Entity", "E12", "E1");
        v.member("Entity", "E2", "Entity");
        long viewGroup = v.viewGroup("VG" + v.modelNumber);
        for (String view : new String[]{"VA", "VB"}) {
            long viewId = v.view("Entity", view, view.equals("VA"), viewGroup);
            v.views.put(view, viewId);
            v.viewMember(viewId, "Entity", "Entity", null);
            v.viewMember(viewId, "Entity", "E1", "Entity");
            v.viewMember(viewId, "Entity", view.equals("VA") ? "E11" : "E12", "E1");
            v.viewMember(viewId, "Entity", "E2", "Entity");
        }
        v.ids.put("BM", v.businessModel("BM", "Entity", -viewGroup));
        // The second argument names the dimensions under view control: "" for none, or "Entity" in
        // viewControlledDimensions.
        v.permControl("Account!Entity", viewControlDims);
        return v;
    }

    @Test
    void rowCopiedToAnotherViewUsesThatView() {
        ModelFixture v = viewModel("");
        long user = ModelFixture.user("uv");
        // The "@" suffix ties the row to view VA, where E1 has the child E11.
        v.permRows(user, DATA, "!EN!", row(R | EXT, "Entity.E1@" + v.views.get("VA")));
        DimMembPermTreeNode tree = DimMembPermUtil.getPermTree(user, v.modelId, v.ids.get("BM"), "Entity", v.views.get("VB"), DATA);
        Set<String> readable = new HashSet<>();
        tree.iterate(4, node -> {
            if (node.hasPerm(DimMembPermType.READ)) {
                readable.add(node.getNumber());
            }
        });
        // Read through view VB, the grant applies to E1 and to VB's child E12; E11 is not in VB
        // and does not appear.
        assertEquals(new HashSet<>(Arrays.asList("E1", "E12")), readable);
    }

    @Test
    void memberTreeLookupsDoNotDependOnEarlierOnes() {
        ModelFixture v = viewModel("");
        Dimension entity = ModelCacheContext.getOrCreate(v.modelId).getDimension("Entity");
        MemberTree tree = new MemberTree(entity, new HashSet<>(v.views.values()));
        Member e1 = tree.getMember(v.member("Entity.E1"));
        // E1 is found in both views but is resolved to the first reference view.
        assertSame(e1.getViewOrDim(), entity.getView(tree.getRefViewIds()[0]));
        // Looks up the member that only the second view holds, before looking up E1 again.
        tree.getMember(v.member(tree.getRefViewIds()[1].equals(v.views.get("VA")) ? "Entity.E11" : "Entity.E12"));
        // The second lookup of E1 gives the same instance, so an earlier lookup does not change
        // what a later one returns.
        assertSame(e1, tree.getMember(v.member("Entity.E1")));
    }

    @Test
    void viewControlledDimensions() {
        ModelFixture v = viewModel("Entity");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(v.modelId);
        long bmv = v.ids.get("BM");
        long user = ModelFixture.user("uv");
        long region = v.propertyValue("Entity", "Region", "North", "E1");
        // Passing "Entity" as the view-control dimensions is what turns view control on here.
        assertTrue(DimMembPermUtil.isViewControl(v.modelId, "Entity"));

        // A member hanging on the dimension itself is checked under view 0.
        v.permRows(user, DATA, "!EN!", row(R, "Entity.E1"));
        // 0L is passed as the business model and only Entity is checked.
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(v.modelId, 0L, Collections.singletonList("Entity"),
                user, DimMembPermType.READ);
        assertTrue(checker.check(group(v, "Entity.E1")));

        // A reference member is looked up in the filter's view: E2 is granted only in the view a plain lookup tries last.
        MemberTree entityTree = DimMembPermUtil.getDimViews(Collections.singleton("Entity"), cache, bmv).get(0);
        // Index 1 is the view that a plain lookup of E2 tries last.
        long lastView = entityTree.getRefViewIds()[1];
        v.permRows(user, DATA, "!EN!", row(R, "Entity.E2@" + lastView));
        v.permRows(user, DATA, "!AC!", row(R, "Account.A1"));
        DimMembPermFilterReader reader = new DimMembPermFilterReader(Collections.singleton("Entity"), "Account", null);
        reader.init(cache, bmv, user, Collections.singletonList(DimMembPermType.READ), Arrays.asList("Account", "Entity"));
        Map<String, Map<Long, Set<Long>>> filter = Collections.singletonMap("Entity",
                Collections.singletonMap(lastView, Collections.singleton(v.member("Entity.E2"))));
        // With the filter naming E2 in lastView, the reader finds the E2 grant and so returns the
        // Account members the user can read, just A1.
        assertEquals(Collections.singleton(v.member("Account.A1")), reader.readPerm(filter));

        // A property row that gives reaches its members in every view, each with its subtree.
        List<List<PermMemberItem>> members = new ArrayList<>();
        // The record refers to the Region value North rather than a member, on view 0.
        DimMembPermUtil.selAllDimMember(Collections.singletonList(new MemberRecord(false, region, 0L)), Collections.singletonList(entityTree),
                false, true, MemberPropCacheService.getOrCreate(v.modelId), new Count(1), members, null, null);
        // The items are labeled member@view, and the property value by its number; the set holds
        // E1 with its subtree once per view, plus North itself.
        assertEquals(new HashSet<>(Arrays.asList("E1@VA", "E11@VA", "E1@VB", "E12@VB", "North")), members.get(0).stream()
                .map(item -> item.isMember() ? item.getNumber() + "@" + item.getMember().getViewOrDim().getNumber() : item.getNumber())
                .collect(Collectors.toSet()));
    }
}
