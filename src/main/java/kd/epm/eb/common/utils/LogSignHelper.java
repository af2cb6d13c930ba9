/*
 * Splits a parameter value into trimmed, non-empty, de-duplicated tags, so "sql, cost,,sql" gives
 * {sql, cost}. An unset parameter gives an empty set.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 日志开关：系统参数（编码为日志分组）的值为逗号分隔的标记，含某标记时输出对应日志
 */
public class LogSignHelper {

    public static Set<String> getLogSignByGropNum(String groupNum) {
        Set<String> signs = new HashSet<>(4);
        String value = BgParamUtils.loadStringParam(groupNum);
        if (StringUtils.isNotEmpty(value)) {
            for (String sign : value.split(",")) {
                if (!sign.trim().isEmpty()) {
                    signs.add(sign.trim());
                }
            }
        }
        return signs;
    }
}
