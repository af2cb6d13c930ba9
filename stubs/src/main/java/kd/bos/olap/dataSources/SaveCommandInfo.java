// Stand-in for the OLAP client's save command: the row layout (value, then members of the dimensions), fixed members and write options.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo extends CommandInfo {

    final List<String> dimensions = new ArrayList<>();
    final Map<String, Object> fixedMeasures = new LinkedHashMap<>();
    String[] measures;
    List<FixedDimension> fixedDimensions = Collections.emptyList();
    boolean increment;
    boolean ignoreZeroValue;
    boolean ignoreDataLock;
    boolean disallowLockData;

    public void addDimensions(String... names) {
        dimensions.addAll(Arrays.asList(names));
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
        this.fixedDimensions = fixedDimensions == null ? Collections.<FixedDimension>emptyList() : fixedDimensions;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public void addFixedMeasure(String name, Object value) {
        fixedMeasures.put(name, value);
    }

    public void setIgnoreZeroValue(boolean ignoreZeroValue) {
        this.ignoreZeroValue = ignoreZeroValue;
    }

    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }

    public void setDisallowLockData(boolean disallowLockData) {
        this.disallowLockData = disallowLockData;
    }

    @Override
    public String toString() {
        return "SAVE " + (measures == null ? "[]" : Arrays.toString(measures)) + " BY " + dimensions + " FIXED " + fixedDimensions
                + (fixedMeasures.isEmpty() ? "" : " FIXED MEASURES " + fixedMeasures) + (increment ? " INCREMENT" : "")
                + (ignoreZeroValue ? " IGNORE ZERO" : "") + extText();
    }
}
