/*
 * The only mode for empty rows and columns, carrying a string code read through getValueString.
 */
package kd.epm.eb.common.template.style;

/**
 * 空行空列显示方式
 */
public enum EmptyRowColumnEnum {

    /**
     * 显示全部空行空列
     */
    SHOW_EMPTY_ALL("0");

    private final String valueString;

    EmptyRowColumnEnum(String valueString) {
        this.valueString = valueString;
    }

    public String getValueString() {
        return valueString;
    }
}
