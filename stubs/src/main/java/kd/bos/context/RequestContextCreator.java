// Stand-in for the platform's request context factory: sets the thread's context.
package kd.bos.context;

import kd.bos.lang.Lang;

public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang) {
        RequestContext context = new RequestContext();
        context.setTenantId(tenantId);
        context.setAccountId(accountId);
        context.setUserId(userId);
        context.setOrgId(orgId);
        if (lang != null) {
            context.setLang(lang);
        }
        RequestContext.set(context);
        return context;
    }
}
