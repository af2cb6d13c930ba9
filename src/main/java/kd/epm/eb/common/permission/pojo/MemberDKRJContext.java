/*
 * Carries one combination during a Cartesian-product expansion: the member chosen per dimension,
 * the owner and the row it came from. It also carries two mutable fields, removeDim and
 * ignoreDataPerm, which the callback receiving it may set for the expanding code to read back.
 * removeDim stays null until a callback sets it.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;

/**
 * 笛卡尔积展开中的一个成员组合；回调可回写要移除当前成员的维度
 */
public class MemberDKRJContext {

    /**
     * Held by reference, not copied, so changes to the passed map show through getGroupMembers.
     */
    private final Map<String, PermMemberItem> groupMembers;
    private final Long userId;
    private final Long rowId;
    private boolean ignoreDataPerm;
    private String removeDim;

    public MemberDKRJContext(Map<String, PermMemberItem> groupMembers, Long userId, Long rowId, boolean ignoreDataPerm) {
        this.groupMembers = groupMembers;
        this.userId = userId;
        this.rowId = rowId;
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public Map<String, PermMemberItem> getGroupMembers() {
        return groupMembers;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getRowId() {
        return rowId;
    }

    public boolean isIgnoreDataPerm() {
        return ignoreDataPerm;
    }

    public void setIgnoreDataPerm(boolean ignoreDataPerm) {
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public String getRemoveDim() {
        return removeDim;
    }

    public void setRemoveDim(String removeDim) {
        this.removeDim = removeDim;
    }
}
