// Stand-in for the platform's request context: per thread, never null, with defaults until one is created.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * These fixed values stand until createBatch or set replaces the context. On the platform,
     * they come from the signed-in session.
     */
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userId = "1";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String traceId = TraceIdUtil.createTraceIdString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes the given context this thread's. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
