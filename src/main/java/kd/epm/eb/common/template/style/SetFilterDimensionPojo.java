/*
 * Carries the dimensions offered for filtering and the numbers of those already chosen. It does
 * not extend StylePojo, so two instances are equal only when they are the same object.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 设置过滤维度：可选维度（编码、名称）与已选的过滤维度编码
 */
public class SetFilterDimensionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each map describes one dimension by number and name; callers choose the keys.
     */
    private List<Map<String, String>> dimensionNumberNameMapList;
    /**
     * Numbers of the selected filter dimensions, kept in the order given.
     */
    private List<String> filterDimensionNumberStringList;

    public List<Map<String, String>> getDimensionNumberNameMapList() {
        return dimensionNumberNameMapList;
    }

    public SetFilterDimensionPojo setDimensionNumberNameMapList(List<Map<String, String>> dimensionNumberNameMapList) {
        this.dimensionNumberNameMapList = dimensionNumberNameMapList;
        return this;
    }

    public List<String> getFilterDimensionNumberStringList() {
        return filterDimensionNumberStringList;
    }

    public SetFilterDimensionPojo setFilterDimensionNumberStringList(List<String> filterDimensionNumberStringList) {
        this.filterDimensionNumberStringList = filterDimensionNumberStringList;
        return this;
    }
}
