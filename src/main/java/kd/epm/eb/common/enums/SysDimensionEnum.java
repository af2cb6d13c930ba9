/*
 * System dimension constants whose numbers are their names, with a lookup by number and a check
 * against the views' no-view list.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.cache.impl.View;

/**
 * 系统预置维度，编码即常量名
 */
public enum SysDimensionEnum {

    Account, Entity, BudgetPeriod, Period, Version, DataType, AuditTrail, ChangeType, Metric, InternalCompany, Currency;

    public String getNumber() {
        return name();
    }

    /**
     * 非系统维度返回 null
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        // The comparison is exact and case-sensitive, so "account" returns null; a null number
        // also returns null.
        for (SysDimensionEnum e : values()) {
            if (e.name().equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 维度是否可以建视图
     */
    public static boolean dimHasView(String dimNumber) {
        // True for any number not in View.NoViewDimNums, including numbers of non-system
        // dimensions.
        return !View.NoViewDimNums.contains(dimNumber);
    }
}
