/*
 * Lists rule editor toolbar items, each carrying the identifier returned by getCode; the single
 * item Prior uses its own name as its code.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 规则编辑器工具栏项，code 为工具项标识
 */
public enum ToolEnum {

    Prior("Prior");

    private final String code;

    ToolEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
