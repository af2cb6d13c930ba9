// Stand-in for the platform's logger interface: only the members this module calls.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void info(Throwable t);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
