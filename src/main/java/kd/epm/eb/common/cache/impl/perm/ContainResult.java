/*
 * Pairs two independent, mutable booleans so one check can report both ways a permission row may
 * match; neither flag implies the other here.
 */
package kd.epm.eb.common.cache.impl.perm;

/**
 * 权限行是否包含成员组：按赋权（含下级及属性）匹配、按成员权限匹配
 */
public class ContainResult {

    private boolean matchGivePerm;
    private boolean matchMembPerm;

    public ContainResult(boolean matchGivePerm, boolean matchMembPerm) {
        this.matchGivePerm = matchGivePerm;
        this.matchMembPerm = matchMembPerm;
    }

    public boolean isMatchGivePerm() {
        return matchGivePerm;
    }

    public void setMatchGivePerm(boolean matchGivePerm) {
        this.matchGivePerm = matchGivePerm;
    }

    public boolean isMatchMembPerm() {
        return matchMembPerm;
    }

    public void setMatchMembPerm(boolean matchMembPerm) {
        this.matchMembPerm = matchMembPerm;
    }
}
