package kd.epm.eb.common.framework.bizevt;

import kd.bos.form.IFormView;

/**
 * Creates a {@link BizFormViewInvoker} for a view at dispatch time, since the invoker holds
 * the IFormView, which is only available when an event is dispatched:
 *   builder().invokerFactory((view, controlKey) -> createInvoker(view, controlKey)).build()
 */
@FunctionalInterface
public interface BizInvokerFactory {
    /**
     * Called once per view dispatch. controlKey is "" for callbacks when no custom event is
     * registered.
     */
    BizFormViewInvoker create(IFormView view, String controlKey);
}
