/*
 * Gets the id, number and name setters that MemberPropCache uses from BaseCache.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 维度的自定义属性
 */
public class CustomProperty extends BaseCache {

    private static final long serialVersionUID = 1L;
}
