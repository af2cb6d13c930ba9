package kd.epm.eb.common.framework.bizevt;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Abstract base class for Handlers that enables reqType() to be auto-derived from generic parameters,
 * avoiding repeated implementations across subclasses.
 * <p>
 * When a subclass declares its generic parameters, reqType() is automatically resolved via
 * ParameterizedType, and before / after hook methods are provided for convenience:
 * <ul>
 *   <li>{@link #before(BizEvtContext, Object)} — pre-processing</li>
 *   <li>{@link #doHandle(BizEvtContext, Object)} — core business logic (must be implemented)</li>
 *   <li>{@link #after(BizEvtContext, Object, BizEvtResp)} — post-processing</li>
 * </ul>
 * The {@link #handle} template method invokes before → doHandle → after in order and cannot
 * be overridden.
 *
 * <pre>{@code
 * public class MyHandler
 *         extends AbstractBizEvtHandler<MyReq, MyResult> {
 *
 *     // reqType() is automatically derived from the generic parameter, no need to write it
 *
 *     // Core business logic (required)
 *     @Override
 *     protected BizEvtResp<MyResult> doHandle(BizEvtContext ctx, MyReq req) {
 *         return BizEvtResp.success("EB_MY_CMD", new MyResult(...));
 *     }
 * }
 * }</pre>
 */
public abstract class AbstractBizEvtHandler<REQ, RESP> implements BizEvtHandler<REQ, RESP> {

    private final Class<REQ> reqType;

    @SuppressWarnings("unchecked")
    protected AbstractBizEvtHandler() {
        Type sc;
        Class<?> clazz = getClass();
        // Walks up from the runtime class until a superclass is declared with type arguments, so a
        // handler extending another concrete handler still resolves. Reaching Object means no
        // class in the chain bound the parameters, for example a raw subclass.
        while (!((sc = clazz.getGenericSuperclass()) instanceof ParameterizedType)) {
            clazz = clazz.getSuperclass();
            if (clazz == Object.class) {
                throw new IllegalStateException(
                        "AbstractBizEvtHandler subclass must declare concrete generic parameters: " + getClass().getName());
            }
        }
        Type[] args = ((ParameterizedType) sc).getActualTypeArguments();
        // args[0] is REQ. A type variable or a parameterized type such as List<X> is not a Class,
        // so construction fails here instead of at request parsing.
        if (!(args[0] instanceof Class)) {
            throw new IllegalStateException(
                    "First generic parameter must be a concrete Class: " + getClass().getName());
        }
        // The unchecked cast is backed by the Class check above.
        this.reqType = (Class<REQ>) args[0];
    }

    @Override
    public final Class<REQ> reqType() {
        return reqType;
    }

    @Override
    public final BizEvtResp<RESP> handle(BizEvtContext ctx, REQ req) {
        // Order is fixed by the final modifier. If before or doHandle throws, after is not called.
        // after receives the resp exactly as returned, null included.
        before(ctx, req);
        BizEvtResp<RESP> resp = doHandle(ctx, req);
        after(ctx, req, resp);
        return resp;
    }

    /**
     * Pre-processing hook, default no-op.
     */
    protected void before(BizEvtContext ctx, REQ req) {
        // default empty implementation
    }

    /**
     * Core business logic, must be implemented by subclasses.
     */
    protected abstract BizEvtResp<RESP> doHandle(BizEvtContext ctx, REQ req);

    /**
     * Post-processing hook, default no-op.
     */
    protected void after(BizEvtContext ctx, REQ req, BizEvtResp<RESP> resp) {
        // default empty implementation
    }
}
