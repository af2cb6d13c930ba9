/*
 * Parent task whose progress is tracked by totalTask and completedTask. Its final status, result
 * and end time are set together by markAsCompleted or markAsFailed.
 */
package kd.epm.eb.common.taskdistributed.model;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.taskdistributed.TaskConstants.CompletionPolicy;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;

/**
 * 主任务，提交时由拆包器拆分为子任务（eb_distribu_master_task）
 */
public class MasterTask extends BaseTask {

    private static final long serialVersionUID = 1L;

    /**完成策略*/
    private CompletionPolicy completionPolicy = CompletionPolicy.FAST_FAIL;
    /**子任务总数*/
    private int totalTask;
    /**已结束（完成或失败）的子任务数*/
    private int completedTask;

    /**
     * Leaves the defaults PENDING and FAST_FAIL. packageModel uses it and then overwrites every
     * field from the row.
     */
    public MasterTask() {
    }

    /**
     * SubTask copies type, key and priority from here into each sub task it creates.
     */
    public MasterTask(TaskType taskType, String taskKey, int priority) {
        setTaskType(taskType);
        setTaskKey(taskKey);
        setPriority(priority);
    }

    public void markAsCompleted(TaskResult taskResult) {
        finish(TaskStatus.COMPLETED, taskResult);
    }

    public void markAsFailed(TaskResult taskResult) {
        finish(TaskStatus.FAILED, taskResult);
    }

    /**
     * Sets status, result and end time in one step. The change stays in memory until saved through
     * MasterTaskDao.
     */
    private void finish(TaskStatus status, TaskResult taskResult) {
        setStatus(status);
        setTaskResult(taskResult);
        setEndTime(TimeServiceHelper.now());
    }

    public CompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(CompletionPolicy completionPolicy) {
        this.completionPolicy = completionPolicy;
    }

    public int getTotalTask() {
        return totalTask;
    }

    public void setTotalTask(int totalTask) {
        this.totalTask = totalTask;
    }

    public int getCompletedTask() {
        return completedTask;
    }

    public void setCompletedTask(int completedTask) {
        this.completedTask = completedTask;
    }
}
