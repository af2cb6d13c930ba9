/*
 * Tests two save-time validators on permission rows for the standard model: LevelBreakCheck for
 * read and RowContainsCheck. rows packs each row as one value followed by one member per
 * dimension, and every cell of the row takes that value. check runs a validator with a null second
 * argument and a fresh epm_model data model. A refused check returns false and leaves its messages
 * on the PermSaveArgs.
 */
package kd.epm.eb.common.permission.policyUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.DataModel;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * Rows about to be saved on the standard model (Entity: E1 above E11 and E12, E2), checked before the save.
 */
class PermSaveCheckTest {

    private static final ModelFixture F = ModelFixture.standard();
    /**
     * R is the value these tests use for readable rows; EXT is a further flag that is combined
     * into a value with |.
     */
    private static final int R = 4;
    private static final int EXT = 16;

    /** Rows of one permission value and "Dim.Number" members, in the order of dims. */
    private static PermSaveArgs rows(List<String> dims, Object... valueAndMembers) {
        DimMembPermRecord record = new DimMembPermRecord(PermGroupEnum.DATA);
        // Steps through valueAndMembers in strides of dims.size() + 1; with one dim, (R,
        // "Entity.E1", 0, "Entity.E11") gives row 0 as E1 at R and row 1 as E11 at 0. The length
        // must be a multiple of the stride.
        for (int i = 0, row = 0; i < valueAndMembers.length; i += dims.size() + 1, row++) {
            DimMembPermDetailRecord[] cells = new DimMembPermDetailRecord[dims.size()];
            for (int d = 0; d < dims.size(); d++) {
                // Each cell takes its row's value as a byte and the member id looked up by
                // "Dim.Number"; the true flag and 0L are the same for every cell.
                cells[d] = new DimMembPermDetailRecord(((Integer) valueAndMembers[i]).byteValue(), true,
                        F.member((String) valueAndMembers[i + d + 1]), 0L);
            }
            record.getAllDetailRecords().put(row, cells);
        }
        return new PermSaveArgs(F.modelId, dims, record);
    }

    private static boolean check(IMembPermSaveCheck check, PermSaveArgs args) {
        return check.check(args, null, new DataModel("epm_model"));
    }

    @Test
    void levelBreaksAndContainedRowsAreRefused() {
        List<String> entity = Collections.singletonList("Entity");
        LevelBreakCheck readBreak = new LevelBreakCheck(DimMembPermType.READ);
        PermSaveArgs broken = rows(entity, R, "Entity.E1", 0, "Entity.E11");
        // E1 is readable but its child E11 is at 0, a break between levels, so the check refuses
        // with one message naming both members.
        assertFalse(check(readBreak, broken));
        assertEquals(Collections.singletonList("读不允许断层，成员E11 name与E1 name的设置有冲突。"), broken.getCheckErrorMsg());
        // The reverse, a readable child under an unreadable parent, passes, and so do E1 and E2,
        // which are unrelated.
        assertTrue(check(readBreak, rows(entity, 0, "Entity.E1", R, "Entity.E11")));
        assertTrue(check(readBreak, rows(entity, R, "Entity.E1", 0, "Entity.E2")));

        List<String> twoDims = Arrays.asList("Account", "Entity");
        // Row 0 (A1, E1) at R | EXT contains row 1 (A1, E11) at plain R and is refused; row 2 on
        // E2 is contained in neither and adds no message.
        PermSaveArgs contained = rows(twoDims, R | EXT, "Account.A1", "Entity.E1", R, "Account.A1", "Entity.E11",
                R, "Account.A1", "Entity.E2");
        assertFalse(check(new RowContainsCheck(), contained));
        assertEquals(Collections.singletonList("成员/组合“A1 name,E1 name”与“A1 name,E11 name”存在包含关系，不可配置相同权限。"),
                contained.getCheckErrorMsg());
        // The same contained pair passes when both rows hold plain R.
        assertTrue(check(new RowContainsCheck(), rows(twoDims, R, "Account.A1", "Entity.E1", R, "Account.A1", "Entity.E11")));
    }
}
