/*
 * Part of the app-bundled library's replacement: passes the java.util.logging records of
 * apktool-lib (loggers under "brut") to a TaskLogger while a job runs.
 */
package lib.task;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class TaskLogHandler extends Handler {

    private static final Logger BRUT = Logger.getLogger("brut");

    private final TaskLogger logger;

    private TaskLogHandler(TaskLogger logger, boolean verbose) {
        this.logger = logger;
        setLevel(verbose ? Level.FINE : Level.INFO);
    }

    /** Starts passing the library's log to logger; close() the result to stop. */
    public static TaskLogHandler attach(TaskLogger logger, boolean verbose) {
        TaskLogHandler handler = new TaskLogHandler(logger, verbose);
        if (verbose) {
            BRUT.setLevel(Level.FINE);
        }
        BRUT.addHandler(handler);
        return handler;
    }

    @Override
    public void publish(LogRecord record) {
        if (logger != null && isLoggable(record)) {
            String message = record.getMessage();
            Object[] params = record.getParameters();
            if (message != null && params != null && params.length > 0) {
                message = java.text.MessageFormat.format(message, params);
            }
            logger.log(record.getLevel(), message, record.getThrown());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        BRUT.removeHandler(this);
    }
}
