/*
 * Supplies functions that turn a tuple of dimension numbers and encoded member values into a cell,
 * decoding each value through an ObjectCache. One function builds a map-based BGCell and the other
 * an array-based SimpleBgCell, both without a value.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.BiFunction;

import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.Tuple;

public class BgmdShrekDaoUtils {

	/**
	 * 待查询的维度结构、对应维度结构的成员值结构。
	 */
	public static BiFunction<Tuple<String[], Object[]>, ObjectCache, BGCell> getFunction() {
		return (tuple, cache) -> {
			String[] dimNumber = tuple.key;
			Object[] values = tuple.value;
			Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(dimNumber.length);
			int dimCount = dimNumber.length;
			for (int i = 0; i < dimCount; i++) {
				// Value i pairs with dimension i, and the decoded result is cast to String.
				memberMap.put(dimNumber[i], (String) cache.valueOf(values[i]));
			}
			return new BGCell(memberMap);
		};
	}

	public static BiFunction<Tuple<String[], Object[]>, ObjectCache, SimpleBgCell> getSimpleFunction() {
		return (tuple, cache) -> {
			String[] dimNumber = tuple.key;
            Object[] values = tuple.value;
			String[] memberNumber = new String[dimNumber.length];
            int valueCount = values.length;
            // The loop runs over the values, so any dimensions beyond their count keep a null
            // member.
            for (int i = 0; i < valueCount; i++) {
				memberNumber[i] = (String) cache.valueOf(values[i]);
			}
			return new SimpleBgCell(dimNumber, memberNumber);
		};
	}

}
