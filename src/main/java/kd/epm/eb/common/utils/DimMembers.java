/*
 * Enumerates every combination of members across the added dimensions, like an odometer: the
 * first-added dimension changes slowest and the last fastest. A position array holds the current
 * index per dimension. It is created on the first next() and reset to null by addMembers, which
 * restarts the enumeration from the first combination.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 各维度成员的笛卡尔积，按加入维度的顺序逐个给出成员组合（下标与 getDimensions 一致）
 */
public class DimMembers implements Iterator<String[]> {

    private final Map<String, List<String>> dimMembers = new LinkedHashMap<>();
    private int[] position;

    /**
     * 同一维度多次加入时成员依次追加
     */
    public void addMembers(String dimNumber, List<String> members) {
        dimMembers.computeIfAbsent(dimNumber, k -> new ArrayList<>()).addAll(members);
        position = null;
    }

    public List<String> getDimensions() {
        return new ArrayList<>(dimMembers.keySet());
    }

    @Override
    public boolean hasNext() {
        // No dimensions, or any dimension with no members, means there are no combinations at all.
        if (dimMembers.isEmpty()) {
            return false;
        }
        if (position == null) {
            for (List<String> members : dimMembers.values()) {
                if (members.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return position[0] >= 0;
    }

    @Override
    public String[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        List<List<String>> lists = new ArrayList<>(dimMembers.values());
        if (position == null) {
            position = new int[lists.size()];
        }
        String[] combination = new String[lists.size()];
        for (int i = 0; i < combination.length; i++) {
            combination[i] = lists.get(i).get(position[i]);
        }
        // 末位维度先进位，全部用完时 position[0] 置为 -1
        int i = position.length - 1;
        // Example with A=[a1,a2] and B=[b1,b2,b3]: after a2,b3 the last index overflows and resets
        // to 0, then the first index does the same. i drops below 0, so iteration ends after 6
        // combinations.
        while (i >= 0 && ++position[i] == lists.get(i).size()) {
            position[i--] = 0;
        }
        if (i < 0) {
            position[0] = -1;
        }
        return combination;
    }
}
