// Stand-in for the OLAP client's distinct select over stored cells: rows hold the members only, or [count, member] with the distinct count.
package kd.bos.olap.dataSources;

public class DistinctSelectCommandInfo extends SelectCommandInfo {

    boolean includeDistinctCount;

    public void setIncludeDistinctCount(boolean includeDistinctCount) {
        this.includeDistinctCount = includeDistinctCount;
    }
}
