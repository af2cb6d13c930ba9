// Stand-in for the OLAP client's command base: extension properties (trace id and the like) travel with every command.
package kd.bos.olap.dataSources;

import java.util.Map;

public abstract class CommandInfo {

    private Map<String, String> extProperties;

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }

    String extText() {
        return extProperties == null || extProperties.isEmpty() ? "" : " EXT " + extProperties;
    }
}
