/*
 * Enums shared by the distributed task code: the lifecycle status of a task, the kind of result a
 * task produced, and how a master task decides when it is finished.
 */
package kd.epm.eb.common.taskdistributed;

/**
 * 分布式任务常量
 */
public class TaskConstants {

    /**
     * 任务状态，按 name() 存储
     */
    public enum TaskStatus {
        /**待执行*/
        PENDING,
        /**执行中*/
        RUNNING,
        /**已完成*/
        COMPLETED,
        /**已失败*/
        FAILED;

        /**
         * 按名称精确匹配，未知名称抛出 IllegalArgumentException
         */
        public static TaskStatus find(String name) {
            // The match is exact and case-sensitive, so "running" throws. A null name also throws,
            // because equals(null) is false for every constant.
            for (TaskStatus status : TaskStatus.values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Can't find match task status: " + name);
        }
    }

    /**
     * 任务执行结果类型
     */
    public enum TaskResultType {
        /**成功*/
        SUCCESS,
        /**失败*/
        FAILURE,
        /**异常*/
        EXCEPTION,
        /**取消执行*/
        CANCEL
    }

    /**
     * 主任务完成策略
     */
    public enum CompletionPolicy {
        /**任一子任务失败即结束主任务*/
        FAST_FAIL,
        /**等待所有子任务结束，由执行器 completeTask 给出主任务结果*/
        WAIT_ALL
    }
}
