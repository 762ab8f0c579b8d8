/*
 * Packs all the given files into one archive at outputPath with a single ZipUtils.zipFilesWithMode
 * call, passing the method, level and aligned fields. The level starts at 0 and aligned starts
 * false; setLevel and setKillProtection must be called before processFiles runs to change them.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ZipUtils;
import ru.solranor.apktoom.R;

public class CompressTask extends FileTask {

    private Context context7;

    private String outputPath;

    private boolean aligned;

    private int level;

    private List<File> outputs;

    private int method;

    public CompressTask(Context context, String outputPath, int method, FileBrowser fm) {
        super(context, fm);
        this.context7 = context;
        this.outputPath = outputPath;
        this.aligned = false;
        this.level = 0;
        this.method = method;
        this.outputs = new ArrayList<File>();
    }

    @Override
    protected int getTitleResId() {
        return R.string.mcompression;
    }

    @Override
    protected boolean processFile(File input) {
        return false;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        logInfo(R.string.mplease_wait, (Object) null);
        ZipUtils.zipFilesWithMode(files, outputPath, method, aligned, level);
        return new Boolean(true);
    }

    @Override
    protected boolean shouldShowResult() {
        return false;
    }

    /**
     * Stores value in aligned, which processFiles passes to ZipUtils.zipFilesWithMode.
     */
    public void setKillProtection(boolean value) {
        this.aligned = value;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    protected void finishTask(Boolean result) {
        super.finishTask(result);
    }
}
