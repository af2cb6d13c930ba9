/*
 * Round-trips centralized-control records through the CentralizedMapper singleton. The tests save
 * a record, load it by id, save it again after removing a cell row, list the enabled records for a
 * model and business model, and bulk-import a mix of new, known and unknown ids. Each test uses a
 * fresh global id as its model id, so its list queries see only the records that test saved.
 */
package kd.epm.eb.common.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.utils.GlobalIdUtil;

class CentralizedMapperTest {

    /**
     * The range numbers are derived from the range with an "N-" prefix, so a loaded cell can be
     * matched to its range: range "20" gives "N-20".
     */
    private static ContralCellDao cell(long entity, String range) {
        ContralCellDao cell = new ContralCellDao();
        cell.setTargetEntity(entity);
        cell.setDimensionrange(range);
        cell.setRangenumbers("N-" + range);
        return cell;
    }

    /**
     * The record is enabled, has the fixed accounts "11,12" and is dated now. No id is set, so
     * saving it assigns one.
     */
    private static ContralDao contral(long modelId, long bizModelId, String number) {
        ContralDao dao = new ContralDao();
        dao.setModelId(modelId);
        dao.setBussmodelId(bizModelId);
        dao.setNumber(number);
        dao.setEnable(true);
        dao.setAccounts("11,12");
        dao.setCreatedate(new Date());
        return dao;
    }

    @Test
    void savedRecordComesBackAndSavingAgainReplacesItsRows() {
        long modelId = GlobalIdUtil.genGlobalLongId();
        ContralDao dao = contral(modelId, 7L, "C1");
        dao.getCells().addAll(Arrays.asList(cell(101L, "10"), cell(102L, "20")));
        // saveContral returns the saved record carrying the new id, which must be positive.
        long id = CentralizedMapper.getInstance().saveContral(dao).getId();
        assertTrue(id > 0);

        ContralDao loaded = CentralizedMapper.getInstance().getContral(id);
        assertEquals("C1", loaded.getNumber());
        assertEquals(modelId, loaded.getModelId().longValue());
        assertEquals("11,12", loaded.getAccounts());
        // Cells come back in the order they were added: 101, then 102.
        assertEquals(Arrays.asList(101L, 102L), Arrays.asList(loaded.getCells().get(0).getTargetEntity(), loaded.getCells().get(1).getTargetEntity()));
        assertEquals("N-20", loaded.getCells().get(1).getRangenumbers());

        // After the first cell is removed from the loaded record, saving it again replaces the
        // stored cell rows as well as updating the header, so one cell remains.
        loaded.getCells().remove(0);
        loaded.setDescription("changed");
        CentralizedMapper.getInstance().saveContral(loaded);
        ContralDao again = CentralizedMapper.getInstance().getContral(id);
        assertEquals("changed", again.getDescription());
        assertEquals(1, again.getCells().size());

        // A disabled record under the same model and business model is left out of
        // getContralByModelId, which returns only C1.
        ContralDao disabled = contral(modelId, 7L, "C2");
        disabled.setEnable(false);
        CentralizedMapper.getInstance().saveContral(disabled);
        List<ContralDao> enabled = CentralizedMapper.getInstance().getContralByModelId(modelId, 7L);
        assertEquals(1, enabled.size());
        assertEquals(id, enabled.get(0).getId().longValue());
    }

    @Test
    void importCreatesRecordsWithoutIdAndUpdatesExistingOnes() {
        long modelId = GlobalIdUtil.genGlobalLongId();
        // existing has its id from the save, so renaming it and importing it updates the stored
        // row instead of adding one.
        ContralDao existing = CentralizedMapper.getInstance().saveContral(contral(modelId, 8L, "I1"));
        existing.setNumber("I1-new");
        ContralDao withoutId = contral(modelId, 8L, "I2");
        // A null id makes the import create a new record together with its cell.
        withoutId.setId(null);
        withoutId.getCells().add(cell(201L, "10"));
        ContralDao unknown = contral(modelId, 8L, "I3");
        // This id was never saved, and the count of 2 below shows the import does not add a record
        // for it.
        unknown.setId(GlobalIdUtil.genGlobalLongId());
        CentralizedMapper.getInstance().saveImportContral(Arrays.asList(existing, withoutId, unknown));
        List<ContralDao> all = CentralizedMapper.getInstance().getContralByModelId(modelId, 8L);
        assertEquals(2, all.size());
        assertTrue(all.stream().anyMatch(d -> "I1-new".equals(d.getNumber())));
        assertTrue(all.stream().anyMatch(d -> "I2".equals(d.getNumber()) && d.getCells().size() == 1));
    }
}
