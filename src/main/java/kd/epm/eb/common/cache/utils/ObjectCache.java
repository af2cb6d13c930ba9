/*
 * Interns equal objects within one reading so many rows share one instance: get() always returns a
 * new empty cache, and valueOf returns the first stored instance equal to its argument.
 */
package kd.epm.eb.common.cache.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次读取内共用相等的对象（如成员编码），大量行只保留一份实例
 */
public final class ObjectCache {

    private final Map<Object, Object> values = new HashMap<>();

    private ObjectCache() {
    }

    /**
     * 每次读取取一个新的缓存，随读取结束释放
     */
    public static ObjectCache get() {
        return new ObjectCache();
    }

    @SuppressWarnings("unchecked")
    public <T> T valueOf(T value) {
        if (value == null) {
            return null;
        }
        return (T) values.computeIfAbsent(value, v -> v);
    }
}
