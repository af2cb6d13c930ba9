/*
 * Header fields shared by row and column headers. The setters return HeaderStylePojo, so a chained
 * call yields the base type rather than RowPojo or ColumnPojo.
 */
package kd.epm.eb.common.template.style;

/**
 * 表头样式（行表头、列表头共用）：成员显示方式、背景色、字体色、对齐与字体
 * <p>
 * Every setter returns this so calls can be chained. Equal by value (see StylePojo), so a row header never equals
 * a column header.
 */
public abstract class HeaderStylePojo extends StylePojo {

    private static final long serialVersionUID = 1L;

    /**
     * Member display mode kept as an uninterpreted string.
     */
    private String showNameString;
    /**
     * Colors are compared as exact text under reflection equality.
     */
    private String backgroundColorString;
    private String foreColorString;
    /**
     * Nested style compared through its own value equality.
     */
    private AlignAndFontPojo alignAndFontPojo;

    public String getShowNameString() {
        return showNameString;
    }

    public HeaderStylePojo setShowNameString(String showNameString) {
        this.showNameString = showNameString;
        return this;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public HeaderStylePojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public String getForeColorString() {
        return foreColorString;
    }

    public HeaderStylePojo setForeColorString(String foreColorString) {
        this.foreColorString = foreColorString;
        return this;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public HeaderStylePojo setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
        return this;
    }
}
