/*
 * Describes a compare range as the allowed members of each dimension, and turns a complete member
 * map into the key of one leaf. The order in which dimensions were first added fixes the order of
 * members in the key.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对比范围：各维度可取的成员。成员组合落在范围内时得到一个叶节点索引
 */
public class VersionConstrastRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String rangeKey;
    /**
     * Insertion order keeps the keys that indexOf builds stable.
     */
    private final Map<String, Set<String>> dimMembers = new LinkedHashMap<>(8);

    public VersionConstrastRange(String rangeKey) {
        this.rangeKey = rangeKey;
    }

    public String getRangeKey() {
        return rangeKey;
    }

    public VersionConstrastRange addMembers(String dimNumber, Collection<String> memberNumbers) {
        // Adding to a dimension again merges into its existing set, and duplicates are dropped.
        dimMembers.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(memberNumbers.size())).addAll(memberNumbers);
        return this;
    }

    /**
     * 范围内的每个维度都取到范围内的成员时返回一个索引，否则为空列表
     */
    public List<VersionConstrastIndex> indexOf(Map<String, String> memberMap) {
        // A range with no dimensions matches nothing.
        if (dimMembers.isEmpty() || memberMap == null) {
            return Collections.emptyList();
        }
        List<String> members = new ArrayList<>(dimMembers.size());
        for (Map.Entry<String, Set<String>> entry : dimMembers.entrySet()) {
            String member = memberMap.get(entry.getKey());
            // Every range dimension must be present and allowed, while extra entries in memberMap
            // are ignored.
            if (member == null || !entry.getValue().contains(member)) {
                return Collections.emptyList();
            }
            members.add(member);
        }
        // For example, range R with Entity {E1, E2} added before Account {A1}, given {Account=A1,
        // Entity=E2}, yields R|E2#A1.
        return Collections.singletonList(new VersionConstrastIndex(rangeKey + "|" + String.join("#", members)));
    }
}
