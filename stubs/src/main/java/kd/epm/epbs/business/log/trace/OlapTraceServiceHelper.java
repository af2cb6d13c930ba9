// Stand-in for the sibling module's OLAP trace service: keeps what it was handed.
package kd.epm.epbs.business.log.trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

public final class OlapTraceServiceHelper {

    private static final List<List<Object>> RECORDED = Collections.synchronizedList(new ArrayList<>());

    private OlapTraceServiceHelper() {
    }

    public static void setTraceOpInfo(Long uniqueId, IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        RECORDED.add(Arrays.asList("opInfo", uniqueId, opType, opTarget, opTargetNum));
    }

    public static void setTraceLog(Long uniqueId, String traceId) {
        RECORDED.add(Arrays.asList("traceLog", uniqueId, traceId));
    }

    public static void setTraceLog(List<AppLogInfo> appLogInfos) {
        RECORDED.add(Arrays.asList("appLogs", appLogInfos));
    }

    /** What was handed in, oldest first: each entry starts with "opInfo", "traceLog" or "appLogs". */
    public static List<List<Object>> getRecorded() {
        return new ArrayList<>(RECORDED);
    }
}
