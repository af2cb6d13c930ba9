// Stand-in for the platform's concurrency limiter: a count per scene in memory. The limit of a
// scene is configuration, read from the system property named by the scene code (unset: no limit).
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.limiter.exception.AcquireFailedException;

public final class ConcurrencyLimiter {

    private static final Map<String, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

    private final AtomicInteger running;
    private final AtomicBoolean released = new AtomicBoolean();

    private ConcurrencyLimiter(AtomicInteger running) {
        this.running = running;
    }

    public static ConcurrencyLimiter acquire(String scene, String bizCode) {
        int limit = Integer.getInteger(scene, Integer.MAX_VALUE);
        AtomicInteger running = RUNNING.computeIfAbsent(scene, k -> new AtomicInteger());
        if (running.incrementAndGet() > limit) {
            running.decrementAndGet();
            throw new AcquireFailedException("scene " + scene + " is at its limit of " + limit + ", refused " + bizCode);
        }
        return new ConcurrencyLimiter(running);
    }

    /** Gives the slot back; a second call does nothing. */
    public void release() {
        if (released.compareAndSet(false, true)) {
            running.decrementAndGet();
        }
    }
}
