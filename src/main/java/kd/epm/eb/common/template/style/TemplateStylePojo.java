/*
 * Serializable holder for one template style: id, name, number, row, column and cell style
 * objects, a default flag, a preset flag and a border colour. Every setter returns this, so a
 * style can be filled in one chain, such as new
 * TemplateStylePojo().setIdLong(1L).setNameString(n).
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

public class TemplateStylePojo implements Serializable {

	/**
	 * A fixed serialVersionUID; changing it stops earlier serialized styles from being read back.
	 */
	private static final long serialVersionUID = 2308699058558174909L;
	
	private Long idLong;
	private String nameString;
	private String numberString;
	/**
	 * The row, column and cell objects are held by reference; a getter returns the same instance
	 * that was set.
	 */
	private RowPojo rowPojo;
	private ColumnPojo columnPojo;
	private CellPojo cellPojo;
	/**
	 * Boolean wrappers are null until set, so unboxing getDefaultBoolean() or getPresetBoolean()
	 * into a boolean throws NullPointerException when unset.
	 */
	private Boolean defaultBoolean;
	private String borderColorString;
	private Boolean presetBoolean;
	
	public Long getIdLong() {
		return idLong;
	}
	/**
	 * Returning this lets calls be chained; the id stays null until set.
	 */
	public TemplateStylePojo setIdLong(Long idLong) {
		this.idLong = idLong;
		return this;
	}
	public String getNumberString() {
		return numberString;
	}
	public TemplateStylePojo setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}
	public String getNameString() {
		return nameString;
	}
	public TemplateStylePojo setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}
	public RowPojo getRowPojo() {
		return rowPojo;
	}
	public TemplateStylePojo setRowPojo(RowPojo rowPojo) {
		this.rowPojo = rowPojo;
		return this;
	}
	public ColumnPojo getColumnPojo() {
		return columnPojo;
	}
	public TemplateStylePojo setColumnPojo(ColumnPojo columnPojo) {
		this.columnPojo = columnPojo;
		return this;
	}
	public CellPojo getCellPojo() {
		return cellPojo;
	}
	public TemplateStylePojo setCellPojo(CellPojo cellPojo) {
		this.cellPojo = cellPojo;
		return this;
	}
	public Boolean getDefaultBoolean() {
		return defaultBoolean;
	}
	public TemplateStylePojo setDefaultBoolean(Boolean defaultBoolean) {
		this.defaultBoolean = defaultBoolean;
		return this;
	}
	public String getBorderColorString() {
		return borderColorString;
	}
	public TemplateStylePojo setBorderColorString(String borderColorString) {
		this.borderColorString = borderColorString;
		return this;
	}
	public Boolean getPresetBoolean() {
		return presetBoolean;
	}
	public TemplateStylePojo setPresetBoolean(Boolean presetBoolean) {
		this.presetBoolean = presetBoolean;
		return this;
	}
	
}
