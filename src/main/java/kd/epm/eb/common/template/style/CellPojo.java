/*
 * Cell style section holding colors, the empty row and column mode, and a nested AlignAndFontPojo.
 * The nested object's own value equality decides whether that field matches.
 */
package kd.epm.eb.common.template.style;

/**
 * 单元格样式：录入区背景色、只读背景色、字体色、对齐与字体、空行空列显示方式
 * <p>
 * Every setter returns this so calls can be chained. Equal by value (see StylePojo).
 */
public class CellPojo extends StylePojo {

    private static final long serialVersionUID = 1L;

    /**
     * Colors are compared as exact text, so two spellings of one color count as different.
     */
    private String inputBackgroundColorString;
    private String readOnlyBackgroundColorString;
    private String foreColorString;
    /**
     * Compared through AlignAndFontPojo.equals, so separately built but identical objects still
     * match.
     */
    private AlignAndFontPojo alignAndFontPojo;
    /**
     * Kept as a raw string and compared as text.
     */
    private String emptyRowColumnString;

    public String getInputBackgroundColorString() {
        return inputBackgroundColorString;
    }

    public CellPojo setInputBackgroundColorString(String inputBackgroundColorString) {
        this.inputBackgroundColorString = inputBackgroundColorString;
        return this;
    }

    public String getReadOnlyBackgroundColorString() {
        return readOnlyBackgroundColorString;
    }

    public CellPojo setReadOnlyBackgroundColorString(String readOnlyBackgroundColorString) {
        this.readOnlyBackgroundColorString = readOnlyBackgroundColorString;
        return this;
    }

    public String getForeColorString() {
        return foreColorString;
    }

    public CellPojo setForeColorString(String foreColorString) {
        this.foreColorString = foreColorString;
        return this;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public CellPojo setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
        return this;
    }

    public String getEmptyRowColumnString() {
        return emptyRowColumnString;
    }

    public CellPojo setEmptyRowColumnString(String emptyRowColumnString) {
        this.emptyRowColumnString = emptyRowColumnString;
        return this;
    }
}
