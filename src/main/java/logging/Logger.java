package logging;

/**
 * Receives parse failures: the JSON text that failed and the cause.
 */
public interface Logger {

    void error(String json, Throwable e);
}
