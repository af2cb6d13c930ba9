/*
 * Serializable holder for one column header of an import template: a column position string, a
 * display label, a longer tip text and a nullable Boolean flag for extension-field rows. The
 * constructors fill more of these fields in turn, and each setter returns the same instance so
 * calls can be chained.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

public class Header  implements Serializable {

    private static final long serialVersionUID = 4049697915886816656L;

    /** 相对于模板中第几列的顺序号 */
    private String columnNum;
    /** 汉字提示 */
    private String header;
    /** 详细描述 */
    private String tips;
    /** 是否是扩展字段行 */
    private Boolean extFieldBoolean;

    /**
     * Leaves every field null, including the Boolean flag, so callers of getExtFieldBoolean must
     * handle null rather than assume false.
     */
    public Header() { }


    public Header(String header, String tips) {
        this.header = header;
        this.tips = tips;
    }
    public Header(String columnNum, String header, String tips) {
        this.columnNum = columnNum;
        this.header = header;
        this.tips = tips;
    }
    public Header( String columnNum, String header, String tips,Boolean extFieldBoolean) {
        this.columnNum = columnNum;
        this.header = header;
        this.tips = tips;
        this.extFieldBoolean=extFieldBoolean;
    }

    public String getColumnNum() {
        return columnNum;
    }
    /**
     * Returning this allows chained building, such as new
     * Header().setColumnNum(...).setHeader(...).setTips(...).
     */
    public Header setColumnNum(String columnNum) {
        this.columnNum = columnNum;
        return this;
    }
    public String getHeader() {
        return header;
    }

    public Header setHeader(String header) {
        this.header = header;
        return this;
    }

    public String getTips() {
        return tips;
    }
    public Header setTips(String tips) {
        this.tips = tips;
        return this;
    }

    public Boolean getExtFieldBoolean() {
        return extFieldBoolean;
    }
    public Header setExtFieldBoolean(Boolean extFieldBoolean) {
        this.extFieldBoolean = extFieldBoolean;
        return this;
    }
}
