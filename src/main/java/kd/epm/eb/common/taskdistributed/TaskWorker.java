/*
 * Runs one distributed sub-task from start to finish through a single shared worker. invoke first
 * claims the sub-task with SubTaskDao.updateAsRunning, a version-checked update that lets only one
 * caller move it from PENDING to RUNNING. It then checks that the master task can still take work,
 * reloads the sub-task, marks the master running and calls the type-specific TaskExecutor's
 * beforeExecute and execute hooks. Any non-null result, including exceptions turned into results,
 * goes to afterInvoke. afterInvoke, inside one transaction, saves the sub-task outcome, runs
 * afterExecute and may close the master task, either by the fast-fail policy or once all sub-tasks
 * are done.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.taskdistributed.dao.MasterTaskDao;
import kd.epm.eb.common.taskdistributed.dao.SubTaskDao;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;

/**
 * 任务执行器，负责子任务的执行。
 */
public class TaskWorker {
    private static final Log log = LogFactory.getLog(TaskWorker.class);
    
    /**
     * Holder class: the JVM builds the single instance lazily and thread-safely on the first
     * getInstance call.
     */
    private static class InnerClass {
        private static final TaskWorker instance = new TaskWorker();
    }
    
    public static TaskWorker getInstance() {
        return InnerClass.instance;
    }
    
    /**
     * Private, so getInstance is the only way to obtain a worker.
     */
    private TaskWorker() {}
    
    /**
     * 执行子任务
     * 
     * @param subTask 子任务
     * @return 任务执行结果
     * @throws Exception 异常
     */
    public TaskResult invoke(SubTask subTask) throws Exception {
        // Stays null only when the claim is lost; every later return sets it first, so the finally
        // block still persists the master-inactive and CANCEL results through afterInvoke.
        TaskResult taskResult = null;
        // Resolved before the try, so a failure here reaches the caller without any status change
        // to the sub-task.
        TaskExecutor taskExecutor = TaskExecutorBuilder.getTaskExecutor(subTask.getTaskType());
        try {
            // 如果更新失败，表示当前子任务被其他服务器所执行
            int result = SubTaskDao.getInstance().updateAsRunning(subTask.getId(), subTask.getVersion(), subTask.getTraceId(), subTask.getInstanceId());
            // Zero rows means another worker claimed the sub-task first, or its status or version
            // no longer matched; returning null leaves the row as it is.
            if (result == 0) {
                log.info("SubTask {} has been run by other thread", subTask.getId());
                return null;
            }

            // 不允许操作已执行任务
            MasterTask masterTask = MasterTaskDao.getInstance().getMasterTask(subTask.getMasterTaskId());
            // Only a PENDING or RUNNING master may still take work; otherwise this sub-task gets a
            // failure result, and updateAsFail also fails every still-PENDING sibling under that
            // master.
            if (!(TaskConstants.TaskStatus.PENDING == masterTask.getStatus()
                    || TaskConstants.TaskStatus.RUNNING == masterTask.getStatus())) {
                log.info("MasterTask {} has been completed or failed", masterTask.getId());
                taskResult = TaskResult.failure(subTask.getId(), null, "MasterTask has been completed or failed");
                SubTaskDao.getInstance().updateAsFail(masterTask.getId(), subTask.getTraceId(), taskResult);
                return taskResult;
            }

            // Reload so the executor sees the RUNNING status, new version, trace id and instance
            // id written by the claim, not the caller's stale copy.
            subTask = SubTaskDao.getInstance().getSubTask(subTask.getId());
            
            // 修改MasterTask状态为RUNNING
            MasterTaskDao.getInstance().updateAsRunning(subTask.getMasterTaskId());
            
            // 任务执行钩子
            taskResult = taskExecutor.beforeExecute(masterTask, subTask);
            // A CANCEL result skips execute; because it is non-null, finally still hands it to
            // afterInvoke.
            if (taskResult != null && TaskConstants.TaskResultType.CANCEL == taskResult.getResultType()) {
                return taskResult;
            }
            
            // 任务执行
            taskResult = taskExecutor.execute(subTask);
            // Executors may return null to mean plain success.
            if (taskResult == null) {
                taskResult = TaskResult.success(subTask.getId(), null);
            }
        } catch (InterruptedException e) {
            // Interruption is only logged differently; it then becomes an exception result exactly
            // like any other Exception.
            log.warn("Interrupted task: {}", subTask.getId());
            log.error(e.getMessage(), e);// 先把异常输出到日志，避免异常信息未显示完整
            taskResult = TaskResult.exception(subTask.getId(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);// 先把异常输出到日志，避免异常信息未显示完整
            taskResult = TaskResult.exception(subTask.getId(), e);
        } finally {
            // Null here only after a lost claim, or when an Error escapes both catch blocks; in
            // those cases nothing is written.
            if (taskResult != null) {
                afterInvoke(subTask, taskResult, taskExecutor);
            }
        }
        
        return taskResult;
    }
    
    /**
     * Runs in one transaction; any exception marks it for rollback and is only logged, so invoke
     * still returns the sub-task result even when saving it failed.
     */
    private void afterInvoke(SubTask subTask, TaskResult taskResult, TaskExecutor taskExecutor) {
        try (TXHandle tx = TX.required()) {
            try {
                if (taskResult.isSuccess()) {
                    // 更新子任务状态为COMPLETED
                    subTask.markAsCompleted();
                } else {
                    // 更新子任务状态为FAILED
                    subTask.markAsFailed();
                    // resetForRetry runs after markAsFailed, so the status saved below is whatever
                    // the reset leaves; the fast-fail check further down fires only if the status
                    // is still FAILED.
                    if (subTask.canRetry()) {
                        subTask.resetForRetry();
                    }
                }
                // updateSubTaskRunInfo also adds this status to the master task's completion
                // count.
                subTask.setTaskResult(taskResult);
                SubTaskDao.getInstance().updateSubTaskRunInfo(subTask);
                // The master is read after the sub-task is saved, so the hook and the completion
                // check see this sub-task's outcome within the same transaction.
                MasterTask masterTask = MasterTaskDao.getInstance().getMasterTask(subTask.getMasterTaskId());
                
                // 任务执行后钩子函数
                taskExecutor.afterExecute(masterTask, subTask, taskResult);
                
                // 快速失败机制：子任务失败时，快速结束主任务
                if ((TaskConstants.TaskStatus.FAILED == subTask.getStatus())
                        && TaskConstants.CompletionPolicy.FAST_FAIL == masterTask.getCompletionPolicy()) {
                    // A sub-task that stays FAILED under a FAST_FAIL master fails the master and
                    // all of its still-PENDING sub-tasks at once.
                    log.info("MasterTask {} has been failed by CompletionPolicy.FAST_FAIL", masterTask.getId());
                    TaskResult mastTaskResult = TaskResult.failure(masterTask.getId(), null, "MasterTask has been failed by CompletionPolicy.FAST_FAIL");
                    masterTask.markAsFailed(mastTaskResult);
                    SubTaskDao.getInstance().updateAsFail(masterTask.getId(), subTask.getTraceId(), mastTaskResult);
                    MasterTaskDao.getInstance().saveMasterTask(masterTask);
                } else if ((TaskConstants.TaskStatus.RUNNING == masterTask.getStatus()) 
                        && TaskHelper.getInstance().isAllSubTaskCompleted(subTask.getMasterTaskId(), taskExecutor)) {
                    // 所有子任务完成后，更新主任务状态
                    List<SubTask> subTaskList = SubTaskDao.getInstance().getSubTaskList(subTask.getMasterTaskId(), null);
                    // The executor aggregates the full sub-task list, which is ordered by dseq; a
                    // null aggregate counts as success.
                    TaskResult masterTaskResult = taskExecutor.completeTask(masterTask, subTaskList);
                    if (masterTaskResult == null) {
                        masterTaskResult = TaskResult.success(subTask.getMasterTaskId(), null);
                    } 
                    if (masterTaskResult.isSuccess()) {
                        masterTask.markAsCompleted(masterTaskResult);
                    } else {
                        masterTask.markAsFailed(masterTaskResult);
                    }
                    MasterTaskDao.getInstance().saveMasterTask(masterTask);
                }
            } catch (Exception e) {
                // Rollback undoes this call's sub-task and master writes together; the exception
                // is not rethrown.
                tx.markRollback();
                log.error(e.getMessage(), e);// 先把异常输出到日志，避免异常信息未显示完整
            }
        }
    }
}
