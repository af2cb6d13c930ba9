/*
 * A unit of work split from a MasterTask, with its own retry counters, sequence number and
 * version, plus the tenant and account to run under. Status moves from PENDING to COMPLETED or
 * FAILED through the mark methods, or back to PENDING through resetForRetry while canRetry allows.
 * The attachment keeps extra key/value data in a JSON object.
 */
package kd.epm.eb.common.taskdistributed.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;

/**
 * 子任务，由消费者抢占执行（eb_distribu_sub_task）
 */
public class SubTask extends BaseTask {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the parent master task whose finished count this sub task adds to.
     */
    private long masterTaskId;
    /**已重试次数*/
    private int retryCount;
    /**最大重试次数*/
    private int maxRetryCount;
    /**子任务序号*/
    private int seq;
    /**乐观锁版本号*/
    private long version;
    private String traceId;
    /**执行实例*/
    private String instanceId;
    private String tenantId;
    private String accountId;
    /**附加信息*/
    private JSONObject attachment;

    public SubTask() {
    }

    /**
     * 拆包器按主任务创建子任务：类型、标识、优先级取主任务，重试次数取任务类型，租户和账套取当前上下文
     */
    public SubTask(MasterTask masterTask, int seq, String taskParam) {
        // Type, key and priority are set first because the retry limit below reads getTaskType(),
        // so the master's type must be non-null. Types that don't allow retry get 0, which makes
        // canRetry always false.
        setTaskType(masterTask.getTaskType());
        setTaskKey(masterTask.getTaskKey());
        setPriority(masterTask.getPriority());
        setTaskParam(taskParam);
        this.maxRetryCount = getTaskType().isCanRetry() ? getTaskType().getMaxRetry() : 0;
        this.seq = seq;
        // Tenant and account are read from the current thread's RequestContext, so a sub task must
        // be built on a thread holding the submitting context.
        this.tenantId = RequestContext.get().getTenantId();
        this.accountId = RequestContext.get().getAccountId();
    }

    public void addAttaInfo(String key, Object value) {
        // Created on first use; a task with no attachment data keeps null.
        if (attachment == null) {
            attachment = new JSONObject();
        }
        attachment.put(key, value);
    }

    public <T> T getAttaInfo(String key, Class<T> clazz) {
        // Returns null both when there is no attachment and when the key is absent. Otherwise
        // fastjson's getObject converts the value to clazz.
        return attachment == null ? null : attachment.getObject(key, clazz);
    }

    public void markAsCompleted() {
        setStatus(TaskStatus.COMPLETED);
        setEndTime(TimeServiceHelper.now());
    }

    public void markAsFailed() {
        setStatus(TaskStatus.FAILED);
        setEndTime(TimeServiceHelper.now());
    }

    /**
     * For example, maxRetryCount 2 allows a retry while retryCount is 0 or 1, so the task runs at
     * most three times.
     */
    public boolean canRetry() {
        return retryCount < maxRetryCount;
    }

    /**
     * 重置为待执行，由生产者重新拉取
     */
    public void resetForRetry() {
        // Counting up here eventually makes canRetry false. The PENDING status makes
        // MasterTaskDao.increaseCompleteCount skip this ending.
        retryCount++;
        setStatus(TaskStatus.PENDING);
        // Clears the failed run's end time so the next run records its own.
        setEndTime(null);
    }

    public long getMasterTaskId() {
        return masterTaskId;
    }

    public void setMasterTaskId(long masterTaskId) {
        this.masterTaskId = masterTaskId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public JSONObject getAttachment() {
        return attachment;
    }

    public void setAttachment(JSONObject attachment) {
        this.attachment = attachment;
    }
}
