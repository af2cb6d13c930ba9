/*
 * Drives distributed rule tasks end to end: each test submits a RULE_TASK master whose
 * comma-separated parameter string yields one subtask per item, then polls the DAOs until the
 * master reaches an expected status. Results are read back through MasterTaskDao and SubTaskDao.
 * RuleTaskExecutor.COMPLETE_CALLS counts completion callbacks per master id. The task manager and
 * its queues are shared by all tests, so the one test that narrows consumer permits restores them
 * in a finally block.
 */
package kd.epm.eb.common.taskdistributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;
import kd.epm.eb.common.taskdistributed.dao.MasterTaskDao;
import kd.epm.eb.common.taskdistributed.dao.SubTaskDao;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.formplugin.ruleexec.task.RuleTaskExecutor;

class TaskManagerTest {

    /**
     * Polls the condition every 50 ms and fails the test with "timed out" once 30 seconds pass;
     * tasks run asynchronously, so assertions must wait for the stored state rather than read it
     * at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * Names the master after its parameter string and returns the id that submitTask assigns; the
     * items in that string ("ok", "fail", "fail-once") set how each subtask behaves.
     */
    private static long submit(String params) {
        MasterTask masterTask = TaskType.RULE_TASK.createTask("rule-" + params, 0);
        masterTask.setTaskParam(params);
        return TaskHelper.getInstance().submitTask(masterTask);
    }

    /**
     * Waits for the stored status, then loads the master again so callers see its final counters
     * and result.
     */
    private static MasterTask awaitMaster(long masterTaskId, TaskStatus status) throws InterruptedException {
        await(() -> MasterTaskDao.getInstance().getMasterTask(masterTaskId).getStatus() == status);
        return MasterTaskDao.getInstance().getMasterTask(masterTaskId);
    }

    /**
     * With null as the second argument every subtask of the master comes back, for example all
     * three for a three-item master.
     */
    private static List<TaskStatus> subStatuses(long masterTaskId) {
        return SubTaskDao.getInstance().getSubTaskList(masterTaskId, null).stream()
                .map(SubTask::getStatus).collect(Collectors.toList());
    }

    @Test
    void subTasksRunAndTheMasterCompletesOnce() throws InterruptedException {
        long masterTaskId = submit("ok,ok,ok");
        MasterTask masterTask = awaitMaster(masterTaskId, TaskStatus.COMPLETED);
        // Three "ok" items give three completed subtasks, and the master result data is that count
        // as text, "3".
        assertEquals(3, masterTask.getCompletedTask());
        assertEquals("3", masterTask.getTaskResult().getData());
        assertEquals(Collections.nCopies(3, TaskStatus.COMPLETED), subStatuses(masterTaskId));
        assertEquals("ok", SubTaskDao.getInstance().getSubTaskList(masterTaskId, null).get(0).getTaskResult().getData());
        // Exactly one completion callback shows the master finishes once, not once per subtask.
        assertEquals(1, RuleTaskExecutor.COMPLETE_CALLS.get(masterTaskId));
    }

    @Test
    void aFailedSubTaskFailsTheMasterAndItsPendingSiblings() throws InterruptedException {
        TaskManager.getInstance().start();
        // One slot: the failing first subtask ends before a sibling can be claimed.
        TaskManager.getInstance().setConsumerPermits(TaskQueue.RULE_EXEC.getQueueName(), 1);
        try {
            long masterTaskId = submit("fail,ok,ok");
            MasterTask masterTask = awaitMaster(masterTaskId, TaskStatus.FAILED);
            // Fast fail marks the siblings that were never claimed as FAILED too, so all three
            // statuses match.
            assertEquals(Collections.nCopies(3, TaskStatus.FAILED), subStatuses(masterTaskId));
            assertTrue(masterTask.getTaskResult().getMessage().contains("FAST_FAIL"));
            // A failed master never triggers the completion callback, so no count is recorded for
            // its id.
            assertNull(RuleTaskExecutor.COMPLETE_CALLS.get(masterTaskId));
        } finally {
            // Puts the queue back to four permits even when an assertion above fails, because the
            // manager is shared with the other tests.
            TaskManager.getInstance().setConsumerPermits(TaskQueue.RULE_EXEC.getQueueName(), 4);
        }
    }

    @Test
    void aRetriedSubTaskIsPulledAgainAndCompletes() throws InterruptedException {
        long masterTaskId = submit("fail-once");
        awaitMaster(masterTaskId, TaskStatus.COMPLETED);
        SubTask subTask = SubTaskDao.getInstance().getSubTaskList(masterTaskId, null).get(0);
        assertEquals(TaskStatus.COMPLETED, subTask.getStatus());
        // "fail-once" fails on its first run and succeeds when pulled again, so exactly one retry
        // is recorded.
        assertEquals(1, subTask.getRetryCount());
    }

    @Test
    void submittingDropsMasterTasksOlderThanThirtyDays() throws InterruptedException {
        MasterTask old = TaskType.RULE_TASK.createTask("old", 0);
        old.setStatus(TaskStatus.COMPLETED);
        long oldId = MasterTaskDao.getInstance().saveMasterTask(old);
        SubTask oldSub = new SubTask(old, 0, "ok");
        oldSub.setMasterTaskId(oldId);
        oldSub.setStatus(TaskStatus.COMPLETED);
        SubTaskDao.getInstance().addSubTask(Collections.singletonList(oldSub));
        // The creation time is rewritten by SQL to 31 days ago, past the thirty-day cut-off; 31L
        // keeps the product, 2,678,400,000 ms, in long arithmetic, since it exceeds
        // Integer.MAX_VALUE.
        DB.update(BgBaseConstant.epm, "UPDATE t_eb_distribu_master_task SET fcreatetime = ? WHERE fid = ?",
                new Object[] { new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000), oldId });

        // Submitting a new master triggers the purge, which runs asynchronously, so the old master
        // and its subtasks are polled until gone while the new master must remain.
        long newId = submit("ok");
        await(() -> MasterTaskDao.getInstance().getMasterTask(oldId) == null);
        await(() -> SubTaskDao.getInstance().getSubTaskList(oldId, null).isEmpty());
        assertNotNull(MasterTaskDao.getInstance().getMasterTask(newId));
    }
}
