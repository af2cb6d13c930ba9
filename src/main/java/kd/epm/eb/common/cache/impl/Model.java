/*
 * Holds a model's show number, report type and data source, and tells the application type by
 * comparing the report type with an ApplicationTypeEnum index.
 */
package kd.epm.eb.common.cache.impl;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（epm_model）
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String showNumber;
    private String reportType;
    private Long dataSourceId;

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * 老 EB 体系
     */
    public boolean isModelByEB() {
        // equals is called on the enum index, so a null report type makes all three checks return
        // false instead of throwing.
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * 新 EB 体系
     */
    public boolean isModelByNewEB() {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    public boolean isModelByBGMD() {
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType);
    }

    /**
     * 体系级多维库（EB 体系使用）
     */
    public String getCubeNumber() {
        // Example: model number M01 gives CUBEM01.
        return "CUBE" + getNumber();
    }
}
