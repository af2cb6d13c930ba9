/*
 * Checks SearchF7Helper.searchMember stepping through matching Entity members in tree order,
 * forward or backward, starting after a given long number (null means from the start). It returns
 * null when nothing further matches, when leaves are hidden, or when permission checking leaves no
 * members.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ModelFixture;

class SearchF7HelperTest {

    @Test
    void nextAndPreviousMatchInTreeOrder() {
        ModelFixture f = ModelFixture.standard();
        MemberF7Parameter param = new MemberF7Parameter();
        param.filters().add("model", "=", f.modelId).add("dimension", "=", f.dims.get("Entity"));
        String entity = ModelFixture.MEMBER_ENTITY;
        assertEquals("E1", SearchF7Helper.searchMember(entity, "E1", true, param, null).getNumber());
        // Starting after E1, the next match going forward is its child E11.
        assertEquals("E11", SearchF7Helper.searchMember(entity, "E1", true, param, "Entity!E1").getNumber());
        // Going backward from E11 returns to E1.
        assertEquals("E1", SearchF7Helper.searchMember(entity, "E1", false, param, "Entity!E1!E11").getNumber());
        assertEquals("Entity!E1!E12", SearchF7Helper.searchMember(entity, "E1", true, param, "Entity!E1!E11").getLongNumber());
        // After E12 no later member contains E1 (E2 does not), so the search returns null instead
        // of wrapping to the top.
        assertNull(SearchF7Helper.searchMember(entity, "E1", true, param, "Entity!E1!E12"));
        param.setShowLeaf(false);
        // With leaves hidden, the matches after E1 are the leaves E11 and E12, so nothing is
        // found.
        assertNull(SearchF7Helper.searchMember(entity, "E1", true, param, "Entity!E1"));
        param.setVerifyPermission(true);
        param.setPermissionIds(Collections.emptySet());
        // Permission checking with an empty permission set excludes every member, even for the
        // broad text E.
        assertNull(SearchF7Helper.searchMember(entity, "E", true, param, null));
    }
}
