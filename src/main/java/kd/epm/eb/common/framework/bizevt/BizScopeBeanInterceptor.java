package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Built-in interceptor (always active):
 *   beforeDispatch: if ctx.rawData() is an {@link IBizScopeBean} and
 *   scopeType() == EAGER, then scope.putBean(scopeNs, it);
 * LAZY beans are left to the handler.
 * afterDispatch / onException: no-op.
 */
public final class BizScopeBeanInterceptor implements BizEvtDispatchInterceptor {

    /**
     * Stateless and shared by every dispatch support instance.
     */
    public static final BizScopeBeanInterceptor INSTANCE = new BizScopeBeanInterceptor();

    private BizScopeBeanInterceptor() {}

    @Override
    public void beforeDispatch(BizEvtContext ctx) {
        Object rawData = ctx.rawData();
        // instanceof is false for null rawData.
        if (!(rawData instanceof IBizScopeBean)) return;
        IBizScopeBean it = (IBizScopeBean) rawData;
        if (it.scopeType() != BizScopeBeanType.EAGER) return;
        // Only write when nothing is bound under this namespace yet; an existing bean is not overwritten.
        if (ctx.scope().getBean(it.scopeNs(), it.getClass()) != null) return;
        // The put happens before the handler runs, but reaches storage only if flush runs after a
        // successful handle.
        ctx.scope().putBean(it.scopeNs(), it);
    }

    @Override
    public void afterDispatch(BizEvtContext ctx, BizEvtResp<?> resp, long elapsedMs) { /* noop */ }

    @Override
    public void onException(BizEvtContext ctx, Throwable t) { /* noop */ }
}
