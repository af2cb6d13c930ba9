// Stand-in for the platform's mutex factory: data mutexes over one table of held keys in memory.
package kd.bos.mutex.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.mutex.DataMutex;

public final class MutexFactory {

    /** Held locks, by entity, operation and key, with the mutex that holds each. */
    private static final ConcurrentMap<String, DataMutex> HELD = new ConcurrentHashMap<>();

    private MutexFactory() {
    }

    public static DataMutex createDataMutex() {
        return new MemoryDataMutex();
    }

    private static String lockKey(String key, String entity, String op) {
        return entity + '/' + op + '/' + key;
    }

    /** Does not wait: a key held by another mutex is refused at once. Closing gives back what is still held. */
    private static final class MemoryDataMutex implements DataMutex {

        private final Set<String> held = ConcurrentHashMap.newKeySet();

        @Override
        public boolean require(String key, String group, String entity, String op, boolean strict) {
            String lockKey = lockKey(key, entity, op);
            DataMutex holder = HELD.putIfAbsent(lockKey, this);
            if (holder != null && holder != this) {
                return false;
            }
            held.add(lockKey);
            return true;
        }

        @Override
        public boolean release(String key, String entity, String op) {
            String lockKey = lockKey(key, entity, op);
            held.remove(lockKey);
            return HELD.remove(lockKey, this);
        }

        @Override
        public void close() {
            for (String lockKey : held) {
                HELD.remove(lockKey, this);
            }
            held.clear();
        }
    }
}
