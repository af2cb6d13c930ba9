/*
 * Holds which export sets to include, built either through setters or by parsing a comma-delimited
 * selection string. The class is Serializable with a fixed serialVersionUID, so its four boolean
 * fields form its serialized shape.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

public class RelQueryExecuteExportSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean exportAll;

    private boolean exportOlapData; // 导出预算数据多维模型数据扩展集

    private boolean exportBillSummary; // 导出预算单据扩展集

    private boolean exportBillDetail; // 导出预算单据明细扩展集

    public RelQueryExecuteExportSetting() {
        super();
    }

    /**
     * Matches only codes wrapped in commas. For example, ",1,3," sets OLAP data and bill detail,
     * while "1,3" sets nothing because no code has commas on both sides. Null leaves every flag
     * false, and exportAll is never set here.
     */
    public RelQueryExecuteExportSetting(String multiValue) {
        if (multiValue != null) {
            if (multiValue.contains(",1,")) {
                exportOlapData = true;
            }
            if (multiValue.contains(",2,")) {
                exportBillSummary = true;
            }
            if (multiValue.contains(",3,")) {
                exportBillDetail = true;
            }
        }
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

    public boolean isExportOlapData() {
        return exportOlapData;
    }

    public void setExportOlapData(boolean exportOlapData) {
        this.exportOlapData = exportOlapData;
    }

    public boolean isExportBillSummary() {
        return exportBillSummary;
    }

    public void setExportBillSummary(boolean exportBillSummary) {
        this.exportBillSummary = exportBillSummary;
    }

    public boolean isExportBillDetail() {
        return exportBillDetail;
    }

    public void setExportBillDetail(boolean exportBillDetail) {
        this.exportBillDetail = exportBillDetail;
    }
}
