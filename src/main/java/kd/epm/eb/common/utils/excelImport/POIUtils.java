/*
 * Builds cell styles that mark problem cells in imported Excel workbooks.
 */
package kd.epm.eb.common.utils.excelImport;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 导入工具
 */
public class POIUtils {

    /**
     * 新建错误单元格样式（红底），一个工作簿只需一份，见 EpmThreadLocalUtils.getErrorStyle
     */
    public static CellStyle $getErrorStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.RED.getIndex());
        // The solid pattern is what makes the foreground color fill the cell; each call also adds
        // one more style to the workbook.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }
}
