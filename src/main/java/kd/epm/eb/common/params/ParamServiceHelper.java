/*
 * Reads a system parameter through BgParamUtils and falls back to the caller's default when the
 * stored value is null or empty.
 */
package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 系统参数（t_eb_param）
 */
public class ParamServiceHelper {

    /**
     * 未设置或为空时取默认值
     */
    public static String queryParam(String paramKey, String defaultValue) {
        String value = BgParamUtils.loadStringParam(paramKey);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }
}
