/*
 * Persists MasterTask objects in eb_distribu_master_task. Reads map a row to the model through
 * packageModel, and saveMasterTask inserts or rewrites every field through the ORM. Two raw SQL
 * updates on t_eb_distribu_master_task change the status and the finished count inside the
 * database, so concurrent consumers each apply their change. Enums are stored by name and the
 * result as JSON, so reading an old row depends on those names still existing. The singleton holds
 * no state.
 */
package kd.epm.eb.common.taskdistributed.dao;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.taskdistributed.TaskConstants;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 主任务数据访问类。
 */
public class MasterTaskDao {

    /**
     * 单据标识
     */
    private static final String ENTITY_NAME = "eb_distribu_master_task";

    /**
     * 查询字段列表
     */
    private static final String selectFields = "id, taskkey, tasktype, status, priority, completionpolicy, totaltask, completedtask,"
            + " taskparam, taskresult, creator, createtime, starttime, endtime, updatetime";

    /**
     * Holder idiom: the JVM initializes InnerClass on the first getInstance call, which gives a
     * lazy, thread-safe singleton without locking.
     */
    private static class InnerClass {
        private static final MasterTaskDao instance = new MasterTaskDao();
    }

    /**
     * 获取MasterTaskDao单例
     */
    public static MasterTaskDao getInstance() {
        return InnerClass.instance;
    }

    private MasterTaskDao() {
    }

    /**
     * 查询主任务
     *
     * @param masterTaskId 主任务id
     * @return 主任务，不存在时为 null
     */
    public MasterTask getMasterTask(long masterTaskId) {
        // Matches on id only; selectFields must list every field that packageModel reads.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, new QFilter[] {
                new QFilter("id", "=", masterTaskId)
        });
        return dynamicObject == null ? null : packageModel(dynamicObject);
    }

    /**
     * 新增或更新主任务
     *
     * @param masterTask 主任务
     * @return 主任务id
     */
    public long saveMasterTask(MasterTask masterTask) {
        // A single timestamp serves createtime and updatetime, so a new row gets equal values for
        // both.
        Date now = TimeServiceHelper.now();
        DynamicObject dynamicObject;
        // An id that IDUtils.isNull reports as unset means insert. The id, creator and createtime
        // are assigned here and written back onto the caller's model, and later saves never touch
        // them.
        if (IDUtils.isNull(masterTask.getId())) {
            masterTask.setId(GlobalIdUtil.genGlobalLongId());
            masterTask.setCreator(RequestContext.get().getCurrUserId());
            masterTask.setCreateTime(now);
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", masterTask.getId());
            dynamicObject.set("creator", masterTask.getCreator());
            dynamicObject.set("createtime", now);
        } else {
            // An existing id loads the stored row, so id, creator and createtime keep their stored
            // values.
            dynamicObject = BusinessDataServiceHelper.loadSingle(masterTask.getId(), ENTITY_NAME);
        }
        dynamicObject.set("taskkey", masterTask.getTaskKey());
        // Task type, status and completion policy must be non-null here or name() throws. The
        // model defaults status to PENDING and the policy to FAST_FAIL.
        dynamicObject.set("tasktype", masterTask.getTaskType().name());
        dynamicObject.set("status", masterTask.getStatus().name());
        dynamicObject.set("priority", masterTask.getPriority());
        dynamicObject.set("completionpolicy", masterTask.getCompletionPolicy().name());
        dynamicObject.set("totaltask", masterTask.getTotalTask());
        dynamicObject.set("completedtask", masterTask.getCompletedTask());
        // A null param and a null result are both stored as an empty string. packageModel's
        // isNotBlank check reads an empty result back as null.
        dynamicObject.set("taskparam", StringUtils.defaultString(masterTask.getTaskParam()));
        dynamicObject.set("taskresult", Objects.isNull(masterTask.getTaskResult()) ? ""
                : SerializationUtils.toJsonString(masterTask.getTaskResult()));
        dynamicObject.set("starttime", masterTask.getStartTime());
        dynamicObject.set("endtime", masterTask.getEndTime());
        dynamicObject.set("updatetime", now);
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        return masterTask.getId();
    }

    /**
     * 待执行的主任务改为执行中
     *
     * @param masterTaskId 主任务id
     * @return 更新条数，主任务已不是待执行时为 0
     */
    public int updateAsRunning(long masterTaskId) {
        // Compare-and-set on status: the WHERE clause matches only while the row is PENDING. When
        // several instances race for one master task, exactly one gets 1 and the rest get 0.
        String sql = "UPDATE t_eb_distribu_master_task SET fstatus = ?, fstarttime = ?, fupdatetime = ? WHERE fid = ? AND fstatus = ?";
        Date now = TimeServiceHelper.now();
        return DB.update(BgBaseConstant.epm, sql, new Object[] { TaskConstants.TaskStatus.RUNNING.name(), now, now,
                masterTaskId, TaskConstants.TaskStatus.PENDING.name() });
    }

    /**
     * 子任务结束后原子地累加主任务的结束计数，重置为待执行（重试）的子任务不计数
     *
     * @param masterTaskId 主任务id
     * @param status       子任务保存后的状态
     * @return 更新条数
     */
    public int increaseCompleteCount(long masterTaskId, TaskConstants.TaskStatus status) {
        // A sub task reset for retry will end again later, so counting it now would count it
        // twice. For example, with total 3 and one sub task retried once, finishing still takes
        // three increments, not four.
        if (TaskConstants.TaskStatus.PENDING == status) {
            return 0;
        }
        // The increment happens in SQL as fcompletedtask + 1, so concurrent sub-task endings each
        // add one without a read-modify-write in Java.
        String sql = "UPDATE t_eb_distribu_master_task SET fcompletedtask = fcompletedtask + 1, fupdatetime = ? WHERE fid = ?";
        return DB.update(BgBaseConstant.epm, sql, new Object[] { TimeServiceHelper.now(), masterTaskId });
    }

    /**
     * 删除主任务
     *
     * @param masterTaskIds 主任务id
     * @return 删除数量
     */
    public int deleteById(List<Long> masterTaskIds) {
        // Deletes through the ORM with an in filter and returns the count reported by
        // DeleteServiceHelper.
        return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {
                new QFilter("id", "in", masterTaskIds)
        });
    }

    private MasterTask packageModel(DynamicObject dyObj) {
        MasterTask masterTask = new MasterTask();
        masterTask.setId(dyObj.getLong("id"));
        masterTask.setTaskKey(dyObj.getString("taskkey"));
        // Stored names are resolved by TaskType.find and TaskStatus.find. For the policy, valueOf
        // throws IllegalArgumentException on an unknown name.
        masterTask.setTaskType(TaskType.find(dyObj.getString("tasktype")));
        masterTask.setStatus(TaskConstants.TaskStatus.find(dyObj.getString("status")));
        masterTask.setPriority(dyObj.getInt("priority"));
        masterTask.setCompletionPolicy(TaskConstants.CompletionPolicy.valueOf(dyObj.getString("completionpolicy")));
        masterTask.setTotalTask(dyObj.getInt("totaltask"));
        masterTask.setCompletedTask(dyObj.getInt("completedtask"));
        masterTask.setTaskParam(dyObj.getString("taskparam"));
        // A blank value means no result was saved, as written by saveMasterTask.
        if (StringUtils.isNotBlank(dyObj.getString("taskresult"))) {
            masterTask.setTaskResult(SerializationUtils.fromJsonString(dyObj.getString("taskresult"), TaskResult.class));
        }
        masterTask.setCreator(dyObj.getLong("creator"));
        masterTask.setCreateTime(dyObj.getDate("createtime"));
        masterTask.setStartTime(dyObj.getDate("starttime"));
        masterTask.setEndTime(dyObj.getDate("endtime"));
        masterTask.setUpdateTime(dyObj.getDate("updatetime"));
        return masterTask;
    }
}
