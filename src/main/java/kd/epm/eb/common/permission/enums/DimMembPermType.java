/*
 * Enumerates the permission kinds stored as single bits of one permission byte. Each constant has
 * a bit position, a group and a data-permission flag. getDivNum gives the bit mask: WRITE has
 * index 3, so its mask is 1<<3 = 8. hasPerm and setPermValue delegate the bit test and the bit
 * update to DimMembPermUtil. getPermTypeListByGroup picks the types to compute per group, and
 * hasNotDataPerm tests the two management types.
 */
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.permission.DimMembPermUtil;

/**
 * 成员权限类型，每个类型占权限值（byte）的一位：位序为 index，位值为 divNum
 */
public enum DimMembPermType {
    /**
     * 管理
     */
    MANAGER(0, PermGroupEnum.MANAGER, false),
    /**
     * 赋权
     */
    GIVE(1, PermGroupEnum.MANAGER, false),
    /**
     * 读
     */
    READ(2, PermGroupEnum.DATA, true),
    /**
     * 写
     */
    WRITE(3, PermGroupEnum.DATA, true),
    /**
     * 数据权限包含下级，只修饰读写，不单独计算
     */
    DATAPERMEXTENDS(4, PermGroupEnum.DATA, false);

    /**
     * Bit position inside the permission byte; all constants use 0 to 4, so the shift in getDivNum
     * stays within a byte.
     */
    private final int index;
    private final PermGroupEnum permGroup;
    private final boolean dataPerm;

    DimMembPermType(int index, PermGroupEnum permGroup, boolean dataPerm) {
        this.index = index;
        this.permGroup = permGroup;
        this.dataPerm = dataPerm;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Masks are MANAGER 1, GIVE 2, READ 4, WRITE 8 and DATAPERMEXTENDS 16.
     */
    public byte getDivNum() {
        return (byte) (1 << index);
    }

    public PermGroupEnum getPermGroup() {
        return permGroup;
    }

    public boolean isDataPerm() {
        return dataPerm;
    }

    public boolean hasPerm(byte permVal) {
        return DimMembPermUtil.hasPerm(permVal, this);
    }

    public byte setPermValue(byte permVal, boolean hasPerm) {
        return DimMembPermUtil.setPermValue(permVal, this, hasPerm);
    }

    public String getName() {
        switch (this) {
            case MANAGER:
                return ResManager.loadKDString("管理", "DimMembPermType_0", "epm-eb-common");
            case GIVE:
                return ResManager.loadKDString("赋权", "DimMembPermType_1", "epm-eb-common");
            case READ:
                return ResManager.loadKDString("读", "DimMembPermType_2", "epm-eb-common");
            case WRITE:
                return ResManager.loadKDString("写", "DimMembPermType_3", "epm-eb-common");
            // Only DATAPERMEXTENDS reaches the default branch.
            default:
                return ResManager.loadKDString("数据权限包含下级", "DimMembPermType_4", "epm-eb-common");
        }
    }

    /**
     * 分组下要计算的权限类型（不含 DATAPERMEXTENDS）
     */
    public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum permGroup) {
        List<DimMembPermType> permTypes = new ArrayList<>(2);
        // Follows declaration order, giving MANAGER and GIVE for the MANAGER group and READ and
        // WRITE for the DATA group.
        for (DimMembPermType permType : values()) {
            if (permType.permGroup == permGroup && permType != DATAPERMEXTENDS) {
                permTypes.add(permType);
            }
        }
        return permTypes;
    }

    /**
     * 权限值中是否含有非数据权限（管理、赋权），这类权限总是包含下级
     */
    public static boolean hasNotDataPerm(byte permVal) {
        // Only MANAGER and GIVE are consulted; READ, WRITE and DATAPERMEXTENDS bits do not affect
        // the answer.
        return MANAGER.hasPerm(permVal) || GIVE.hasPerm(permVal);
    }
}
