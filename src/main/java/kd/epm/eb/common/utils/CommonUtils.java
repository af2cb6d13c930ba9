package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.limiting.LimitingUtils;

/**
 * 公共参数
 */
public class CommonUtils {

    /**
     * 规则计算是否以 OR 条件传入浮动行成员（与查询共用 OR 条件开关）
     */
    public static boolean getOlapCalcOrFilter() {
        return LimitingUtils.isEnableOrFilter();
    }
}
