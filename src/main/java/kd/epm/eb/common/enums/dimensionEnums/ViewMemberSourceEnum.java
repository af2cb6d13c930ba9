/*
 * Maps the sources a view member can come from to the membersource code saved on it, which
 * getIndex returns.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 视图成员来源，index 为视图成员上保存的值（membersource）
 */
public enum ViewMemberSourceEnum {

    /** 维度成员 */
    DIMENSION("1"),
    /** 引用其他视图的成员 */
    OUTER_REF("3");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
