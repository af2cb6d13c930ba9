/*
 * Runs TaskConsumer over queues of subtasks that have no stored row, so each run loses its claim
 * and ends at once. The tests watch the back-pressure permits and the pool's futures around those
 * runs. Executor subclasses control timing: one holds every task at a latch, one records futures
 * queued behind a blocked thread, and one runs the task inside submit itself.
 */
package kd.epm.eb.common.taskdistributed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.taskdistributed.backpressure.BackPressureSystem;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * Consumers of their own over subtasks that have no row: each run loses its claim and ends at once.
 */
class TaskConsumerTest {

    /**
     * Builds one RULE_TASK subtask per param, with its position in the queue as the index and a
     * fresh global id. The param string is the only thing that differs between tests.
     */
    private static BlockingQueue<SubTask> queueOf(String... params) {
        BlockingQueue<SubTask> queue = new LinkedBlockingQueue<>();
        for (String param : params) {
            SubTask subTask = new SubTask(TaskType.RULE_TASK.createTask("consumer", 0), queue.size(), param);
            subTask.setId(GlobalIdUtil.genGlobalLongId());
            queue.add(subTask);
        }
        return queue;
    }

    @Test
    void aStepFailingAfterSubmitDoesNotFreeTheSlotOfARunningTask() throws InterruptedException {
        BlockingQueue<Integer> permitsSeen = new LinkedBlockingQueue<>();
        // Records the free permits at each acquire attempt, so the test sees the slot count fall
        // from 2 to 1 to 0.
        BackPressureSystem backPressure = new BackPressureSystem(2) {
            @Override
            public synchronized boolean tryToAcquireSlot() {
                permitsSeen.add(availablePermits());
                return super.tryToAcquireSlot();
            }
        };
        CountDownLatch gate = new CountDownLatch(1);
        // Every submitted callable waits on the latch before it runs, so both subtasks hold their
        // slots without running.
        EBThreadPoolExecutor gated = new EBThreadPoolExecutor("test-gated", 2, 2) {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return super.submit(() -> {
                    gate.await();
                    return task.call();
                });
            }
        };
        new TaskConsumer("test-gated", queueOf("ok", "bad-timeout"), backPressure, gated).start();
        // The first two readings come from taking a slot for each subtask. The third attempt sees
        // 0, so the failing step after "bad-timeout" was submitted did not give its slot back
        // while its task still waited.
        assertEquals(2, permitsSeen.poll(10, TimeUnit.SECONDS));
        assertEquals(1, permitsSeen.poll(10, TimeUnit.SECONDS));
        // Both tasks still wait at the gate, so both slots stay taken.
        assertEquals(0, permitsSeen.poll(10, TimeUnit.SECONDS));
        gate.countDown();
        // Once the gate opens, both tasks end and both permits come back.
        TaskManagerTest.await(() -> backPressure.availablePermits() == 2);
    }

    @Test
    void aTaskTimedOutWhileStillQueuedFreesItsSlot() throws InterruptedException {
        BlockingQueue<Future<?>> submitted = new LinkedBlockingQueue<>();
        // Records every future the consumer submits, so the test can watch the queued one get
        // cancelled.
        EBThreadPoolExecutor busy = new EBThreadPoolExecutor("test-busy", 1, 2) {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                Future<T> future = super.submit(task);
                submitted.add(future);
                return future;
            }
        };
        // The one pool thread waits at the gate, so the subtask stays queued until its timeout cancels it.
        CountDownLatch gate = new CountDownLatch(1);
        busy.getPoolExecutor().submit(() -> gate.await(30, TimeUnit.SECONDS));
        BackPressureSystem backPressure = new BackPressureSystem(1);
        new TaskConsumer("test-busy", queueOf("zero-timeout"), backPressure, busy).start();
        Future<?> queued = submitted.poll(10, TimeUnit.SECONDS);
        // The subtask is cancelled while still queued. After the gate opens, its permit returns,
        // so a task that never ran still frees its slot.
        TaskManagerTest.await(queued::isCancelled);
        gate.countDown();
        TaskManagerTest.await(() -> backPressure.availablePermits() == 1);
    }

    @Test
    void aTaskEndingBeforeSubmitReturnsLeavesNoRunningEntry() throws InterruptedException {
        // submit runs the task to the end on the calling thread before it returns the future, so
        // each task finishes before submit returns.
        EBThreadPoolExecutor direct = new EBThreadPoolExecutor("test-direct", 1, 1) {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                FutureTask<T> future = new FutureTask<>(task);
                future.run();
                return future;
            }
        };
        BlockingQueue<SubTask> queue = queueOf("ok", "ok");
        TaskConsumer consumer = new TaskConsumer("test-direct", queue, new BackPressureSystem(1), direct);
        consumer.start();
        TaskManagerTest.await(queue::isEmpty);
        // After both subtasks are taken, the status must show zero running tasks. This shows a
        // task that ended before submit returned leaves no running entry behind.
        TaskManagerTest.await(() -> consumer.getStatus().toString().contains("runningTasks: 0,"));
    }
}
