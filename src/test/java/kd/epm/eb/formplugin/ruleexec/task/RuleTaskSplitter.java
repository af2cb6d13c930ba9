/*
 * Turns a master task's parameter into subtasks numbered from 0 in the order of the pieces. Each
 * subtask carries its own piece as the parameter that RuleTaskExecutor reads.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/**
 * The caller's splitter, as the rule module would write it: one subtask per comma-separated
 * parameter of the master task; a "fail-once" subtask may be retried once.
 */
public class RuleTaskSplitter implements TaskSplitter {

    @Override
    public List<SubTask> split(MasterTask masterTask) {
        List<SubTask> subTasks = new ArrayList<>();
        // String.split drops trailing empty pieces, so "ok,fail," gives two subtasks, while
        // "ok,,fail" gives three with an empty middle one. A null parameter throws here.
        String[] params = masterTask.getTaskParam().split(",");
        for (int i = 0; i < params.length; i++) {
            SubTask subTask = new SubTask(masterTask, i, params[i]);
            if ("fail-once".equals(params[i])) {
                subTask.setMaxRetryCount(1);
            }
            subTasks.add(subTask);
        }
        return subTasks;
    }
}
