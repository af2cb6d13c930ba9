/*
 * Member display modes, each with an integer index; NAME has index 1.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 成员显示方式
 */
public enum MemberDisplayTypeEnum {

    /**
     * 名称
     */
    NAME(1);

    private final int index;

    MemberDisplayTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
