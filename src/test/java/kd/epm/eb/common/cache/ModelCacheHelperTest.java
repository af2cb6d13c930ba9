/*
 * Checks the per-model cache helper against the standard model that ModelFixture writes. One test
 * walks the model's dimensions, looks members up by number and by id, compares the dimension's own
 * tree with view V1's tree, runs range and period-offset queries, and follows the links from
 * dataset to business model to view. The other test adds a view group and a business model bound
 * to it. Both tests get the helper from ModelCacheContext.getOrCreate only after all model data is
 * written, so the cache sees the finished model.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;

class ModelCacheHelperTest {

    /**
     * Keeps the list order, so assertions that use this check the ordering as well as the content.
     */
    private static List<String> numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.toList());
    }

    @Test
    void dimensionsMembersViewsAndDatasetsOfAModel() {
        ModelFixture f = ModelFixture.standard();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
        // getOrCreate returns the same helper instance for a model id it has already built.
        assertSame(cache, ModelCacheContext.getOrCreate(f.modelId));
        assertTrue(cache.getModelobj().isModelByNewEB());
        assertEquals(Arrays.asList("Account", "Entity", "BudgetPeriod"),
                cache.getDimensionList().stream().map(Dimension::getNumber).collect(Collectors.toList()));
        Dimension entity = cache.getDimension("Entity");
        assertEquals("EN", entity.getShortNumber());

        // A null view means the dimension's own tree. Here E11 sits at level 3 under Entity and
        // E1, and its long number joins that path with '!'.
        Member e11 = cache.getMember("Entity", null, "E11");
        assertEquals("Entity!E1!E11", e11.getLongNumber());
        assertEquals(3, e11.getLevel());
        assertEquals("E1", e11.getParentNumber());
        assertSame(entity, e11.getViewOrDim());
        // The ancestors come back nearest first: the parent E1, then the root Entity.
        assertEquals(Arrays.asList("E1", "Entity"), numbers(entity.getParents(e11.getId())));

        long v1 = f.views.get("V1");
        // View V1 places E1 under E2. The same member id therefore gets the longer path
        // Entity!E2!E1!E11 in that view, keeps its global sequence, and is owned by the View
        // rather than the Dimension.
        Member e11InView = cache.getMember("Entity", v1, e11.getId());
        assertEquals("Entity!E2!E1!E11", longNumber(e11InView));
        assertEquals(e11.getGlobalSeq(), e11InView.getGlobalSeq());
        assertTrue(e11InView.getViewOrDim() instanceof View);
        // E12 is not part of V1, so looking it up by number in that view gives null.
        assertNull(cache.getMember("Entity", v1, "E12"));
        assertEquals("E2", cache.getParent(v1, cache.getMember("Entity", null, "E1")).getNumber());
        assertEquals("Entity", cache.getRootMember("Entity", v1).getNumber());

        // ALL returns E1 itself plus its descendants, while ALL_DETAIL keeps only the leaves E11
        // and E12.
        assertEquals(Arrays.asList("E1", "E11", "E12"), numbers(cache.getMember("Entity", null, "E1", RangeEnum.ALL.getIndex())));
        assertEquals(Arrays.asList("E11", "E12"), numbers(cache.getMember("Entity", null, "E1", RangeEnum.ALL_DETAIL.getIndex())));
        // With the flag false the result holds only E2, so E1 itself is left out of its siblings.
        assertEquals(Collections.singletonList("E2"), numbers(cache.getBrother(null, e11.getParent(), false)));
        // The leaves under the root span both branches: E11 and E12 under E1, and E2, which has no
        // children.
        assertEquals(Arrays.asList("E11", "E12", "E2"), numbers(cache.getDetailChildren(cache.getMember("Entity", null, "Entity"))));
        // A year offset of 1 from FY2024.Q1 with Q1 gives FY2025.Q1. A level offset of -1 at level
        // 2 gives the previous year FY2023, and from FY2023 there is no earlier year, so the
        // result is null.
        assertEquals("FY2025.Q1", cache.getMemberOffsetByYearOffset("BudgetPeriod", null, "FY2024.Q1", 1, "Q1").getNumber());
        assertEquals("FY2023", cache.getMemberOffsetByLevel("BudgetPeriod", null, "FY2024.Q1", -1, 2).getNumber());
        assertNull(cache.getMemberOffsetByLevel("BudgetPeriod", null, "FY2023", -1, 2));

        long ds = f.ids.get("DS");
        long bm = f.ids.get("BM");
        // The dataset's dimension numbers come back in the same order as the model's dimension
        // list.
        assertArrayEquals(new String[]{"Account", "Entity", "BudgetPeriod"}, cache.getDimensionNums(ds));
        assertEquals(Long.valueOf(bm), cache.getBusModelByDataSet(ds));
        // The dataset's view map binds Entity to V1. The business-model lookup and the
        // default-view lookup for Entity both return that same view.
        assertEquals(Long.valueOf(v1), cache.getDataSet(ds).getViewMap().get("Entity"));
        assertEquals(Collections.singletonList(v1), cache.getViewGroupViewsByDataSetAndDimNumber(ds, "Entity"));
        assertEquals(Long.valueOf(v1), cache.getViewByBusModelAndDimNumber(bm, "Entity"));
        assertEquals(Long.valueOf(v1), cache.getDefaultViewIdOnDim("Entity"));
        assertEquals(Long.valueOf(ds), cache.getMember("Account", null, "A1").getDatasetId());
    }

    private static String longNumber(Member member) {
        return member.getLongNumber();
    }

    @Test
    void viewGroupGivesAllItsViews() {
        ModelFixture f = ModelFixture.standard();
        // Creates a view group and two Entity views in it; the views must exist before the cache
        // is built on the next lines.
        long group = f.viewGroup("G" + f.modelNumber);
        long va = f.view("Entity", "VA", false, group);
        long vb = f.view("Entity", "VB", false, group);
        // The group id is passed negated. With that binding the group lookup returns VA and VB in
        // creation order, and the single-view lookup for the business model gives null.
        long bm = f.businessModel("BM2", "Entity", -group);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(f.modelId);
        assertEquals(Arrays.asList(va, vb), cache.getViewGroupViewsByBusModelAndDimNumber(bm, "Entity"));
        assertNull(cache.getViewByBusModelAndDimNumber(bm, "Entity"));
    }
}
