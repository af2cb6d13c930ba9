/*
 * Builds the identifiers that travel with each command sent to the multidimensional store (a trace
 * id, a request id and a user id taken from the current RequestContext) and writes them into a
 * CommandInfo's extended properties. getDefaultIdCodes produces the map, and setTraceInfo copies
 * it onto a command and then overwrites the trace entry with a numeric form.
 */
package kd.epm.eb.common.shrek.util;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

/**
 * Shrek查询的id信息，包括;
 * reqId 请求唯一标识。
 * traceId 请求链路唯一标识
 * userId 客户端用户id
 */
public final class ShrekIdCodeUtils {
    /**
     * Key shared by both methods; it is public so callers can read the trace entry back.
     */
    public static final String TRACE_INFO = "traceId";
    private static final String REQUEST_INFO = "reqId";
    private static final String USER_INFO = "userId";


    /**
     * Same as passing a null reqId, so a new request id is always generated.
     */
    public static Map<String, String> getDefaultIdCodes(LogStats logStats) {
        return getDefaultIdCodes(null, logStats);
    }

    public static Map<String, String> getDefaultIdCodes(String reqId, LogStats logStats) {
        // A null or empty reqId is replaced with a freshly generated global long id, so every map
        // carries a request id.
        if (StringUtils.isEmpty(reqId)) {
            reqId = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        Map<String, String> shrekProperties = Maps.newHashMap();
        shrekProperties.put(TRACE_INFO, RequestContext.get().getTraceId());
        shrekProperties.put(REQUEST_INFO, reqId);
        shrekProperties.put(USER_INFO, RequestContext.get().getUserId());

        return shrekProperties;
    }

    public static void setTraceInfo(CommandInfo commandInfo, Map<String, String> shrekProperties) {

        if (commandInfo == null) return;
        // Creates the property map on first use so the putAll and put below have a target.
        if(commandInfo.getExtProperties()==null) {
            commandInfo.setExtProperties(new HashMap<>());
        }
        // 请求ID、用户ID等随命令传给多维库
        if (shrekProperties != null) {
            commandInfo.getExtProperties().putAll(shrekProperties);
        }
        Long traceNum=OlapContext.getContextUniqueIdLong();
        // Prefers the OlapContext unique id; when that is null or 0, the current hex trace id is
        // converted to a long instead.
        if(ObjUtils.nullOrZero(traceNum)) {
            traceNum=TraceIdUtil.hexToId(RequestContext.get().getTraceId());
        }
        // Written after the putAll, so this numeric value replaces any traceId string copied from
        // shrekProperties, such as the one getDefaultIdCodes stores.
        commandInfo.getExtProperties().put(TRACE_INFO, Long.toString(traceNum));

    }
}
