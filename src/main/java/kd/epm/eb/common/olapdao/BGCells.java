/*
 * Converts between cube query results, positional rows and BGCell objects. Rows used for writing
 * and reading put the value at index 0 and the members from index 1 on, in the order of a
 * dimension-number list. Distinct rows carry members only, starting at index 0.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.Tuple;

public class BGCells {

	/**
	 * 核心封装逻辑
	 *
	 * @param rst           mdx result
	 * @param fixMembers    常量成员【如：数值字段 是全年的数据就是这里的常量成员】
	 * @param dimensionList 需要替换的允许编辑/指标/行头维度【与常量成员组装成完整的维度】
	 * @param function      function
	 * @param <T>           result type
	 * @return reslut
	 */
	public static <T> List<T> of(MdxResult rst, List<FixMember> fixMembers, List<Dimension> dimensionList,
			BiFunction<Tuple<String[], Map<String, String>>, Cell, T> function) {
		// Presized to the result's cell count. Each cell is removed from the result once it has
		// been mapped, so this call drains the MdxResult.
		List<T> list = Lists.newArrayListWithExpectedSize(rst.getCellCount());
		String[] dims = dimensionList.stream().map(BaseCache::getNumber).toArray(String[]::new);
		// Collectors.toMap throws if two fixed members share a dimension number or if a member
		// number is null. The single tuple built here is passed to every function call.
		Map<String, String> fixMemberCollect = fixMembers
				.stream()
				.collect(Collectors.toMap(k -> k.getDimNumber(), v -> v.getMemberNumber()));
		Tuple<String[], Map<String, String>> tuple = new Tuple<>(dims, fixMemberCollect);
		Iterator<Cell> ite = rst.getCellIterator();
		while (ite.hasNext()) {
			Cell cell = ite.next();
			list.add(function.apply(tuple, cell));
			ite.remove();
		}
		return list;
	}

	public static Object[] toArray(BGCell cell, List<String> writeDims) {
		// Slot 0 holds the value and slot i+1 the member of writeDims[i]; a dimension missing from
		// the cell leaves null in its slot.
		Object[] values = new Object[writeDims.size() + 1];
		values[0] = cell.getValue();
		Map<String, String> memberMap = cell.getMemberMap();
		for (int i = 0; i < writeDims.size(); i++) {
			String dimNumber = writeDims.get(i);
			values[i + 1] = memberMap.get(dimNumber);
		}
		return values;
	}

	public static Object[] toArray(SimpleBgCell cell, List<String> writeDims) {
		// 按 writeDims 的维度顺序取成员，与单元格自身的维度顺序无关
		return toArray(cell.toBgCell(), writeDims);
	}

	public static BGCell of(Object[] row, List<String> selectDims) {
		Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
		// Inverse of toArray: row[0] becomes the value and row[i+1] the member of selectDims[i]. A
		// null member slot throws when toString is called on it.
		Object value = row[0];
		for (int i = 0; i < selectDims.size(); i++) {
			String dimNumber = selectDims.get(i);
			memberMap.put(dimNumber, row[i + 1].toString());
		}
		return new BGCell(memberMap, value);
	}

	public static BGCell of(Object[] row, List<String> selectDims, ObjectCache memberCache) {
		Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
		Object value = row[0];
		for (int i = 0; i < selectDims.size(); i++) {
			String dimNumber = selectDims.get(i);
			// Each member text passes through memberCache.valueOf before it is stored.
			memberMap.put(dimNumber, memberCache.valueOf(row[i + 1].toString()));
		}
		return new BGCell(memberMap, value);
	}

	/**
	 * 针对distinct查询场景的处理，行中不含值列
	 */
	public static BGCell ofDistinct(Object[] row, List<String> selectDims) {
		Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
		for (int i = 0; i < selectDims.size(); i++) {
			String dimNumber = selectDims.get(i);
			memberMap.put(dimNumber, row[i].toString());
		}
		return new BGCell(memberMap, null);
	}
}
