/*
 * Defines the two member setting types, read-only with code "0" and hidden with code "1", each
 * with a localized description. getByNumber maps a stored code back to its constant, and getValue
 * loads the description text each time it is called.
 */
package kd.epm.eb.common.enums.template;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberSettingTypeEnum {
    /**
     * 只读
     */
    READONLY("0", getReadonly()),
    /**
     * 隐藏
     */
    HIDDEN("1", getHidden());

    private final String number;
    private final MultiLangEnumBridge desc;

    MemberSettingTypeEnum(String number, MultiLangEnumBridge desc) {
        this.number = number;
        this.desc = desc;
    }

    public String getValue() {
        return desc.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants in declaration order. It returns null when no code matches, including a
     * null argument, because "0".equals(null) is false.
     */
    public static MemberSettingTypeEnum getByNumber(String number) {
        for (MemberSettingTypeEnum memberSettingTypeEnum : MemberSettingTypeEnum.values()) {
            if (memberSettingTypeEnum.number.equals(number)) {
                return memberSettingTypeEnum;
            }
        }
        return null;

    }

    private static MultiLangEnumBridge getReadonly() {
        return new MultiLangEnumBridge( "只读", "MemberSettingTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHidden() {
        return new MultiLangEnumBridge( "隐藏", "MemberSettingTypeEnum_1", "epm-eb-common");
    }

}
