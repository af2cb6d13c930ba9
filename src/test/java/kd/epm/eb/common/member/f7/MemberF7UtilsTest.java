/*
 * Checks that MemberF7Utils builds member-range query filters that select exactly the member ids
 * its cache-based expansion returns. It covers every RangeEnum kind on the Entity dimension of
 * ModelFixture.standard(), both on the member table and inside a dimension view. It also checks
 * the view-member lookups and that the multi-dimension picker opens as a modal form. The query
 * helper is the common path: it runs a filter under the model and Entity-dimension constraints,
 * and the result is compared as an unordered set against the utility's own answer.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.enums.RangeEnum;

class MemberF7UtilsTest {

    /**
     * Runs the given filter together with the model and Entity-dimension constraints, plus a view
     * constraint when viewId is non-null. It collects idField as a set of Longs, so repeated rows
     * collapse and order does not matter.
     */
    private static Set<Long> query(ModelFixture f, String entity, String idField, QFilter filter, Long viewId) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList; otherwise the add for
        // the view filter would throw UnsupportedOperationException.
        List<QFilter> filters = new java.util.ArrayList<>(Arrays.asList(new QFilter("model", "=", f.modelId),
                new QFilter("dimension", "=", f.dims.get("Entity")), filter));
        if (viewId != null) {
            filters.add(new QFilter("view", "=", viewId));
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, idField, filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong(idField));
        }
        return ids;
    }

    /**
     * For every range kind applied to the root, the middle member E1 and the leaf E11, the
     * filter's query result must equal getExcludeMemberId, with no view and again in view V1.
     */
    @Test
    void rangeFilterSelectsWhatTheModelCacheExpands() {
        ModelFixture f = ModelFixture.standard();
        long dimId = f.dims.get("Entity");
        long v1 = f.views.get("V1");
        for (RangeEnum range : RangeEnum.values()) {
            for (String member : new String[]{"E1", "E11", "Entity"}) {
                // One member id mapped to the set of range indexes applied to it.
                Map<Long, Set<Integer>> members = Collections.singletonMap(f.member("Entity." + member), Collections.singleton(range.getIndex()));
                QFilter filter = MemberF7Utils.getMemberRangeFilter(ModelFixture.MEMBER_ENTITY, f.modelId, dimId, null, members);
                // The string is the assertion message, so a failure names the range and the
                // member.
                assertEquals(MemberF7Utils.getExcludeMemberId("Entity", f.modelId, null, members),
                        query(f, ModelFixture.MEMBER_ENTITY, "id", filter, null), range + " of " + member);
                QFilter viewFilter = MemberF7Utils.getMemberRangeFilter(ModelFixture.MEMBER_ENTITY, f.modelId, dimId, v1, members);
                // In view mode the filter runs on eb_viewmember and collects memberid rather than
                // the row id, so both sides hold member ids.
                assertEquals(MemberF7Utils.getExcludeMemberId("Entity", f.modelId, v1, members),
                        query(f, "eb_viewmember", "memberid", viewFilter, v1), range + " of " + member + " in V1");
            }
        }
        // Two ranges on one member act as a union: DIRECTSUB_EXCLUDE of E1 gives E11 and E12, and
        // PEERS of E1 gives E1 and E2, which makes the four expected ids.
        Map<Long, Set<Integer>> twoRanges = Collections.singletonMap(f.member("Entity.E1"),
                new HashSet<>(Arrays.asList(RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), RangeEnum.PEERS.getIndex())));
        Set<Long> expected = new HashSet<>(Arrays.asList(f.member("Entity.E11"), f.member("Entity.E12"), f.member("Entity.E1"), f.member("Entity.E2")));
        assertEquals(expected, MemberF7Utils.getExcludeMemberId("Entity", f.modelId, null, twoRanges));
        assertEquals(expected, query(f, ModelFixture.MEMBER_ENTITY, "id",
                MemberF7Utils.getMemberRangeFilter(ModelFixture.MEMBER_ENTITY, f.modelId, dimId, null, twoRanges), null));
        // An empty or a null range set selects the member itself, next to another member's range.
        Map<Long, Set<Integer>> unranged = new HashMap<>();
        unranged.put(f.member("Entity.E2"), Collections.emptySet());
        unranged.put(f.member("Entity.Entity"), null);
        unranged.put(f.member("Entity.E1"), Collections.singleton(RangeEnum.DIRECTSUB_EXCLUDE.getIndex()));
        // Expected ids: E2 and the root come from their empty and null range sets, and E11 and E12
        // come from E1's direct children, with E1 itself excluded.
        assertEquals(new HashSet<>(Arrays.asList(f.member("Entity.E2"), f.member("Entity.Entity"), f.member("Entity.E11"), f.member("Entity.E12"))),
                query(f, ModelFixture.MEMBER_ENTITY, "id", MemberF7Utils.getMemberRangeFilter(ModelFixture.MEMBER_ENTITY, f.modelId, dimId, null, unranged), null));
        // The by-number variant returns member numbers, not ids: ALL_EXCLUDE of E1 yields its
        // descendants E11 and E12, and ONLY of E2 yields E2 alone.
        Map<String, Set<Integer>> byNumber = new HashMap<>();
        byNumber.put("E1", Collections.singleton(RangeEnum.ALL_EXCLUDE.getIndex()));
        byNumber.put("E2", Collections.singleton(RangeEnum.ONLY.getIndex()));
        assertEquals(new HashSet<>(Arrays.asList("E11", "E12", "E2")), MemberF7Utils.getExcludeMemberNum(f.modelId, "Entity", null, byNumber));
        // An empty map gives a null filter rather than one that matches everything or nothing, so
        // callers must check for null before adding it to a query.
        assertNull(MemberF7Utils.getMemberRangeFilter(ModelFixture.MEMBER_ENTITY, f.modelId, dimId, null, Collections.emptyMap()));
    }

    /**
     * Checks queryViewMemberId for one view and for a null view, and checks queryBaseViewMemberId
     * on a view built over V1.
     */
    @Test
    void viewMembersOfAViewAndOfViewsOverBaseViews() {
        ModelFixture f = ModelFixture.standard();
        long v1 = f.views.get("V1");
        // Every member the fixture put into V1 comes back; a null view id returns null instead of
        // an empty set.
        assertEquals(new HashSet<>(f.viewMembers.values()), MemberF7Utils.queryViewMemberId(f.modelId, v1));
        assertNull(MemberF7Utils.queryViewMemberId(f.modelId, null));
        // A second view is saved with V1 as its base view and only E2 is added to it. The
        // base-view query for the Entity dimension returns just E2, not V1's own members.
        long derived = ModelFixture.save(withBaseView(f, v1));
        f.viewMember(derived, "Entity", "E2", null);
        assertEquals(Collections.singleton(f.member("Entity.E2")), MemberF7Utils.queryBaseViewMemberId(f.modelId, f.dims.get("Entity")));
    }

    /**
     * Builds an unsaved eb_dimensionview numbered V2 for the fixture's model and Entity dimension,
     * pointing at the given base view; the caller saves it.
     */
    private static DynamicObject withBaseView(ModelFixture f, long baseViewId) {
        DynamicObject view = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        view.set("number", "V2");
        view.set("model", f.modelId);
        view.set("dimension", f.dims.get("Entity"));
        view.set("baseview", baseViewId);
        view.set("source", "0");
        return view;
    }

    /**
     * openMultiDimMemberF7 must show eb_batseldimgroupmemb modally on the given view and pass the
     * model ids, the dimension numbers and the caller's extra parameters as custom params, with
     * the caller's close callback attached.
     */
    @Test
    void multiDimensionPickerOpensModal() {
        FormView view = new FormView("f7-page", new FormShowParameter());
        CloseCallBack callBack = new CloseCallBack("plugin", "pick");
        MemberF7Utils.openMultiDimMemberF7(Arrays.asList("Entity", "Account"), 7L, 8L, true, view,
                Collections.singletonMap("extra", "x"), callBack);
        // The view is fresh, so the picker is the first and only form it has shown.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("eb_batseldimgroupmemb", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(7L, shown.getCustomParam("KEY_MODEL_ID"));
        assertEquals(8L, shown.getCustomParam("KEY_BUSMODEL_ID"));
        // The key is spelled mutildimf7_dimNums exactly as the code reads it.
        assertEquals(Arrays.asList("Entity", "Account"), shown.getCustomParam("mutildimf7_dimNums"));
        assertEquals("x", shown.getCustomParam("extra"));
        assertEquals(callBack, shown.getCloseCallBack());
    }
}
