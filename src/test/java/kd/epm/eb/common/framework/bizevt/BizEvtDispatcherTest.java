/*
 * Exercises the business-event dispatcher through a plug-in whose BizEvtDispatchSupport is built
 * from two enums. PageCmd maps command names to handler classes, and PageRef maps custom events,
 * callbacks, clicks and item clicks to controls, handlers and adapters. Each platform event goes
 * to dispatch or dispatchItemClick, which resolves the command or ref and asks the invoker factory
 * for an invoker for the event's control key. The interceptors then run before and after the
 * handler, and a BizEvtResp is returned. Handlers share beans through the view's page cache, while
 * the static LOG records interceptor and invoker calls in the order they happen.
 */
package kd.epm.eb.common.framework.bizevt;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtReq;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

/** A budget form plug-in of another module, forwarding the platform's events to the dispatcher. */
class BizEvtDispatcherTest {

    /**
     * Static and so shared by every test instance; clearLog empties it before each test, and every
     * LOG assertion depends on that.
     */
    static final List<String> LOG = new ArrayList<>();

    /**
     * cmd() is the constant's name, so the "cmd" value in an event payload must match it exactly,
     * e.g. "SAVE"; an unregistered name such as "NOPE" comes back as a biz-fail response.
     */
    enum PageCmd implements IBizEvtCmd {
        SAVE(SaveHandler.class), LOCKED(LockedHandler.class), BROKEN(BrokenHandler.class), VIEW_ONLY(ViewOnlyHandler.class);

        private final Class<? extends BizEvtHandler<?, ?>> handlerType;

        PageCmd(Class<? extends BizEvtHandler<?, ?>> handlerType) { this.handlerType = handlerType; }
        public String cmd() { return name(); }
        public Class<? extends BizEvtHandler<?, ?>> handlerType() { return handlerType; }
    }

    /**
     * One enum serves all four ref interfaces, with key acting as custom event name, callback ref
     * and item key alike. BUDGET and CHART carry no handler, because their handler is chosen by
     * the "cmd" in the event payload.
     */
    enum PageRef implements IBizCustomEvtRef, IBizEvtCallbackRef, IBizClickRef, IBizItemClickRef {
        BUDGET("budget", "budgetctl", null, null), CHART("chart", "chartctl", null, null),
        PICKED("picked", null, EchoHandler.class, null), CONFIRM_DEL("confirmDel", null, EchoHandler.class, null),
        OK("btnok", "btnok", EchoHandler.class, null), EXPORT("export", "toolbar", EchoHandler.class, ItemAdapter.class);

        private final String key;
        private final String controlKey;
        private final Class<? extends BizEvtHandler<?, ?>> handlerType;
        private final Class<? extends EventAdapter<?, ?>> adapterType;

        PageRef(String key, String controlKey, Class<? extends BizEvtHandler<?, ?>> handlerType,
                Class<? extends EventAdapter<?, ?>> adapterType) {
            this.key = key;
            this.controlKey = controlKey;
            this.handlerType = handlerType;
            this.adapterType = adapterType;
        }
        public String customEvtName() { return key; }
        public String ref() { return key; }
        public String itemKey() { return key; }
        public String controlKey() { return controlKey; }
        public Class<? extends BizEvtHandler<?, ?>> handlerType() { return handlerType; }
        public Class<? extends EventAdapter<?, ?>> adapterType() { return adapterType; }
    }

    /**
     * Public fields named like the payload's "data" object, so {"name":"Q1","amount":5} binds to
     * name "Q1" and amount 5.
     */
    public static class SaveReq {
        public String name;
        public int amount;
    }

    static class SaveHandler extends AbstractBizEvtHandler<SaveReq, Integer> {
        @Override
        protected BizEvtResp<Integer> doHandle(BizEvtContext ctx, SaveReq req) {
            // A running total kept in the page scope across events: the first save of 5 finds no
            // bean and stores 5, and the second adds 7 for 12, which the page cache then holds as
            // the string "12".
            Integer total = ctx.scope().getBean("total", Integer.class);
            int sum = (total == null ? 0 : total) + req.amount;
            ctx.scope().putBean("total", sum);
            // The tip goes through the invoker built for this event, so with PageInvoker it lands
            // in LOG as "tip saved Q1".
            ctx.client().tip("saved " + req.name);
            return BizEvtResp.success(ctx.cmd(), sum);
        }
    }

    static class LockedHandler extends AbstractBizEvtHandler<Void, Void> {
        @Override
        protected BizEvtResp<Void> doHandle(BizEvtContext ctx, Void req) { throw new KDBizException("budget locked"); }
    }

    static class BrokenHandler extends AbstractBizEvtHandler<Void, Void> {
        @Override
        protected BizEvtResp<Void> doHandle(BizEvtContext ctx, Void req) { throw new IllegalStateException("no period"); }
    }

    /**
     * Needs a form view: the view-less BizEvtReq entry throws UnsupportedEntryException for it,
     * while dispatch with a view runs it normally.
     */
    @RequiresFormView
    static class ViewOnlyHandler extends AbstractBizEvtHandler<Void, Void> {
        @Override
        protected BizEvtResp<Void> doHandle(BizEvtContext ctx, Void req) { return BizEvtResp.ack(ctx.cmd()); }
    }

    static class EchoHandler extends AbstractBizEvtHandler<Object, Object> {
        @Override
        protected BizEvtResp<Object> doHandle(BizEvtContext ctx, Object req) { return BizEvtResp.success(ctx.cmd(), req); }
    }

    static class ItemAdapter implements EventAdapter<ItemClickEvent, String> {
        @Override
        public String adapt(ItemClickEvent e) { return e.getItemKey() + "@" + ((Control) e.getSource()).getKey(); }
    }

    /**
     * Logs the dispatch order: before, then error only on failure, then after with the response
     * code; after still runs when the handler throws, with code 1 for biz fail and 2 for sys
     * error.
     */
    static class AuditInterceptor implements BizEvtDispatchInterceptor {
        @Override
        public void beforeDispatch(BizEvtContext ctx) { LOG.add("before " + ctx.cmd()); }
        @Override
        public void onException(BizEvtContext ctx, Throwable ex) { LOG.add("error " + ex.getMessage()); }
        @Override
        public void afterDispatch(BizEvtContext ctx, BizEvtResp<?> resp, long elapsedMillis) {
            LOG.add("after " + ctx.cmd() + " " + resp.getCode());
        }
    }

    /**
     * Only tip and error leave a trace in LOG; all other UI calls do nothing.
     */
    static class PageInvoker implements BizFormViewInvoker {
        public void tip(String msg) { LOG.add("tip " + msg); }
        public void error(String msg) { LOG.add("error " + msg); }
        public void sendData(BizEvtResp<?> resp) { }
        public void ack(String msg) { }
        public void confirm(String msg, String callbackId) { }
        public void openForm(FormShowParameter formParam) { }
        public void openFormWithMainNewTab(FormShowParameter formParam) { }
        public void withUiSideEffect(Consumer<IFormView> action) { }
    }

    static class BudgetPlugin implements BizEvtDispatcher {
        final IFormView view = new FormView("budgetpage", new FormShowParameter());
        final List<String> invokerKeys = new ArrayList<>();
        /**
         * The factory records every control key it is asked for, which lets the tests see which
         * key each event resolved to.
         */
        private final BizEvtDispatchSupport support = BizEvtDispatchSupport.builder()
                .invokerFactory((v, controlKey) -> {
                    invokerKeys.add(controlKey);
                    return new PageInvoker();
                })
                .customEvtRefs(PageRef.BUDGET, PageRef.CHART)
                .cmds(PageCmd.values())
                .callbackRefs(PageRef.PICKED, PageRef.CONFIRM_DEL)
                .clickRefs(PageRef.OK)
                .itemClickRefs(PageRef.EXPORT)
                .interceptors(new AuditInterceptor())
                .build();

        @Override
        public BizEvtDispatchSupport support() { return support; }

        BizEvtResp<?> customEvent(CustomEventArgs e) { return dispatch(e, view, this); }
        BizEvtResp<?> closedCallBack(ClosedCallBackEvent e) { return dispatch(e, view, this); }
        BizEvtResp<?> confirmCallBack(MessageBoxClosedEvent e) { return dispatch(e, view, this); }
        BizEvtResp<?> click(EventObject e) { return dispatch(e, view, this); }
        /**
         * Item clicks use their own entry, so the ItemClickEvent's item key, not only the source
         * control, selects the ref.
         */
        BizEvtResp<?> itemClick(ItemClickEvent e) { return dispatchItemClick(e, view, this); }
    }

    /**
     * JUnit creates a new test instance per method, so every test starts with a new plugin, an
     * empty page cache and an empty invokerKeys list.
     */
    private final BudgetPlugin plugin = new BudgetPlugin();

    @BeforeEach
    void clearLog() {
        LOG.clear();
    }

    /**
     * Builds the event as control "budgetctl" with event name "budget". The JSON is built by plain
     * concatenation, so name must not contain quotes.
     */
    private CustomEventArgs save(String name, int amount) {
        return new CustomEventArgs(plugin.view, "budgetctl", "budget",
                "{\"cmd\":\"SAVE\",\"data\":{\"name\":\"" + name + "\",\"amount\":" + amount + "}}");
    }

    @Test
    void customEventRunsHandlerKeepingPageBeansBetweenEvents() {
        assertEquals(5, plugin.customEvent(save("Q1", 5)).getData());
        BizEvtResp<?> second = plugin.customEvent(save("Q2", 7));
        assertEquals(BizEvtResp.CODE_SUCCESS, second.getCode());
        assertEquals(12, second.getData());
        assertEquals("12", plugin.view.getPageCache().get("total"));
        // Each dispatch writes "before", then the handler's output, then "after" with code 0 for
        // success.
        assertEquals(asList("before SAVE", "tip saved Q1", "after SAVE 0", "before SAVE", "tip saved Q2", "after SAVE 0"), LOG);
        assertEquals(asList("budgetctl", "budgetctl"), plugin.invokerKeys);
        // An event name that no custom ref registers ("other") yields null instead of a response.
        assertNull(plugin.customEvent(new CustomEventArgs(plugin.view, "budgetctl", "other", "{\"cmd\":\"SAVE\"}")));
    }

    @Test
    void serverSideFailuresBecomeBizFailOrSysError() {
        // Direct dispatch by command constant with a null request and an explicit control key;
        // these handlers throw before they would read the request.
        BizEvtResp<?> locked = plugin.dispatch(PageCmd.LOCKED, plugin.view, null, "budgetctl", plugin);
        BizEvtResp<?> broken = plugin.dispatch(PageCmd.BROKEN, plugin.view, null, "budgetctl", plugin);
        assertEquals(asList(BizEvtResp.CODE_BIZ_FAIL, "budget locked"), asList(locked.getCode(), locked.getMessage()));
        assertEquals(asList(BizEvtResp.CODE_SYS_ERROR, "no period"), asList(broken.getCode(), broken.getMessage()));
        assertEquals(asList("before LOCKED", "error budget locked", "after LOCKED 1",
                "before BROKEN", "error no period", "after BROKEN 2"), LOG);
    }

    @Test
    void callbacksAndClicksReachTheirHandlers() {
        Map<String, Object> picked = Collections.singletonMap("memberId", 7);
        // With no adapter, the callback's return data reaches the handler unchanged, so the picked
        // map is echoed back as is.
        assertEquals(picked, plugin.closedCallBack(new ClosedCallBackEvent(plugin.view, "picked", picked)).getData());
        Map<?, ?> confirmed = (Map<?, ?>) plugin.confirmCallBack(
                new MessageBoxClosedEvent(plugin.view, "confirmDel", MessageBoxResult.Yes, "42")).getData();
        // The message box result arrives as a map whose "option" key holds the result name and
        // whose "customVaule" key holds the custom value given to the event.
        assertEquals(asList("Yes", "42"), asList(confirmed.get("option"), confirmed.get("customVaule")));
        // callbacks carry no control key: the first registered custom event's one is used
        assertEquals(asList("budgetctl", "budgetctl"), plugin.invokerKeys);

        Control ok = new Control();
        ok.setKey("btnok");
        Control toolbar = new Control();
        toolbar.setKey("toolbar");
        assertEquals("btnok", plugin.click(new EventObject(ok)).getCmd());
        // toolbar is not a click ref, so a plain click on it returns null; it is reached only as
        // an item click.
        assertNull(plugin.click(new EventObject(toolbar)));
        assertEquals("export@toolbar", plugin.itemClick(new ItemClickEvent(toolbar, "export")).getData());
    }

    @Test
    void apiEntryRunsWithoutViewAndRefusesViewHandlers() {
        // The API entry takes a command name and raw JSON data with no view. The data is 2 because
        // no earlier total is visible there, and the tip text "saved Q3" becomes the response
        // message.
        BizEvtResp<?> resp = plugin.dispatch(new BizEvtReq("SAVE", "{\"name\":\"Q3\",\"amount\":2}"));
        assertEquals(asList(BizEvtResp.CODE_SUCCESS, 2, "saved Q3"), asList(resp.getCode(), resp.getData(), resp.getMessage()));
        assertEquals(BizEvtResp.CODE_BIZ_FAIL, plugin.dispatch(new BizEvtReq("NOPE", null)).getCode());
        assertThrows(UnsupportedEntryException.class, () -> plugin.dispatch(new BizEvtReq("VIEW_ONLY", null)));
        assertEquals(BizEvtResp.CODE_SUCCESS, plugin.dispatch(PageCmd.VIEW_ONLY, plugin.view, null, "budgetctl", plugin).getCode());
    }
}
