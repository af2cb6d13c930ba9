/*
 * Coordinates the distributed task system for the whole process: one TaskProducer plus one
 * TaskConsumer per TaskQueue value, started together and stopped together. submitTask splits a
 * MasterTask into SubTasks and stores both within one transaction scope. Only after that scope
 * closes does it hand the SubTasks to the producer through offerTask. The manager starts itself on
 * the first submission if needed. The package-private methods let callers read status, inspect
 * consumers and change a consumer's permit count at runtime.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.taskdistributed.dao.MasterTaskDao;
import kd.epm.eb.common.taskdistributed.dao.SubTaskDao;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.thread.EpmThreadPools;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分布式任务管理
 **/
public class TaskManager {
    private static final Log log = LogFactory.getLog(TaskManager.class);

    /**
     * Both are created by start and are null until then; getStatus and stop check for null, so
     * they can run before any start.
     */
    private TaskProducer taskProducer;
    private List<TaskConsumer> taskConsumerList;

    /**
     * Holder class: the single instance is built the first time getInstance runs, relying on the
     * JVM's class initialization to create it once.
     */
    private static class InnerClass {
        private static final TaskManager instance = new TaskManager();
    }

    public static TaskManager getInstance() {
        return InnerClass.instance;
    }

    private TaskManager() {
    }

    /**
     * Volatile so the unsynchronized read in checkStarted sees the latest value; it is written
     * only inside the synchronized start and stop.
     */
    private volatile boolean started = false;

    /**
     * 启动任务
     **/
    public synchronized void start() {
        if (started) {
            log.info("TaskManager already started.");
            return;
        }

        try {
            log.info("TaskManager start...");

            // 启动任务提供者和任务消费者
            taskProducer = new TaskProducer();

            // One consumer per TaskQueue constant, each bound to that constant's own blocking
            // queue, back-pressure system and thread pool.
            taskConsumerList = Arrays.stream(TaskQueue.values())
                    .map(taskQueue -> new TaskConsumer(
                            taskQueue.getQueueName(),
                            taskQueue.getTaskQueue(),
                            taskQueue.getBackPressureSystem(),
                            taskQueue.getExecutor()
                    )).collect(Collectors.toList());

            // The producer is started before the consumers.
            taskProducer.start();
            taskConsumerList.forEach(TaskConsumer::start);

            started = true;

            // The hook calls stop on JVM shutdown; it is registered only after a start that threw
            // nothing.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // 在 JVM 关闭时停止所有消费者和生产者
                log.info("TaskManager shutdownHook stopping...");
                stop();
            }));

            log.info("TaskManager started.");
        } catch (Exception e) {
            log.error("TaskManager start fail: " + e.getMessage(), e);
            // Set so that stop also stops the producer and consumers already started.
            started = true;
            stop();
        }
    }

    /**
     * 停止任务
     **/
    public synchronized void stop() {
        // Returns at once when not started, so repeated calls and the shutdown hook after a manual
        // stop do nothing.
        if (!started) {
            return;
        }
        log.info("TaskManager stop...");

        // 停止所有消费者和生产者
        if (taskProducer != null) {
            taskProducer.stop();
        }
        if (taskConsumerList != null) {
            taskConsumerList.forEach(TaskConsumer::stop);
        }

        started = false;
        log.info("TaskManager stopped.");
    }

    /**
     * 查看状态
     **/
    Map<String, Object> getStatus() {
        // LinkedHashMap keeps insertion order: the started flag, then producer status, then
        // consumer statuses.
        Map<String, Object> status = new LinkedHashMap<>(16);
        status.put("started", started);

        // 生产者状态
        if (taskProducer != null) {
            status.put("providerStatus", taskProducer.getStatus());
        }

        // 消费者状态
        if (taskConsumerList != null) {
            List<String> consumerInfo = taskConsumerList.stream()
                    .map(t -> t.getStatus().toString())
                    .collect(Collectors.toList());
            status.put("consumerStatus", consumerInfo);
        }

        return status;
    }

    /**
     * 设置消费者最大并发数
     **/
    void setConsumerPermits(String consumerName, int permits) {
        // An unknown consumer name is ignored. A match accepts permits from 0 up to its core pool
        // size: with a core size of 8, 8 is accepted and 9 throws KDBizException.
        taskConsumerList.stream().filter(t -> t.getConsumerName().equals(consumerName))
                .findFirst()
                .ifPresent(taskConsumer -> {
                    if (permits < 0) {
                        throw new KDBizException("Invalid permits: " + permits);
                    }
                    if (permits > taskConsumer.getExecutorCorePoolSize()) {
                        throw new KDBizException("Permits can't large executor core pool size: " + taskConsumer.getExecutorCorePoolSize());
                    }
                    taskConsumer.getBackPressure().setMaxPermits(permits);
                });
    }

    /**
     * 查询消费者的核心线程数与可用许可数
     **/
    List<Map<String, Object>> getConsumerInfo() {
        return taskConsumerList.stream().map(taskConsumer -> {
            Map<String, Object> info = new LinkedHashMap<>(16);
            info.put("consumerName", taskConsumer.getConsumerName());
            info.put("corePoolSize", taskConsumer.getExecutorCorePoolSize());
            info.put("permits", taskConsumer.getBackPressure().availablePermits());
            return info;
        }).collect(Collectors.toList());
    }

    /**
     * 任务提交
     **/
    Long submitTask(MasterTask masterTask) {
        // Starts the manager on demand if it is not running yet.
        checkStarted();

        List<SubTask> subTasks;
        long masterTaskId;
        // The split, the master row and the subtask rows share this transaction scope; a failure
        // marks it for rollback below.
        try (TXHandle tx = TX.required()) {
            try {
                // 全量拆分任务
                TaskSplitter splitter = TaskExecutorBuilder.getTaskSplitter(masterTask.getTaskType());
                subTasks = splitter.split(masterTask);

                // 获取主任务ID
                masterTask.setTotalTask(subTasks.size());
                // The total is set before saving, so the stored master row records how many
                // subtasks it owns; the returned id then links each subtask.
                masterTaskId = MasterTaskDao.getInstance().saveMasterTask(masterTask);
                masterTask.setId(masterTaskId);

                // 任务是否需要单机运行
                String singleRunInstanceId = Boolean.getBoolean("eb.task.singleRun") ? Instance.getInstanceId() : null;

                // When the system property eb.task.singleRun is true, each subtask is pinned to
                // the submitting instance, and a consumer elsewhere returns a failure instead of
                // running it. The request language is copied so the worker can rebuild its
                // context.
                subTasks.forEach((subTask) -> {
                    subTask.setMasterTaskId(masterTaskId);
                    // 将信息放到任务附加信息中
                    subTask.addAttaInfo("lang", RequestContext.get().getLang());
                    if(singleRunInstanceId != null) {
                        subTask.addAttaInfo("singleRunInstanceId", singleRunInstanceId);
                    }
                });
                // 批量保存子任务
                SubTaskDao.getInstance().addSubTask(subTasks);

                // 删除历史任务
                deleteOldTask();
            } catch (Exception e) {
                // Any failure rolls back the submission and surfaces as KDBizException carrying
                // the cause's message.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException("Failed to submit task: " + e.getMessage());
            }
        }
        // 分发子任务: after the commit, so that a consumer finds the rows it claims
        taskProducer.offerTask(subTasks);
        return masterTaskId;
    }

    private void checkStarted() {
        if (!started) {
            // start is synchronized and rechecks the flag, so two concurrent first submissions
            // start the manager only once.
            start();
        }
    }

    /**
     * 删除30天前的主任务信息
     */
    private void deleteOldTask() {
        // 异步清理历史任务
        EpmThreadPools.CommPools.execute(() -> {
            // Runs asynchronously on the common pool with the caller's RequestContext; the
            // submission does not wait for it, and failures are only logged.
            try {
                // 查询30天前的
                long currTime = TimeServiceHelper.now().getTime();
                // 2592000000 ms is 30 days (30 × 24 × 3600 × 1000), so master rows created at or
                // before now minus 30 days are selected.
                long queryTime = currTime - 2592000000L;
                QFilter qFilter = new QFilter("createtime", "<=", new Date(queryTime));
                DynamicObjectCollection dyObjs = QueryServiceHelper.query("eb_distribu_master_task", "id", new QFilter[]{qFilter});
                if (CollectionUtils.isNotEmpty(dyObjs)) {
                    List<Long> masterTaskIds = dyObjs.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
                    // 删除主任务和子任务
                    MasterTaskDao.getInstance().deleteById(masterTaskIds);
                    SubTaskDao.getInstance().deleteByMasterId(masterTaskIds);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }, RequestContext.get());
    }

}
