/*
 * Keeps one lazily created MemberPropCache per model id for the whole JVM; computeIfAbsent makes
 * concurrent first calls for the same id share one instance.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 成员属性缓存：每个体系一份
 */
public class MemberPropCacheService {

    private static final Map<Long, MemberPropCache> CACHE = new ConcurrentHashMap<>(8);

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHE.computeIfAbsent(modelId, MemberPropCache::new);
    }
}
