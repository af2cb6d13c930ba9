/*
 * Measures elapsed time per sign within one thread. The first addLog for a sign records a start,
 * and the next logs the time since then and clears the sign, so a third call starts a new
 * measurement.
 */
package kd.epm.eb.common.cost;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogUtils;

/**
 * 线程内的分段计时：同一标记第一次 addLog 开始计时，第二次结束并输出耗时
 */
public class TimeCountBuilder {

    private static final Log log = LogFactory.getLog(TimeCountBuilder.class);

    /**
     * Each thread gets its own builder, so begins needs no locking but must not be shared across
     * threads.
     */
    private static final ThreadLocal<TimeCountBuilder> TIME_COUNT = ThreadLocal.withInitial(TimeCountBuilder::new);

    private final Map<String, Long> begins = new HashMap<>(8);

    public static TimeCountBuilder getTimeCount() {
        return TIME_COUNT.get();
    }

    public void addLog(String sign) {
        Long begin = begins.remove(sign);
        if (begin == null) {
            begins.put(sign, System.nanoTime());
        } else {
            log.info("{} cost {} ms", sign, LogUtils.use(begin));
        }
    }
}
