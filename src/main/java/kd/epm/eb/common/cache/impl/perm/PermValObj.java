/*
 * Accumulates permission bits, starting from 0, restricted to a given list of permission types,
 * and reports whether every listed type is present.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.List;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 按若干权限类型累积的权限值
 */
public class PermValObj {

    private final List<DimMembPermType> permTypes;
    private byte permVal;

    public PermValObj(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void updateVal(DimMembPermType permType) {
        // Stores whatever setPermValue returns for this type when called with true.
        permVal = permType.setPermValue(permVal, true);
    }

    /**
     * 只累积本对象权限类型的位
     */
    public void updateVal(byte val) {
        // Bits of val for types outside the list are ignored.
        for (DimMembPermType permType : permTypes) {
            if (permType.hasPerm(val)) {
                updateVal(permType);
            }
        }
    }

    public boolean hasAllPerm() {
        // An empty type list counts as having every permission.
        for (DimMembPermType permType : permTypes) {
            if (!permType.hasPerm(permVal)) {
                return false;
            }
        }
        return true;
    }
}
