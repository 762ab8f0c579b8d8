/*
 * Turns smali into dex or dex into smali for each input. A directory is assembled into a dex file,
 * and a file is disassembled into a smali directory, both through TaskAnalyzer at the given API
 * level. The output location follows the same rules as the other file tasks: next to the input, or
 * in the output directory when the preference is set or the input cannot be modified.
 * Notifications follow the same preferences as the other tasks.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import lib.dex.DexException;
import lib.dex.DexOptions;
import lib.dex.TaskAnalyzer;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

public class SmaliDecompileTask extends FileTask {
    
    private int apiLevel;
    private FileBrowser listener;
    
    private Context context13;

    public SmaliDecompileTask(Context context, int api, FileBrowser browser) {
        super(context, browser);
        context13 = context;
        apiLevel = api;
        listener = browser;
    }
    
    /**
     * The same as the other tasks' resolver: it returns null after a warning when the output
     * directory is unset, cannot be created or is not a directory.
     */
    private File resolveOutputFile(File inputFile, String postfix, String ext, FileTask task) {
		String dir = inputFile.getParent();
		String name = postfix == null ? inputFile.getName() : postfix;
		boolean toOutdir = Prefs.getBoolean(context13, "all_to_out_dir", false);
		boolean notWrittable = !FileActions.canModifyFile(context13, inputFile);
		boolean allInOutdir = toOutdir || notWrittable;
		if (allInOutdir) {
			dir = Prefs.outputDir;
			if (dir == null) {
				task.logWarning(R.string.output_directory_not_set);
				return null;
			}
			File outDir = new File(dir);
			if (!outDir.exists() && !outDir.mkdirs()) {
				task.logWarning(R.string.output_directory_not_extsts, dir);
				return null;
			} else if (!outDir.isDirectory()) {
				task.logWarning(R.string.not_directory, dir);
				return null;
			}
		}
		String fileName = FileActions.getUniqueFileName(context13, dir, name, ext, 0);
		return new File(dir, fileName);
	}

    @Override
    protected int getTitleResId() {
        // This string also titles the ongoing notification.
        return R.string.mplease_wait;
    }

    @Override
    protected boolean processFile(File inputFile) {
        try {
            // The task itself is passed to the analyzer along with the default dex options.
            TaskAnalyzer analizer = new TaskAnalyzer(DexOptions.DEFAULT, this);
            if (inputFile.isDirectory()) {
                // A directory is assembled back into a dex named after the part following "_"
                String output = "classes";
                if (inputFile.getName().indexOf("_") >= 0) {
                    // The text after the first "_" becomes the dex name. For example,
                    // "smali_classes2" gives "classes2", while "smali" and "smali_" both give
                    // "classes".
                    output = inputFile.getName().substring(inputFile.getName().indexOf("_") + 1);
                    if (output.equals("")) output = "classes";
                }
                File dexFile = resolveOutputFile(inputFile, output, ".dex", this);
                setOutputFile(dexFile.getParentFile());
                // The source is named by its parent directory plus its name, and the analyzer's
                // boolean result is the task's result.
                return analizer.assemble(inputFile.getParentFile(), inputFile.getName(), dexFile, apiLevel);
            } else if (inputFile.isFile()) {
                String output = "smali";
                // "classes.dex" maps to "smali", and "classes3.dex" maps to "smali_classes3". A
                // name with no dot makes substring throw, and the catch below logs it.
                if (!inputFile.getName().equals("classes.dex")) {
                    output = "smali_" + inputFile.getName().substring(0, inputFile.getName().lastIndexOf("."));
                }
                // An empty extension is passed, so the result is a directory path and not a file.
                File dir = resolveOutputFile(inputFile, output, "", this);
                setOutputFile(dir);
                // The third argument comes from the "mBakdeb" preference, which defaults to true.
                analizer.disassemble(inputFile, dir, Prefs.getBoolean(context13, "mBakdeb", true), apiLevel);
                return true;
            } else {
                // Paths that are neither a file nor a directory, such as a missing file, are
                // logged as bad and return false.
                logError(R.string.errorf, inputFile.getAbsolutePath() + " is bad file");
            }
        } catch (DexException e) {
            logError(R.string.errorf, e.toString());
        } catch (OutOfMemoryError e) {
            logError(R.string.errorf, new Object[] { e.toString() });
        } catch (Exception e) {
            logError(R.string.errorf, new Object[] { e.toString() });
        }
        return false;
    }
    
    @Override
	protected void finishTask(Boolean result) {
		super.finishTask(result);
		if (Prefs.getBoolean(context13, "build_notification", true)) {
			notifyResult(result); 
		}
	}

	@Override
	protected void onPreExecute() {
        super.onPreExecute();
		if (Prefs.getBoolean(context13, "ongoing_notification", true)) {
			startOngoing(context13.getString(getTitleResId()), "decompile_task");
		}
	}

}
