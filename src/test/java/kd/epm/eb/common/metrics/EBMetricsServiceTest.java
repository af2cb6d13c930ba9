/*
 * Checks that EBMetricsService.record and bizMetrics each add one entry to
 * BizMetricsServiceHelper's recorded list, with the metric name built from the type and the labels
 * passed as a map. It also checks that several enums load their display texts and indexes.
 */
package kd.epm.eb.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;

class EBMetricsServiceTest {

    @Test
    void recordAndBizMetricsReachTheMetricsService() {
        MetricsTimer timer = new MetricsTimer();
        EBMetricsService.getInstance().record("eb", "eb_report", BizMetricsTypeEnum.REPORT_OPEN_TIME,
                new BizMetricsLabel("t1", " ").put("model", "M1"), 3, timer.cost());
        EBMetricsService.getInstance().bizMetrics("eb", BizMetricsTypeEnum.RULE_EXECUTE_TIME, null, 1.5);
        List<List<Object>> recorded = BizMetricsServiceHelper.getRecorded();
        // bizMetrics ran last, so the record call's entry is second from the end.
        List<Object> record = recorded.get(recorded.size() - 2);
        assertEquals("epm_eb_reportOpenTime", record.get(2));
        // The label map holds two entries: one from the constructor and the model entry.
        assertEquals(2, ((java.util.Map<?, ?>) record.get(4)).size());
        List<Object> metric = recorded.get(recorded.size() - 1);
        assertEquals("epm_eb_ruleExecuteTime", metric.get(0));
        // A null label argument arrives as an empty map.
        assertEquals(Collections.emptyMap(), metric.get(2));
    }

    @Test
    void enumsLoadTheirTexts() {
        assertEquals("预算报表打开", BizMetricsTypeEnum.REPORT_OPEN_TIME.getBridge().loadKDString());
        assertEquals("仅自己", RangeEnum.getRangeByVal(10).getName());
        // An unknown range value throws instead of returning null.
        assertThrows(RuntimeException.class, () -> RangeEnum.getRangeByVal(80));
        // The index of this status is the string A, not a number.
        assertEquals("A", ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex());
        assertEquals("导出失败", ExportFileStatusEnum.EXPORT_FAIL.getMsg());
    }
}
