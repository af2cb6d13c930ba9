/*
 * Checks ControlParamsSettingUtil readers against eb_modelparam rows saved for a BG model. An
 * AuditTrail dimension with ATAdjust under ATTotal is set up first. One reading is taken before
 * any parameter exists to show the default, then the parameters are saved and each reader is
 * checked against them.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.params.ParamEnum;

class ControlParamsSettingUtilTest {

    /**
     * Saves one parameter row for the model under the enum's number, with the value as raw text
     * that may hold JSON.
     */
    private static void param(long modelId, ParamEnum param, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_modelparam");
        row.set("model", modelId);
        row.set("number", param.getNumber());
        row.set("value", value);
        ModelFixture.save(row);
    }

    @Test
    void parametersSetForAModel() {
        ModelFixture f = new ModelFixture(ApplicationTypeEnum.BG);
        f.dimension("AuditTrail", "AT");
        f.member("AuditTrail", "ATTotal", null);
        f.member("AuditTrail", "ATAdjust", "ATTotal");
        long m = f.modelId;
        // With no parameters saved, the audit trail defaults to EntityInput.
        assertEquals("EntityInput", ControlParamsSettingUtil.getAuditTrail(m, "1", true));
        param(m, ParamEnum.EB001, "true");
        // BG001 stores the id of ATAdjust under adjust_small, so the audit trail reads back as
        // ATAdjust and the shown one as its parent ATTotal.
        param(m, ParamEnum.BG001, "{\"adjust_small\":" + f.member("AuditTrail.ATAdjust") + "}");
        param(m, ParamEnum.BGC002, "1");
        // BG088 lists business models 11 and 12 but gives only 12 an adjust-dimension list, so
        // both adjust by mapping while only 12 uses the new mapping, with Entity as its dimension.
        param(m, ParamEnum.BG088, "{\"multibusinessmodel\":\"11,12\",\"multidimension\":{\"12\":[\"Entity\"]}}");
        param(m, ParamEnum.BGC003, "4");
        param(m, ParamEnum.BG061, "true");
        param(m, ParamEnum.BG055, "true");
        assertTrue(ControlParamsSettingUtil.isOnOrder(m, "1"));
        assertFalse(ControlParamsSettingUtil.isOnOrder(m, "2"));
        assertEquals("ATAdjust", ControlParamsSettingUtil.getAuditTrail(m, "1", true));
        assertEquals("ATTotal", ControlParamsSettingUtil.getAuditTrailShow(m, "1", true));
        assertTrue(ControlParamsSettingUtil.isOpenReduceBill(m));
        assertFalse(ControlParamsSettingUtil.isOpenReduceBill(m, "1"));
        assertTrue(ControlParamsSettingUtil.isAdjustByMapping(m, 11L));
        assertFalse(ControlParamsSettingUtil.isNewAdjustMapping(m, 11L));
        assertTrue(ControlParamsSettingUtil.isNewAdjustMapping(m, 12L));
        assertEquals(Collections.singletonList("Entity"), ControlParamsSettingUtil.getAdjustDimensions(m, 12L));
        // Account is not in the list [Entity], so the mapping is not applied.
        assertFalse(ControlParamsSettingUtil.shouldApplyMapping(true, Arrays.asList("Entity"), "Account"));
        // Model id -1 has no precision parameter and is left out of the result, while m maps to 4
        // from BGC003.
        assertEquals(Collections.singletonMap(m, 4), ControlParamsSettingUtil.getBalanceCheckPrecisionByModelSet(new HashSet<>(Arrays.asList(m, -1L))));
        assertTrue(ControlParamsSettingUtil.isShowLimitBalance(m, "2", true));
        assertFalse(ControlParamsSettingUtil.isShowBudgetBalance(m, "1", true));
        assertTrue(ControlParamsSettingUtil.forbidCommitParent(m));
        assertFalse(ControlParamsSettingUtil.getUnWeaveReportConfirm(m));
        // These readers all return false with the parameters saved here.
        assertFalse(ControlParamsSettingUtil.isLockOrgUnit(m) || ControlParamsSettingUtil.isBalanceCheckOccupation(m)
                || ControlParamsSettingUtil.isAdjustInternalCompany(m, "1"));
    }
}
