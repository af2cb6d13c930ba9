package kd.epm.eb.common.framework.bizevt;

/**
 * Scope lifecycle type.
 * <ul>
 *   <li>{@link #EAGER}  — BizScopeBeanInterceptor puts the rawData bean
 *       into ctx.scope() under scopeNs before handler execution</li>
 *   <li>{@link #LAZY}   — the framework does not put the bean; the handler
 *       manages the scope itself</li>
 * </ul>
 */
public enum BizScopeBeanType {
    /**
     * Applies only when the raw data itself is an IBizScopeBean; an adapter's output is not
     * checked.
     */
    EAGER,
    LAZY
}
