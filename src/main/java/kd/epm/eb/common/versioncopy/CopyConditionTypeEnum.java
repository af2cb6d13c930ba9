/*
 * Kinds of version-copy condition; the lowercase code is what the condition DTO stores in its
 * type.
 */
package kd.epm.eb.common.versioncopy;

/**
 * 版本复制条件的类型：源、目标，或源和目标相同的普通条件
 */
public enum CopyConditionTypeEnum {

    SRC("src"),
    TAR("tar"),
    NORMAL("normal");

    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
