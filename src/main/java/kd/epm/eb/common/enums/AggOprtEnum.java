/*
 * Aggregation operators; in every constant here, sign and name hold the same text.
 */
package kd.epm.eb.common.enums;

/**
 * 成员向上级的汇总方式：sign 为成员上保存的符号，name 为多维库中的运算符
 */
public enum AggOprtEnum {

    ADD("+", "+"), SUBTRACT("-", "-"), SKIP("~", "~");

    private final String sign;
    private final String name;

    AggOprtEnum(String sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    /**
     * 未知符号返回 null
     */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        // Calls equals on each constant's own sign, so a null or unknown symbol returns null
        // rather than throwing.
        for (AggOprtEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
