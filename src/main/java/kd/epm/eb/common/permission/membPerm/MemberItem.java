/*
 * Holds one dimension's value in a member group: either a dimension member (isMember true), found
 * by id or, when numberFirst is set, by number, optionally within a view; or a custom property
 * value (isMember false) whose id is held in memberId.
 */
package kd.epm.eb.common.permission.membPerm;

import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Member;

public class MemberItem {
    private boolean isMember;
    private Long memberId;
    private Long viewId;
    private String memberNum;
    /**
     * False by default, so lookup uses memberId unless set.
     */
    private boolean numberFirst = false;
    // 有序性（便于取出列）
    private int seq;


    public MemberItem() {
    }

    public MemberItem(boolean isMember, Long memberId) {
        this.isMember = isMember;
        this.memberId = memberId;
    }

    public MemberItem(boolean isMember, Long memberId, String memberNum) {
        this.isMember = isMember;
        this.memberId = memberId;
        this.memberNum = memberNum;
    }

    /**
     * A null member leaves the defaults: isMember false and all ids null. viewId is set only when
     * the member belongs to a view, so a member taken straight from a dimension is looked up
     * without a view.
     */
    public MemberItem(Member member) {
        if (member != null) {
            this.isMember = true;
            this.memberId = member.getId();
            this.memberNum = member.getNumber();
            if (member.getViewOrDim() instanceof AbstractView) {
                this.viewId = member.getViewOrDim().getId();
            }
        }
    }

    /**
     * Sets no memberNum, so an item built this way can only be looked up by id.
     */
    public MemberItem(boolean isMember, Long memberId, Long viewId, int seq) {
        this.isMember = isMember;
        this.memberId = memberId;
        this.seq = seq;
        this.viewId = viewId;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.memberId).append('-').append(this.memberNum).append('-').append(this.isMember);
        return sb.toString();
    }

    public boolean isNumberFirst() {
        return numberFirst;
    }

    public void setNumberFirst(boolean numberFirst) {
        this.numberFirst = numberFirst;
    }
}
