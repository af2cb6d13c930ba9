// Stand-in for the OLAP client's filter of one dimension to a list of members.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {

    final String dimension;
    final List<String> members;

    public DimensionFilterItem(String dimension, List<String> members) {
        this.dimension = dimension;
        this.members = members;
    }

    @Override
    public String toString() {
        return dimension + " IN " + members;
    }
}
