/*
 * The execution contract for one task type. For each subtask, the order is getTimeout,
 * beforeExecute, execute, then afterExecute, and completeTask runs once after all subtasks have
 * ended. TaskExecutorBuilder caches one instance per class name, so implementations must not keep
 * per-subtask state in fields.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;

/**
 * 子任务执行器，由 TaskType 按类名指定，同一类型共用一个实例
 */
public interface TaskExecutor {

    /**
     * 子任务超时时间（秒），默认取任务类型的超时时间
     */
    default long getTimeout(SubTask subTask) {
        return subTask.getTaskType().getTimeout();
    }

    /**
     * 执行前钩子，返回 CANCEL 结果时跳过执行
     */
    default TaskResult beforeExecute(MasterTask masterTask, SubTask subTask) {
        // The default null means execution goes ahead.
        return null;
    }

    /**
     * 执行子任务，返回 null 视为成功
     */
    TaskResult execute(SubTask subTask) throws Exception;

    /**
     * 执行后钩子
     */
    default void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
    }

    /**
     * 所有子任务结束后给出主任务结果，返回 null 视为成功
     */
    default TaskResult completeTask(MasterTask masterTask, List<SubTask> subTaskList) {
        return null;
    }
}
