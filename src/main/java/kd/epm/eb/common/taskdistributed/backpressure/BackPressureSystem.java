/*
 * Counts running tasks against an adjustable ceiling. Every method synchronizes on the instance,
 * so acquire, release and resize always see one consistent pair of counters. Each successful
 * tryToAcquireSlot must be paired with one releaseSlot.
 */
package kd.epm.eb.common.taskdistributed.backpressure;

/**
 * 背压系统：限制消费者同时执行的任务数，最大许可数可动态调整
 */
public class BackPressureSystem {

    /**最大许可数*/
    private int maxPermits;
    /**已占用许可数*/
    private int usedPermits;

    public BackPressureSystem(int maxPermits) {
        this.maxPermits = maxPermits;
    }

    /**
     * 尝试占用一个执行位点
     */
    public synchronized boolean tryToAcquireSlot() {
        // If maxPermits is lowered below usedPermits, new acquisitions fail until enough slots are
        // released. For example, with used 4 and max set to 2, two releases still leave no free
        // slot, and a third release frees one.
        if (usedPermits >= maxPermits) {
            return false;
        }
        usedPermits++;
        return true;
    }

    /**
     * 释放执行位点，可用许可数不超过最大许可数
     */
    public synchronized void releaseSlot() {
        // Keeps the count from going negative on an unmatched release.
        if (usedPermits > 0) {
            usedPermits--;
        }
    }

    /**
     * 调整最大许可数，已占用的位点释放后按新值生效
     */
    public synchronized void setMaxPermits(int maxPermits) {
        this.maxPermits = maxPermits;
    }

    public synchronized int availablePermits() {
        // Clamped at zero because usedPermits can exceed a lowered maxPermits.
        return Math.max(maxPermits - usedPermits, 0);
    }
}
