/*
 * Collects the rows to save for one owner in a single permission group. The group is fixed at
 * construction, while the row map is exposed for callers to fill. Because the map is a
 * LinkedHashMap, inserting keys 0..n-1 in order yields the rows in row order.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;

/**
 * 一个用户或用户组待保存的权限行：键为行号 0..n-1，每行的记录按维度顺序；行属于一个权限分组
 */
public class DimMembPermRecord {

    private final PermGroupEnum permGrop;
    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>(16);

    public DimMembPermRecord(PermGroupEnum permGrop) {
        this.permGrop = permGrop;
    }

    public PermGroupEnum getPermGrop() {
        return permGrop;
    }

    /**
     * Returns the live map, not a copy, so callers' puts go straight into this record.
     */
    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
