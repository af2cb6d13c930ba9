/*
 * Holds the stored code for the one quoted-object type defined here, a member, which getType
 * returns.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型，type 为库中存储的值
 */
public enum MemberTypeEnum {

    MEMBER("1");

    private final String type;

    MemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
