/*
 * Logging sink with separate tag-and-message methods for error and info output.
 */
package unnamed;

/**
 * 请求日志输出。
 */
public interface HttpLogger {
    void error(String tag, String msg);

    void info(String tag, String msg);
}
