/*
 * Static helpers for maps, mostly maps from a dimension key to a set of member strings. They merge
 * such maps into a target, test whether one map's entries all appear in another, count the
 * combinations of members, and build a map from row arrays. There is also a sort by value and a
 * way to get the last element of a set.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理 map 的工具包
 *
 */
public class MapUtils {
	/**
	 * 按 value 升序排序
	 * @param map
	 * @return
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueAsc(Map<K, V> map) {
		// The LinkedHashMap keeps the ascending order in which the sorted stream inserts the
		// entries.
		Map<K, V> result = new LinkedHashMap<>();
		map.entrySet().stream().sorted(Map.Entry.<K, V>comparingByValue())
				.forEach(e -> result.put(e.getKey(), e.getValue()));
		return result;
	}

	/**
	 * Each key in the target gets its own set, which is created on first use and sized to the
	 * source set, and the source members are copied into it. Source sets are never stored in the
	 * target, and existing target sets are mutated in place. tarMap must be non-null.
	 */
	public static void mergeMap(Map<String, Set<String>> srcMap, Map<String, Set<String>> tarMap) {
		if(srcMap == null || srcMap.isEmpty()) {
			return;
		}
		srcMap.forEach((k,v) ->{
			Set<String> sets = tarMap.computeIfAbsent(k, key -> {
				return Sets.newHashSetWithExpectedSize(v.size());
			});
			sets.addAll(v);
		});
	}

	public static void mergeMapExcludeDims(Map<String, Set<String>> srcMap, Map<String, Set<String>> tarMap, Set<String> dimSet) {
		if(srcMap == null || srcMap.isEmpty()) {
			return;
		}
		for( Map.Entry<String, Set<String>> entry : srcMap.entrySet() ){
			String dimNum = entry.getKey();
			// A null or empty dimSet excludes no key.
			if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dimSet) && dimSet.contains(dimNum) ) {
				continue;
			}
			Set<String> value = entry.getValue();
			Set<String> sets = tarMap.computeIfAbsent(dimNum, key -> {
				return Sets.newHashSetWithExpectedSize(value.size());
			});
			sets.addAll(value);
		}

	}

	/**
	 * True when each source entry has an equal value under the same key in destMap. An empty or
	 * null source is always contained. A null source value matches a missing key, since get
	 * returns null: src {a=null} against dest {b=1} gives true.
	 */
	public static <K, V> boolean  contains(Map<K, V> srcMap, Map<K, V> destMap) {
		if (srcMap == null || srcMap.isEmpty()) {
			return true;
		}
		if (destMap == null || destMap.isEmpty()) {
			return false;
		}
		for (Map.Entry<K, V> entry : srcMap.entrySet()) {
			V value = destMap.get(entry.getKey());
			if(value == entry.getValue() || (value != null && value.equals(entry.getValue()))){
				continue;
			}
			return false;
		}
		return true;
	}
	
	/**
     * 计算笛卡尔积,笛卡尔总量有多少
     */
    public static BigInteger calcDescartes(Map<String, Set<String>> memberMap) {
        // Product of the set sizes, in BigInteger so large products cannot overflow. Sizes 3, 4
        // and 2 give 24. Any empty set gives 0, and a map with no keys gives 0 as well.
        BigInteger sum = BigInteger.ONE;
        Collection<Set<String>> values = memberMap.values();
        if(org.apache.commons.collections4.CollectionUtils.isEmpty(values)){
        	//没有任何维度，则返回 Zero
        	sum = BigInteger.ZERO;
        }else{
        	for(Set<String> members : values){
        		sum = sum.multiply(BigInteger.valueOf(members.size()));
        	}
        }
        return sum;
    }
    
    /**
     * Column i of every row goes into the set for relDims.get(i), and duplicates collapse. With no
     * rows the map has no keys at all. Each row must be no longer than relDims.
     */
    public static Map<String, Set<String>> relRowToMap(List<String[]> leftRelRowList, List<String> relDims) {
        Map<String, Set<String>> relMap = Maps.newHashMapWithExpectedSize(relDims.size());
        if (leftRelRowList == null || leftRelRowList.isEmpty()) {
            return relMap;
        }
        for (String relDim : relDims) {
            relMap.put(relDim, new HashSet<>(10));
        }
        for (String[] row : leftRelRowList) {
            for (int i = 0; i < row.length; i++) {
                relMap.get(relDims.get(i)).add(row[i]);
            }
        }
        return relMap;
    }

	/**
	 * Walks the whole set, so "last" follows the set's iteration order, for example insertion
	 * order for a LinkedHashSet. An empty or null set gives null.
	 */
	public static <T> T getLastObject(Set<T> set) {
		if(org.apache.commons.collections4.CollectionUtils.isEmpty(set)){
			return null;
		}
		T lastElement = null;
		for(T t : set){
			lastElement = t;
		}
		return lastElement;
	}
}
