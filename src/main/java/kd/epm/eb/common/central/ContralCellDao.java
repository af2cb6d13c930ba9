/*
 * Serializable bean for one organization-range row of a centralized-control record;
 * CentraliTransUtils fills it from one orgrange entry, one setter per column.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;

/**
 * 集中管控的组织范围行
 */
public class ContralCellDao implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Target entity id, taken from the entry's entity column.
     */
    private Long targetEntity;
    /**
     * Display text of the dimension range, read from the range column, while dimensionrange holds
     * the stored form.
     */
    private String dimensionrangeShow;
    private String dimensionrange;
    /**
     * Read from the rangenumbers column.
     */
    private String rangenumbers;
    /**
     * Read from entityrange; entityRangeNumbers comes from entityrangenumbers.
     */
    private String entityRange;
    private String entityRangeNumbers;

    public Long getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(Long targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getDimensionrangeShow() {
        return dimensionrangeShow;
    }

    public void setDimensionrangeShow(String dimensionrangeShow) {
        this.dimensionrangeShow = dimensionrangeShow;
    }

    public String getDimensionrange() {
        return dimensionrange;
    }

    public void setDimensionrange(String dimensionrange) {
        this.dimensionrange = dimensionrange;
    }

    public String getRangenumbers() {
        return rangenumbers;
    }

    public void setRangenumbers(String rangenumbers) {
        this.rangenumbers = rangenumbers;
    }

    public String getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(String entityRange) {
        this.entityRange = entityRange;
    }

    public String getEntityRangeNumbers() {
        return entityRangeNumbers;
    }

    public void setEntityRangeNumbers(String entityRangeNumbers) {
        this.entityRangeNumbers = entityRangeNumbers;
    }
}
