/*
 * Runs one background pull loop that moves SubTasks from a shared blocking queue onto a thread
 * pool, throttled by a BackPressureSystem whose slots cap how many tasks run at once. The loop
 * takes a slot before polling. The slot is then given back by the task's own finally, by the
 * timeout monitor if the task is cancelled before it starts, or by the loop itself when nothing
 * was submitted. Each submitted task is tracked in runningTasks and gets a scheduled timeout that
 * cancels it with interruption. start begins the pulling; stop ends the loop and the timeout
 * monitor.
 */
package kd.epm.eb.common.taskdistributed;

import com.google.common.base.Stopwatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContextCreator;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.taskdistributed.backpressure.BackPressureSystem;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * 任务消费者，一种类型的任务只创建一个任务消费者
 *
 * 每个任务消费者绑定一个线程池，任务提交线程池异步执行，同时设置任务超时时间
 * 每个任务消费者绑定一个背压系统，任务消费者自己根据背压系统动态调整消费速率
 */
public class TaskConsumer {
    private static final Log log = LogFactory.getLog(TaskConsumer.class);

    /**
     * 消费者名称
     */
    private final String consumerName;

    /**
     * 任务队列
     */
    private final BlockingQueue<SubTask> taskQueue;

    /**
     * 背压系统
     */
    private final BackPressureSystem backPressure;

    /**
     * 线程池
     */
    private final EBThreadPoolExecutor executor;

    /**
     * 是否运行中
     */
    private volatile boolean running = false;

    /**
     * 拉取间隔
     */
    private final long pullInterval;

    /**
     * 用于监控任务执行状况
     */
    private final ScheduledExecutorService taskTimeoutMonitor;

    /**
     * 运行中任务（taskId, future）
     */
    private final ConcurrentHashMap<String, Future<?>> runningTasks;

    public TaskConsumer(String consumerName, BlockingQueue<SubTask> taskQueue,
                        BackPressureSystem backPressure, EBThreadPoolExecutor executor) {
        this.consumerName = consumerName;
        this.taskQueue = taskQueue;
        this.backPressure = backPressure;
        this.executor = executor;
        // Fixed at 2000 ms: the wait between attempts when no slot is free or the queue is empty,
        // doubled to 4000 ms after an error.
        this.pullInterval = 2000;
        // Single thread, so timeout checks run one at a time; it is created here and shut down
        // only by stop.
        this.taskTimeoutMonitor = Executors.newSingleThreadScheduledExecutor();
        // Keyed by the task id as a string; holds a placeholder or the real future until the task
        // finishes or is cancelled.
        this.runningTasks = new ConcurrentHashMap<>();
    }

    /**
     * 启动任务消费，每个任务类型一个消费者，每个消费者独立控制拉取任务速度，安全的启动任务消费
     */
    public synchronized void start() {
        // start is synchronized and checks the flag first, so repeated or concurrent calls launch
        // at most one loop thread per consumer.
        if (running) {
            log.info("TaskConsumer:{} already started.", consumerName);
            return;
        }
        running = true;
        log.info("TaskConsumer:{} start", consumerName);

        // The loop runs on its own named thread from ThreadPools, so start returns at once; it
        // keeps going until stop clears the volatile running flag.
        ThreadPools.executeOnce("epm-task-consumer-" + consumerName, () -> {
            while (running) {
                try {
                    if (!running) {
                        break;
                    }
                    // 判断是否有可用执行位点
                    if (!backPressure.tryToAcquireSlot()) {
                        // No free slot: wait one pull interval and try again without touching the
                        // queue.
                        try {
                            TimeUnit.MILLISECONDS.sleep(pullInterval);
                        } catch (InterruptedException e) {
                            log.error("TaskConsumer:" + consumerName + " pull sleep exception: " + e.getMessage(), e);
                        }
                        continue;
                    }
                    // 消费等待队列中的任务
                    SubTask subTask = taskQueue.poll();
                    // poll does not block, so an empty queue gives null; the slot taken above is
                    // handed back before sleeping so it is not held by nothing.
                    if (subTask == null) {
                        backPressure.releaseSlot();
                        TimeUnit.MILLISECONDS.sleep(pullInterval);
                        continue;
                    }
                    // 提交任务
                    executeTask(subTask);
                } catch (Exception e) {
                    // Any exception reaching here releases a slot and backs off for twice the pull
                    // interval, 4000 ms.
                    backPressure.releaseSlot();
                    log.error("TaskConsumer:" + consumerName + " pull task exception: " + e.getMessage(), e);
                    try {
                        TimeUnit.MILLISECONDS.sleep(pullInterval * 2);
                    } catch (InterruptedException e1) {
                        log.error("TaskConsumer:" + consumerName + " pull sleep exception: " + e.getMessage(), e);
                    }
                }
            }
        });
        log.info("TaskConsumer:{} start end.", consumerName);
    }

    /**
     * 停止消费任务
     */
    public synchronized void stop() {
        // The loop sees the cleared flag on its next pass and exits; tasks already handed to the
        // executor are not cancelled here.
        this.running = false;
        log.info("TaskConsumer:{} stopping...", consumerName);
        // 清理任务超时监控线程池
        taskTimeoutMonitor.shutdown();
        try {
            // Gives pending timeout checks up to 5 seconds to finish before forcing the monitor
            // down.
            if (!taskTimeoutMonitor.awaitTermination(5, TimeUnit.SECONDS)) {
                taskTimeoutMonitor.shutdownNow();
            }
        } catch (InterruptedException e) {
            taskTimeoutMonitor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        log.info("TaskConsumer:{} stopped", consumerName);
    }

    /**
     * 执行任务，设置超时中断，提交失败需要释放占用的背压
     */
    private void executeTask(SubTask task) {
        // The string form of the id is the key shared by runningTasks, the task's finally and the
        // timeout check.
        String taskId = String.valueOf(task.getId());
        Future<TaskResult> future = null;
        try {
            // One new trace id per submission, set on the worker thread and used in the log lines
            // of the timeout check.
            String traceId = TraceIdUtil.createTraceIdString();
            // The entry is put before submit, because a task can finish and remove its entry
            // before submit returns; the real future replaces it only while the task still runs.
            Future<TaskResult> placeholder = new CompletableFuture<>();
            runningTasks.put(taskId, placeholder);
            // Whoever sets this first, the task or its timeout, releases the slot.
            AtomicBoolean started = new AtomicBoolean();
            // 线程池执行任务
            future = executor.submit(() -> {
                // This fails only if the timeout monitor already cancelled the task and released
                // its slot; the task then does nothing and must not release again.
                if (!started.compareAndSet(false, true)) {
                    return null;
                }
                try {
                    return invokeTask(traceId, task);
                } finally {
                    // 释放背压槽位
                    backPressure.releaseSlot();
                }
            });
            // replace succeeds only while the entry still holds the placeholder; if the task
            // already finished and removed its entry, nothing is added back.
            runningTasks.replace(taskId, placeholder, future);

            TaskExecutor taskExecutor = TaskExecutorBuilder.getTaskExecutor(task.getTaskType());
            // The task type's executor supplies the timeout, which taskTimeoutCheck treats as
            // seconds; for example, 600 cancels the task 600 s after submission if it has not
            // finished.
            long timeout = taskExecutor.getTimeout(task);
            // 任务超时中断
            taskTimeoutCheck(traceId, taskId, future, timeout, started);
            log.info("TaskConsumer:{} submit traceId:{} task:{}", consumerName, traceId, taskId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Only when submit itself failed: then the task's own finally never runs. Once the
            // task is submitted, its finally, or its timeout if it never starts, releases the slot.
            if (future == null) {
                // Undoes the placeholder put, so a failed submit leaves no stale entry.
                runningTasks.remove(taskId);
                // 释放背压槽位
                backPressure.releaseSlot();
            }
        }
    }

    /**
     * 执行任务
     */
    private TaskResult invokeTask(String traceId, SubTask task) {
        String taskId = String.valueOf(task.getId());
        Thread currentThread = Thread.currentThread();
        // Pool threads are reused, so the name is saved here and restored in finally.
        String originalName = currentThread.getName();
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // 为当前任务线程设置别名
            currentThread.setName("EbTaskThread-" + taskId);

            log.info("TaskConsumer:{} Start run task: {}", consumerName, taskId);

            // 设置traceId
            TraceIdUtil.setCurrentTraceId(traceId);

            // 复制 Lang Tenant Account 值, 将信息放到 RequestContext
            Lang lang = task.getAttaInfo("lang", Lang.class);
            // Builds the request context on this pool thread from the task's tenant, account,
            // creator and stored language, so code run by the worker sees the submitter's
            // settings.
            RequestContextCreator.createBatch(task.getTenantId(), task.getAccountId(), String.valueOf(task.getCreator()), 0L, lang);

            // 是否单机运行
            String singleRunInstanceId = task.getAttaInfo("singleRunInstanceId", String.class);
            // A task tagged at submission with an instance id returns a failure here on any other
            // instance instead of running; untagged tasks run on any instance.
            if (singleRunInstanceId != null && !singleRunInstanceId.equals(Instance.getInstanceId())) {
                return TaskResult.failure(task.getId(), "", "singleRunInstanceId not match, expected: " + singleRunInstanceId);
            }

            // Stamps the task with this run's trace id and instance before the worker runs it.
            task.setTraceId(traceId);
            task.setInstanceId(Instance.getInstanceId());
            TaskResult taskResult = TaskWorker.getInstance().invoke(task);
            log.info("TaskConsumer:{} Complete task: {} cost:{}ms", consumerName, taskId,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
            return taskResult;
        } catch (InterruptedException e) {
            log.warn("TaskConsumer:{} Interrupted task: {}", consumerName, taskId);
            log.error(e.getMessage(), e);
            // Sets the interrupt flag again, as raised for instance by the timeout's cancel(true),
            // and falls through to return null.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("task: " + taskId + " exception: " + e.getMessage(), e);
        } finally {
            // 恢复线程名称
            currentThread.setName(originalName);
            // Removes the tracking entry on every outcome, including the early failure for a
            // mismatched instance.
            runningTasks.remove(taskId);
        }
        // Reached only after an exception; the future then completes with null rather than a
        // failure result.
        return null;
    }

    /**
     * 任务超时检查与中断
     */
    private void taskTimeoutCheck(String traceId, String taskId, Future<?> future, long timeout, AtomicBoolean started) {
        // One delayed check per task on the single monitor thread; a task already done by then is
        // left alone.
        taskTimeoutMonitor.schedule(() -> {
            if (!future.isDone()) {
                log.warn("TaskConsumer:{} Task Timeout Interrupt. traceId:{} taskId:{} timeout:{}s",
                        consumerName, traceId, taskId, timeout);
                // cancel(true) interrupts the worker thread if the task is running, or keeps it
                // from starting if it is still queued.
                boolean cancelled = future.cancel(true);
                if (cancelled) {
                    log.info("TaskConsumer:{} Interrupt Success traceId:{} taskId: {}", consumerName, traceId, taskId);
                    // A task cancelled before it starts never reaches invokeTask's finally, so its
                    // entry is removed here; if it had started, its slot stays with its own
                    // finally.
                    runningTasks.remove(taskId);
                    // A task cancelled while still queued never runs its finally.
                    if (started.compareAndSet(false, true)) {
                        // 释放背压槽位
                        backPressure.releaseSlot();
                    }
                } else {
                    // cancel returns false when the task completed or was cancelled in the
                    // meantime, so this branch can log a task that did in fact finish.
                    log.error("TaskConsumer:{} Interrupt Fail traceId:{} taskId: {}", consumerName, traceId, taskId);
                }
            }
        }, timeout, TimeUnit.SECONDS);
    }

    public String getConsumerName() {
        return consumerName;
    }

    public BackPressureSystem getBackPressure() {
        return backPressure;
    }

    public int getExecutorCorePoolSize() {
        // TaskManager uses this core size as the upper bound for permits.
        return executor.getPoolExecutor().getCorePoolSize();
    }

    public TaskConsumerStatus getStatus() {
        // Snapshot taken at call time; runningTasks.size counts placeholders and real futures
        // alike.
        return new TaskConsumerStatus(consumerName, running, runningTasks.size(),executor.getPoolExecutor(), backPressure);
    }

    /**
     * 任务消费者状态
     */
    public static class TaskConsumerStatus {
        private final String consumerName;
        private final boolean isRunning;
        private final int runningTasks;
        private final ThreadPoolExecutor executor;
        private final BackPressureSystem backPressure;

        public TaskConsumerStatus(String consumerName, boolean isRunning, int runningTasks,
                                  ThreadPoolExecutor executor, BackPressureSystem backPressure) {
            this.consumerName = consumerName;
            this.isRunning = isRunning;
            this.runningTasks = runningTasks;
            this.executor = executor;
            this.backPressure = backPressure;
        }

        @Override
        public String toString() {
            // A null backPressure or executor prints as 0 or an empty string, so formatting never
            // dereferences a missing one.
            return String.format("TaskConsumer: %s running: %s, permits: %d, runningTasks: %d, corePoolSize: %d, executor: %s, ",
                    consumerName, isRunning, backPressure == null ? 0 : backPressure.availablePermits(),
                    runningTasks, executor == null ? 0 : executor.getCorePoolSize(),
                    executor == null ? "" : executor.toString());
        }
    }
}
