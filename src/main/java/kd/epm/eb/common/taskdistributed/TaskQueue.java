/*
 * Maps each task type to a fixed consumer queue. Each constant owns a priority wait queue that
 * yields the lowest priority first, then the lowest seq. It also owns a back-pressure limiter and
 * a thread pool, both built from the same poolSize. Callers resolve a queue with find(taskType)
 * and then use its wait queue, limiter and executor together. These objects are per-JVM singletons
 * shared by every caller of that constant.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import kd.epm.eb.common.taskdistributed.backpressure.BackPressureSystem;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * 任务队列：每个队列一个消费者，自带背压系统和线程池；任务类型决定进入哪个队列
 */
public enum TaskQueue {

    /**报表导出*/
    REPORT_EXPORT("eb-report-export", 4,
            TaskType.REPORT_EXPORT_BATCH, TaskType.REPORT_EXPORT_ORG, TaskType.REPORT_BATCH_EXPORT),

    /**规则执行*/
    RULE_EXEC("eb-rule-exec", 4, TaskType.RULE_TASK);

    private final String queueName;
    /**
     * Fixed-size list view of the constructor's varargs, read only by find.
     */
    private final List<TaskType> taskTypes;
    /**按优先级、序号排列的等待队列*/
    private final BlockingQueue<SubTask> taskQueue = new PriorityBlockingQueue<>(16,
            Comparator.comparingInt(SubTask::getPriority).thenComparingInt(SubTask::getSeq));
    private final BackPressureSystem backPressureSystem;
    private final EBThreadPoolExecutor executor;

    /**
     * poolSize is the limiter's permit count and is also passed twice to the executor, so
     * REPORT_EXPORT with 4 allows at most 4 acquired slots.
     */
    TaskQueue(String queueName, int poolSize, TaskType... taskTypes) {
        this.queueName = queueName;
        this.taskTypes = Arrays.asList(taskTypes);
        this.backPressureSystem = new BackPressureSystem(poolSize);
        this.executor = new EBThreadPoolExecutor(queueName, poolSize, poolSize);
    }

    /**
     * 任务类型所属的队列
     */
    public static TaskQueue find(TaskType taskType) {
        // Scans in declaration order, so a type listed under two constants resolves to the first.
        // A type listed nowhere, including null, throws IllegalArgumentException instead of
        // returning null.
        for (TaskQueue taskQueue : TaskQueue.values()) {
            if (taskQueue.taskTypes.contains(taskType)) {
                return taskQueue;
            }
        }
        throw new IllegalArgumentException("Can't find task queue of: " + taskType);
    }

    public String getQueueName() {
        return queueName;
    }

    public BlockingQueue<SubTask> getTaskQueue() {
        return taskQueue;
    }

    public BackPressureSystem getBackPressureSystem() {
        return backPressureSystem;
    }

    public EBThreadPoolExecutor getExecutor() {
        return executor;
    }
}
