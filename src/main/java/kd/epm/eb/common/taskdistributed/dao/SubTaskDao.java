/*
 * Maps rows of the eb_distribu_sub_task entity to and from SubTask objects and carries out the
 * status changes that workers rely on. Reads go through the query service with a fixed field list
 * and are converted by packageModel. Writes build or load a DynamicObject through
 * packageDynamicObject before saving. The two raw SQL updates each run under TX.required:
 * updateAsRunning claims one PENDING row by matching its version and writing a new one, and
 * updateAsFail fails every PENDING row of a master. updateSubTaskRunInfo also advances the master
 * task's completion count, so each call counts that sub-task once toward its master.
 */
package kd.epm.eb.common.taskdistributed.dao;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.taskdistributed.TaskConstants;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 子任务数据访问类。
 * <ol>
 * <li>新增子任务</li>
 * <li>更新子任务状态</li>
 * <li>删除子任务</li>
 * <li>查询子任务列表</li>
 * </ol> 
 */
public class SubTaskDao {
    private static final Log log = LogFactory.getLog(SubTaskDao.class);

    /**
     * 单据标识
     */
    private static final String ENTITY_NAME = "eb_distribu_sub_task";

    /**
     * 查询字段列表
     */
    private static final String selectFields = "id, mastertaskid, taskkey, tasktype, status, retrycount, maxretrycount, dseq,"
            + " priority, version, traceid, instanceid, tenantid, accountid, starttime, endtime, creator, createtime, updatetime, taskparam, taskresult, attachment";

    /**
     * Holder class: the single DAO instance is created lazily and thread-safely on first use.
     */
    private static class InnerClass {
        private static final SubTaskDao instance = new SubTaskDao();
    }

    /**
     * 获取SubTaskDao单例
     */
    public static SubTaskDao getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the DAO.
     */
    private SubTaskDao() {
    }

    /**
     * 查询子任务
     * 
     * @param subTaskId 子任务id
     * @return 子任务
     */
    public SubTask getSubTask(long subTaskId) {
        // Returns null when no row has this id; otherwise converts the row through packageModel.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_NAME, selectFields, new QFilter[] {
                new QFilter("id", "=", subTaskId)
        });
        return dynamicObject == null ? null : packageModel(dynamicObject);
    }

    /**
     * 查询待执行的子任务列表
     * 
     * @param batchSize 查询数量
     * @return 子任务列表
     */
    public List<SubTask> queryPendingTask(int batchSize) {
        // Only PENDING rows, ordered by priority and then creation time, with at most batchSize
        // rows returned.
        QFilter qFilter = new QFilter("status", "=", TaskConstants.TaskStatus.PENDING.name());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, selectFields,
                new QFilter[] { qFilter }, "priority, createtime", batchSize);
        return dynamicObjects.stream().map(this::packageModel).collect(Collectors.toList());
    }

    /**
     * 查询子任务列表
     * 
     * @param masterTaskId 主任务id
     * @param qFilter      查询条件
     * @return 子任务列表
     */
    public List<SubTask> getSubTaskList(long masterTaskId, QFilter qFilter) {
        // A supplied filter is narrowed by the master id; null selects every sub-task of that
        // master. Results are ordered by dseq, which completeTask callers receive as is.
        if (qFilter == null) {
            qFilter = new QFilter("mastertaskid", "=", masterTaskId);
        } else {
            qFilter.and("mastertaskid", "=", masterTaskId);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, selectFields,
                new QFilter[] { qFilter }, "dseq");
        return dynamicObjects.stream().map(this::packageModel).collect(Collectors.toList());
    }

    /**
     * 根据父任务id删除子任务
     * 
     * @param masterTaskIds 父任务id
     * @return 删除数量
     */
    public int deleteByMasterId(List<Long> masterTaskIds) {
        // Removes every sub-task whose master id is in the list and returns the count reported by
        // the delete service.
        return DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {
                new QFilter("mastertaskid", "in", masterTaskIds)
        });
    }

    /**
     * 新增子任务
     * 
     * @param subTaskList 子任务列表
     */
    public void addSubTask(List<SubTask> subTaskList) {
        // Each new SubTask gets its generated id, creator and create time from
        // packageDynamicObject before the batch save.
        DynamicObject[] dynamicObjects = subTaskList.stream().map(this::packageDynamicObject)
                .toArray(DynamicObject[]::new);
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * 更新子任务
     * 
     * @param subTask 子任务
     */
    public void updateSubTaskRunInfo(SubTask subTask) {
        // Overwrites the stored row from the model, then counts the sub-task's current status
        // toward its master's completion count.
        SaveServiceHelper.update(packageDynamicObject(subTask));

        MasterTaskDao.getInstance().increaseCompleteCount(subTask.getMasterTaskId(), subTask.getStatus());
    }

    /**
     * 尝试将子任务状态修改为running
     * 
     * @param subTaskId 子任务id
     * @param version   版本号
     * @param traceId   跟踪标识
     * @param instanceId   实例标识
     * @return 更新条数
     */
    public int updateAsRunning(long subTaskId, long version, String traceId, String instanceId) {
        // Optimistic claim: the WHERE clause matches only a row that is still PENDING with the
        // version the caller read, and SET writes a new unique version. Only the first of several
        // workers holding the same version gets 1 row; the rest get 0.
        String sql = "UPDATE t_eb_distribu_sub_task SET fstatus = ?, fstarttime = ?, fupdatetime = ?, fversion = ?, ftraceid = ?, finstanceid = ? "
                + "WHERE fid = ? AND fstatus = ? AND fversion = ?";

        // Trace and instance ids are cut to 50 characters, as in packageDynamicObject. Example:
        // workers A and B both read version 7; A's update sets a fresh id as the version and
        // returns 1, then B's fversion = 7 condition finds no row and returns 0.
        Object[] params = new Object[] { TaskConstants.TaskStatus.RUNNING.name(), TimeServiceHelper.now(),
                TimeServiceHelper.now(), SubTaskDao.getNewVersion(), StringUtils.left(traceId, 50), StringUtils.left(instanceId, 50), subTaskId,
                TaskConstants.TaskStatus.PENDING.name(), version };

        // Any failure marks the transaction for rollback and is rethrown as a KDBizException that
        // carries only the message.
        try (TXHandle tx = TX.required()) {
            try {
                return DB.update(BgBaseConstant.epm, sql, params);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 将主任务下待执行的子任务更新为失败状态
     * 
     * @param masterTaskId 父任务id
     * @param traceId      跟踪标识
     * @param taskResult   执行结果
     * @return 更新条数
     */
    public int updateAsFail(long masterTaskId, String traceId, TaskResult taskResult) {
        // Only rows still PENDING are changed, so the master's RUNNING or finished sub-tasks keep
        // their state; the return value is how many were failed.
        String sql = "UPDATE t_eb_distribu_sub_task SET fstatus = ?, fendtime = ?, fupdatetime = ?, ftraceid = ?, ftaskresult = ? "
                + "WHERE fmastertaskid = ? AND fstatus = ?";

        // A null result is stored as an empty string, which packageModel reads back as a null
        // result.
        String taskResultStr = "";
        if (Objects.nonNull(taskResult)) {
            taskResultStr = SerializationUtils.toJsonString(taskResult);
        }
        Object[] params = new Object[] { TaskConstants.TaskStatus.FAILED.name(), TimeServiceHelper.now(),
                TimeServiceHelper.now(), traceId, taskResultStr, masterTaskId,
                TaskConstants.TaskStatus.PENDING.name() };

        try (TXHandle tx = TX.required()) {
            try {
                return DB.update(BgBaseConstant.epm, sql, params);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Versions are new global long ids rather than an incremented counter, so the claim compares
     * them for equality only.
     */
    public static long getNewVersion() {
        return GlobalIdUtil.genGlobalLongId();
    }

    /**
     * A null id (per IDUtils.isNull) means a new record: an id is generated and written back into
     * the SubTask together with creator and create time. Otherwise the stored row is loaded and
     * every mapped field is overwritten; updatetime is set to now in both cases.
     */
    public DynamicObject packageDynamicObject(SubTask subTask) {
        Long id = subTask.getId();
        Date now = TimeServiceHelper.now();
        DynamicObject dynamicObject;
        if (IDUtils.isNull(id)) {
            // 初始化id/创建者/创建时间
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", id);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", now);

            subTask.setId(id);
            subTask.setCreator(RequestContext.get().getCurrUserId());
            subTask.setCreateTime(now);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }

        dynamicObject.set("mastertaskid", subTask.getMasterTaskId());
        dynamicObject.set("taskkey", subTask.getTaskKey());
        // Task type and status are stored by enum name, so both must be non-null here.
        dynamicObject.set("tasktype", subTask.getTaskType().name());
        dynamicObject.set("status", subTask.getStatus().name());
        dynamicObject.set("retrycount", subTask.getRetryCount());
        dynamicObject.set("maxretrycount", subTask.getMaxRetryCount());
        dynamicObject.set("dseq", subTask.getSeq());
        dynamicObject.set("priority", subTask.getPriority());
        dynamicObject.set("version", subTask.getVersion());
        // String ids are cut to 50 characters; StringUtils.left returns null for null input.
        dynamicObject.set("traceid", StringUtils.left(subTask.getTraceId(), 50));
        dynamicObject.set("instanceid", StringUtils.left(subTask.getInstanceId(), 50));
        dynamicObject.set("tenantid", StringUtils.left(subTask.getTenantId(), 50));
        dynamicObject.set("accountid", StringUtils.left(subTask.getAccountId(), 50));
        dynamicObject.set("starttime", subTask.getStartTime());
        dynamicObject.set("endtime", subTask.getEndTime());
        dynamicObject.set("updatetime", now);

        // Null parameter, result and attachment are stored as empty strings, which packageModel
        // turns back into an empty string, null and null.
        if (Objects.nonNull(subTask.getTaskParam())) {
            dynamicObject.set("taskparam", SerializationUtils.toJsonString(subTask.getTaskParam()));
        } else {
            dynamicObject.set("taskparam", "");
        }
        if (Objects.nonNull(subTask.getTaskResult())) {
            dynamicObject.set("taskresult", SerializationUtils.toJsonString(subTask.getTaskResult()));
        } else {
            dynamicObject.set("taskresult", "");
        }
        if (Objects.nonNull(subTask.getAttachment())) {
            dynamicObject.set("attachment", subTask.getAttachment().toJSONString());
        } else {
            dynamicObject.set("attachment", "");
        }

        return dynamicObject;
    }

    /**
     * Rebuilds a SubTask from a row read with selectFields; task type and status are resolved from
     * their stored names through find.
     */
    public SubTask packageModel(DynamicObject dyObj) {
        SubTask subTask = new SubTask();
        subTask.setId(dyObj.getLong("id"));
        subTask.setMasterTaskId(dyObj.getLong("mastertaskid"));
        subTask.setTaskKey(dyObj.getString("taskkey"));
        subTask.setTaskType(TaskType.find(dyObj.getString("tasktype")));
        subTask.setStatus(TaskConstants.TaskStatus.find(dyObj.getString("status")));
        subTask.setRetryCount(dyObj.getInt("retrycount"));
        subTask.setMaxRetryCount(dyObj.getInt("maxretrycount"));
        subTask.setSeq(dyObj.getInt("dseq"));
        subTask.setPriority(dyObj.getInt("priority"));
        subTask.setVersion(dyObj.getLong("version"));
        subTask.setTraceId(dyObj.getString("traceid"));
        subTask.setInstanceId(dyObj.getString("instanceid"));
        subTask.setTenantId(dyObj.getString("tenantid"));
        subTask.setAccountId(dyObj.getString("accountid"));
        subTask.setStartTime(dyObj.getDate("starttime"));
        subTask.setEndTime(dyObj.getDate("endtime"));
        subTask.setCreator(dyObj.getLong("creator"));
        subTask.setCreateTime(dyObj.getDate("createtime"));
        subTask.setUpdateTime(dyObj.getDate("updatetime"));
        // A blank taskparam becomes an empty string; otherwise the JSON is parsed and its value is
        // expected to be a String.
        if (StringUtils.isNotBlank(dyObj.getString("taskparam"))) {
            subTask.setTaskParam((String) SerializationUtils.fromJsonString(dyObj.getString("taskparam"), Object.class));
        } else {
            subTask.setTaskParam("");
        }
        if (StringUtils.isNotBlank(dyObj.getString("taskresult"))) {
            subTask.setTaskResult(SerializationUtils.fromJsonString(dyObj.getString("taskresult"), TaskResult.class));
        } else {
            subTask.setTaskResult(null);
        }
        // The attachment is parsed with fastjson into a JSON object; a blank value gives null.
        if (StringUtils.isNotBlank(dyObj.getString("attachment"))) {
            subTask.setAttachment(JSON.parseObject(dyObj.getString("attachment")));
        } else {
            subTask.setAttachment(null);
        }
        return subTask;
    }
}
