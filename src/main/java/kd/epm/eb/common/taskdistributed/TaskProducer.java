/*
 * Moves subtasks into in-memory queues. start creates a single daemon scheduler that runs
 * pullPendingTask right away and then 5 seconds after each run ends. Each pull reads up to 100
 * pending subtasks from SubTaskDao and hands them to offerTask, which routes each one to the
 * TaskQueue for its task type. The synchronized start and stop share the running flag and the
 * scheduler, and getStatus reports the flag and each queue's size.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.taskdistributed.dao.SubTaskDao;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/**
 * 任务生产者：把子任务分发到所属的任务队列，并定时拉取待执行（重试或未入队）的子任务
 */
public class TaskProducer {
    private static final Log log = LogFactory.getLog(TaskProducer.class);

    /**
     * 待执行任务拉取间隔（毫秒）
     */
    private static final long PULL_INTERVAL = 5000;

    /**
     * 每次拉取数量
     */
    private static final int PULL_BATCH_SIZE = 100;

    /**
     * It is volatile so that getStatus on other threads sees start and stop changes without taking
     * the lock.
     */
    private volatile boolean running = false;

    private ScheduledExecutorService pendingTaskPuller;

    /**
     * 启动待执行任务的定时拉取
     */
    public synchronized void start() {
        // A second start does nothing, which prevents a second scheduler thread.
        if (running) {
            return;
        }
        running = true;
        pendingTaskPuller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "epm-task-producer");
            // The thread is a daemon, so a running puller never blocks the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next pull starts 5000 ms after the previous one ends, so a slow
        // query never overlaps the next one.
        pendingTaskPuller.scheduleWithFixedDelay(this::pullPendingTask, 0, PULL_INTERVAL, TimeUnit.MILLISECONDS);
        log.info("TaskProducer started.");
    }

    public synchronized void stop() {
        running = false;
        if (pendingTaskPuller != null) {
            // shutdownNow interrupts a pull that is in progress. A later start creates a fresh
            // executor, and calling stop before any start only logs.
            pendingTaskPuller.shutdownNow();
        }
        log.info("TaskProducer stopped.");
    }

    public Map<String, Object> getStatus() {
        Map<String, Object> status = new LinkedHashMap<>(16);
        status.put("running", running);
        for (TaskQueue taskQueue : TaskQueue.values()) {
            // Queue sizes are read one by one, so the result is not an atomic snapshot across
            // queues.
            status.put(taskQueue.getQueueName(), taskQueue.getTaskQueue().size());
        }
        return status;
    }

    /**
     * 子任务按任务类型进入所属队列，已在队列中的不重复加入
     */
    public void offerTask(List<SubTask> subTasks) {
        for (SubTask subTask : subTasks) {
            BlockingQueue<SubTask> queue = TaskQueue.find(subTask.getTaskType()).getTaskQueue();
            // A repeated pull can return a subtask that is still waiting in its queue, and this id
            // check keeps only one copy. The check scans the whole queue, so its cost grows with
            // the queue's length.
            if (queue.stream().noneMatch(queued -> queued.getId().equals(subTask.getId()))) {
                queue.offer(subTask);
            }
        }
    }

    private void pullPendingTask() {
        try {
            // Catching here keeps the schedule alive, because an exception escaping a
            // scheduleWithFixedDelay task cancels all of its later runs.
            offerTask(SubTaskDao.getInstance().queryPendingTask(PULL_BATCH_SIZE));
        } catch (Exception e) {
            // 拉取失败只记录日志，下次继续拉取
            log.error("TaskProducer pull pending task exception: " + e.getMessage(), e);
        }
    }
}
