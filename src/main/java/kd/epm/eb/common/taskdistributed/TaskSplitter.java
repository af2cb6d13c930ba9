package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/**
 * 任务拆包器，由 TaskType 按类名指定
 */
public interface TaskSplitter {

    /**
     * 将主任务全量拆分为子任务
     */
    List<SubTask> split(MasterTask masterTask);
}
