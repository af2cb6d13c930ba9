/*
 * Pairs each supported rule function with the exact function name written in rule text, which
 * getName returns for matching or building expressions.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * 规则函数，name 为函数在规则中的函数名
 */
public enum RuleFunctionEnum {

    GetName("GetName"), GetNumber("GetNumber"), Prior("Prior"), Sibling("Sibling");

    private final String name;

    RuleFunctionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
