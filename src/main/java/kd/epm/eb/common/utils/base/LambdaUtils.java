package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.ParamPojo;
import kd.epm.eb.common.pojo.TargetPojo;
import kd.epm.eb.common.utils.base.interfaces.ListPredicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 针对lambda表达式, 多功能类, 加入异常检测
 * throwable 为 null 时, 表示没有异常
 */
public class LambdaUtils {

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 简单方法运行, 如果有异常, 则直接抛出
	 * @param run
	 */
	@Deprecated
	public static void run(Runnable run){
		run(run, null, null);
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 并进行错误处理
	 * @param run 运行方法
	 * @param errorDo 当抛出异常时, 触发的方法
	 */
	@Deprecated
	public static void run(Runnable run, Consumer<Throwable> errorDo){
		run(run, errorDo, null);
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 并进行错误处理和最终处理
	 * @param run 运行方法
	 * @param errorDo 当抛出异常时, 触发的方法
	 * @param finallyDo 最终处理
	 */
	@Deprecated
	public static void run(Runnable run, Consumer<Throwable> errorDo, Consumer<Throwable> finallyDo){
		// Holds the caught error so finallyDo can see it; stays null on success.
		Throwable finallyError = null;
		try{
			run.run();
		} catch (Throwable error) {
			finallyError = error;

			/*
			 * 设置finallyError后, 让它直接跳到finally、接着咱们处理
			 */
			if(errorDo == null){
				// Rethrowing a Throwable compiles without a throws clause because run.run()
				// declares no checked exceptions. finallyDo still runs and receives the error.
				throw error;
			}

			// If errorDo itself throws, that exception propagates, and finallyDo still gets the
			// original error.
			errorDo.accept(error);
		} finally {
			if(finallyDo != null){
				finallyDo.accept(finallyError);
			}
		}
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 简单的方法运行并获值, 如果有异常直接抛出
	 * @param getValue
	 * @param <T>
	 */
	@Deprecated
	public static <T> T get(Supplier<T> getValue){
		return get(getValue, null, null);
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 并进行错误处理, 返回正常值 or 异常时 对正常值的定义
	 * @param getValue 运行方法
	 * @param errorApply 当抛出异常时, 触发的方法
	 */
	@Deprecated
	public static <T> T get(Supplier<T> getValue, Function<Throwable, T> errorApply){
		return get(getValue, errorApply, null);
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 并进行最终处理
	 * @param getValue 运行方法
	 * @param finallyDo 最终处理
	 */
	@Deprecated
	public static <T> T get(Supplier<T> getValue, BiConsumer<Throwable, T> finallyDo){
		return get(getValue, null, finallyDo);
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 并进行错误处理和最终处理
	 * @param getValue 运行方法
	 * @param errorApply 当抛出异常时, 触发的方法
	 * @param finallyDo 最终处理
	 */
	@Deprecated
	public static <T> T get(Supplier<T> getValue, Function<Throwable, T> errorApply, BiConsumer<Throwable, T> finallyDo){
		Throwable finallyError = null;
		T result = null;
		try{
			// Assigning inside the return lets finallyDo see the value on success. On failure
			// result stays null, so finallyDo receives (error, null), not the value errorApply
			// returns.
			return (result = getValue.get());
		} catch (Throwable error) {
			finallyError = error;

			if(errorApply == null){
				throw error;
			}

			return errorApply.apply(error);
		} finally {
			if(finallyDo != null){
				finallyDo.accept(finallyError, result);
			}
		}
	}

	/**
	 * 等号右边什么也不干, 理论上不会进行调用方法, 但是编译器有时候会觉得这样不合适
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T doNothing(){
		// Always null; it only fills an assignment the compiler insists on.
		return null;
	}

	/**
	 * 等号右边什么也不干, 只为了处理不好的编译时错误. 理论上不会进行调用方法, 但是编译器有时候会觉得这样不合适
	 * @param value 有初始指的 变量
	 * @param <T>
	 * @return
	 */
	public static <T> T doNothing(T value){
		return value;
	}

	/**
	 * 将参数包装为ParamPojo
	 * @param params
	 * @return
	 */
	public static ParamPojo getParamPojo(Object... params){
		return new ParamPojo(params);
	}

	/**
	 * 简单执行, T类型作参数的function接口
	 * @param value
	 * @param <T>
	 * @param execute
	 * @param <R>
	 * @return
	 */
	public static <T, R> R apply(T value, Function<T, R> execute){
		return execute.apply(value);
	}

	/**
	 * 简单执行 得到一个值的 consumer接口
	 * @param value
	 * @param execute
	 * @param <T>
	 */
	public static <T> void accept(T value, Consumer<T> execute){
		execute.accept(value);
	}

	/**
	 * 获取自己的 function对象
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> Function<T, T> selfFunction(){
		return item -> item;
	}

	/**
	 * @deprecated 如果业务上需要对异常进行捕获, 请使用其他函数
	 * 方法试运行, 是否抛出异常
	 * @param run 运行方法
	 */
	@Deprecated
	public static boolean runWithError(Runnable run){
		try{
			run.run();
		} catch (Throwable error) {
			// Any Throwable, including Errors, counts as failure and is swallowed.
			return true;
		}

		return false;
	}

	/**
	 * 从集合中获取第一个匹配的对象
	 * @param targetCollection
	 * @param checkegulation 校验规则
	 * @param <T>
	 * @return
	 */
	public static <T> T getTarget(Collection<T> targetCollection, Predicate<T> checkegulation){
		// Null elements in the collection are still passed to the predicate.
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			return null;
		}

		for (T each : targetCollection) {
			if(checkegulation.test(each)){
				return each;
			}
		}
		return null;
	}

	/**
	 * 从集合中获取第一个匹配的对象
	 * @param targetCollection
	 * @param checkegulation 校验规则
	 * @param <T>
	 * @return
	 */
	public static <T> T getTarget(T [] targetCollection, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.length == 0 || checkegulation == null){
			return null;
		}

		for (T each : targetCollection) {
			if(checkegulation.test(each)){
				return each;
			}
		}
		return null;
	}

	/**
	 * 判断集合内是否有匹配的对象
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> boolean containBoolean(Collection<T> targetCollection, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			return false;
		}

		for (T each : targetCollection) {
			if(checkegulation.test(each)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断集合内是否有匹配的对象
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> boolean containBoolean(T [] targetCollection, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.length == 0 || checkegulation == null){
			return false;
		}

		for (T each : targetCollection) {
			if(checkegulation.test(each)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取第一个匹配对象对应的位置
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> Integer getTargetIndexInteger(List<T> targetCollection, Predicate<T> checkegulation){
		TargetPojo<T> pojo = getTargetPojo(targetCollection, checkegulation);
		if(pojo == null){
			return null;
		}

		return pojo.getIndexInteger();
	}

	/**
	 * 获取第一个匹配对象,以及对应的位置
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> TargetPojo<T> getTargetPojo(List<T> targetCollection, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			return null;
		}

		T each;
		int i, collectionSizeInt = targetCollection.size();
		for (i = 0; i < collectionSizeInt; i++) {
			each = targetCollection.get(i);
			if(checkegulation.test(each)){
				// The index is the 0-based position in the list.
				return new TargetPojo<T>().setTarget(each).setIndexInteger(i);
			}
		}
		return null;
	}

	/**
	 * 转换成 TargetPojo 对象的集合
	 * @param targetCollection
	 * @param <T>
	 * @return
	 */
	public static <T> List<TargetPojo<T>> getTargetPojoList(List<T> targetCollection){
		if(targetCollection == null || targetCollection.isEmpty()){
			return null;
		}

		List<TargetPojo<T>> targetPojoList = new ArrayList<>(targetCollection.size());
		for (int i = 0, collectionSizeInt = targetCollection.size(); i < collectionSizeInt; i++) {
			// Every element is wrapped, nulls included, with its 0-based index; empty or null
			// input returns null rather than an empty list.
			targetPojoList.add(new TargetPojo<T>().setTarget(targetCollection.get(i)).setIndexInteger(i));
		}

		return targetPojoList;
	}

	/**
	 * 获取匹配对象列表
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> List<T> getTargetList(List<T> targetCollection, ListPredicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			// Returns the input list itself, not a copy, when it is null or empty or there is no
			// predicate, so changes to the result then change the caller's list. Otherwise the
			// result is a new list.
			return targetCollection;
		}

		List<T> returnList = new ArrayList<>(targetCollection.size());

		T each;
		for (int i = 0, collectionSizeInt = targetCollection.size(); i < collectionSizeInt; i++) {
			each = targetCollection.get(i);
			if(checkegulation.test(i, each)){
				returnList.add(each);
			}
		}
		return returnList;
	}

	/**
	 * 获取所有匹配对象的位置(基于0)
	 * @param targetCollection
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> List<Integer> getTargetIndexIntegerList(List<T> targetCollection, ListPredicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			// Unlike getTargetList, empty input or a missing predicate returns null, not an empty
			// list.
			return null;
		}

		List<Integer> returnList = new ArrayList<>(targetCollection.size());

		T each;
		for (int i = 0, collectionSizeInt = targetCollection.size(); i < collectionSizeInt; i++) {
			each = targetCollection.get(i);
			if(checkegulation.test(i, each)){
				returnList.add(i);
			}
		}
		return returnList;
	}

	/**
	 * 如果对象存在, 那么执行对应的方法. 否则执行另一个方法
	 */
	public static <T, R> R ifPresent(T value, Function<T, R> valueNotNullDo, Function<T, R> valueNullDo){
		if(value != null){
			return valueNotNullDo.apply(value);
		}

		if(valueNullDo == null){
			return null;
		}
		// valueNullDo always receives null.
		return valueNullDo.apply(null);
	}

	/**
	 * 如果对象存在, 那么执行对应的方法. 否则不执行
	 */
	public static <T, R> R ifPresent(T value, Function<T, R> valueNotNullDo){
		return ifPresent(value, valueNotNullDo, null);
	}

	/**
	 * 在指定长度的情况下, 生成对应值的集合
	 * @param size 生成集合的长度
	 * @param mapEveryIndex2Element 每个下标作什么值
	 * @param <T>
	 * @return
	 */
	public static <T> List<T> getList(Integer size, Function<Integer, T> mapEveryIndex2Element){
		// Sizes below 1 return null, not an empty list. getList(3, i -> i * 2) gives [0, 2, 4].
		if(size == null || size < 1){
			return null;
		}

		List<T> itemList = new ArrayList<>(size);
		int i = 0;
		while(i < size){
			itemList.add(mapEveryIndex2Element.apply(i));
			i++;
		}
		return itemList;
	}

	/**
	 * 将集合分为满足规则 / 不满足规则的两部分
	 * @param collection null / empty 的情况返回 (空的集合1, 空的集合2)
	 * @param rule
	 * @param <T>
	 * @return (满足条件的集合, 不满足条件的集合)
	 */
	public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> collection, Predicate<T> rule){
		if(collection == null || collection.isEmpty() || rule == null){
			// These lists are immutable. A null rule also lands here, even for a non-empty
			// collection, so callers cannot tell a missing rule from no elements.
			return Pair.of(Collections.emptyList(), Collections.emptyList());
		}

		// Both lists keep the collection's iteration order.
		List<T> matchedList = new LinkedList<>();
		List<T> notMatchedList = new LinkedList<>();
		for (T item : collection) {
			if(rule.test(item)){
				matchedList.add(item);
				continue;
			}
			notMatchedList.add(item);
		}
		return Pair.of(matchedList, notMatchedList);
	}

	/**
	 * 转成有序的map
	 * @param keyMapper
	 * @param valueMapper
	 * @param <T>
	 * @param <K>
	 * @param <V>
	 * @return
	 */
	public static <T, K, V> Collector<T, ?, LinkedHashMap<K,V>> toLinkedHashMap(Function<T, K> keyMapper, Function<T, V> valueMapper){
		// A repeated key throws through throwingMerger instead of overwriting, and a null value
		// fails with NullPointerException inside toMap. Entry order follows the stream.
		return Collectors.toMap(keyMapper, valueMapper,
				throwingMerger(),
				LinkedHashMap::new
				);
	}

	/**
	 * Returns a merge function, suitable for use in
	 * {@link Map#merge(Object, Object, java.util.function.BiFunction) Map.merge()} or
	 * {@link Collectors#toMap(Function, Function, BinaryOperator) toMap()},
	 * which always throws {@code IllegalStateException}.  This can be used to
	 * enforce the assumption that the elements being collected are distinct.
	 *
	 * @param <T> the type of input arguments to the merge function
	 * @return a merge function which always throw {@code IllegalStateException}
	 */
	public static <T> BinaryOperator<T> throwingMerger() {
		// u is the value already stored under the clashing key, and that value is what the message
		// prints.
		return (u,v) -> { throw new IllegalStateException("Duplicate key " + u); };
	}

	/**
	 * 方法和{@link java.util.Map#forEach(BiConsumer) forEach}一样。
	 * 不过它是通过{@link java.util.Iterator} 进行for而已.
	 * @param collection
	 * @param acceptIndex 接收元素下标(基于0)及元素
	 * @param <T>
	 */
	public static <T> void forEach(Collection<T> collection, BiConsumer<Integer, T> acceptIndex) {
		if(CollectionUtils.isEmpty(collection)){
			return;
		}

		// Indices follow the collection's iteration order, starting at 0.
		int i = 0;
		for (T t : collection) {
			acceptIndex.accept(i, t);
			i++;
		}
	}

	/**
	 * 用于流的第二级筛选,按某种条件进行筛选。区分于{@link java.util.stream.Stream#distinct() distinct}
	 * @param keyExtractor
	 * @param <T>
	 * @return
	 */
	public static <T> Predicate<T> distinct(
			Function<? super T, Object> keyExtractor) {
		// Each call gets its own seen-set, so create a fresh predicate per stream; reusing one
		// carries earlier keys over. The concurrent map keeps it usable in parallel streams, but
		// keyExtractor must not return null, which ConcurrentHashMap rejects.
		Map<Object,Boolean> seen = new ConcurrentHashMap<>(16);
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	/**
	 * 这是一个分组函数,它返回一个{@link LinkedHashMap} 和 使用{@link Collectors#toList() 对象集合} 进行对元素直接包裹分组
	 * <T, K, A, D>篇幅较短, 相关包装类请参见它
	 * @param classifier 进行分组的标志
	 * @param <T> 流对象类型
	 * @param <K> 分组使用的key
	 * @return maps the input elements according to the classification function，以及使用{@link Collectors#toList() 对象集合} 对分组进行包裹，返回的分组容器为{@link LinkedHashMap}
	 */
	public static <T, K> Collector<T, ?, Map<K, List<T>>> groupingLinkedHashMapBy(
			Function<? super T, ? extends K> classifier) {
		return groupingLinkedHashMapBy(classifier, Collectors.toList());
	}
	/**
	 * 强行转成有序 分组.{@link #groupingLinkedHashMapBy(Function)}是它的一个封装
	 * @param classifier 分组的标识
	 * @param downstream 分组后对相同分组的元素进行包裹
	 * @param <T> 流元素
	 * @param <K> 分组标识类型
	 * @param <A>
	 * @param <D>
	 * @return 一个有序的Map， 其key为 classifier， value为对应downstream的类型
	 */
	public static <T, K, A, D> Collector<T, ?, Map<K, D>> groupingLinkedHashMapBy(
			Function<? super T, ? extends K>classifier,
			Collector<? super T, A, D> downstream) {
		// LinkedHashMap keeps groups in order of first appearance; a null classifier key throws
		// NullPointerException.
		return Collectors.groupingBy(classifier, LinkedHashMap::new, downstream);
	}

	/**
	 * 这是一种简单的获取单个对象的方法, 不需要什么分组筛选, 转换元素. 而且不需要按规则(例如区分于{@link #getTarget })消耗时间.直接按下标获取对象
	 * @param targetCollection
	 * @param index 目标对象下标，其从0开始
	 * @param <T>
	 * @return
	 */
	public static <T> T getIndexTarget(List<T> targetCollection, Integer index){
		// A null or out-of-range index returns null instead of throwing.
		if(CollectionUtils.isEmpty(targetCollection) || index == null || index < 0 || index >= targetCollection.size()){
			return null;
		}

		return targetCollection.get(index);
	}

	/**
	 * 取集合最大某个范围内的内容.
	 * 例如需要执行的条目比较多,且需要分片执行或者说是批处理
	 *  其效果大概为 <T, R> targetList.stream().limit(100).map(xx -> xx.getXX()).collect(Collectors.toList());
	 * @param targetList 最大取值集合
	 * @param limit number of elements the stream should be limited to.
	 * @param convertHander 获取值后,进行简单的对象类型转换
	 * @param <T> 对象类型
	 * @param <R> 需要返回对象类型
	 * @return 返回一个<T, R> targetList.stream().limit(limit).map(xx -> xx.getXX()).collect(Collectors.toList())的结果
	 */
	public static <T, R> List<R> getMaxTargetList(List<T> targetList, int limit, Function<T, R> convertHander) {
		return getMaxTargetList(targetList, limit, null, convertHander);
	}

	/**
	 * 详见{@link #getMaxTargetList(List, int, Function)}
	 * 需要注意的是
	 * 		<b>skip, 跳过的范围,与{@link #getMaxTargetList(List, int, Function)}的limit类似<b/>
	 * @param targetList 最大取值集合
	 * @param limit number of elements the stream should be limited to.
	 * @param skip the number of leading elements to skip.
	 * @param convertHander 获取值后,进行简单的对象类型转换
	 * @param <T> 对象类型
	 * @param <R> 需要返回对象类型
	 * @return 返回一个<T, R> targetList.stream().skip(skip).limit(limit).map(xx -> xx.getXX()).collect(Collectors.toList())的结果
	 */
	public static <T, R> List<R> getMaxTargetList(List<T> targetList, int limit, Integer skip, Function<T, R> convertHander){
		if(CollectionUtils.isEmpty(targetList) || limit <= 0 || convertHander == null){
			// The empty result is immutable.
			return Collections.emptyList();
		}


		if(skip == null){
			skip = 0;
		} else {
			// A skip at or past the end returns an empty list.
			if(skip < 0 || targetList.size() <= skip){
				return Collections.emptyList();
			}
		}

		// Example: 10 elements, skip 8, limit 5 gives min(13, 10) = 10, so only indices 8 and 9
		// are converted.
		int size = Math.min(skip + limit, targetList.size());
		List<R> resultList = new ArrayList<>(size - skip);
		for (int i = skip; i < size; i++) {
			resultList.add(convertHander.apply(targetList.get(i)));
		}

		return resultList;
	}

	/**
	 * 功能同{@link #getTarget(Collection, Predicate) }, 只不过这里需要跳过几个.
	 * @param targetCollection
	 * @param skip 默认从第一个开始,如果为1,则从第二个开始. 包含,请参见{@link #getMaxTargetList(List, int, Integer, Function)}
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> T getTarget(List<T> targetCollection, Integer skip, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			return null;
		}

		if(skip == null){
			skip = 0;
		} else {
			// skip is the first index tested, inclusive: skip 1 starts at the second element.
			if(skip < 0 || targetCollection.size() <= skip){
				return null;
			}
		}

		T each;
		for (int i = skip, collectionSizeInt = targetCollection.size(); i < collectionSizeInt; i++) {
			each = targetCollection.get(i);
			if(checkegulation.test(each)){
				return each;
			}
		}
		return null;
	}

	/**
	 * 反向遍历List, 从skip下标开始向前递减查找
	 * @param targetCollection
	 * @param skip 起始下标(包含), 默认从最后一个开始
	 * @param checkegulation
	 * @param <T>
	 * @return
	 */
	public static <T> T getReverseTarget(List<T> targetCollection, Integer skip, Predicate<T> checkegulation){
		if(targetCollection == null || targetCollection.isEmpty() || checkegulation == null){
			return null;
		}

		if(skip == null){
			// Without skip the search starts at the last element; size 5 starts at index 4 and
			// walks down to 0.
			skip = targetCollection.size() - 1;
		} else {
			if(skip < 0 || targetCollection.size() <= skip){
				return null;
			}
		}

		T each;
		for (int i = skip; i >= 0; i--) {
			each = targetCollection.get(i);
			if(checkegulation.test(each)){
				return each;
			}
		}
		return null;
	}
}
