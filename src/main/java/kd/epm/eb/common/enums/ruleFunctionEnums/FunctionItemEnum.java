/*
 * Names the parameter keys a rule function can carry and pairs each constant with its lowercase
 * key string. getKey returns the string used to look the item up in a function's parameters.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * 规则函数的参数项，key 为函数参数中的键
 */
public enum FunctionItemEnum {

    DIMENSIONLIST("dimensionlist"), DIMEMBER("dimmember"), DIMEMBERRANGE("dimmemberrange"),
    DIMENSIONLIST2("dimensionlist2"), DIMEMBER2("dimmember2"), RELATIONFUN("relationfun"),
    STRINGFUN("stringfun"), STRINGFUN2("stringfun2"), YEAROFFSET("yearoffset"),
    SPECIFIEDPERIOD("specifiedperiod"), DATASET("dataset"), DIMGROUP("dimgroup");

    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
