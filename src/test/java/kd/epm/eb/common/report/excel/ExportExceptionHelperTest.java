/*
 * Steps through ExportExceptionHelper's export flags in order: a timeout per export log id, a set
 * of cancelled ids, a size limit and a master timeout. All steps share state in the helper
 * singleton, keyed by id, so each step depends on the ones before it. Fresh global ids keep this
 * state apart from other runs.
 */
package kd.epm.eb.common.report.excel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.GlobalIdUtil;

class ExportExceptionHelperTest {

    private final ExportExceptionHelper helper = ExportExceptionHelper.getInstance();

    @Test
    void timeoutCancelAndMaxFlags() throws InterruptedException {
        long logId = GlobalIdUtil.genGlobalLongId();
        // With no timeout set for the log id, the cancel check already throws a timeout.
        assertThrows(KDEpmExportTimeoutException.class, () -> helper.judgeExportCancel(logId));
        // A 60 second timeout stored under the id as a string lets the same log pass.
        helper.setTimeout(String.valueOf(logId), 60);
        assertDoesNotThrow(() -> helper.judgeExportCancel(logId));
        helper.cacheCancelExportLogIds(Collections.singleton(logId));
        // Once the id is cached as cancelled, the cancel exception is thrown until the id is
        // removed.
        assertThrows(KDEpmExportCancelException.class, () -> helper.judgeExportCancel(logId));
        helper.removeCancelExportLogIdCache(logId);
        assertFalse(helper.exportLogIsCancel(logId));
        assertThrows(KDEpmExportMaxException.class, () -> helper.judgeMaxExportSize(11, 10));

        long masterId = GlobalIdUtil.genGlobalLongId();
        assertFalse(helper.isMasterTimeout(masterId));
        // A 1 second master timeout is not due right after it is set; the 1.1 s sleep passes it,
        // and removing the entry clears the flag.
        helper.setMasterTimeout(masterId, 1);
        assertFalse(helper.isMasterTimeout(masterId));
        Thread.sleep(1100);
        assertTrue(helper.isMasterTimeout(masterId));
        assertThrows(KDEpmExportTimeoutException.class, () -> helper.judgeMasterTimeout(masterId));
        helper.removeMasterTimeout(masterId);
        assertFalse(helper.isMasterTimeout(masterId));
    }
}
