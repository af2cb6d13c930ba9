/*
 * Treats null and 0 alike as an empty id, and turns numbers or numeric text into a long.
 */
package kd.epm.eb.common.utils;

import java.util.Objects;

import kd.epm.eb.common.utils.base.ObjUtils;

/**
 * id 判断工具：null 和 0 都视为空 id
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return ObjUtils.nullOrZero(id);
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    /**
     * null 转为 0，数字和数字文本转为 long
     */
    public static long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            // Fractional numbers are truncated, so 3.9 gives 3; text such as "3.9" throws
            // NumberFormatException instead.
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    public static boolean equals(Long id1, Long id2) {
        // Unlike isNull, this tells null and 0 apart.
        return Objects.equals(id1, id2);
    }
}
