/*
 * Scripts each subtask's outcome from the single parameter that RuleTaskSplitter gave it, so tests
 * can drive the framework through failed timeout lookups, reported failures and a retried run.
 * getTimeout and execute read that same parameter for every subtask. completeTask runs once per
 * master task with all its subtasks and records the call in a static map that tests read
 * afterwards.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.taskdistributed.TaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;

/**
 * The caller's executor, as the rule module would write it: the subtask parameter says what a run
 * does ("ok", "fail", "fail-once", "bad-timeout", "zero-timeout"); completeTask calls are counted
 * per master task.
 */
public class RuleTaskExecutor implements TaskExecutor {

    /**
     * merge on a ConcurrentHashMap stays atomic if several threads complete tasks at once. Because
     * the map is static and never cleared here, a test that reuses a master task id sees the
     * earlier counts.
     */
    public static final Map<Long, Integer> COMPLETE_CALLS = new ConcurrentHashMap<>();

    @Override
    public long getTimeout(SubTask subTask) {
        // With "bad-timeout" the timeout lookup itself throws, and with "zero-timeout" it returns
        // 0; any other parameter takes the interface's default.
        if ("bad-timeout".equals(subTask.getTaskParam())) {
            throw new IllegalStateException("no timeout for " + subTask.getId());
        }
        if ("zero-timeout".equals(subTask.getTaskParam())) {
            return 0;
        }
        return TaskExecutor.super.getTimeout(subTask);
    }

    @Override
    public TaskResult execute(SubTask subTask) {
        if ("fail".equals(subTask.getTaskParam())) {
            // This failure is reported as a returned result with no value, not thrown.
            return TaskResult.failure(subTask.getId(), null, "rule failed");
        }
        // This throws only while the retry count is 0. The splitter allows one retry for
        // "fail-once", so the second run reaches the success below.
        if ("fail-once".equals(subTask.getTaskParam()) && subTask.getRetryCount() == 0) {
            throw new IllegalStateException("first run fails");
        }
        // The result value echoes the parameter, which tells a test which subtask produced it.
        return TaskResult.success(subTask.getId(), subTask.getTaskParam());
    }

    @Override
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTaskList) {
        // merge starts a master task at 1 and adds 1 on each later call, so two calls for master 7
        // leave 7 mapped to 2.
        COMPLETE_CALLS.merge(masterTask.getId(), 1, Integer::sum);
        // The result value is the subtask count as text, for example "3" for three subtasks.
        return TaskResult.success(masterTask.getId(), String.valueOf(subTaskList.size()));
    }
}
