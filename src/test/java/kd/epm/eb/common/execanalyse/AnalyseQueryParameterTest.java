/*
 * Checks that AnalyseQueryParameter keeps its page state through toMapValues and the map
 * constructor, and that a new start row is split again each time it is set. Smaller checks cover
 * LoadRowParameter, the flags RelQueryExecuteExportSetting reads from its string, and the set of
 * clickable column types.
 */
package kd.epm.eb.common.execanalyse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ModelFixture;

class AnalyseQueryParameterTest {

    @Test
    void pageStateSurvivesTheMapOfABackgroundTask() {
        ModelFixture f = ModelFixture.standard();
        // With Account and Entity under control, isCheckRowPerm is true for this page, which has
        // Account as its row dimension. It is false below for a page whose row dimensions are
        // empty.
        f.permControl("Account!Entity", "");
        AnalyseQueryParameter page = new AnalyseQueryParameter(f.modelId, f.ids.get("DS"), Collections.singleton("FY2024"),
                Collections.singletonMap("FY2024", "M12"), Collections.singletonList("Account"), 2, true);
        page.setSchemeId(7L);
        page.setPageDimKeys(Collections.singletonList("Entity"));
        page.setQueryParam(Collections.singletonMap("Entity", Collections.singletonList("E1")));
        page.setColKeys(new HashMap<>());
        page.setColKeyList(Arrays.asList("c1", "c2"));
        AnalyseColTypeGroup group = new AnalyseColTypeGroup();
        group.setPreColTypes(Collections.singletonList(AnalysePreColType.BUD_OCCUPY));
        page.setAnalyseColTypeGroup(group);
        SchemeColSetting setting = new SchemeColSetting();
        setting.setNumber("c2");
        page.setColSettings(Collections.singletonList(setting));

        // The parameter is rebuilt only from its map, the form in which it reaches a background
        // task.
        AnalyseQueryParameter task = new AnalyseQueryParameter(page.toMapValues());
        assertTrue(task.isShowEmpty());
        assertTrue(task.isCheckRowPerm());
        assertEquals(Collections.singleton("FY2024"), task.getAmountPeriods());
        assertEquals(Collections.singletonList("E1"), task.getQueryParam().get("Entity"));
        assertEquals(Collections.singletonList(AnalysePreColType.BUD_OCCUPY), task.getAnalyseColTypeGroup().getPreColTypes());
        // The column key map is built from the key list by position, so "c2", the second key, maps
        // to index 1.
        assertEquals(Integer.valueOf(1), task.getColKeyMap().get("c2"));
        assertEquals("c2", task.getColSettingMap().get("c2").getNumber());
        // The dimension list is rebuilt from dataset DS, not from the map, and keeps the dataset's
        // order.
        assertArrayEquals(new String[]{"Account", "Entity", "BudgetPeriod"}, task.getDimensionList());

        AnalyseQueryParameter pageOnly = new AnalyseQueryParameter(f.modelId, f.ids.get("DS"), false);
        pageOnly.setPageDimKeys(Collections.singletonList("Entity"));
        pageOnly.setRowDimKeys(Collections.emptyList());
        assertFalse(pageOnly.isCheckRowPerm());
    }

    @Test
    void aNewStartRowIsSplitAgain() {
        AnalyseQueryParameter page = new AnalyseQueryParameter(1L, 2L, false);
        // "A1!E1" splits on '!' into its members. Setting a new start row splits it again instead
        // of keeping the first result.
        page.setNextPageStartRow("A1!E1");
        assertArrayEquals(new String[]{"A1", "E1"}, page.getNextPageStartRowMembers());
        page.setNextPageStartRow("A2!E2");
        assertArrayEquals(new String[]{"A2", "E2"}, page.getNextPageStartRowMembers());
    }

    @Test
    void rowLoadingExportFlagsAndClickableRows() {
        // canClearAll is true until setSameDim(true) turns it off.
        LoadRowParameter load = new LoadRowParameter(new HashMap<>(), Collections.singletonList("A1"), 1);
        assertTrue(load.canClearAll());
        load.setSameDim(true);
        assertFalse(load.canClearAll());
        // ",1,3," turns on OLAP data and bill detail, while bill summary and export-all stay off.
        RelQueryExecuteExportSetting export = new RelQueryExecuteExportSetting(",1,3,");
        assertTrue(export.isExportOlapData() && export.isExportBillDetail());
        assertFalse(export.isExportBillSummary() || export.isExportAll());
        assertTrue(ExecAnalyseConstant.canClickRows.contains(AnalysePreColType.CONTROL_ACTUAL));
    }
}
