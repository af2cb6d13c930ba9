package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Dispatch interceptor. The host may inject cross-cutting concerns such
 * as audit logging, performance metrics, etc.
 * Automatically invoked for every dispatch inside BizEvtDispatchSupport.dispatchCore;
 * beforeDispatch runs in registration order, onException / afterDispatch in reverse order.
 *
 * An exception from beforeDispatch fails the dispatch; exceptions from onException and
 * afterDispatch are logged at WARN level and ignored.
 */
public interface BizEvtDispatchInterceptor {

    /** Called before Handler execution. */
    default void beforeDispatch(BizEvtContext ctx) {}

    /** Called after dispatch, on success and on failure alike. */
    default void afterDispatch(BizEvtContext ctx, BizEvtResp<?> resp, long elapsedMillis) {}

    /** Called when the dispatch process throws an exception. */
    default void onException(BizEvtContext ctx, Throwable ex) {}
}
