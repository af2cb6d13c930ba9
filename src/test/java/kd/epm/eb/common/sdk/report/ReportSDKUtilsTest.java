/*
 * Exercises how ReportSDKUtils drills from a data cell to report and task processes. setUp runs
 * once and builds one shared fixture: a report scheme with its assignment, a task list with one
 * issued task, and five processes of templates T1 and T2. cell builds a DataTracking for a
 * combination of member numbers, and drill passes it with the model cache and a process type to
 * getReportProcessIds. The tests check widening across entities and offset years, how each result
 * is filled from the scheme or the task, the template-restricted getReportProcessIdsNew, and the
 * configured limit on how many processes are found.
 */
package kd.epm.eb.common.sdk.report;

import static kd.epm.eb.common.ModelFixture.newObject;
import static kd.epm.eb.common.ModelFixture.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.ModelFixture;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * The standard model with Version VER1, DataType DT1 and a month FY2024.M01 under FY2024.Q1. Scheme S gives template
 * T1 to E11 and E2 and is assigned for FY2024 with a period variable and a deleted one; task K (list L) carries T2 and is
 * issued to E11.
 * Processes of T1: E11 at FY2024, FY2024.Q1 and FY2023, E2 at FY2024; of T2: E11 at FY2024.
 */
class ReportSDKUtilsTest {

    private static ModelFixture f;
    /**
     * These are ids saved by setUp so the assertions can compare them with what the drill returns.
     * p1 is T1's process of E11 at FY2024, and p4 is T2's process of E11 at FY2024.
     */
    private static long scheme;
    private static long assign;
    private static long taskList;
    private static long task;
    private static long t1;
    private static long p1;
    private static long p4;

    @BeforeAll
    static void setUp() {
        f = ModelFixture.standard();
        f.flatDimension("Version", "VS", "VER1");
        f.flatDimension("DataType", "DT", "DT1");
        // P2024 sits directly under the dimension root and is the period with no year offsets in
        // its test. FY2024.M01 is a child of FY2024.Q1 and drives the drill from a month.
        f.member("BudgetPeriod", "P2024", "BudgetPeriod");
        f.member("BudgetPeriod", "FY2024.M01", "FY2024.Q1");
        long m = f.modelId;
        long bm = f.ids.get("BM");
        long v1 = f.views.get("V1");
        t1 = record("eb_templateentity", "number", "T1", "name", "T1 name", "model", m);
        long t2 = record("eb_templateentity", "number", "T2", "name", "T2 name", "model", m);
        // The scheme and its two template-org rows tie T1 to E11 and E2, so T1's processes are
        // reported against this scheme and its assignment.
        scheme = record("eb_rptscheme", "model", m, "bizrange", bm, "status", "1", "orgview", v1);
        record("eb_templateorg", "scheme", scheme, "template", t1, "org", f.member("Entity.E11"));
        record("eb_templateorg", "scheme", scheme, "template", t1, "org", f.member("Entity.E2"));
        DynamicObject sa = newObject("eb_schemeassign", "model", m, "bizrange", bm, "scheme", scheme,
                "year", f.member("BudgetPeriod.FY2024"), "version", f.member("Version.VER1"), "datatype", f.member("DataType.DT1"));
        // The assignment carries two period variables. PV holds JSON pointing at FY2024. GONE is
        // deleted before the assignment is saved. The expected variable map holds only "PV!PV
        // name", so a variable whose record is gone does not appear in results.
        long pv = record("eb_periodvariable", "number", "PV", "name", "PV name", "dimension", f.dims.get("BudgetPeriod"));
        DynamicObject variable = sa.getDynamicObjectCollection("schemevariable").addNew();
        variable.set("variablenumber", pv);
        variable.set("variablejsontext", "{\"id\":" + f.member("BudgetPeriod.FY2024") + "}");
        long gone = record("eb_periodvariable", "number", "GONE", "name", "GONE name", "dimension", f.dims.get("BudgetPeriod"));
        DeleteServiceHelper.delete("eb_periodvariable", new QFilter("id", "=", gone).toArray());
        DynamicObject deleted = sa.getDynamicObjectCollection("schemevariable").addNew();
        deleted.set("variablenumber", gone);
        deleted.set("variablejsontext", variable.getString("variablejsontext"));
        assign = ModelFixture.save(sa);
        // The task list repeats the assignment's year, data type, version and view V1. Its one
        // task references T2, and the eb_tasksave row issues that task to E11.
        taskList = record("eb_tasklist", "model", m, "bizmodel", bm, "year", f.member("BudgetPeriod.FY2024"),
                "datetype", f.member("DataType.DT1"), "version", f.member("Version.VER1"), "orgview", v1);
        DynamicObject k = newObject("eb_task", "tasklist", taskList);
        k.getDynamicObjectCollection("taskreftemplate").addNew().set("template", t2);
        task = ModelFixture.save(k);
        record("eb_tasksave", "task", task, "tasklist", taskList, "taskstatus", "1", "org", f.member("Entity.E11"), "orgview", v1);
        // p1 is the exact cell. The Q1 and FY2023 rows of E11 and the E2 row are reached only by
        // widening from E11 FY2024. p4 belongs to the task side.
        p1 = process(t1, "E11", "FY2024");
        process(t1, "E11", "FY2024.Q1");
        process(t1, "E11", "FY2023");
        process(t1, "E2", "FY2024");
        p4 = process(t2, "E11", "FY2024");
    }

    /**
     * Creates an eb_reportprocess row with status "1" at VER1 and DT1, turning entity and period
     * numbers into the fixture's member ids.
     */
    private static long process(long template, String entity, String period) {
        return record("eb_reportprocess", "model", f.modelId, "template", template, "entity", f.member("Entity." + entity),
                "version", f.member("Version.VER1"), "datatype", f.member("DataType.DT1"),
                "period", f.member("BudgetPeriod." + period), "status", "1");
    }

    /**
     * Fills only the member numbers and the model and business model ids. The id fields stay
     * unset, and the exact-drill test sets them itself.
     */
    private static ReportSDKUtils.DataTracking cell(String entity, String period) {
        ReportSDKUtils.DataTracking dt = new ReportSDKUtils.DataTracking();
        dt.modelId = f.modelId;
        dt.busModelId = f.ids.get("BM");
        dt.member = new HashMap<>();
        dt.member.put("Entity", entity);
        dt.member.put("BudgetPeriod", period);
        dt.member.put("Version", "VER1");
        dt.member.put("DataType", "DT1");
        return dt;
    }

    private static List<ReportProcessPojo> drill(String entity, String period, ProcessTypeEnum type) {
        return ReportSDKUtils.get().getReportProcessIds(cell(entity, period), ModelCacheContext.getOrCreate(f.modelId), type);
    }

    @Test
    void reportProcessesOfTheCellThenParentEntitiesThenOffsetYearsAndOnlyOfTheAskedType() {
        // From E11 FY2024 the drill returns E11's own process, its Q1 and FY2023 processes, and
        // E2's FY2024 process. T2's process is left out because only REPORT is asked for. The
        // results are sorted because the test does not rely on their order.
        List<ReportProcessPojo> found = drill("E11", "FY2024", ProcessTypeEnum.REPORT);
        assertEquals(Arrays.asList("E11 FY2023", "E11 FY2024", "E11 FY2024.Q1", "E2 FY2024"),
                found.stream().map(p -> p.getEntMem() + " " + p.getBpMem()).sorted().collect(Collectors.toList()));
        for (ReportProcessPojo p : found) {
            assertEquals("REPORT", p.getReportProcessTypeString());
            assertEquals(String.valueOf(scheme), p.getTaskListOrScheme());
            assertEquals(assign, p.getTaskOrAssignId());
            assertEquals("VER1 DT1 T1", p.getVerMem() + " " + p.getDtMem() + " " + p.getTemplatePojo().getTemplateNumberString());
            // Every report result carries the scheme id as text, the assignment id, VER1, DT1,
            // template T1, and only the surviving PV variable resolved to FY2024.
            assertEquals(Collections.singletonMap("BudgetPeriod", Collections.singletonMap("PV!PV name", "FY2024")), p.getVarValueMap());
        }
        // Drilling from a month under Q1 at E2 returns only E2's FY2024 process.
        assertEquals(Collections.singletonList("E2 FY2024"), drill("E2", "FY2024.M01", ProcessTypeEnum.REPORT).stream()
                .map(p -> p.getEntMem() + " " + p.getBpMem()).collect(Collectors.toList()));
    }

    @Test
    void taskProcessesAndTheExactDrillOfChosenTemplates() {
        // With TASK type only p4 is found. It is filled with the task list id as text, the task
        // id, and the view V1 taken from the issuing row.
        List<ReportProcessPojo> tasks = drill("E11", "FY2024", ProcessTypeEnum.TASK);
        assertEquals(1, tasks.size());
        assertEquals(p4, tasks.get(0).getReportProcessIdLong());
        assertEquals(String.valueOf(taskList), tasks.get(0).getTaskListOrScheme());
        assertEquals(task, tasks.get(0).getReportOrTaskIdLong());
        assertEquals(f.views.get("V1"), tasks.get(0).getEntityView());

        ReportSDKUtils.DataTracking dt = cell("E11", "FY2024");
        dt.budgetPeriodId = f.member("BudgetPeriod.FY2024");
        dt.versionId = f.member("Version.VER1");
        dt.dataTypeId = f.member("DataType.DT1");
        // With the version, data type and period ids set and T1 as the only template,
        // getReportProcessIdsNew returns just p1. That result holds four member pojos, one for
        // each dimension named in the cell.
        List<ReportProcessPojo> exact = ReportSDKUtils.get().getReportProcessIdsNew(dt, ModelCacheContext.getOrCreate(f.modelId),
                ProcessTypeEnum.REPORT, Collections.singletonList(t1));
        assertEquals(1, exact.size());
        assertEquals(p1, exact.get(0).getReportProcessIdLong());
        assertEquals(String.valueOf(scheme), exact.get(0).getTaskListOrScheme());
        assertEquals(4, exact.get(0).getMemberPojoList().size());
    }

    @Test
    void anEntityWithoutParentsDoesNotWidenToEveryEntity() {
        // Drilling from the Entity root, which has no parent, returns nothing rather than every
        // entity's processes.
        assertTrue(drill("Entity", "FY2024", ProcessTypeEnum.REPORT).isEmpty());
    }

    @Test
    void aPeriodWithoutYearOffsetsDoesNotWidenToEveryPeriod() {
        // P2024 has no year offsets to move through, so the drill finds nothing rather than every
        // period's processes.
        assertTrue(drill("E11", "P2024", ProcessTypeEnum.REPORT).isEmpty());
    }

    @Test
    void theSearchStopsAtTheConfiguredCount() {
        // A find count of 1 cuts the four REPORT hits down to one. The finally block resets the
        // parameter to empty so other tests keep the default.
        BgParamUtils.saveBgParam(BgParamUtils.EPM_PARAM_FIND_RPTPROCESS_NUM, "1");
        try {
            assertEquals(1, drill("E11", "FY2024", ProcessTypeEnum.REPORT).size());
        } finally {
            BgParamUtils.saveBgParam(BgParamUtils.EPM_PARAM_FIND_RPTPROCESS_NUM, "");
        }
    }
}
