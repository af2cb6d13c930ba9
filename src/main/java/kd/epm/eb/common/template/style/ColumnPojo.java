/*
 * Adds no fields; only its class sets it apart from RowPojo in equality.
 */
package kd.epm.eb.common.template.style;

/**
 * 列表头样式
 */
public class ColumnPojo extends HeaderStylePojo {

    private static final long serialVersionUID = 1L;
}
