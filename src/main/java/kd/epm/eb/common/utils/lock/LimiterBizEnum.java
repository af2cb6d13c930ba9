/*
 * Business points under rate limiting, each with a fixed code and a description in the current
 * language.
 */
package kd.epm.eb.common.utils.lock;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 限流业务点：code 交给平台限流器，desc 用于限流提示。
 */
public enum LimiterBizEnum {

    /**
     * Each code equals its constant's name, so valueOf can map a code back to its constant.
     */
    REPORT_QUERY("REPORT_QUERY", new MultiLangEnumBridge("报表查询", "LimiterBizEnum_0", "epm-eb-common")),
    REPORT_OPEN("REPORT_OPEN", new MultiLangEnumBridge("报表打开", "LimiterBizEnum_1", "epm-eb-common")),
    REPORT_EXPORT("REPORT_EXPORT", new MultiLangEnumBridge("报表导出", "LimiterBizEnum_2", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    LimiterBizEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** 按当前语言加载 */
    public String getDesc() {
        // The text is resolved on every call, so it follows the current language.
        return desc.loadKDString();
    }
}
