package kd.epm.eb.common.framework.bizevt;

import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Client invoker bound to a form view, used by {@link BizEvtHandler}s for UI side effects.
 * <p>
 * The dispatcher passes the invoker instance as ctx.client(); implementations are left to the host.
 */
public interface BizFormViewInvoker extends BizClientInvoker {

    /** Sends a response to the client. */
    void sendData(BizEvtResp<?> resp);

    /** Sends an ack. */
    void ack(String msg);

    /** Shows a confirmation with the given callbackId. */
    void confirm(String msg, String callbackId);

    /** Opens a form. */
    void openForm(FormShowParameter formParam);

    /** Opens a form in a new tab of the main page. */
    void openFormWithMainNewTab(FormShowParameter formParam);

    /**
     * Registers a UI action that needs the form view ({@link Consumer}<{@link IFormView}>);
     * the implementation decides when it runs against the view.
     */
    void withUiSideEffect(Consumer<IFormView> action);
}
