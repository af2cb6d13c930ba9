/*
 * Singleton that reacts to a change in a dimension's members by scheduling work on the shared
 * common thread pool, with one task per call covering all the given datasets. Calls for dimensions
 * outside the lock-check set, or with a null or empty dataset list, return at once without queuing
 * anything.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.versioncopy.CopyConstent;

/**
 * 数据锁定服务
 */
public class DataLockService {

    private static final Log log = LogFactory.getLog(DataLockService.class);

    /**
     * The class holds no state apart from the logger, so one shared instance serves all callers.
     */
    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /**
     * 维度成员的存储或汇总关系变化后，在后台更新这些数据集的锁定规则；只有参与锁定的维度需要
     */
    public void updateLockRuleAsync(String dimNumber, List<Long> datasetIds, Long modelId) {
        if (!CopyConstent.CHECK_LOCK_DIM.contains(dimNumber) || datasetIds == null || datasetIds.isEmpty()) {
            return;
        }
        // The caller's RequestContext is handed over with the task, so the background run uses the
        // caller's context rather than the pool thread's own.
        EpmThreadPools.CommPools.execute(() -> updateLockRule(dimNumber, datasetIds, modelId), RequestContext.get());
    }

    private void updateLockRule(String dimNumber, List<Long> datasetIds, Long modelId) {
        log.info("updateLockRule model {} dimension {} datasets {}", modelId, dimNumber, datasetIds);
    }
}
