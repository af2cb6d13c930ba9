package kd.epm.eb.common.framework.bizevt;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtReq;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Unified dispatch entry interface: customEvent / server-side / closedCallback / confirmCallback /
 * click / itemClick / API, all delegating to {@link #support()}.
 */
public interface BizEvtDispatcher {

    /** The dispatch support all entries delegate to. */
    BizEvtDispatchSupport support();

    /**
     * Returns null when the event name is not registered, so callers can tell "not ours" from a
     * failed dispatch.
     */
    default BizEvtResp<?> dispatch(CustomEventArgs args, IFormView view, Object plugin) {
        return support().dispatchCustomEvent(args, view, plugin);
    }

    /** Server side dispatch: triggers a command directly, without going through a client round trip. */
    default BizEvtResp<?> dispatch(IBizEvtCmd cmd, IFormView view, Object rawData, String controlKey, Object plugin) {
        // The cmd needs no registration. A sysError or bizFail resp is returned when dispatch
        // fails.
        return support().dispatchServerSide(cmd, view, rawData, controlKey, plugin);
    }

    default BizEvtResp<?> dispatch(ClosedCallBackEvent e, IFormView view, Object plugin) {
        return support().dispatchClosedCallback(e, view, plugin);
    }

    default BizEvtResp<?> dispatch(MessageBoxClosedEvent e, IFormView view, Object plugin) {
        return support().dispatchConfirmCallback(e, view, plugin);
    }

    /**
     * Overloads are chosen by static type: an event whose static type is EventObject comes here
     * whatever its runtime class. Item clicks use the separate method name below.
     */
    default BizEvtResp<?> dispatch(EventObject clickEvt, IFormView view, Object plugin) {
        return support().dispatchClick(clickEvt, view, plugin);
    }

    default BizEvtResp<?> dispatchItemClick(ItemClickEvent itemClickEvt, IFormView view, Object plugin) {
        return support().dispatchItemClick(itemClickEvt, view, plugin);
    }

    /**
     * May throw UnsupportedEntryException for handlers marked RequiresFormView.
     */
    default BizEvtResp<?> dispatch(BizEvtReq req) {
        return support().dispatchApi(req);
    }
}
