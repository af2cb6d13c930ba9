/*
 * Records one dimension entry of a permission row as a member or property value id plus a view id;
 * only the view id can be changed.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;

/**
 * 权限行中一个维度的记录：成员或属性值 id，成员所在视图 id（不分视图时为 0）
 */
public class MemberRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean isMember;
    private final Long id;
    private Long viewId;

    public MemberRecord(boolean isMember, Long id, Long viewId) {
        this.isMember = isMember;
        this.id = id;
        this.viewId = viewId;
    }

    public boolean isMember() {
        return isMember;
    }

    public Long getId() {
        return id;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public MemberRecord copy() {
        // Returns an independent record, so setting a view id on the copy leaves the original
        // untouched.
        return new MemberRecord(isMember, id, viewId);
    }
}
