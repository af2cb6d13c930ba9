/*
 * Short aliases over the inherited JSON helpers: serialize an object, expose the shared
 * ObjectMapper, and parse text into a given JavaType. Parsing throws JsonProcessingException on
 * malformed input.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * JSON 工具：与 {@link JsonUtils} 共用同一个宽松的 ObjectMapper
 */
public class JSONUtils extends JsonUtils {

    public static String toString(Object obj) {
        return getJsonString(obj);
    }

    public static ObjectMapper getMapper() {
        return getObjectMapper();
    }

    public static <T> T parse(String json, JavaType javaType) throws JsonProcessingException {
        return getMapper().readValue(json, javaType);
    }
}
