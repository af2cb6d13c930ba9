/*
 * Adds a null-safe not-equals, in which two nulls count as equal.
 */
package kd.epm.eb.common.utils;

/**
 * 字符串工具（commons-lang3 之外的补充）
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean notEquals(CharSequence cs1, CharSequence cs2) {
        return !equals(cs1, cs2);
    }
}
