package kd.epm.eb.common.utils;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多维数据源工具
 */
public class DataSourceUtils {

    private static final Log log = LogFactory.getLog(DataSourceUtils.class);

    /**
     * 数据源是否由当前数据中心创建
     *
     * @param dataSourceId 数据源ID
     * @param accountId    数据源记录的数据中心
     */
    public static boolean verifyAccount(Long dataSourceId, String accountId) {
        return $verifyAccountByPrivate(dataSourceId, accountId);
    }

    public static boolean $verifyAccountByPrivate(Long dataSourceId, String accountId) {
        String currentAccountId = RequestContext.get().getAccountId();
        boolean verify = Objects.equals(accountId, currentAccountId);
        if (!verify) {
            log.warn("datasource-account-mismatch: datasourceId={}, accountId={}, current={}", dataSourceId, accountId, currentAccountId);
        }
        return verify;
    }
}
