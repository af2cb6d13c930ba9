/*
 * Adds to the inherited id, number and name a link to the owning CustomProperty, which
 * MemberPropCache sets while loading.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 自定义属性的取值
 */
public class CustomPropertyValue extends BaseCache {

    private static final long serialVersionUID = 1L;

    private CustomProperty prop;

    public CustomProperty getProp() {
        return prop;
    }

    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }
}
