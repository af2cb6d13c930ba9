package kd.epm.eb.common.constant;

/**
 * 异步任务常量类
 *
 */
public class AsyncTaskConstant {
    /**
     * 上报数提交任务(数据校验、数据提交、反提交、撤销提交)回调函数
     */
    public static final String REPORT_COMMIT_TASK_CALLBACK = "ReportCommitTaskCallBack";
    /**
     * 审阅规则校验任务回调函数
     */
    public static final String EXAMINE_CHECK_TASK_CALLBACK = "ExamineCheckTaskCallBack";
    /**
     * 保存任务结束回调函数
     */
    public static final String REPORT_SAVE_TASK_CALLBACK = "ReportSaveTaskCallBack";
    /**
     * 报表导入匹配率任务回调函数
     */
    public static final String BIZIMPORT_MATCH_TASK_CALLBACK = "BizImportMatchTaskCallBack";
    /**
     * 报表导入任务回调函数
     */
    public static final String BIZIMPORT_IMPORT_TASK_CALLBACK = "BizImportImportTaskCallBack";

}
