/*
 * Splits a list into consecutive batches, so 25 items with size 10 give batches of 10, 10 and 5.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 批量处理工具
 */
public class DynamicObjectUtils {

    /**
     * 按批大小依次切分，最后一批可能不足
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T>[] getBatchObjects(List<T> list, int batchSize) {
        return Lists.partition(list, batchSize).toArray(new List[0]);
    }
}
