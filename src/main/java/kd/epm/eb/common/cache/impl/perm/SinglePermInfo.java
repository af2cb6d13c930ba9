/*
 * Carries one permission result as a bitmap of permitted member positions and a set of permitted
 * property value ids; both start null unless given.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * 单维度一种权限类型在一个视图下的结果：有权限成员的全局序号位图，及有权限的属性值 id
 */
public class SinglePermInfo {

    private BitSet memberPermVal;
    /**
     * Null until set or until addPermPropId first runs; repeated ids are stored once by the
     * HashSet.
     */
    private Set<Long> permPropIds;

    public SinglePermInfo() {
    }

    public SinglePermInfo(BitSet memberPermVal) {
        this.memberPermVal = memberPermVal;
    }

    public BitSet getMemberPermVal() {
        return memberPermVal;
    }

    public void setMemberPermVal(BitSet memberPermVal) {
        this.memberPermVal = memberPermVal;
    }

    public Set<Long> getPermPropIds() {
        return permPropIds;
    }

    public void setPermPropIds(Set<Long> permPropIds) {
        this.permPropIds = permPropIds;
    }

    public void addPermPropId(Long propId) {
        if (permPropIds == null) {
            permPropIds = new HashSet<>(16);
        }
        permPropIds.add(propId);
    }
}
