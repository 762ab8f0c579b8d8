package ru.solranor.apktoom.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import a.a.d_2;
import brut.androlib.ApkDecoder;
import brut.androlib.Config;
import brut.directory.ExtFile;
import lib.io.DirectoryUtils;
import lib.task.TaskLogHandler;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ApkInfoParser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

/**
 * Decodes APKs into project folders: AndroidManifest.xml and resources to XML, dex to smali, and
 * apktool.json, the layout that BuildTask builds back. The decompile dialog picks what is decoded.
 *
 * With the running flag set (AbstractTask.setRunning, by the split menus), the files are the
 * copied APKs of one split set in a temporary folder: each is decoded next to itself, resources
 * with dummy names and dex left as it is, and AntisplitTask then merges them, keeping the merged
 * project (setDecompileResources) or building it into one APK signed as setSignatureType says.
 */
public class DecompileTask extends AbstractTask {

    private final Context context;
    private final FileBrowser browser;
    private final String destination;
    private boolean decodeResources = true;
    private boolean decodeDex = true;
    private boolean optimize = false;
    private int resourceMode = 0;
    private boolean addNomedia = false;
    private boolean decompileResources = false;
    private int signatureType = 0;
    private boolean splitMode = false;
    private File splitDir;

    /** destination names the project folder, made in the output directory; null: next to the APK. */
    public DecompileTask(Context context, FileBrowser browser, String destination) {
        super(context, browser);
        this.context = context;
        this.browser = browser;
        this.destination = destination;
    }

    @Override
    protected int getTitleResId() {
        return R.string.decompile;
    }

    public void setDecodeResources(boolean decode) {
        decodeResources = decode;
    }

    public void setDecodeDex(boolean decode) {
        decodeDex = decode;
    }

    /** Smali without debug info (.line, .local, .param). */
    public void setOptimize(boolean on) {
        optimize = on;
    }

    /** Resource references that cannot be resolved: 0 removed, 1 dummies, 2 kept. */
    public void setResourceMode(int mode) {
        resourceMode = mode;
    }

    public void setAddNomedia(boolean add) {
        addNomedia = add;
    }

    /** Split set: keep the merged project instead of building it (R.id.decompile_res). */
    public void setDecompileResources(boolean keep) {
        decompileResources = keep;
    }

    /** Split set: the signature choice for the merged build (ApkSignHelper.loadSigningKeys). */
    public void setSignatureType(int type) {
        signatureType = type;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        splitMode = isRunning();
        if (splitMode && files.length > 0) {
            splitDir = files[0].getParentFile();
        }
        return super.processFiles(files);
    }

    @Override
    protected boolean processFile(File apk) {
        log(Level.INFO, apk.getName(), null);
        File outDir = null;
        TaskLogHandler logHandler = TaskLogHandler.attach(this, d_2.t.d);
        try {
            if (!apk.isFile()) {
                throw new java.io.FileNotFoundException(apk.getAbsolutePath());
            }
            Config config = d_2.t.toConfig();
            if (splitMode) {
                outDir = new File(apk.getParentFile(), baseName(apk.getName()));
                config.forceDelete = true;
                config.setDecodeSources(Config.DECODE_SOURCES_NONE);
                config.setDecodeResolveMode(Config.DECODE_RES_RESOLVE_DUMMY);
            } else {
                outDir = projectDir(apk);
                if (outDir == null) {
                    return false;
                }
                config.setDecodeResources(decodeResources ? Config.DECODE_RESOURCES_FULL : Config.DECODE_RESOURCES_NONE);
                config.setDecodeSources(decodeDex ? Config.DECODE_SOURCES_SMALI : Config.DECODE_SOURCES_NONE);
                config.baksmaliDebugMode = !optimize;
                config.setDecodeResolveMode(resourceMode == 1 ? Config.DECODE_RES_RESOLVE_DUMMY
                    : resourceMode == 2 ? Config.DECODE_RES_RESOLVE_RETAIN : Config.DECODE_RES_RESOLVE_REMOVE);
            }
            new ApkDecoder(config, new ExtFile(apk)).decode(outDir);
            // The app keeps the project's metadata as apktool.json.
            File yml = new File(outDir, "apktool.yml");
            new ApkInfoParser(yml).parse(new File(outDir, "apktool.json"));
            yml.delete();
            if (addNomedia && !splitMode) {
                new File(outDir, ".nomedia").createNewFile();
            }
            setResultFile(outDir);
            return true;
        } catch (Exception e) {
            log(Level.WARNING, e.getMessage(), e);
            if (outDir != null && !splitMode) {
                DirectoryUtils.deleteRecursively(outDir);
            }
            return false;
        } finally {
            logHandler.close();
        }
    }

    /**
     * "<name><suffix_apk>" next to the APK, or in the output directory when a destination is given,
     * the APK's folder can't be written or "all_to_out_dir" is on. " (1)", " (2)" ... keep it new.
     */
    private File projectDir(File apk) {
        String parent = apk.getParent();
        if (destination != null || !FileUtils.canModifyFile(context, apk.getParentFile()) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
            parent = AppSettings.outputDirectory;
            if (parent == null) {
                error(R.string.output_directory_not_set);
                return null;
            }
        }
        String name = Toaster.toSafeName(destination != null ? destination : baseName(apk.getName()))
            + Toaster.toSafeName(AppSettings.getPrefString(context, "suffix_apk", "_src"));
        File dir = new File(parent, name);
        for (int i = 1; dir.exists(); i++) {
            dir = new File(parent, name + " (" + i + ")");
        }
        return dir;
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    @Override
    protected boolean isNotifiable() {
        // A decoded split set goes on to AntisplitTask, which shows the result.
        return !splitMode;
    }

    @Override
    protected void onFinished(Boolean result) {
        super.onFinished(result);
        if (!splitMode) {
            if (AppSettings.getPrefBoolean(context, "build_notification", true)) {
                notifyResult(result);
            }
            return;
        }
        if (result && !isCancelled()) {
            AntisplitTask task = new AntisplitTask(context, browser, signatureType);
            task.setKeepProject(decompileResources);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, splitDir);
                return;
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }
        setRunning(false);
        if (splitDir != null) {
            DirectoryUtils.deleteRecursively(splitDir);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (AppSettings.getPrefBoolean(context, "ongoing_notification", true)) {
            showNotification(context.getString(getTitleResId()), "decompile_task");
        }
    }
}
