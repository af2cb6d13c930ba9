// Stand-in for the error the OLAP server reports to the client (unchecked, carrying the server's message).
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }
}
