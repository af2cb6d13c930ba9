/*
 * Lists the period suffixes that follow the year in a period member number, from the whole year
 * through halves and quarters to the twelve months, and turns a suffix back into its constant.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * 期间类型，key 为期间成员编码中年份之后的部分（如 FY2024.Q1 的 Q1），年为 Y
 */
public enum PeriodEnum {

    Y("Y"), H1("H1"), H2("H2"), Q1("Q1"), Q2("Q2"), Q3("Q3"), Q4("Q4"),
    M01("M01"), M02("M02"), M03("M03"), M04("M04"), M05("M05"), M06("M06"),
    M07("M07"), M08("M08"), M09("M09"), M10("M10"), M11("M11"), M12("M12");

    private final String key;

    PeriodEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 未知的 key 为 null
     */
    public static PeriodEnum getEnumByKey(String key) {
        // Linear scan with a case-sensitive match: "Q1" gives Q1, while "q1", "M1" or null all
        // fall through to null, so callers must handle the missing case.
        for (PeriodEnum period : values()) {
            if (period.key.equals(key)) {
                return period;
            }
        }
        return null;
    }
}
