// Stand-in for the OLAP client's connection string builder: "key=value;" pairs naming the server URL, the cube and a persistent sandbox.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class OlapConnectionStringBuilder {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void setProvider(String provider) {
        values.put("Provider", provider);
    }

    public void setDataSource(String dataSource) {
        values.put("Data Source", dataSource);
    }

    public void setLanguage(String language) {
        values.put("Language", language);
    }

    public void setInitialCatalog(String initialCatalog) {
        values.put("Initial Catalog", initialCatalog);
    }

    public void setTimeout(int timeout) {
        values.put("Timeout", String.valueOf(timeout));
    }

    public void setPermitSlaveRead(boolean permitSlaveRead) {
        values.put("Permit Slave Read", String.valueOf(permitSlaveRead));
    }

    public void setPersistentSandboxName(String persistentSandboxName) {
        values.put("Persistent Sandbox Name", persistentSandboxName);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        values.forEach((k, v) -> {
            if (v != null) {
                sb.append(k).append('=').append(v).append(';');
            }
        });
        return sb.toString();
    }
}
