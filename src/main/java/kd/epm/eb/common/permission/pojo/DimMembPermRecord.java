package kd.epm.eb.common.permission.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个用户或用户组待保存的权限行：键为行号 0..n-1，每行的记录按维度顺序
 */
public class DimMembPermRecord {

    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>(16);

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
