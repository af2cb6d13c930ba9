/*
 * Checks the one-line summary built from a CommonShowDetail's tables and the round trip of its
 * compressed detail text.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommonShowDetailTest {

    @Test
    void summaryLineSkipsTablesWithoutShownColumns() {
        CommonShowDetail detail = new CommonShowDetail("control");
        // A detail with no entries reports itself empty.
        assertTrue(detail.isEmpty());
        CommonShowDetailEntry hidden = detail.getEntry("hidden", "Hidden");
        hidden.getColumns().add(new CommonShowDetailEntry.Column("h", "H"));
        hidden.getHideColumnKey().add("h");
        hidden.getDatas().add(new Object[]{"1"});
        hidden.getDatas().add(new Object[]{"2"});
        CommonShowDetailEntry shown = detail.getEntry("shown", "Shown");
        shown.getColumns().add(new CommonShowDetailEntry.Column("a", "A"));
        shown.getColumns().add(new CommonShowDetailEntry.Column("b", "B"));
        shown.getNullNoShowMsgColumnKey().add("b");
        shown.getDatas().add(new Object[]{"x", null});
        shown.getDatas().add(new Object[]{"y", "z"});
        // The hidden table is skipped because its only column is hidden; in the shown table the
        // first row gives "A：x" with a full-width colon, column B drops out because its null value
        // is in the null-no-show list, and "..." follows.
        assertFalse(detail.isEmpty());
        assertEquals("A：x...", detail.getShowMessage());
    }

    @Test
    void compressedDetailComesBack() {
        // A map compresses to a string that decompresses to its JSON text with the non-ASCII value
        // intact; an empty string decompresses to an empty string.
        String compressed = CommonShowDetail.compressDetail(java.util.Collections.singletonMap("k", "值"));
        assertEquals("{\"k\":\"值\"}", CommonShowDetail.unCompressDetail(compressed));
        assertEquals("", CommonShowDetail.unCompressDetail(""));
    }
}
