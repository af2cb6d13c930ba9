/*
 * Checks OLAP lookups on the standard fixture: finding the dataset and business model from an
 * account member, resolving members through a dimension view, and trimming zero decimals from
 * number strings.
 */
package kd.epm.eb.common.utils.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.ModelCacheContext;

class OlapUtilsTest {

    @Test
    void datasetBusinessModelAndMembersFromAccountAndViews() {
        ModelFixture f = ModelFixture.standard();
        long ds = f.ids.get("DS");
        long bm = f.ids.get("BM");
        assertEquals(Long.valueOf(ds), OlapUtils.getDatasetByAccountMember(f.modelId, "A1").getId());
        assertEquals(Long.valueOf(bm), OlapUtils.getBusModelByDataSet(f.modelId, Collections.singletonMap("Account", "A2")));
        // Passing the dimension's own number, Account, instead of a member finds no business model
        // and gives 0.
        assertEquals(Long.valueOf(0L), OlapUtils.getBusModelByDataSet(f.modelId, Collections.singletonMap("Account", "Account")));
        assertEquals(Long.valueOf(bm), OlapUtils.getBusModelByDataSet(f.modelId, Collections.emptyMap(), ds));
        long v1 = f.views.get("V1");
        // Under view V1 the parent of E1 is E2, while E12 gives null.
        assertEquals("E2", OlapUtils.getMember(f.modelId, "Entity", Collections.singletonMap("Entity", v1), "E1").getParentNumber());
        assertNull(OlapUtils.getMember(f.modelId, "Entity", Collections.singletonMap("Entity", v1), "E12"));
        assertEquals("A1", OlapUtils.getAccountMember(ModelCacheContext.getOrCreate(f.modelId), Collections.singletonMap("Account", "A1")).getNumber());
        // 100.00 becomes 100.
        assertEquals("100", OlapUtils.getNumberString("100.00"));
    }
}
