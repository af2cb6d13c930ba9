/*
 * Holds the multidimensional database connection settings, fixed at construction. The port is kept
 * as a string, and the username and password are returned exactly as stored, with no decoding done
 * here.
 */
package kd.epm.eb.common.olapdao;

/**
 * 多维数据库数据源：地址、端口和（加密保存的）用户名、密码
 */
public class ShrekDataSource {

    private final String ip;
    private final String port;
    private final String username;
    private final String password;

    public ShrekDataSource(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
