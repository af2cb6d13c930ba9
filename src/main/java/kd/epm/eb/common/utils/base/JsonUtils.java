/*
 * Serializes and parses JSON through three static Jackson mappers that all ignore unknown fields
 * on read and differ only in what they write: everything, everything but null properties, or
 * everything but null and empty values as judged by NullOrEmptyFilter. Most methods use the plain
 * mapper, while the flagged getJsonString overloads choose a mapper and otherwise fall back to
 * getJsonString(obj, isFormat). Jackson failures are rethrown as IllegalArgumentException, except
 * in readTree and deepClone, which rethrow as RuntimeException.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtils {

	/**
	 * Shared by the plain write, read, tree, clone and conversion methods; an unknown JSON field
	 * is skipped rather than failing the read.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * 不输出null值
	 */
	private static final ObjectMapper withoutNullObjectMapper  = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	/**
	 * Jackson creates this class for the CUSTOM inclusion rule below and calls equals with each
	 * value; true means the value is left out of the output.
	 */
	private static class NullOrEmptyFilter {
		@Override
		public boolean equals(Object value) {
			if (value == null) {
				return true;
			}
			if (value instanceof String) {
				return ((String) value).isEmpty();
			}
			// Checked by reflection so primitive and object arrays both count, e.g. an empty int[]
			// is dropped while an int[] holding 0 is kept.
			if (value.getClass().isArray()) {
				return Array.getLength(value) == 0;
			}
			if (value instanceof Collection) {
				return ((Collection<?>) value).isEmpty();
			}
			if (value instanceof Map) {
				return ((Map<?,?>) value).isEmpty();
			}
			return false;
		}
	}

	/**
	 * 不输出空值(null、空字符串、空数组、空集合、空Map), 过滤规则见{@link NullOrEmptyFilter}
	 */
	private static final ObjectMapper withoutNullOrBlankObjectMapper  = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setDefaultPropertyInclusion(JsonInclude.Value.construct(
					JsonInclude.Include.CUSTOM,
					JsonInclude.Include.CUSTOM,
					NullOrEmptyFilter.class,
					NullOrEmptyFilter.class
			));

	/**
	 * Hands out the shared instance itself, so changing its configuration changes every method
	 * here that uses it.
	 */
	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public static String getJsonString(Object obj) {
		return JsonUtils.getJsonString(obj, false);
	}

	/**
	 * With isNotNullAndBlank false this behaves like getJsonString(obj, isFormat), so nulls and
	 * empty values are written too.
	 */
	public static String getNonNullAndBlankJsonString(Object obj, boolean isFormat, boolean isNotNullAndBlank) {
		try {
			if (isNotNullAndBlank) {
				if (isFormat) {
					return withoutNullOrBlankObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
				}
				return withoutNullOrBlankObjectMapper.writeValueAsString(obj);
			} else {
				return JsonUtils.getJsonString(obj, isFormat);
			}
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String getJsonString(Object obj, boolean isFormat, boolean isNotNull) {
		try {
			if (isNotNull) {
				if (isFormat) {
					return withoutNullObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
				}
				return withoutNullObjectMapper.writeValueAsString(obj);
			} else {
				return JsonUtils.getJsonString(obj, isFormat);
			}
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}


	public static String getJsonString(Object obj, boolean isFormat) {
		try {
			if (isFormat) {
				return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
			}
			return objectMapper.writeValueAsString(obj);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T readValue(String json, Class<T> cls) {
		try {
			return objectMapper.readValue(json, cls);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T readValue(String json, TypeReference<T> typeRef) {
		try {
			return objectMapper.readValue(json, typeRef);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T readValue(JsonNode jsonNode, Class<T> cls){
		try {
			// An empty object or array returns null; scalar nodes (size 0 too) are read.
			if (jsonNode == null || jsonNode.isNull() || (jsonNode.isContainerNode() && jsonNode.size() == 0)) {
				return null;
			}
			// A non-empty node is turned back into text and parsed again to bind it to cls.
			return objectMapper.readValue(jsonNode.toString(), cls);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static JsonNode readTree(String json){
		try {
			return objectMapper.readTree(json);
		}catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 先转换为json字符串, 再从json字符串转成对象
	 * @param obj
	 * @param <T>
	 * @return
	 */
	public static <T> T deepClone(T obj){
		try {
			String json = objectMapper.writeValueAsString(obj);
			// Binding uses the runtime class of obj, so a null obj fails here and surfaces as
			// RuntimeException.
			return (T)objectMapper.readValue(json, obj.getClass());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 先转换为json字符串, 再从json字符串转成对象
	 * @param obj
	 * @param <T>
	 * @return
	 */
	public static <T> T deepClone(T obj, TypeReference<T> objType){
		try {
			String json = objectMapper.writeValueAsString(obj);
			// The TypeReference keeps generic element types, so a list of beans comes back as
			// beans rather than maps.
			return objectMapper.readValue(json, objType);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return 创建jsonNode
	 */
	public static ObjectNode createObjectNode(){
		return objectMapper.createObjectNode();
	}

	/**
	 * @return 创建数组node
	 */
	public static ArrayNode createArrayNode(){
		return objectMapper.createArrayNode();
	}

	/**
	 * 生成map结构, 奇数index的值必须为String
	 * @param values
	 * @return
	 */
	public static Map<String, Object> getMap(Object... values){
		// Null, empty or odd-length input gives null instead of a map; e.g. ("a", 1, "b") leaves a
		// key without a value.
		if(values == null || values.length == 0 || values.length % 2 != 0){
			return null;
		}

		// Entries follow argument order; a repeated key keeps its first position but takes the
		// later value, e.g. ("a", 1, "a", 2) gives {a=2}.
		Map<String, Object> valuesMap = new LinkedHashMap<>(values.length);
		for (int i = 0; i < values.length; i+=2) {
			Object key = values[i];
			// Keys sit at even indexes, and the message gives a 1-based position, so a non-String
			// first argument is reported as item 1.
			if(!(key instanceof String)){
				throw new RuntimeException(StrUtils.format("The {}th item of the array is not a string.", i+1));
			}
			valuesMap.put((String)key, values[i+1]);
		}
		return valuesMap;
	}

	/**
	 * 在{@link #getMap(Object...)}基础上, 进行json字符串化
	 * @param values
	 * @return
	 */
	public static String getMapString(Object... values){
		// When getMap returns null, the result is the text null.
		return getJsonString(getMap(values));
	}

	public static String getWithoutNullJsonString(Object obj){
		try {
			return withoutNullObjectMapper.writeValueAsString(obj);
		} catch (Throwable e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 转换对象, 注意事项同{@link #deepClone(Object)}
	 * @param fromValue
	 * @param toValueType
	 * @param <T>
	 * @return
	 */
	public static <T> T convertValue(Object fromValue, Class<T> toValueType){
		// A null source returns null without reaching the mapper.
		if (fromValue == null) {
			return null;
		}

		return objectMapper.convertValue(fromValue, toValueType);
	}

	/**
	 * 转换对象, 注意事项同{@link #deepClone(Object)}
	 * @param fromValue
	 * @param toValueTypeRef
	 * @param <T>
	 * @return
	 */
	public static <T> T convertValue(Object fromValue, TypeReference<T> toValueTypeRef){
		if (fromValue == null) {
			return null;
		}
		return objectMapper.convertValue(fromValue, toValueTypeRef);
	}

	public static <T> T convertValueNonNullAndBlank(Object fromValue, TypeReference<T> toValueTypeRef){
		if (fromValue == null) {
			return null;
		}
		// The source is written through the filtering mapper, so null and empty properties are
		// dropped before the value is bound to the target type.
		return withoutNullOrBlankObjectMapper.convertValue(fromValue, toValueTypeRef);
	}
}
