// Stand-in for the sibling module's metrics service: keeps what it was handed.
package kd.epm.epbs.common.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class BizMetricsServiceHelper {

    private static final List<List<Object>> RECORDED = Collections.synchronizedList(new ArrayList<>());

    private BizMetricsServiceHelper() {
    }

    public static void record(String app, String form, String number, Date time, Map<String, String> labels, long count, long cost) {
        RECORDED.add(Arrays.asList(app, form, number, time, labels, count, cost));
    }

    public static void metrics(String number, Date time, Map<String, String> labels, double value) {
        RECORDED.add(Arrays.asList(number, time, labels, value));
    }

    /** What was handed in, oldest first. */
    public static List<List<Object>> getRecorded() {
        return new ArrayList<>(RECORDED);
    }
}
