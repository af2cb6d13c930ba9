package kd.epm.eb.common.cache;

import kd.bos.context.RequestContext;

/**
 * 模型缓存上下文
 */
public class ModelCacheContext {

    /**
     * 当前数据中心（账套）标识
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
