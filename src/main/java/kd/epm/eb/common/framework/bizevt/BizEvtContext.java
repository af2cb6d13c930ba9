package kd.epm.eb.common.framework.bizevt;

import java.io.Serializable;

/**
 * Execution context for Handler methods.
 * <p>
 * Passed to {@link BizEvtHandler#handle(BizEvtContext, Object)} by the framework,
 * providing access to the cmd string, page-level scope, client invoker, and raw incoming data.
 * Handler implementations should not construct this class directly.
 */
public final class BizEvtContext implements Serializable {

    /**
     * scope, client and plugin are transient, so a serialized copy keeps only cmd and rawData; the
     * other three read back as null.
     */
    private static final long serialVersionUID = 1L;

    /** Command string that triggered this event. */
    private final String cmd;
    /** Page-level scope API; the host must provide an implementation. (transient) */
    private transient BizPageScope scope;
    /** Client invoker API; the host must provide an implementation. (transient) */
    private transient BizClientInvoker client;
    /** Raw data as passed by the client (POJO / Map / String). */
    private final Object rawData;
    /** Dispatching plugin instance; null for API dispatch. (transient) */
    private transient Object plugin;

    /**
     * Leaves plugin null, as the API entry does.
     */
    public BizEvtContext(String cmd, BizPageScope scope, BizClientInvoker client, Object rawData) {
        this(cmd, scope, client, rawData, null);
    }

    /**
     * No argument is checked, so a null scope or client reaches handlers and interceptors
     * unchanged.
     */
    public BizEvtContext(String cmd, BizPageScope scope, BizClientInvoker client, Object rawData, Object plugin) {
        this.cmd = cmd;
        this.scope = scope;
        this.client = client;
        this.rawData = rawData;
        this.plugin = plugin;
    }

    public String cmd() {
        return cmd;
    }

    public BizPageScope scope() {
        return scope;
    }

    public BizClientInvoker client() {
        return client;
    }

    public Object rawData() {
        return rawData;
    }

    /** Dispatching plugin instance; may be null. */
    public Object plugin() {
        return plugin;
    }
}
