/*
 * Holds the state shared by master and sub tasks: identity, business key, type, status, priority,
 * parameters, result, creator and timestamps. All of it is kept as plain serializable bean
 * properties. Subclasses change status, result and end time through these setters in their mark
 * methods. MasterTaskDao copies each property to and from a row.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;
import java.util.Date;

import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;

/**
 * 主任务与子任务的公共信息
 */
public abstract class BaseTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so an unsaved task can carry null. MasterTaskDao treats an id that IDUtils.isNull
     * reports as unset as new and assigns one on save.
     */
    private Long id;
    /**业务标识*/
    private String taskKey;
    /**
     * Decides the consumer queue through TaskQueue.find and, for sub tasks, the retry limit.
     */
    private TaskType taskType;
    /**
     * New tasks start PENDING, the only state from which MasterTaskDao.updateAsRunning moves a
     * master task to RUNNING.
     */
    private TaskStatus status = TaskStatus.PENDING;
    /**优先级，数值小的先执行*/
    private int priority;
    /**任务参数*/
    private String taskParam;
    /**
     * Null until set. MasterTaskDao stores it as JSON and stores an empty string when it is null.
     */
    private TaskResult taskResult;
    /**
     * User id taken from the request context on the first save of a master task.
     */
    private long creator;
    private Date createTime;
    private Date startTime;
    private Date endTime;
    private Date updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(String taskParam) {
        this.taskParam = taskParam;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
