// Stand-in for the OLAP client's computing command: expressions applied over a filtered range of the cube.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    final List<AndDimensionFilterItemCollection> orFilters = new ArrayList<>();
    List<DimensionFilterItem> filter = Collections.emptyList();
    String mainMeaName;
    String mainDimName;
    boolean ignoreZeroValue;
    /** True computes every cell of the range; otherwise only the cells that stored data reaches. */
    private Boolean isFullComputeMode;

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? Collections.<DimensionFilterItem>emptyList() : filter;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    public void addOrFilter(AndDimensionFilterItemCollection orFilter) {
        orFilters.add(orFilter);
    }

    public void setIgnoreZeroValue(boolean ignoreZeroValue) {
        this.ignoreZeroValue = ignoreZeroValue;
    }

    boolean fullCompute() {
        return Boolean.TRUE.equals(isFullComputeMode);
    }

    @Override
    public String toString() {
        return "COMPUTE " + expressionItems + " ON " + mainMeaName + " MAIN " + mainDimName + " WHERE " + filter
                + (orFilters.isEmpty() ? "" : " OR-ROWS " + orFilters) + (fullCompute() ? " FULL" : "")
                + (ignoreZeroValue ? " IGNORE ZERO" : "") + extText();
    }
}
