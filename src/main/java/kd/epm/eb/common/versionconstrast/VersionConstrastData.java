/*
 * Holds the base and compare values of one cell. calcRate must run before the difference getters
 * are read, because they return null until it does.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 两个版本的数值及其差异：差额 = 对比值 - 基准值，差异率 = 差额 / 基准值（基准值为 0 或空时无差异率）
 */
public class VersionConstrastData implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal baseValue;
    private BigDecimal compareValue;
    private BigDecimal diffValue;
    private BigDecimal diffRate;

    public VersionConstrastData(BigDecimal baseValue, BigDecimal compareValue) {
        this.baseValue = baseValue;
        this.compareValue = compareValue;
    }

    public void calcRate() {
        // A null value counts as zero on either side.
        BigDecimal base = baseValue == null ? BigDecimal.ZERO : baseValue;
        diffValue = (compareValue == null ? BigDecimal.ZERO : compareValue).subtract(base);
        // Dividing by the absolute base makes the rate carry the sign of the difference: base 200
        // and compare 150 give -50 and -0.2500, while base -200 and compare -150 give 50 and
        // 0.2500.
        diffRate = base.signum() == 0 ? null : diffValue.divide(base.abs(), 4, RoundingMode.HALF_UP);
    }

    public BigDecimal getBaseValue() {
        return baseValue;
    }

    public BigDecimal getCompareValue() {
        return compareValue;
    }

    public BigDecimal getDiffValue() {
        return diffValue;
    }

    public BigDecimal getDiffRate() {
        return diffRate;
    }
}
