/*
 * Wraps a JDK ThreadPoolExecutor that has named daemon threads, a fixed size and a bounded queue.
 * Besides plain submit and execute, it offers a variant that sets a given request context on the
 * worker thread before running the task.
 */
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 固定大小的命名线程池，队列有界，满时拒绝提交
 */
public class EBThreadPoolExecutor {

    private final ThreadPoolExecutor poolExecutor;

    public EBThreadPoolExecutor(String poolName, int poolSize, int queueSize) {
        AtomicInteger seq = new AtomicInteger();
        // Core and maximum size are both poolSize, so a full pool queues work; once queueSize
        // tasks wait, the default abort policy throws RejectedExecutionException.
        this.poolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueSize), runnable -> {
                    // Threads are named poolName-1, poolName-2 and so on, and being daemons they
                    // do not keep the JVM alive.
                    Thread thread = new Thread(runnable, poolName + "-" + seq.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        // Core threads also exit after 60 idle seconds, so an unused pool holds no threads.
        this.poolExecutor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Callable<T> task) {
        // A task's exception is kept in the Future and is not thrown on the pool thread.
        return poolExecutor.submit(task);
    }

    public void execute(Runnable task) {
        poolExecutor.execute(task);
    }

    /**
     * 在线程池中以给定的请求上下文执行任务
     */
    public void execute(Runnable task, RequestContext context) {
        poolExecutor.execute(() -> {
            // The context is set before the task runs, so the task sees the caller's context on
            // whichever reused thread picks it up.
            RequestContext.set(context);
            task.run();
        });
    }

    public ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }
}
