/*
 * Checks how BgParamUtils saves parameters to t_eb_param and reads them through its caches, its
 * typed readers with defaults and bounds, and LimitingUtils settings built on those parameters.
 */
package kd.epm.eb.common.utils.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.limiting.LimitingUtils;

class BgParamUtilsTest {

    @Test
    void savedParametersAreReadThroughBothCacheLevels() {
        // An unset string parameter reads as the empty string.
        assertEquals("", BgParamUtils.loadStringParam("T_STR"));
        assertTrue(BgParamUtils.saveBgParam("T_STR", "abc"));
        assertEquals("abc", BgParamUtils.loadStringParam("T_STR"));
        // A change made around saveBgParam stays hidden by the caches until clearCache.
        DB.update(BgBaseConstant.epm, "UPDATE t_eb_param SET fvalue = ? WHERE fnumber = ?", new Object[]{"xyz", "T_STR"});
        assertEquals("abc", BgParamUtils.loadStringParam("T_STR"));
        // clearCache drops the cached value for this key, so the next load reaches the database
        // and sees xyz.
        BgParamUtils.clearCache("T_STR");
        assertEquals("xyz", BgParamUtils.loadStringParam("T_STR"));

        BgParamUtils.saveBgParam("T_INT", "5000");
        assertEquals(5000, BgParamUtils.loadIntParam("T_INT", 1));
        // With 2000000 and 10000 as the last two arguments, the stored 5000 is raised to 10000,
        // the lower bound.
        assertEquals(10000, BgParamUtils.loadIntParam("T_INT", 1, 2000000, 10000));
        BgParamUtils.saveBgParam("T_INT", "x");
        // A value that is not a number falls back to the given default, 7.
        assertEquals(7, BgParamUtils.loadIntParam("T_INT", 7));
        BgParamUtils.saveBgParam("T_BOOL", "1");
        // 1 reads as true and 0 as false even with a default of true; only the unset key returns
        // the default.
        assertTrue(BgParamUtils.loadBooleanParam("T_BOOL"));
        BgParamUtils.saveBgParam("T_BOOL", "0");
        assertFalse(BgParamUtils.loadBooleanParam("T_BOOL", true));
        assertTrue(BgParamUtils.loadBooleanParam("T_UNSET", true));
        // With nothing saved these give 2 and true.
        assertEquals(2, BgParamUtils.getCacheOrgLevel());
        assertTrue(BgParamUtils.isWriteDataOperationLog());
    }

    @Test
    void limitingReadsItsParameters() {
        Map<String, String> row1 = new HashMap<>();
        row1.put("Entity", "E1");
        row1.put("Account", "A1");
        Map<String, String> row2 = new HashMap<>(row1);
        row2.put("Entity", "E2");
        // The two rows count as 2, which exceeds a limit of 1 but not 2; an empty list with limit
        // 0 is not limiting.
        assertTrue(LimitingUtils.isLimiting(Arrays.asList(row1, row2), 1));
        assertFalse(LimitingUtils.isLimiting(Arrays.asList(row1, row2), 2));
        assertFalse(LimitingUtils.isLimiting(Collections.emptyList(), 0));
        // Unset, the balance-check limit is 500000; a saved 5000 is raised to 10000.
        assertEquals(500000, LimitingUtils.getControlBalanceLimiting());
        BgParamUtils.saveBgParam(BgParamUtils.EPM_PARAM_BALANCE_CHECK_MEMBER_MAXSIZE, "5000");
        assertEquals(10000, LimitingUtils.getControlBalanceLimiting());
        // The OR filter is on until the parameter is saved as false.
        assertTrue(LimitingUtils.isEnableOrFilter());
        BgParamUtils.saveBgParam(BgParamUtils.IS_ENABLE_ORFILTER, "false");
        assertFalse(LimitingUtils.isEnableOrFilter());
    }
}
