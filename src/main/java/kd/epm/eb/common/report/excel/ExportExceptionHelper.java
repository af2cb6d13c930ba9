/*
 * Guards long-running exports with cache-based checks that throw typed exceptions. For a single
 * export, setTimeout writes a marker with a lifetime, and judgeTimeout throws once that marker is
 * absent. Master tasks use two keys: a countdown key with the given lifetime and an enabled key
 * that lives an hour longer. While only the enabled key remains, a timeout is reported.
 * Cancellation keeps one JSON set of export log IDs under a single cache key, updated by
 * synchronized read-merge-write methods. judgeExportCancel checks the timeout first, then
 * cancellation.
 */
package kd.epm.eb.common.report.excel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.lang3.StringUtils;

public class ExportExceptionHelper {
    private static final Log log = LogFactory.getLog(ExportExceptionHelper.class);
    private static final String cancelExportLogCacheKey = "epm-eb-exportLogCancelIds";
    private static final String masterTimeoutCacheKeyPrefix = "epm-eb-masterExportTimeout-";
    private static final String masterTimeoutEnabledKeyPrefix = "epm-eb-masterExportEnabled-";

    /**
     * Created eagerly as the single shared instance; callers reach it through getInstance.
     */
    private static final ExportExceptionHelper instance = new ExportExceptionHelper();
    public static final String EXPORT_TIMEOUT_RESULT_MARK = "EXPORT_TIMEOUT";

    public static ExportExceptionHelper getInstance() {
        return instance;
    }

    /**
     * 任务运行超过一定时间，则认为已经移除缓存，任务废弃，抛出超时异常
     */
    public void judgeTimeout(Long exportLogId) {
        if (isTimeout(exportLogId)) {
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时，未能全部导出，请减少报表数量后重试。", "POIExportCommand_007",
                    "epm-eb-formplugin"));
        }
    }

    public boolean isTimeout(Long exportLogId) {
        // The key is String.valueOf(exportLogId), so setTimeout must have been called with that
        // same string. A missing or blank value counts as timed out, which means checking before
        // setTimeout throws.
        return StringUtils.isBlank(Cache.get().get(String.valueOf(exportLogId)));
    }

    public void setTimeout(String cacheKey, int timeout) {
        // Only the presence of a non-blank value matters; the marker text itself is never
        // compared.
        Cache.get().set(cacheKey, "beginExport", timeout, TimeUnit.SECONDS);
    }

    /**
     * 设置主任务超时时间（总超时时间）
     * @param masterTaskId 主任务ID
     * @param timeout 超时时间（秒）
     */
    public void setMasterTimeout(long masterTaskId, int timeout) {
        String cacheKey = masterTimeoutCacheKeyPrefix + masterTaskId;
        Cache.get().set(cacheKey, "masterExporting", timeout, TimeUnit.SECONDS);
        String enabledKey = masterTimeoutEnabledKeyPrefix + masterTaskId;
        // The enabled key outlives the countdown by 3600 s. With timeout 1800, the countdown
        // expires at 1800 s and the enabled key at 5400 s, so isMasterTimeout returns true between
        // those times and false after both are gone.
        Cache.get().set(enabledKey, "true", timeout + 3600, TimeUnit.SECONDS);
        log.info("setMasterTimeout: masterTaskId={}, timeout={}s", masterTaskId, timeout);
    }

    /**
     * 设置主任务超时时间（默认30分钟）
     * @param masterTaskId 主任务ID
     */
    public void setMasterTimeout(long masterTaskId) {
        // The 1800 seconds here are 30 minutes.
        setMasterTimeout(masterTaskId, 1800);
    }

    /**
     * 判断主任务是否超时
     * @param masterTaskId 主任务ID
     * @return 超时返回true，未超时返回false；缓存未启用，返回false
     */
    public boolean isMasterTimeout(long masterTaskId) {
        String enabledKey = masterTimeoutEnabledKeyPrefix + masterTaskId;
        // 如果缓存中没有启用标识，表示未启用检查，直接返回false
        if (StringUtils.isBlank(Cache.get().get(enabledKey))) {
            return false;
        }
        // 启用检查时，判断是否超时
        String cacheKey = masterTimeoutCacheKeyPrefix + masterTaskId;
        // Reached only while checking is on, so an expired countdown key means the master task ran
        // past its limit.
        return StringUtils.isBlank(Cache.get().get(cacheKey));
    }

    /**
     * 判断主任务是否超时，超时则抛出异常
     * @param masterTaskId 主任务ID
     */
    public void judgeMasterTimeout(long masterTaskId) {
        if (isMasterTimeout(masterTaskId)) {
            log.info("judgeMasterTimeout: masterTaskId={} is timeout", masterTaskId);
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时，未能全部导出，可下载已导出部分，也可继续导出剩余部分。", "ExportExceptionHelper_001", "epm-eb-common"));
        }
    }

    /**
     * 移除主任务超时缓存
     * @param masterTaskId 主任务ID
     */
    public void removeMasterTimeout(long masterTaskId) {
        // 移除倒计时缓存
        String cacheKey = masterTimeoutCacheKeyPrefix + masterTaskId;
        // Both keys are removed, so later isMasterTimeout calls return false instead of reporting
        // a timeout.
        Cache.get().remove(cacheKey);
        // 移除启用标识
        String enabledKey = masterTimeoutEnabledKeyPrefix + masterTaskId;
        Cache.get().remove(enabledKey);
    }

    /**
     * 导出数量过大，抛异常
     */
    public void judgeMaxExportSize(int size, int maxSize) {
        // A size equal to the limit passes; with maxSize 100, a size of 100 is allowed and 101
        // throws.
        if(size>maxSize){
            log.info("judgeMaxExportSize:size="+size+";maxSize="+maxSize);
            log.info("judgeMaxExportSize.");
            throw new KDEpmExportMaxException("more than max export size.");
        }

    }

    /**
     * 如果被取消了，抛出异常
     */
    public void judgeExportCancel(Long exportLogId) {
        // An empty ID skips both checks. Otherwise the timeout is checked before cancellation, so
        // an export that has both expired and been cancelled raises the timeout exception.
        if (IDUtils.isEmptyLong(exportLogId)){
            log.info("exportLogId is empty.");
            return;
        }
        // 任务超时
        judgeTimeout(exportLogId);
        // 任务手动取消
        if(exportLogIsCancel(exportLogId)){
            log.info("---export judgeExportCancel exportLogIsCancel");
            throw new KDEpmExportCancelException("export id "+exportLogId+ " is canceled.");
        }
    }


    /**
     * 缓存需要取消的任务
     */
    public synchronized void cacheCancelExportLogIds(Set<Long> exportLogIds){
        // A null or empty input returns without touching the cache.
        if (CollectionUtils.isEmpty(exportLogIds)){
            return;
        }
        // 避免对象污染
        Set<Long> toCacheLogIds = new HashSet<>(exportLogIds);
        // Merges IDs already cached so earlier cancellations are kept. synchronized only orders
        // calls on this instance within one JVM.
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();;
        if(CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache)){
            toCacheLogIds.addAll(cancelExportLogIdsFromCache);
        }

        // Each write replaces the whole set under the one key, with the cache's expiry argument of
        // 3600.
        Cache.get().set(cancelExportLogCacheKey, SerializationUtils.toJsonString(toCacheLogIds), 3600);
    }

    /**
     * 获取缓存中需要取消的任务id
     */
    public Set<Long> getCancelExportLogIdsFromCache(){
        // A new set is always returned, never null, so callers may modify it without affecting the
        // cache until they write it back.
        Set<Long> result = new HashSet<>(16);
        String cancelLogIdsFromCache = Cache.get().get(cancelExportLogCacheKey);
        if (StringUtils.isNotBlank(cancelLogIdsFromCache)){
            result.addAll(SerializationUtils.fromJsonString(cancelLogIdsFromCache, Set.class));
        }
        return result;
    }

    /**
     *  删除取消导出任务id的缓存
     */
    public synchronized void removeCancelExportLogIdCache(Long exportLogId){
        if (IDUtils.isEmptyLong(exportLogId)){
            return;
        }
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();
        // When the cached set is empty, nothing is written back.
        if(CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache)){
            cancelExportLogIdsFromCache.removeIf(t-> t.equals(exportLogId));
            // 直接覆盖缓存，合并旧缓存会把已删除的id重新写回
            Cache.get().set(cancelExportLogCacheKey, SerializationUtils.toJsonString(cancelExportLogIdsFromCache), 3600);
        }
    }

    /**
     * 任务id是否已经被取消
     */
    public boolean exportLogIsCancel(Long exportLogId){
        if (IDUtils.isEmptyLong(exportLogId)){
            log.info("exportLogId is empty.");
            return false;
        }
        Set<Long> cancelExportLogIdsFromCache = getCancelExportLogIdsFromCache();
        // An ID is cancelled only while it is present in the cached set.
        return CollectionUtils.isNotEmpty(cancelExportLogIdsFromCache) && cancelExportLogIdsFromCache.contains(exportLogId);

    }
}
