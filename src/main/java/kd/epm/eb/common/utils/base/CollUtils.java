/*
 * Returns its varargs as an array; an array argument comes back as the same array.
 */
package kd.epm.eb.common.utils.base;

/**
 * 集合工具
 */
public class CollUtils {

    /**
     * 以数组形式返回参数，数组参数原样返回
     */
    @SafeVarargs
    public static <T> T[] getArray(T... objects) {
        return objects;
    }
}
