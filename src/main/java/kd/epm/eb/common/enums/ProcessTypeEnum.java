/*
 * Renaming a constant changes its number and any stored value built from it.
 */
package kd.epm.eb.common.enums;

/**
 * 报表流程来源：报表方案（REPORT）或任务（TASK），编码即常量名
 */
public enum ProcessTypeEnum {

    REPORT, TASK;

    public String getNumber() {
        return name();
    }
}
