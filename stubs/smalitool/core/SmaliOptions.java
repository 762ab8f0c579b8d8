package smalitool.core;

/**
 * Stands in for the options of the smali/baksmali wrapper (smalitool.core.SmaliOptions) that
 * TaskAnalyzer runs with; DEFAULT uses as many worker threads as the smali tools do by default.
 */
public class SmaliOptions {

    public static final SmaliOptions DEFAULT = new SmaliOptions(Math.min(Runtime.getRuntime().availableProcessors(), 6));

    public final int jobs;

    public SmaliOptions(int jobs) {
        this.jobs = jobs;
    }
}
