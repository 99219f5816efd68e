package jp.co.velralio.xgp.rncj.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the plug-ins. Every message is handed on to java.util.logging: trace is FINEST, debug
 * FINE, warn WARNING and error SEVERE.
 */
public class RNCLogger {

    /** The java.util.logging logger that writes the messages. */
    private final Logger logger;

    /** The class that logs, shown as the source of its messages. */
    private final String className;

    /**
     * Constructor.
     *
     * @param logger the java.util.logging logger to hand the messages on to
     * @param className the class that logs
     */
    RNCLogger(Logger logger, String className) {
        // The constructor is package-private, so loggers come only from RNCLoggerFactory.
        this.logger = logger;
        this.className = className;
    }

    /**
     * Check this before building a costly trace message. trace itself also drops the message below
     * FINEST.
     */
    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message) {
        // logp takes className as the source class and null as the method, so records show that
        // class instead of a caller java.util.logging would infer.
        logger.logp(Level.FINEST, className, null, message);
    }

    public void debug(String message) {
        logger.logp(Level.FINE, className, null, message);
    }

    public void debug(String message, Throwable throwable) {
        logger.logp(Level.FINE, className, null, message, throwable);
    }

    public void warn(String message) {
        logger.logp(Level.WARNING, className, null, message);
    }

    public void warn(String message, Throwable throwable) {
        logger.logp(Level.WARNING, className, null, message, throwable);
    }

    public void error(String message) {
        logger.logp(Level.SEVERE, className, null, message);
    }

    public void error(String message, Throwable throwable) {
        logger.logp(Level.SEVERE, className, null, message, throwable);
    }
}
