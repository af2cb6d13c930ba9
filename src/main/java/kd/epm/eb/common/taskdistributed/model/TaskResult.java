/*
 * Outcome record stored on a task as JSON. Each of the three factories sets the fields that fit
 * SUCCESS, FAILURE or EXCEPTION and leaves the rest null. isSuccess looks only at the result type,
 * so a success may still carry null data.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;

import kd.epm.eb.common.taskdistributed.TaskConstants.TaskResultType;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 任务执行结果，以 JSON 存储在任务上
 */
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**任务id*/
    private Long taskId;
    /**结果类型*/
    private TaskResultType resultType;
    /**结果数据*/
    private String data;
    /**错误编码*/
    private String errorCode;
    /**提示信息*/
    private String message;
    /**异常堆栈*/
    private String stackTrace;

    /**
     * Leaves every field null, including resultType, for which isSuccess returns false.
     */
    public TaskResult() {
    }

    public TaskResult(Long taskId, TaskResultType resultType) {
        this.taskId = taskId;
        this.resultType = resultType;
    }

    public static TaskResult success(Long taskId, String data) {
        TaskResult result = new TaskResult(taskId, TaskResultType.SUCCESS);
        result.setData(data);
        return result;
    }

    /**
     * Sets an error code and message but no stack trace.
     */
    public static TaskResult failure(Long taskId, String errorCode, String message) {
        TaskResult result = new TaskResult(taskId, TaskResultType.FAILURE);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    /**
     * The message is null when the exception has none; the stack trace string still holds the
     * detail.
     */
    public static TaskResult exception(Long taskId, Exception e) {
        TaskResult result = new TaskResult(taskId, TaskResultType.EXCEPTION);
        result.setMessage(e.getMessage());
        result.setStackTrace(CommonServiceHelper.getStackTraceStr(e));
        return result;
    }

    /**
     * The constant is on the left, so a null resultType gives false instead of throwing.
     */
    public boolean isSuccess() {
        return TaskResultType.SUCCESS == resultType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public TaskResultType getResultType() {
        return resultType;
    }

    public void setResultType(TaskResultType resultType) {
        this.resultType = resultType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
