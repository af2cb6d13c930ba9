/*
 * Immutable cell of a row awaiting save: all four fields are set once in the constructor and only
 * read afterwards.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * 待保存权限行中一个维度的记录：行的权限值，成员或属性值 id，视图 id
 */
public class DimMembPermDetailRecord {

    private final byte permVal;
    /**
     * Tells whether memberId names a member or a property value.
     */
    private final boolean isMember;
    private final Long memberId;
    private final Long viewId;

    public DimMembPermDetailRecord(byte permVal, boolean isMember, Long memberId, Long viewId) {
        this.permVal = permVal;
        this.isMember = isMember;
        this.memberId = memberId;
        this.viewId = viewId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public boolean isMember() {
        return isMember;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }
}
