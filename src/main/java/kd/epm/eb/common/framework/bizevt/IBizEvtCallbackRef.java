package kd.epm.eb.common.framework.bizevt;

/**
 * Callback descriptor: closedCallback matched by actionId, confirmCallback matched by callbackId.
 */
public interface IBizEvtCallbackRef {
    /**
     * Serves as both the lookup key and ctx.cmd() for the dispatched callback.
     */
    String ref();
    Class<? extends BizEvtHandler<?, ?>> handlerType();
}
