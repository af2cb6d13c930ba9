package kd.epm.eb.common.thread;

import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * 模块公共线程池
 */
public class EpmThreadPools {

    /**
     * 通用异步任务线程池
     */
    public static final EBThreadPoolExecutor CommPools = new EBThreadPoolExecutor("epm-comm-pool", 4, 1000);
}
