// Stand-in for the OLAP client's select command: filters (IN within a dimension, AND across), OR-rows, select dimensions and read options.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo extends CommandInfo {

    final Map<String, List<String>> filters = new LinkedHashMap<>();
    final List<AndDimensionFilterItemCollection> orFilters = new ArrayList<>();
    final List<String> measures = new ArrayList<>();
    List<String> dimensions = new ArrayList<>();
    boolean excludeNull;
    boolean excludeDynamicCalcResult;
    boolean excludeNullOrDefault;
    int top;
    DynamicCalcVersion dynamicCalcVersion;

    public void addFilter(String dimension, String... members) {
        filters.computeIfAbsent(dimension, k -> new ArrayList<>()).addAll(Arrays.asList(members));
    }

    public void addOrFilter(AndDimensionFilterItemCollection filter) {
        orFilters.add(filter);
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public void addDims(String... names) {
        dimensions.addAll(Arrays.asList(names));
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setDynamicCalcVersion(DynamicCalcVersion dynamicCalcVersion) {
        this.dynamicCalcVersion = dynamicCalcVersion;
    }

    @Override
    public String toString() {
        return "SELECT " + measures + " BY " + dimensions + " WHERE " + filters + (orFilters.isEmpty() ? "" : " OR-ROWS " + orFilters)
                + (excludeNull ? " EXCLUDE NULL" : "") + (excludeNullOrDefault ? " EXCLUDE NULL OR DEFAULT" : "")
                + (excludeDynamicCalcResult ? " STORED ONLY" : "") + (top > 0 ? " TOP " + top : "") + extText();
    }
}
