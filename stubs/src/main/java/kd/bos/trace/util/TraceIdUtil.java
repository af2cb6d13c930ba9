// Stand-in for the platform's trace ids: random ids written as hex.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.context.RequestContext;

public final class TraceIdUtil {

    private TraceIdUtil() {
    }

    public static String createTraceIdString() {
        return idToHex(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }

    public static void setCurrentTraceId(String traceId) {
        RequestContext.get().setTraceId(traceId);
    }

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }

    public static long hexToId(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
