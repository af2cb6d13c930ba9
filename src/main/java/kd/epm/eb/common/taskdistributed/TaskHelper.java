/*
 * A lazily created singleton using the holder-class idiom: InnerClass is loaded on the first
 * getInstance call, and JVM class initialization guarantees a single instance. Submission is
 * delegated to TaskManager, and the completion check reads the master task's counters through
 * MasterTaskDao.
 */
package kd.epm.eb.common.taskdistributed;

import kd.epm.eb.common.taskdistributed.dao.MasterTaskDao;
import kd.epm.eb.common.taskdistributed.model.MasterTask;

/**
 * 分布式任务对外入口与公共判断
 */
public class TaskHelper {

    private static class InnerClass {
        private static final TaskHelper instance = new TaskHelper();
    }

    public static TaskHelper getInstance() {
        return InnerClass.instance;
    }

    private TaskHelper() {
    }

    /**
     * 提交主任务，返回主任务id
     */
    public Long submitTask(MasterTask masterTask) {
        return TaskManager.getInstance().submitTask(masterTask);
    }

    /**
     * 按主任务计数判断子任务是否全部结束
     */
    public boolean isAllSubTaskCompleted(long masterTaskId, TaskExecutor taskExecutor) {
        MasterTask masterTask = MasterTaskDao.getInstance().getMasterTask(masterTaskId);
        // A missing master task returns false. Because the test is >=, completed 5 of total 5
        // returns true, and so does a completed count above the total.
        return masterTask != null && masterTask.getCompletedTask() >= masterTask.getTotalTask();
    }
}
