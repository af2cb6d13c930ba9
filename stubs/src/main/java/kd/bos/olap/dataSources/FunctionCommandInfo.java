// Stand-in for the OLAP client's server function call (name and property bag), and the cube count of a server.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.server.OlapServer;

public class FunctionCommandInfo extends CommandInfo {

    final String functionName;
    final PropertyBag parameters;

    public FunctionCommandInfo(String functionName, PropertyBag parameters) {
        this.functionName = functionName;
        this.parameters = parameters == null ? new PropertyBag() : parameters;
    }

    public static int getCubeCount(OlapConnection conn) {
        OlapServer server = conn.server();
        synchronized (server) {
            return server.cubeCount();
        }
    }

    @Override
    public String toString() {
        return "FUNCTION " + functionName + parameters + extText();
    }
}
