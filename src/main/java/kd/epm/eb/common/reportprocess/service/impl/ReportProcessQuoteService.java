/*
 * Finds where report processes are used by running two SQL queries on the epm database, one for
 * report schemes and one for dispatched tasks. Results are grouped by ProcessTypeEnum. Both
 * selects return the same five columns, so addQuotes can append the model and id filter and map
 * every row the same way. Each type's set keeps query order, and a type with no hits has no key at
 * all. The service holds no state and is shared as one instance.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * 报表流程的引用：报表方案把流程的模板分配给流程的组织（方案分配的版本、数据类型与流程相同），
 * 或已下发的任务把流程的模板下发给流程的组织（任务列表的版本、数据类型与流程相同）
 */
public class ReportProcessQuoteService {

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIds, Long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = new EnumMap<>(ProcessTypeEnum.class);
        // Null or empty ids return the empty map without querying, which also avoids building an
        // empty IN list.
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return quotes;
        }
        // Joins template-org rows whose template or apply template is the process template and
        // whose org is the process entity. It keeps only scheme assignments with the process
        // version and data type. The scheme id fills both freportortaskid and fsourceid.
        addQuotes(quotes, ProcessTypeEnum.REPORT, "select rp.fid, s.fid freportortaskid, s.fid fsourceid, sa.fid fsourceid2,"
                + " s.forgviewid fsourceid3 from t_eb_reportprocess rp"
                + " join t_eb_templateorg t on (t.ftemplateid = rp.ftemplate or t.fapplytemplateid = rp.ftemplate) and t.forgid = rp.fentity"
                + " join t_eb_rptscheme s on s.fid = t.fschemeid"
                + " join t_eb_schemeassign sa on sa.fschemeid = s.fid and sa.fversionid = rp.fversion and sa.fdatatypeid = rp.fdatatype",
                reportProcessIds, modelId);
        // Counts only task saves with status '1' whose task list has the process version and data
        // type, matched on that table's fdatetypeid column; the task id fills both freportortaskid
        // and fsourceid2.
        addQuotes(quotes, ProcessTypeEnum.TASK, "select rp.fid, t.ftaskid freportortaskid, t.ftasklistid fsourceid, t.ftaskid fsourceid2,"
                + " t.forgviewid fsourceid3 from t_eb_reportprocess rp"
                + " join t_eb_taskreftemplate tt on tt.ftemplateid = rp.ftemplate"
                + " join t_eb_tasksave t on t.ftaskid = tt.fid and t.forgid = rp.fentity and t.ftaskstatus = '1'"
                + " join t_eb_tasklist l on l.fid = t.ftasklistid and l.fversionid = rp.fversion and l.fdatetypeid = rp.fdatatype",
                reportProcessIds, modelId);
        return quotes;
    }

    private void addQuotes(Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes, ProcessTypeEnum processType, String select,
                           Set<Long> reportProcessIds, Long modelId) {
        SqlBuilder sql = new SqlBuilder();
        // Only the fixed select text is concatenated. The model id and process ids are passed as
        // parameters through SqlBuilder. The trailing "and" is completed by the IN clause appended
        // right after.
        sql.append(select + " where rp.fmodel = ? and ", modelId).appendIn("rp.fid", reportProcessIds.toArray());
        // try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet ds = DB.queryDataSet("queryReportProcessQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // The set is created only on the first row, so types with no rows stay absent.
                // Rows repeating the same five ids, such as two template-org rows for the same
                // scheme and org, collapse through ReportProcessQuote.equals.
                quotes.computeIfAbsent(processType, k -> new LinkedHashSet<>()).add(new ReportProcessQuote(row.getLong("fid"),
                        row.getLong("freportortaskid"), row.getLong("fsourceid"), row.getLong("fsourceid2"), row.getLong("fsourceid3")));
            }
        }
    }
}
