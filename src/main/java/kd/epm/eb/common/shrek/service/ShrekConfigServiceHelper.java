/*
 * Every call returns a new ShrekConfig with DynamicCalc storage and no stats or cube parameters,
 * so a caller may change the config it gets without affecting other callers.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * 多维库配置
 */
public class ShrekConfigServiceHelper {

    /**
     * 默认配置：有下级的成员动态计算
     */
    public static ShrekConfig getDefaultConfig(Model model) {
        return new ShrekConfig(MemberStorageTypes.DynamicCalc);
    }
}
