/*
 * Stand-in for the host platform: the logger handed out by LogFactory. Messages may hold "{}"
 * placeholders that are filled with the arguments in order; a last argument that is a Throwable
 * and has no placeholder of its own is logged as the cause.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
