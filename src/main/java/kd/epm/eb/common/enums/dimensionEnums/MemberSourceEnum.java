/*
 * Member sources keyed by the stored membersource text; only ANALYZE_VIEW, stored as "4", exists
 * here.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源，index 为成员上保存的值（membersource）
 */
public enum MemberSourceEnum {

    /** 分析视图生成的成员：不参与立方体中的汇总关系 */
    ANALYZE_VIEW("4");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * 未知来源返回 null
     */
    public static MemberSourceEnum getByIndex(String index) {
        // A null or unrecognised index returns null, because equals is called on the constant's
        // own index.
        for (MemberSourceEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
