/*
 * Exercises DimMemRelDao on the rows of one fresh relation id. It covers the enabled-row query,
 * counting, the maximum sequence, paged reads, deleting by row id and deleting by relation. Rows
 * are saved with mixed statuses and out of sequence order, so the order and paging checks show
 * that the DAO sorts by dseq.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

class DimMemRelDaoTest {

    /**
     * Saves one row whose dimension1 is "E" plus seq and whose dseq is seq, and returns the
     * generated id.
     */
    private static long row(long relationId, String status, int seq) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
        obj.set("relationid", relationId);
        obj.set("dimension1", "E" + seq);
        obj.set("status", status);
        obj.set("dseq", seq);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    @Test
    void rowsCountsSequencesAndDeletes() {
        DimMemRelDao dao = DimMemRelDao.getInstance();
        long relationId = GlobalIdUtil.genGlobalLongId();
        // A relation with no rows yet reports a maximum sequence of 0.
        assertEquals(0, dao.getMaxSeq(relationId));
        // E3 with dseq 3 is saved first, and its id is kept for the deleteById call below.
        long first = row(relationId, "1", 3);
        row(relationId, "0", 1);
        row(relationId, "1", 2);

        List<String> enabled = new ArrayList<>();
        // queryDimMemRel returns only rows with status "1", here E2 and E3. They are sorted
        // because their order is not asserted.
        try (DataSet ds = dao.queryDimMemRel(relationId)) {
            for (Row r : ds) {
                enabled.add(r.getString("dimension1"));
            }
        }
        Collections.sort(enabled);
        assertEquals(java.util.Arrays.asList("E2", "E3"), enabled);

        QFilter byRelation = new QFilter("relationid", "=", relationId);
        // getTotalCount counts the disabled row too: 3.
        assertEquals(3, dao.getTotalCount(byRelation));
        assertEquals(3, dao.getMaxSeq(relationId));
        // A page size of 0 returns every row, with E1 (dseq 1) first, even though it was saved
        // second.
        List<DynamicObject> all = dao.getData(byRelation, 0, 0);
        assertEquals("E1", all.get(0).getString("dimension1"));
        // Page index 1 with size 2 skips the first two rows, which leaves only E3.
        List<DynamicObject> secondPage = dao.getData(byRelation, 1, 2);
        assertEquals(1, secondPage.size());
        assertEquals("E3", secondPage.get(0).getString("dimension1"));

        long modelId = GlobalIdUtil.genGlobalLongId();
        // A relation record with version 1 is saved so that deleteById has a relation to update.
        // The check below expects its version to no longer be 1.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("epm_dimensionrelation");
        relation.set("id", relationId);
        relation.set("model", modelId);
        relation.set("version", 1L);
        SaveServiceHelper.save(new DynamicObject[]{relation});
        dao.deleteById(modelId, relationId, Collections.singleton(first));
        assertEquals(2, dao.getTotalCount(byRelation));
        assertNotEquals(1L, QueryServiceHelper.queryOne("epm_dimensionrelation", "version", new QFilter("id", "=", relationId).toArray()).getLong("version"));
        // Removes the two remaining rows, leaving a count of 0.
        dao.deleteByRelation(relationId);
        assertEquals(0, dao.getTotalCount(byRelation));
    }
}
