/*
 * Null-tolerant emptiness checks, plus small factories that build mutable lists, sets and
 * value-to-index maps from their arguments.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 集合工具
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // Copied into an ArrayList so the result can grow or shrink, unlike the fixed-size view
        // that Arrays.asList gives.
        return new ArrayList<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // A LinkedHashSet drops repeated items but keeps first-seen order, so (b, a, b) becomes
        // [b, a].
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * 值到位置(基于0)的映射
     */
    public static Map<String, Integer> asMap(List<String> list) {
        // A null list yields an empty map. For duplicate values the last index wins, so [x, y, x]
        // maps x to 2.
        Map<String, Integer> map = new HashMap<>(list == null ? 0 : list.size() * 2);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                map.put(list.get(i), i);
            }
        }
        return map;
    }
}
