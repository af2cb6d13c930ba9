/*
 * Holds one permission check result. The permission byte, the owning user or group id and the
 * members per dimension are fixed at construction. The dimension short number string and the
 * callback info can be set later.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.Map;

import kd.epm.eb.common.permission.membPerm.MemberItem;

/**
 * 一个成员组合的权限结果：权限值、结果所属用户或用户组、按维度的成员，及回调回写信息
 */
public class PermCheckResult {

    private final byte permVal;
    private final Long refUserGroup;
    /**
     * Stores the given map itself, so later changes to that map show through.
     */
    private final Map<String, MemberItem> memberGroup;
    private String dimShortNumStr;
    /**
     * Null until setCallBackInfo is called.
     */
    private PermCheckCallBackInfo callBackInfo;

    public PermCheckResult(byte permVal, Long refUserGroup, Map<String, MemberItem> memberGroup) {
        this.permVal = permVal;
        this.refUserGroup = refUserGroup;
        this.memberGroup = memberGroup;
    }

    /**
     * Chains to the three-argument constructor; when that constructor is used directly,
     * dimShortNumStr stays null.
     */
    public PermCheckResult(byte permVal, Long refUserGroup, Map<String, MemberItem> memberGroup, String dimShortNumStr) {
        this(permVal, refUserGroup, memberGroup);
        this.dimShortNumStr = dimShortNumStr;
    }

    public byte getPermVal() {
        return permVal;
    }

    public Long getRefUserGroup() {
        return refUserGroup;
    }

    public Map<String, MemberItem> getMemberGroup() {
        return memberGroup;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }

    public PermCheckCallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(PermCheckCallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }
}
