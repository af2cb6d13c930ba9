/*
 * Checks whether a data source belongs to the current data center. One path goes through a
 * per-thread cache; the other compares the given account id directly with the model cache's
 * current account id.
 */
package kd.epm.eb.common.utils;

import java.util.Objects;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;

/**
 * 多维数据源（epbs_datasource）
 */
public class DataSourceUtils {

    /**
     * 数据源是否由当前数据中心创建（按线程缓存）
     */
    public static boolean verifyAccount(Long dataSourceId, String accountId) {
        return EpmThreadLocalUtils.verifyAccountId(dataSourceId, accountId);
    }

    /**
     * 数据源记录的数据中心标识是否是当前数据中心
     */
    public static Boolean $verifyAccountByPrivate(Long dataSourceId, String accountId) {
        return Objects.equals(accountId, ModelCacheContext.getAcctId());
    }
}
