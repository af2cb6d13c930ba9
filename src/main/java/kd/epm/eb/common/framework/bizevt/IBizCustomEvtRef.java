package kd.epm.eb.common.framework.bizevt;

/**
 * Descriptor for a custom event, matched by event name.
 * Registered with the dispatch support via the builder's {@code customEvtRefs(...)}.
 */
public interface IBizCustomEvtRef {
    /**
     * controlKey is passed to the invoker factory, and callback invokers reuse one of these keys.
     */
    String controlKey();
    String customEvtName();
}
