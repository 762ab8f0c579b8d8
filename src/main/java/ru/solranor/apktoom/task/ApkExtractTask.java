/*
 * Extracts entries from zip files into one output directory. processFile handles one input file:
 * it logs the file's path and passes this task's entry list and the keepPaths and overwrite flags
 * to ZipUtils.extractZipFiltered. An exception is logged as a warning and makes that file report
 * false. When the task finishes with a true result, the optional done callback runs after
 * AbstractTask's own onFinished.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ZipUtils;
import ru.solranor.apktoom.R;

public class ApkExtractTask extends AbstractTask {

    private Context context;

    private FileBrowser fragment;

    private File outputDir;

    /**
     * Entry names handed to ZipUtils.extractZipFiltered for every input file; the first
     * constructor leaves the list empty.
     */
    private List<String> entries;

    /**
     * Null unless given to the second constructor, in which case onFinished runs nothing extra.
     */
    private Runnable doneCallback;

    private boolean keepPaths;

    private boolean overwrite;

    /**
     * Builds a task with no entries and no done callback; outputDir receives the entries of every
     * input file.
     */
    public ApkExtractTask(Context ctx, FileBrowser fm, File outputDir) {
        super(ctx, fm);
        this.context = ctx;
        this.fragment = fm;
        this.entries = new ArrayList<String>();
        this.outputDir = outputDir;
        this.doneCallback = null;
        this.keepPaths = false;
        this.overwrite = false;
    }

    /**
     * The entries are copied, so later changes to the caller's list do not reach the task.
     */
    public ApkExtractTask(Context ctx, FileBrowser fm, File outputDir, List<String> entries, Runnable callback) {
        super(ctx, fm);
        this.context = ctx;
        this.fragment = fm;
        this.entries = new ArrayList<String>();
        this.entries.addAll(entries);
        this.outputDir = outputDir;
        this.doneCallback = callback;
        this.keepPaths = false;
        this.overwrite = false;
    }

    @Override
    protected int getTitleResId() {
        return R.string.extract;
    }

    @Override
    protected boolean isNotifiable() {
        return false;
    }

    @Override
    protected boolean processFile(File input) {
        info(R.string.extraction, input.getAbsolutePath());
        boolean result;
        try {
            // keepPaths and overwrite stay false unless their setters are called before the task
            // runs.
            ZipUtils.extractZipFiltered(context, input, outputDir, this.entries, keepPaths, overwrite, null);
            result = true;
        } catch (Exception e) {
            // The failure is only logged as a warning, and this file reports false.
            log(Level.WARNING, e.getMessage(), e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onFinished(Boolean result) {
        super.onFinished(result);
        // super.onFinished runs in every case, and the callback runs only after it, only when the
        // result is true.
        if (result.booleanValue() && (this.doneCallback != null)) this.doneCallback.run();
    }

    /**
     * This sets keepPaths.
     */
    public void setKeepPaths(boolean value) {
        this.keepPaths = value;
    }

    /**
     * This sets overwrite.
     */
    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }
}
