/*
 * Adds no fields; only its class sets it apart from ColumnPojo in equality.
 */
package kd.epm.eb.common.template.style;

/**
 * 行表头样式
 */
public class RowPojo extends HeaderStylePojo {

    private static final long serialVersionUID = 1L;
}
