/*
 * Checks that VersionConstrastRoot keeps only the cells whose members fall inside range r1, and
 * that it finds the kept leaves by position, by member map and by id. It also checks that
 * calcDiffRate fills each leaf's difference and rate. Cells are built by the cell helper as
 * Entity/Account maps, added against r1, and then read back in the order they were accepted.
 */
package kd.epm.eb.common.versionconstrast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionConstrastRootTest {

    /**
     * Builds a cell key with the two dimensions that range r1 declares. Each call makes a fresh
     * map, so the lookups below must match cells by map content, not by identity.
     */
    private static Map<String, String> cell(String entity, String account) {
        Map<String, String> map = new HashMap<>();
        map.put("Entity", entity);
        map.put("Account", account);
        return map;
    }

    @Test
    void leavesIndexedByMembersAndTheirDiffRates() {
        VersionConstrastRoot root = new VersionConstrastRoot();
        root.getRanges().add(new VersionConstrastRange("r1").addMembers("Entity", Arrays.asList("E1", "E2"))
                .addMembers("Account", Collections.singletonList("A1")));
        VersionConstrastData data = new VersionConstrastData(new BigDecimal("80"), new BigDecimal("100"));
        // Range r1 admits Entity E1 or E2 with Account A1, so this cell and the E2/A1 cell below
        // are expected to be kept; the point list is stored on the node.
        root.add(cell("E1", "A1"), data, Collections.singletonList(new Point(2, 3)), "r1");
        // Account A2 is outside r1, so this cell is expected not to be kept: only two leaves
        // result and its data reads back null.
        root.add(cell("E1", "A2"), new VersionConstrastData(BigDecimal.ONE, BigDecimal.ONE), null, "r1");
        root.add(cell("E2", "A1"), new VersionConstrastData(BigDecimal.ZERO, BigDecimal.TEN), null, "r1");
        assertEquals(2, root.getLeafNodes().size());
        assertEquals(1, root.indexOf(cell("E2", "A1")).size());
        assertSame(data, root.getData(cell("E1", "A1")));
        assertNull(root.getData(cell("E1", "A2")));
        // Node indexes follow the order of accepted cells, so index 1 is the E2/A1 cell, and an
        // index past the end gives null rather than throwing.
        assertEquals(new Point(2, 3), root.getNode(0).getPoints().get(0));
        assertNull(root.getNode(5));
        // The id is set after the node was added, and indexOf(Long) must still find the node by
        // it.
        root.getNode(1).setId(42L);
        assertSame(root.getNode(1), root.indexOf(42L));
        root.calcDiffRate();
        // Values 80 and 100 give a difference of 100 - 80 = 20 and a rate of 20 / 80 = 0.2500,
        // kept at four decimal places.
        assertEquals(new BigDecimal("20"), data.getDiffValue());
        assertEquals(new BigDecimal("0.2500"), data.getDiffRate());
        // The E2/A1 cell has a zero first value, so its rate is expected to stay null instead of
        // dividing by zero.
        assertNull(root.getNode(1).getData().getDiffRate());
    }
}
