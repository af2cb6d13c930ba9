package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

/**
 * Click descriptor, matched by the control key of the clicked control.
 */
public interface IBizClickRef {
    String controlKey();
    Class<? extends BizEvtHandler<?, ?>> handlerType();
    /**
     * Null means the request is parsed by the handler's reqType from the click event object.
     */
    Class<? extends EventAdapter<?, ?>> adapterType();
}
