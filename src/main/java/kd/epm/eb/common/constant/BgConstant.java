/*
 * Bounds for numbers the multidimensional store accepts: eighteen nines, and that value negated,
 * so MIN_VALUE is exactly -MAX_VALUE.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * 预算常量
 */
public class BgConstant {

    /**
     * 多维库允许的最大、最小数值（整数部分至多18位）
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999");
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();
}
