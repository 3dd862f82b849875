// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Hands on to SLF4J; a trailing Throwable among the arguments is logged as the exception.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
