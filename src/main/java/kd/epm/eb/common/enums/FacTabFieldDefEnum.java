/*
 * Fact-table measure columns; FIELD_MONEY maps to the column name FMONEY.
 */
package kd.epm.eb.common.enums;

/**
 * 多维库事实表字段（度量）
 */
public enum FacTabFieldDefEnum {

    FIELD_MONEY("FMONEY");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
