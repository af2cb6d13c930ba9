/*
 * A process-wide singleton of string values with an expiry per entry; expiry is checked only on
 * read.
 */
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 进程内缓存，条目到期后失效
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    /**
     * Each value is a pair: the string, then the System.nanoTime deadline at which it expires.
     */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static Cache get() {
        return INSTANCE;
    }

    /**
     * 未设置或已过期时返回 null
     */
    public String get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        // Comparing a difference stays correct even if nanoTime wraps; a zero-second entry is
        // already expired on its first read.
        if (System.nanoTime() - (Long) entry[1] >= 0) {
            // Removing with two arguments drops only this entry, so a value that another thread
            // set in the meantime is kept.
            entries.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public void set(String key, String value, int seconds) {
        set(key, value, seconds, TimeUnit.SECONDS);
    }

    public void set(String key, String value, long time, TimeUnit unit) {
        entries.put(key, new Object[]{value, System.nanoTime() + unit.toNanos(time)});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
