/*
 * Measures wall-clock milliseconds elapsed since this timer was constructed.
 */
package kd.epm.eb.common.metrics;

public class MetricsTimer {

    private final long startTime = System.currentTimeMillis();

    public long cost(){
        return System.currentTimeMillis() - startTime;
    }
}
