// Stand-in for the MDX engine's member: a holder of its dimension and the properties put in.
package kd.epm.eb.algo.olap.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.Dimension;

public class MemberImpl {

    private final Dimension dimension;
    private final Map<String, Object> properties = new HashMap<>();

    public MemberImpl(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
