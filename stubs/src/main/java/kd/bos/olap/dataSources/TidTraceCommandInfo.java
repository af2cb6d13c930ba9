// Stand-in for the OLAP client's transaction trace read: the cells a transaction (from its property bag) wrote, by the given dimensions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.PropertyBag;

public class TidTraceCommandInfo extends CommandInfo {

    final PropertyBag transaction;
    final List<String> dimensions = new ArrayList<>();

    public TidTraceCommandInfo(PropertyBag transaction) {
        this.transaction = transaction;
    }

    public void addDims(String... names) {
        dimensions.addAll(Arrays.asList(names));
    }

    @Override
    public String toString() {
        return "TRACE " + transaction + " BY " + dimensions + extText();
    }
}
