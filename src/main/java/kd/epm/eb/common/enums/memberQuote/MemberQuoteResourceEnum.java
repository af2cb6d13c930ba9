/*
 * Holds the stored code for the one quote source defined here, business rules, which getType
 * returns.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 成员引用的来源类型，type 为库中存储的值
 */
public enum MemberQuoteResourceEnum {

    BizRule("2");

    private final String type;

    MemberQuoteResourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
