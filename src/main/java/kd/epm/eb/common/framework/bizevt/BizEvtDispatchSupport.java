package kd.epm.eb.common.framework.bizevt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.eb.common.framework.bizevt.adapter.BizApiInvoker;
import kd.epm.eb.common.framework.bizevt.adapter.BizPageCacheScope;
import kd.epm.eb.common.framework.bizevt.adapter.BizStatelessScope;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtReq;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared dispatch core for all entry points: customEvent, server-side dispatch, closedCallback,
 * confirmCallback, click, itemClick and API calls.
 * <p>
 * Each dispatch runs the interceptors' beforeDispatch, creates the handler, parses the request,
 * runs the handler, flushes the page scope and finally runs the interceptors' onException /
 * afterDispatch in reverse order.
 * <p>
 * Usage (each scenario registers only the descriptors it needs; unregistered keys are unmatched):
 * <pre>
 *   BizEvtDispatchSupport support = BizEvtDispatchSupport.builder()
 *       .invokerFactory((view, controlKey) -> createInvoker(view, controlKey))
 *       .customEvtRefs(...)
 *       .cmds(...)
 *       .clickRefs(...)
 *       .itemClickRefs(...)
 *       .interceptors(new AuditInterceptor())   // optional
 *       .build();
 * </pre>
 */
public final class BizEvtDispatchSupport {

    private static final Logger logger = LoggerFactory.getLogger(BizEvtDispatchSupport.class);

    // Descriptors from the Builder, indexed by their lookup key
    private final Map<String, IBizCustomEvtRef> customEvtIndex;
    private final Map<String, IBizEvtCmd>        cmdIndex;
    private final Map<String, IBizEvtCallbackRef> callbackIndex;
    private final Map<String, IBizClickRef>      clickIndex;
    private final Map<String, IBizItemClickRef>  itemClickIndex;

    private final List<BizEvtDispatchInterceptor> interceptors;
    private final Function<IFormView, BizPageScope> scopeFactoryForView;
    private final BizInvokerFactory invokerFactory;

    /**
     * Builder collections are copied into fresh maps and lists, so changing or reusing the builder
     * afterwards does not affect this instance.
     */
    private BizEvtDispatchSupport(Builder builder) {
        this.invokerFactory = builder.invokerFactory;
        this.customEvtIndex = indexBy(builder.customEvtRefs, IBizCustomEvtRef::customEvtName);
        this.cmdIndex       = indexBy(builder.cmds,          IBizEvtCmd::cmd);
        this.callbackIndex  = indexBy(builder.callbackRefs,  IBizEvtCallbackRef::ref);
        this.clickIndex     = indexBy(builder.clickRefs,     IBizClickRef::controlKey);
        this.itemClickIndex = indexBy(builder.itemClickRefs, IBizItemClickRef::itemKey);
        // BizScopeBeanInterceptor is a built-in interceptor, always active,
        // fixed at the head of the interceptor chain. User-registered interceptors follow in registration order.
        List<BizEvtDispatchInterceptor> all = new ArrayList<>(8);
        // First in the list, so its beforeDispatch runs before user interceptors and its
        // afterDispatch runs after them.
        all.add(BizScopeBeanInterceptor.INSTANCE);
        all.addAll(builder.interceptors);
        this.interceptors = Collections.unmodifiableList(all);
        // The default scope reads the view's page cache, so view entries need a non-null view.
        this.scopeFactoryForView = builder.scopeFactoryForView != null
                ? builder.scopeFactoryForView
                : view -> new BizPageCacheScope(view.getPageCache());
    }

    // =========================================================================
    // ==== Entry dispatch methods ====
    // =========================================================================

    /**
     * Dispatch from customEvent.
     * Parses cmd and rawData from CustomEventArgs.eventArgs (expected format: {cmd, data?}).
     * Unregistered event name → returns null; cmd missing or unregistered → returns BizEvtResp.bizFail.
     */
    public BizEvtResp<?> dispatchCustomEvent(CustomEventArgs args, IFormView view, Object plugin) {
        String eventName = args.getEventName();
        IBizCustomEvtRef evtRef = customEvtIndex.get(eventName);
        if (evtRef == null) return null;
        String eventArgs = args.getEventArgs();
        String cmdStr = extractCmdFromEventArgs(eventArgs);
        // A null or empty cmd gives bizFail. With no cmd available, the event name is used as the
        // resp cmd.
        if (cmdStr == null || cmdStr.isEmpty()) {
            logger.warn("[BizEvt] customEvent eventName={} missing cmd in eventArgs", eventName);
            return BizEvtResp.bizFail(eventName, "missing cmd in eventArgs");
        }
        IBizEvtCmd cmd = cmdIndex.get(cmdStr);
        if (cmd == null) {
            logger.warn("[BizEvt] unknown cmd: {}", cmdStr);
            return BizEvtResp.bizFail(cmdStr, "unknown cmd: " + cmdStr);
        }
        // eventArgs is parsed a second time here, once per extraction.
        Object rawPayload = extractDataFromEventArgs(eventArgs);
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, evtRef.controlKey())
                : new BizApiInvoker();
        BizPageScope scope = scopeFactoryForView.apply(view);
        return dispatchCore(cmd.cmd(), cmd.handlerType(), null, scope, client, rawPayload, plugin);
    }

    /**
     * Server-side dispatch: triggers a command directly on the server, without a client round-trip.
     * Follows the same pipeline as customEvent: interceptor chain + handler + flush.
     *
     * @param cmd        command to dispatch
     * @param view       active form view; used to resolve invoker/scope
     * @param rawData    input data passed to the Handler (may be null)
     * @param controlKey passed to the invoker factory; unused when no factory is set
     * @param plugin     dispatching plugin instance
     * @return Handler's resp; or sysError/bizFail resp on exceptions raised during dispatch
     */
    public BizEvtResp<?> dispatchServerSide(IBizEvtCmd cmd, IFormView view, Object rawData, String controlKey, Object plugin) {
        // cmd is not looked up in cmdIndex, so a command dispatched here need not be registered
        // through cmds(...).
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, controlKey)
                : new BizApiInvoker();
        BizPageScope scope = scopeFactoryForView.apply(view);
        return dispatchCore(cmd.cmd(), cmd.handlerType(), null, scope, client, rawData, plugin);
    }

    /**
     * Dispatch from closedCallback.
     * actionId not registered → returns null.
     */
    public BizEvtResp<?> dispatchClosedCallback(ClosedCallBackEvent e, IFormView view, Object plugin) {
        // closedCallback actionIds and confirmCallback callbackIds share one index, so one ref
        // answers both kinds of callback.
        IBizEvtCallbackRef ref = callbackIndex.get(e.getActionId());
        if (ref == null) return null;
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, resolveControlKeyForCallback(ref.ref()))
                : new BizApiInvoker();
        // ctx.cmd() is the callback ref, not a command string.
        return dispatchCore(ref.ref(), ref.handlerType(), null, scopeFactoryForView.apply(view),
                client, e.getReturnData(), plugin);
    }

    /**
     * Dispatch from confirmCallback.
     * callbackId not registered → returns null.
     *
     * rawData is a Map{option, customVaule} so Handlers can decide based on option.
     */
    public BizEvtResp<?> dispatchConfirmCallback(MessageBoxClosedEvent e, IFormView view, Object plugin) {
        IBizEvtCallbackRef ref = callbackIndex.get(e.getCallBackId());
        if (ref == null) return null;
        Map<String, Object> payload = new HashMap<>();
        // option is null when the box gives no result. Handlers must read the key "customVaule"
        // exactly as spelled here.
        payload.put("option", e.getResult() != null ? e.getResult().name() : null);
        payload.put("customVaule", e.getCustomVaule());
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, resolveControlKeyForCallback(ref.ref()))
                : new BizApiInvoker();
        return dispatchCore(ref.ref(), ref.handlerType(), null, scopeFactoryForView.apply(view),
                client, payload, plugin);
    }

    /**
     * Dispatch from click.
     * controlKey not registered → returns null.
     */
    public BizEvtResp<?> dispatchClick(EventObject e, IFormView view, Object plugin) {
        // A source that is not a Control gives "", which matches only a click ref registered with
        // an empty key.
        String key = extractControlKey(e);
        IBizClickRef ref = clickIndex.get(key);
        if (ref == null) return null;
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, ref.controlKey())
                : new BizApiInvoker();
        // The event object itself is the rawData. With an adapterType set, the adapter turns it
        // into the request.
        return dispatchCore(ref.controlKey(), ref.handlerType(), ref.adapterType(), scopeFactoryForView.apply(view),
                client, e, plugin);
    }

    /**
     * Dispatch from itemClick.
     * itemKey not registered → returns null.
     */
    public BizEvtResp<?> dispatchItemClick(ItemClickEvent e, IFormView view, Object plugin) {
        String key = e.getItemKey();
        IBizItemClickRef ref = itemClickIndex.get(key);
        if (ref == null) return null;
        // The invoker uses the ref's controlKey, while the lookup and ctx.cmd() use the itemKey.
        BizClientInvoker client = invokerFactory != null
                ? invokerFactory.create(view, ref.controlKey())
                : new BizApiInvoker();
        return dispatchCore(ref.itemKey(), ref.handlerType(), ref.adapterType(), scopeFactoryForView.apply(view),
                client, e, plugin);
    }

    // =========================================================================
    // ==== API entry (no view) ====
    // =========================================================================

    /**
     * API entry: cmd -> handler call without a form view, using a stateless scope and
     * a BizApiInvoker. Interceptors still execute.
     *
     * @param req API request object
     * @return - unregistered cmd: bizFail
     *         - ack-only resp: success with the resp's cmd and no data
     *         - otherwise the resp from dispatch
     * @throws UnsupportedEntryException if the handler is annotated with {@link RequiresFormView}
     */
    public BizEvtResp<?> dispatchApi(BizEvtReq req) {
        IBizEvtCmd cmd = cmdIndex.get(req.getCmd());
        if (cmd == null) {
            return BizEvtResp.bizFail(req.getCmd(), "unknown cmd: " + req.getCmd());
        }
        // Handlers that need a form view cannot run through the API entry
        Class<? extends BizEvtHandler<?, ?>> hType = cmd.handlerType();
        // Thrown rather than returned as a resp, and before any interceptor runs.
        if (hType.isAnnotationPresent(RequiresFormView.class)) {
            throw new UnsupportedEntryException("Handler " + hType.getName()
                    + " requires FormView and cannot be invoked via API");
        }
        // No view exists, so the scope is stateless and plugin is null.
        BizApiInvoker client = new BizApiInvoker();
        BizEvtResp<?> resp = dispatchCore(cmd.cmd(), hType, null,
                new BizStatelessScope(), client, req.getData(), null);
        // Ack-only responses are returned as a plain success without data
        if (resp != null && resp.isAckOnly()) {
            // Ack-only resps keep only their cmd; any data is dropped.
            resp = BizEvtResp.success(resp.getCmd(), null);
        }
        // The handler's last tip/error text fills a resp without a message.
        client.storeResp(resp);
        return client.getApiResp(cmd.cmd());
    }

    // =========================================================================
    // ==== Core dispatch method ====
    // =========================================================================

    /**
     * Dispatch flow:
     *   interceptors.beforeDispatch
     *   -> handler instantiation + parseReq
     *   -> handler.handle(ctx, req)
     *   -> scope.flush()
     *   -> interceptors.onException / afterDispatch (reverse order)
     */
    private BizEvtResp<?> dispatchCore(
            String cmd,
            Class<? extends BizEvtHandler<?, ?>> handlerType,
            Class<? extends EventAdapter<?, ?>> adapterType,
            BizPageScope scope,
            BizClientInvoker client,
            Object rawData,
            Object plugin) {

        // Timing starts before the interceptors, so elapsed includes beforeDispatch, handler
        // creation, parsing and flush.
        long startNs = System.nanoTime();
        // One ctx is shared by every interceptor and the handler for this dispatch.
        BizEvtContext ctx = new BizEvtContext(cmd, scope, client, rawData, plugin);
        Throwable thrown = null;
        BizEvtResp<?> resp = null;
        try {
            // 1. interceptor
            for (BizEvtDispatchInterceptor it : interceptors) it.beforeDispatch(ctx);

            // 2. handler init
            BizEvtHandler<?, ?> handler;
            try {
                // A new handler is built per dispatch, so handlers keep no state between
                // dispatches. A throwing constructor, such as the IllegalStateException in
                // AbstractBizEvtHandler, arrives wrapped in InvocationTargetException and is
                // caught below.
                handler = handlerType.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                logger.error("[BizEvt] handler init failed: {}", handlerType, ex);
                // Interceptors get onException and afterDispatch with this resp; the scope is not
                // flushed.
                thrown = ex;
                resp = BizEvtResp.sysError(cmd, "handler init failed");
                return resp;
            }

            // 3. parse request data with the adapter, if any, or by reqType
            Object req = parseReq(rawData, handler.reqType(), adapterType);

            // 4. handle
            @SuppressWarnings({"rawtypes", "unchecked"})
            BizEvtResp<?> r = ((BizEvtHandler) handler).handle(ctx, req);
            if (r == null) {
                // A null resp is a handler implementation error; report it as sysError
                logger.error("[BizEvt] handler returned null resp: {}", handlerType);
                resp = BizEvtResp.sysError(cmd, "handler returned null");
            } else {
                resp = r;
            }

            // 5. scope flush; a failure here replaces the resp with sysError
            try {
                // Reached only after handle returns. If the handler throws, beans put during this
                // dispatch are not flushed.
                scope.flush();
            } catch (Exception flushEx) {
                logger.error("[BizEvt] scope flush failed", flushEx);
                // This replaces even a successful resp. thrown stays null, so interceptors get no
                // onException.
                resp = BizEvtResp.sysError(cmd, "scope flush failed");
            }
            return resp;
        } catch (KDBizException bex) {
            // business exceptions become bizFail
            thrown = bex;
            // This catch must stay ahead of the Throwable catch, or business exceptions would
            // become sysError. A null message falls back to the simple class name.
            logger.error("[BizEvt] unexpected error on cmd={} msg={}", cmd, bex.getMessage(), bex);
            String bizMsg = bex.getMessage() != null ? bex.getMessage() : bex.getClass().getSimpleName();
            resp = BizEvtResp.bizFail(cmd, bizMsg);
            return resp;
        } catch (Throwable t) {
            // all other exceptions become sysError
            thrown = t;
            // Errors are caught too, so any failure inside the try becomes a sysError resp.
            logger.error("[BizEvt] unexpected error on cmd={} msg={}", cmd, t.getMessage(), t);
            String sysMsg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            resp = BizEvtResp.sysError(cmd, sysMsg);
            return resp;
        } finally {
            // 6. interceptors in reverse order
            long elapsedMs = (System.nanoTime() - startNs) / 1_000_000;
            // Walks from the end, so BizScopeBeanInterceptor runs last.
            for (ListIterator<BizEvtDispatchInterceptor> li =
                         interceptors.listIterator(interceptors.size());
                 li.hasPrevious(); ) {
                BizEvtDispatchInterceptor it = li.previous();
                try {
                    // Both calls share one try, so if onException throws, that interceptor's
                    // afterDispatch is skipped. The remaining interceptors still run. Only
                    // Exceptions are swallowed; an Error here propagates.
                    if (thrown != null) it.onException(ctx, thrown);
                    it.afterDispatch(ctx, resp, elapsedMs);
                } catch (Exception ex) {
                    // interceptor must not interfere with business: log only, no rethrow
                    logger.warn("[BizEvt] interceptor error (ignored)", ex);
                }
            }
        }
    }

    // =========================================================================
    // ==== Private helpers ====
    // =========================================================================

    /**
     * Reads "cmd" from eventArgs, expected format: {"cmd":"...","data":...}.
     * Returns null if eventArgs is empty or not parseable.
     */
    private static String extractCmdFromEventArgs(String eventArgs) {
        if (eventArgs == null || eventArgs.isEmpty()) return null;
        try {
            // Text that is not a JSON object, such as an array, throws and gives null. A missing
            // "cmd" key also gives null.
            JSONObject json = JSON.parseObject(eventArgs);
            return json.getString("cmd");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads "data" from eventArgs. If there is no data field or parsing fails, returns the original eventArgs string.
     */
    private static Object extractDataFromEventArgs(String eventArgs) {
        if (eventArgs == null || eventArgs.isEmpty()) return null;
        try {
            JSONObject json = JSON.parseObject(eventArgs);
            Object data = json.get("data");
            // Example: {"cmd":"X"} has no data, so the whole string {"cmd":"X"} becomes rawData. A
            // present "data" comes back as the parsed JSON value.
            return data != null ? data : eventArgs;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return eventArgs;
        }
    }

    /**
     * Control key for a callback's invoker: callbacks carry no control key, so the key of the
     * first registered custom event is used; empty string if none is registered.
     */
    private String resolveControlKeyForCallback(String ref) {
        // ref is not consulted. The index keeps registration order, so this is the first one.
        if (customEvtIndex.isEmpty()) return "";
        return customEvtIndex.values().iterator().next().controlKey();
    }

    /**
     * Uses the adapter if present. Otherwise returns null for a missing or Void reqType or null rawData,
     * rawData itself if it is already of reqType, else converts rawData to reqType via JSON.
     */
    private Object parseReq(Object rawData, Class<?> reqType,
                                     Class<? extends EventAdapter<?, ?>> adapterType) {
        // An adapter takes precedence and reqType is then ignored. A new adapter is built per
        // call. Exceptions from adapt propagate and dispatchCore turns them into sysError.
        if (adapterType != null) {
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                EventAdapter adapter = adapterType.getDeclaredConstructor().newInstance();
                return adapter.adapt(rawData);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException("adapter init failed: " + adapterType, ex);
            }
        }
        // Void handlers receive null whatever data arrives.
        if (reqType == null || reqType == Void.class) return null;
        if (rawData == null) return null;
        // A value already of reqType, such as a POJO passed server-side, is handed over as is.
        if (reqType.isInstance(rawData)) return rawData;
        // String rawData is parsed directly; other objects are serialized to JSON first
        String json = rawData instanceof String ? (String) rawData : JSON.toJSONString(rawData);
        return JSON.parseObject(json, reqType);
    }

    private static <T> Map<String, T> indexBy(
            Collection<? extends T> list, Function<T, String> keyFn) {
        // Capacity of twice the size keeps the map under the default 0.75 load factor. On
        // duplicate keys the later descriptor wins.
        Map<String, T> m = new LinkedHashMap<>(list.size() * 2);
        for (T t : list) m.put(keyFn.apply(t), t);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Control key of the event source; empty string if the source is not a Control,
     * so the click dispatch finds no match and returns null.
     */
    private static String extractControlKey(EventObject e) {
        Object src = e.getSource();
        if (src instanceof Control) return ((Control) src).getKey();
        return "";
    }

    // =========================================================================
    // ==== Builder ====
    // =========================================================================

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Each setter replaces its collection instead of appending, so calling cmds(...) twice
         * keeps only the second set.
         */
        private BizInvokerFactory invokerFactory;  // Optional; without it a BizApiInvoker is used
        private Collection<? extends IBizCustomEvtRef>  customEvtRefs = Collections.emptyList();
        private Collection<? extends IBizEvtCmd>        cmds = Collections.emptyList();
        private Collection<? extends IBizEvtCallbackRef> callbackRefs = Collections.emptyList();
        private Collection<? extends IBizClickRef>      clickRefs = Collections.emptyList();
        private Collection<? extends IBizItemClickRef>  itemClickRefs = Collections.emptyList();
        private List<BizEvtDispatchInterceptor> interceptors = new ArrayList<>();
        private Function<IFormView, BizPageScope> scopeFactoryForView;

        public Builder invokerFactory(BizInvokerFactory f) { this.invokerFactory = f; return this; }
        public Builder customEvtRefs(IBizCustomEvtRef... refs)   { this.customEvtRefs = Arrays.asList(refs); return this; }
        public Builder cmds(IBizEvtCmd... refs)                  { this.cmds = Arrays.asList(refs); return this; }
        public Builder callbackRefs(IBizEvtCallbackRef... refs) { this.callbackRefs = Arrays.asList(refs); return this; }
        public Builder clickRefs(IBizClickRef... refs)          { this.clickRefs = Arrays.asList(refs); return this; }
        public Builder itemClickRefs(IBizItemClickRef... refs)  { this.itemClickRefs = Arrays.asList(refs); return this; }
        public Builder interceptors(BizEvtDispatchInterceptor... its) {
            // Copied into a mutable list; the built-in scope interceptor is added by the
            // constructor, not here.
            this.interceptors = new ArrayList<>(Arrays.asList(its));
            return this;
        }
        public Builder scopeFactoryForView(Function<IFormView, BizPageScope> f) {
            this.scopeFactoryForView = f;
            return this;
        }
        /**
         * Nothing is validated: unset collections give empty indexes, so every lookup of that kind
         * returns null.
         */
        public BizEvtDispatchSupport build() {
            return new BizEvtDispatchSupport(this);
        }
    }
}
