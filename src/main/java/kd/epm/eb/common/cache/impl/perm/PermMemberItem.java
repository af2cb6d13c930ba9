/*
 * Wraps either a member or a custom property value for one dimension of an expanded permission
 * row; each constructor sets one of the two and leaves the other null. getId and getNumber read
 * from the member when isMember is true and from the property value otherwise. The flag passed in
 * must therefore match the kind of object given to the constructor.
 */
package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 展开权限行时一个维度上的项：成员或属性值；ignoreDataPerm 为 true 时该项只因非数据权限而加入
 */
public class PermMemberItem {

    private final boolean isMember;
    private final Member member;
    private final CustomPropertyValue propVal;
    private final boolean ignoreDataPerm;

    public PermMemberItem(boolean isMember, Member member) {
        // The two-argument constructors pass false for ignoreDataPerm.
        this(isMember, member, false);
    }

    public PermMemberItem(boolean isMember, Member member, boolean ignoreDataPerm) {
        this.isMember = isMember;
        this.member = member;
        this.propVal = null;
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public PermMemberItem(boolean isMember, CustomPropertyValue propVal) {
        this(isMember, propVal, false);
    }

    public PermMemberItem(boolean isMember, CustomPropertyValue propVal, boolean ignoreDataPerm) {
        this.isMember = isMember;
        this.member = null;
        this.propVal = propVal;
        this.ignoreDataPerm = ignoreDataPerm;
    }

    public boolean isMember() {
        return isMember;
    }

    public Member getMember() {
        return member;
    }

    public CustomPropertyValue getPropVal() {
        return propVal;
    }

    public Long getId() {
        return isMember ? member.getId() : propVal.getId();
    }

    public String getNumber() {
        return isMember ? member.getNumber() : propVal.getNumber();
    }

    public boolean isIgnoreDataPerm() {
        return ignoreDataPerm;
    }
}
