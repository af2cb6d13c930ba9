/*
 * Message channel handlers reach via ctx.client(); BizFormViewInvoker extends it.
 */
package kd.epm.eb.common.framework.bizevt;

public interface BizClientInvoker {

    void tip(String msg);

    void error(String msg);
}
