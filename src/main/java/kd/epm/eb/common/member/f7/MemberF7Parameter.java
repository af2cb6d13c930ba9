/*
 * Collects the options for a member F7 selector: extra query filters, whether and how to restrict
 * by permission, an optional selectable range, whether members come from a view, and whether leaf
 * members show. It holds only getters and setters; the effect of each flag lies with the code that
 * reads it.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import kd.epm.eb.common.utils.QFBuilder;

/**
 * 成员 f7 的参数：过滤条件、权限成员、选择范围、是否视图、是否显示明细
 */
public class MemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is left out of serialization; a deserialized instance holds null here
     * instead of an empty builder, and filters() then returns null.
     */
    private transient QFBuilder filters = new QFBuilder();
    private boolean verifyPermission;
    private Set<Long> permissionIds;
    private Collection<Long> selectRangeIds;
    private boolean selectRangeAffectLeftTreeSearch;
    private boolean view;
    /**
     * Defaults to true, so leaf members show unless a caller turns this off.
     */
    private boolean showLeaf = true;

    public QFBuilder filters() {
        return filters;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    /**
     * 为 null 时不按权限过滤
     */
    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(Set<Long> permissionIds) {
        this.permissionIds = permissionIds;
    }

    public Collection<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    public void setSelectRangeIds(Collection<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public boolean isSelectRangeAffectLeftTreeSearch() {
        return selectRangeAffectLeftTreeSearch;
    }

    public void setSelectRangeAffectLeftTreeSearch(boolean selectRangeAffectLeftTreeSearch) {
        this.selectRangeAffectLeftTreeSearch = selectRangeAffectLeftTreeSearch;
    }

    /**
     * 成员来自视图成员实体（按 memberid 取成员）
     */
    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }
}
