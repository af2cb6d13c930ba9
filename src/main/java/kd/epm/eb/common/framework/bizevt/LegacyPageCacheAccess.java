package kd.epm.eb.common.framework.bizevt;

/**
 * 过渡读取扩展：持有底层 IPageCache 的引擎，暴露原始页面缓存读取。
 */
public interface LegacyPageCacheAccess {

    /** 原始读取；未命中返回 null。 */
    String getRaw(String key);
}
