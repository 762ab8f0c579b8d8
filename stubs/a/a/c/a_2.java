/*
 * The framework installer of the resource decoder/builder library the app bundles, under its
 * obfuscated name (FrameworkImportTask). Hands on to apktool-lib's brut.androlib.res.Framework:
 * a(file) stores the framework APK as <package id>.apk in the options' framework folder (p).
 */
package a.a.c;

import java.io.File;

import a.a.d_2;
import brut.androlib.res.Framework;
import lib.task.TaskLogHandler;
import lib.task.TaskLogger;

public class a_2 {

    /** The options to install with; the shared a.a.d_2.t when not set. */
    public d_2 a_5;

    private final TaskLogger logger;

    public a_2(TaskLogger logger) {
        this.logger = logger;
    }

    public void a(File frameworkApk) throws Exception {
        d_2 options = a_5 != null ? a_5 : d_2.t;
        TaskLogHandler log = TaskLogHandler.attach(logger, options.d);
        try {
            new Framework(options.toConfig()).installFramework(frameworkApk);
        } finally {
            log.close();
        }
    }
}
