/*
 * The log interface of the resource decoder/builder library the app bundles, written from its
 * callers: AbstractTask implements it, and ApkSignHelper, the builder (core.build.TaskAnalyzer)
 * and the framework installer (a.a.c.a_2) write to it.
 */
package lib.task;

import java.util.logging.Level;

public interface TaskLogger {

    void log(Level level, String message, Throwable throwable);

    void error(int resId, Object... args);

    void debug(int resId, Object... args);

    void warning(int resId, Object... args);

    void info(int resId, Object... args);

    /** A line with no level prefix. */
    void message(int resId, Object... args);
}
