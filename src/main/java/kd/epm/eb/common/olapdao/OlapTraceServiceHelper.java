/*
 * Forwards trace settings to the epbs log trace helper of the same name, using the unique id kept
 * in OlapContext to link calls on one thread.
 */
package kd.epm.eb.common.olapdao;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

public class OlapTraceServiceHelper {

    /**
     * 业务处理方法调用，获取全局ID，并配置到上下文
     **/
    public static void setTraceOpInfo(String opTargetNum) {
        // Generates a new global id, stores it on the thread and passes it on with no operation
        // type or target.
        kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.setTraceOpInfo(OlapContext.setContextUniqueIdLong(GlobalIdUtil.genGlobalLongId()), null, null, opTargetNum);
    }

    /**
     * 多维平台方法调用，配置操作类型和对象到上下文缓存
     **/
    public static void setTraceOpInfo(IOlapOpType opType, IOlapOpTarget opTarget) {
        // Reuses the id stored by the one-argument form, so that form must run first on this
        // thread or an ancestor thread; otherwise the id passed is null.
        kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.setTraceOpInfo(OlapContext.getContextUniqueIdLong(), opType, opTarget, null);
    }

    public static void setTraceLog(Long uniqueId) {
        // Pairs the given id with the current request's trace id.
        kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.setTraceLog(uniqueId, RequestContext.get().getTraceId());
    }


    public static void setTraceLog(List<AppLogInfo> applogInfos) {
        kd.epm.epbs.business.log.trace.OlapTraceServiceHelper.setTraceLog(applogInfos);
    }

}
