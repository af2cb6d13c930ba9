/*
 * Returns elapsed milliseconds between System.nanoTime readings, truncated, so 1,999,999 ns gives
 * 1 ms.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

/**
 * 耗时计算（纳秒计时，毫秒输出）
 */
public class LogUtils {

    public static long use(long begin) {
        return use(begin, System.nanoTime());
    }

    public static long use(long begin, long end) {
        return TimeUnit.NANOSECONDS.toMillis(end - begin);
    }
}
