/*
 * Removes a single entry, by key, from the cache that Cache.get() returns.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 缓存服务
 */
public class CacheServiceHelper {

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
