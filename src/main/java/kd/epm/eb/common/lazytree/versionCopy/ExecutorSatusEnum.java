/*
 * Maps each version copy execution status to its stored code and a multilingual display name.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 版本复制执行记录的状态：编码存于执行记录的 status
 */
public enum ExecutorSatusEnum {

    EXECUTING("0", new MultiLangEnumBridge("执行中", "ExecutorSatusEnum_0", "epm-eb-common")),
    SUCCESS("1", new MultiLangEnumBridge("执行成功", "ExecutorSatusEnum_1", "epm-eb-common")),
    FAIL("2", new MultiLangEnumBridge("执行失败", "ExecutorSatusEnum_2", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ExecutorSatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 状态编码对应的显示名称，未知编码为 null
     */
    public static String getValue(String code) {
        // Codes are compared with equals, so an unknown code or null gives null. The display text
        // is loaded through loadKDString on every call rather than stored; for example, "1"
        // returns the success label.
        for (ExecutorSatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.name.loadKDString();
            }
        }
        return null;
    }
}
