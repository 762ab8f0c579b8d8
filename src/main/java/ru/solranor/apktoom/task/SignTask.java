/*
 * Signs an APK through AbstractTask's per-file hook. processFile reads minSdkVersion from the
 * manifest, picks a non-clashing output path with outputFile, records it as the result file, and
 * hands the work to ApkSignHelper.signApkWithLog, passing itself for logging. outputFile keeps the
 * source directory unless the file cannot be modified there or the "all_to_out_dir" preference is
 * set; in that case AppSettings.outputDirectory is used and created if absent. When no FileBrowser
 * listener was given, onFinished asks MainActivity to open a null file.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;

public class SignTask extends AbstractTask {
    private FileBrowser listener;
    private Context context;
    private final ApkSignHelper signer;

    public SignTask(Context context, FileBrowser listener, ApkSignHelper signer) {
        super(context, listener);
        this.context = context;
        this.signer = signer;
        this.listener = listener;
    }

    @Override
    protected int getTitleResId() {
        return R.string.sign_run_title;
    }
    
    /**
     * Returns null after reporting an error through task.warning. Otherwise it returns a file
     * that does not overwrite an existing one.
     */
    public File outputFile(File file, String name, AbstractTask task) {
        String outDir = file.getParent();
        //output directory
        String outFileName = name == null ? file.getName() : name;
        boolean outputDirNeeded = AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
        // The configured output directory replaces the source directory either when the source
        // cannot be written or when the user asked for all output in one place.
        if (!FileUtils.canModifyFile(context, file) || outputDirNeeded) {
            outDir = AppSettings.outputDirectory;
            if (outDir == null) {
                task.warning(R.string.output_directory_not_set);
                return null;
            }
            File df = new File(outDir);
            // mkdirs is only tried when the directory is missing; an existing path that is a plain
            // file falls through to the isDirectory check.
            if (!df.exists() && !df.mkdirs()) {
                task.warning(R.string.output_directory_not_extsts, outDir);
                return null;
            }
            if (!df.isDirectory()) {
                task.warning(R.string.not_directory, outDir);
                return null;
            }
        }
        //make sure we do not overwrite any files
        String[] splittedName = FileUtils.splitNameAndExtension(outFileName);
        // The suffix goes before the extension. For example, if "app.apk" splits into "app" and
        // "apk", the candidate base is "app_sign" with ".apk", and getUniqueName picks a name free
        // in outDir.
        outFileName = FileUtils.getUniqueName(context, outDir,
                splittedName[0] + "_sign", "." + splittedName[1], 0);
        return new File(outDir, outFileName);
    }

    // task

    @Override
    protected boolean processFile(File file) {
        info(R.string.sign_run_title, null);
        int level = 0;
        try {
            // The minimum SDK level is passed to the signer; parsing errors and values below 1
            // both fall back to 14.
            ManifestParser manifest = new ManifestParser(file);
            level = manifest.getMinSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            level = 14;
        }
        if (level < 1) level = 14;
        
        File newFile = outputFile(file, file.getName(), this);
        // A null output means the reason has already been reported through warning, so signing is
        // skipped.
        if (newFile == null) return false;
        // Set before signing, so the result file is recorded even if signApkWithLog then returns
        // false.
        setResultFile(newFile);
        return signer.signApkWithLog(file, newFile, level, this);
    }
    
    @Override
    protected void onFinished(Boolean success) {
        super.onFinished(success);
        if (listener == null) {
            MainActivity.getInstance().openFile(null);
        }
    }
    
}
