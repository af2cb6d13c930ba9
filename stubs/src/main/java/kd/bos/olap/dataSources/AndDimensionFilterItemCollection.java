// Stand-in for the OLAP client's OR-row of a select or compute: one member per dimension, all of which a cell must match.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AndDimensionFilterItemCollection {

    final List<String[]> items = new ArrayList<>();

    public static AndDimensionFilterItemCollection create() {
        return new AndDimensionFilterItemCollection();
    }

    public void addFilter(String dimension, String member) {
        items.add(new String[] {dimension, member});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (String[] item : items) {
            sb.append(sb.length() > 1 ? " AND " : "").append(item[0]).append('@').append(item[1]);
        }
        return sb.append(')').toString();
    }
}
