/*
 * Base of every style object. It gives reflection-based equals and hashCode, so any field added to
 * a subclass takes part automatically.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 样式对象：按值相等（逐个字段比较，包括父类字段；不同类的对象不相等），表样是否改变据此判断
 */
public abstract class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        // Static and transient fields are left out by the reflectionEquals defaults.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so the two stay consistent when styles are used as
        // hash keys.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
