/*
 * Alignment and font section nested inside cell and header styles. Its value equality decides
 * whether that nested part of an enclosing style has changed.
 */
package kd.epm.eb.common.template.style;

import java.util.Set;

/**
 * 对齐方式与字体：水平、垂直对齐，字体样式（b、i、u）与字号
 * <p>
 * Every setter returns this so calls can be chained. Equal by value (see StylePojo).
 */
public class AlignAndFontPojo extends StylePojo {

    private static final long serialVersionUID = 1L;

    /**
     * Alignment values are kept as free strings; nothing here checks them.
     */
    private String horizontalString;
    private String verticalString;
    /**
     * Compared with Set.equals under reflection equality, so the same styles in any order compare
     * equal.
     */
    private Set<String> fontStyleStringSet;
    /**
     * Boxed so null can mean no size is set; null never equals a set size.
     */
    private Integer fontSizeInteger;

    public String getHorizontalString() {
        return horizontalString;
    }

    public AlignAndFontPojo setHorizontalString(String horizontalString) {
        this.horizontalString = horizontalString;
        return this;
    }

    public String getVerticalString() {
        return verticalString;
    }

    public AlignAndFontPojo setVerticalString(String verticalString) {
        this.verticalString = verticalString;
        return this;
    }

    public Set<String> getFontStyleStringSet() {
        return fontStyleStringSet;
    }

    public AlignAndFontPojo setFontStyleStringSet(Set<String> fontStyleStringSet) {
        this.fontStyleStringSet = fontStyleStringSet;
        return this;
    }

    public Integer getFontSizeInteger() {
        return fontSizeInteger;
    }

    public AlignAndFontPojo setFontSizeInteger(Integer fontSizeInteger) {
        this.fontSizeInteger = fontSizeInteger;
        return this;
    }
}
