/*
 * Each constant describes one kind of distributed task: the fully qualified names of its splitter
 * and executor classes as strings, whether it may retry, how many retries it allows, and a timeout
 * for its sub-tasks. A caller resolves a type with find from its stored name, then calls
 * createTask to get a MasterTask bound to that type.
 */
package kd.epm.eb.common.taskdistributed.model;

public enum TaskType {

    /**流式导出表报excel-批量*/
    REPORT_EXPORT_BATCH("kd.epm.eb.formplugin.report.excel.distask.ReportExportBatchSplitter",
        "kd.epm.eb.formplugin.report.excel.distask.ReportExportBatchExecutor",
        false, 0, 60*20),

    /**流式导出表报excel-单组织*/
    REPORT_EXPORT_ORG("kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgSplitter",
        "kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgExecutor",
        false, 0, 60*60),

    REPORT_BATCH_EXPORT("kd.epm.eb.formplugin.report.batchexport.distask.ReportBatchExportSplitter",
            "kd.epm.eb.formplugin.report.batchexport.distask.ReportBatchExportExecutor",
            false, 0, 30*60),

    RULE_TASK("kd.epm.eb.formplugin.ruleexec.task.RuleTaskSplitter",
            "kd.epm.eb.formplugin.ruleexec.task.RuleTaskExecutor",
            false, 0, 10*60 + 30),

    ;

    /**拆包器*/
    private final String splitter;
    /**执行器*/
    private final String executor;
    /**是否支持重试*/
    private final boolean canRetry;
    /**最大重试次数*/
    private final int maxRetry;
    /**子任务执行超时时间*/
    private final int timeout;

    /**
     * Values are stored as given, with no checks; every constant above passes false for canRetry
     * and 0 for maxRetry.
     */
    TaskType(String splitter, String executor, boolean canRetry, int maxRetry, int timeout) {
        this.splitter = splitter;
        this.executor = executor;
        this.canRetry = canRetry;
        this.maxRetry = maxRetry;
        this.timeout = timeout;
    }

    public MasterTask createTask(String taskKey, int priority) {
        return new MasterTask(this, taskKey, priority);
    }

    /**
     * Matching is exact and case-sensitive against name(), so find("rule_task") throws; a null
     * name matches nothing and also ends in IllegalArgumentException, not NullPointerException.
     */
    public static TaskType find(String name) {
        for (TaskType taskType : TaskType.values()) {
            if (taskType.name().equals(name)) {
                return taskType;
            }
        }
        throw new IllegalArgumentException("Can't find match task: " + name);
    }

    public String getSplitter() {
        return splitter;
    }

    public String getExecutor() {
        return executor;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getTimeout() {
        return timeout;
    }
}
