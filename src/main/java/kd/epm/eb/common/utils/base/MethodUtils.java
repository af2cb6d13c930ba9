/*
 * Answers, with caching, whether a class has a method that accepts given parameter types, leaving
 * the lookup itself to commons-lang3 getMatchingMethod. Each query becomes a MethodSignature that
 * keys a static concurrent map of boolean results, so hits and misses alike are computed once per
 * signature and kept while this class stays loaded.
 */
package kd.epm.eb.common.utils.base;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MethodUtils {

	/** 鼠标经过事件 */
	public final static String mouseover = "mouseover";
	/** 鼠标移出事件 */
	public final static String mouseout = "mouseout";
	/** 鼠标右键事件 */
	public final static String contextmenu = "contextmenu";
	/** 鼠标左键事件 */
	public final static String click = "click";

	/**
	 * 方法签名缓存, 一个方法只匹配一次, 每次匹配失败同样缓存. 如果这个方法后期有更新, 且更新后无法匹配. 需要重启后才会更新
	 */
	private static final ConcurrentHashMap<MethodSignature, Boolean> EXISTS_CACHE = new ConcurrentHashMap<>();
	/**
	 * 根据方法名, 方法参数类型, 查找是否有匹配的方法, 查找结果会被缓存
	 *
	 * @param targetClass 需要查找方法的目标class
	 * @param methodName 方法名
	 * @param parameterTypes 方法参数列表
	 * @return 是否有匹配的方法
	 * @see org.apache.commons.lang3.reflect.MethodUtils#getMatchingMethod(java.lang.Class, java.lang.String, java.lang.Class[]) 此方法无缓存处理
	 */
	public static boolean hasMatchingMethod(Class<?> targetClass, String methodName, Class<?>... parameterTypes) {
		MethodSignature sig = new MethodSignature(targetClass, methodName, parameterTypes);
		// computeIfAbsent runs the reflective lookup only for a signature not yet cached; the
		// lambda reads the key's own copied parameter array.
		return EXISTS_CACHE.computeIfAbsent(sig, ms -> org.apache.commons.lang3.reflect.MethodUtils.getMatchingMethod(targetClass, methodName, ms.parameterTypes) != null);
	}

	/**
	 * 方法签名
	 */
	protected static class MethodSignature{
		private final Class<?> declaringClass;
		private final String methodName;
		private final Class<?>[] parameterTypes;

		public MethodSignature(Class<?> declaringClass, String methodName, Class<?>... parameterTypes) {
			this.declaringClass = Objects.requireNonNull(declaringClass);
			this.methodName = Objects.requireNonNull(methodName);
			// Cloning keeps the key stable if the caller later edits its array; a null array
			// becomes empty, so it shares a key with a call that passes no types.
			this.parameterTypes = parameterTypes == null ? new Class[]{} : parameterTypes.clone();
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj){
				return true;
			}

			if(obj instanceof MethodSignature){
				MethodSignature that = (MethodSignature) obj;
				return this.declaringClass.equals(that.declaringClass)
						&& this.methodName.equals(that.methodName)
						&& Arrays.equals(this.parameterTypes, that.parameterTypes);
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Uses the same three parts as equals, with parameter types hashed element by element,
			// so equal signatures get equal hashes.
			int result = this.declaringClass.hashCode();
			result = 31 * result + this.methodName.hashCode();
			return 31 * result + Arrays.hashCode(this.parameterTypes);
		}
	}
}
