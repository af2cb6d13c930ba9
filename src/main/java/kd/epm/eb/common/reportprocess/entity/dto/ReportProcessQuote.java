/*
 * Immutable value describing one place a report process is used, with five ids whose meaning
 * depends on the reference kind. equals and hashCode cover all five fields with null-safe
 * comparison. Rows naming the same process, owner and sources therefore count as one element,
 * which lets the LinkedHashSet in ReportProcessQuoteService drop duplicate query rows.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表流程被报表方案或任务引用的一条记录。
 * 报表方案：reportOrTaskId 为方案，sourceId 为方案，sourceId2 为方案分配，sourceId3 为组织视图；
 * 任务：reportOrTaskId 为任务，sourceId 为任务列表，sourceId2 为任务，sourceId3 为组织视图
 */
public class ReportProcessQuote implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long reportProcessId;
    private final Long reportOrTaskIdLong;
    private final Long sourceId;
    private final Long sourceId2;
    private final Long sourceId3;

    public ReportProcessQuote(Long reportProcessId, Long reportOrTaskIdLong, Long sourceId, Long sourceId2, Long sourceId3) {
        this.reportProcessId = reportProcessId;
        this.reportOrTaskIdLong = reportOrTaskIdLong;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.sourceId3 = sourceId3;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public Long getSourceId3() {
        return sourceId3;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and returns false for null.
        if (!(o instanceof ReportProcessQuote)) {
            return false;
        }
        ReportProcessQuote that = (ReportProcessQuote) o;
        // Compares each field with Objects.equals, so two null ids count as equal.
        return Objects.equals(reportProcessId, that.reportProcessId) && Objects.equals(reportOrTaskIdLong, that.reportOrTaskIdLong)
                && Objects.equals(sourceId, that.sourceId) && Objects.equals(sourceId2, that.sourceId2)
                && Objects.equals(sourceId3, that.sourceId3);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal quotes always share a hash.
        return Objects.hash(reportProcessId, reportOrTaskIdLong, sourceId, sourceId2, sourceId3);
    }
}
