/*
 * Converts each input file either from jar to dex or from dex to jar, depending on the flag given
 * to the constructor, and places the result through FileTask. The output goes next to the input,
 * or into the configured output directory when the "all_to_out_dir" preference is set or the input
 * cannot be modified. An ongoing notification and a result notification are shown when their
 * preferences are on.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

public class DexJarConvertTask extends FileTask {

	/**
	 * true means jar to dex, and false means dex to jar. This flag also chooses the title.
	 */
	private boolean jarToDex;
	/**
	 * These options are fixed at false and are handed to the dex-to-jar call chain as they are.
	 */
	private boolean verbose = false;
	private boolean keepDebug = false;
	private boolean keepLineNumbers = false;
	private boolean noAnnotations = false;
	private boolean keepReferences = false;
	private boolean stripDebugInfo = false;

	private Context context12;

	public DexJarConvertTask(Context context, FileBrowser listener, boolean jarToDex) {
        super(context, listener);
		context12 = context;
		this.jarToDex = jarToDex;
    }
	
	/**
	 * Works out the output path. It returns null after logging a warning when the output directory
	 * is unset, cannot be created or is not a directory. The name is the input name, or postfix
	 * when given, passed with ext to getUniqueFileName.
	 */
	private File resolveOutputFile(File inputFile, String postfix, String ext, FileTask task) {
		String dir = inputFile.getParent();
		String name = postfix == null ? inputFile.getName() : postfix;
		boolean toOutdir = Prefs.getBoolean(context12, "all_to_out_dir", false);
		boolean notWrittable = !FileActions.canModifyFile(context12, inputFile);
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
		String fileName = FileActions.getUniqueFileName(context12, dir, name, ext, 0);
		return new File(dir, fileName);
	}

	@Override
    protected int getTitleResId() {
		// This title also labels the ongoing notification started in onPreExecute.
		return jarToDex ? R.string.jar2dex : R.string.dex2jar;
    }

	@Override
	protected boolean processFile(File inputFile) {
		try {
			logInfo(R.string.mprocessing_file, inputFile.getName());
            int res;
			if (jarToDex) {
				File outputFile = resolveOutputFile(inputFile, null, ".dex", this);
				
				// Arguments for the jar-to-dex run: no-strict mode, the output path and the input
				// jar.
				String[] args = {
					"--no-strict",
					"--output=" + outputFile.getAbsolutePath(),
					inputFile.getAbsolutePath()
				}; 
                
                com.b.b.b.a.a_2.a_3 dx2jar = new com.b.b.b.a.a_2.a_3();
				dx2jar.a(args);
			    // A return of 0 is success; any other value is logged together with that code.
			    res = com.b.b.b.a.a_2.a(dx2jar);
				
				if (res == 0) {
					setOutputFile(outputFile.getParentFile());
				} else {
					logError(R.string.mprocessing_error, inputFile.getName(), new Integer(res));
				}
			} else {
				File outputFile = resolveOutputFile(inputFile, null, ".jar", this);
				// keepDebug is passed negated, so with its default of false this call receives
				// true.
				com.f.a.c.c_2.a(com.f.a.e.e_2.a(inputFile.getAbsolutePath())).a(verbose).a().e(!keepDebug).c(noAnnotations).d(keepLineNumbers).b(stripDebugInfo).f(keepReferences)
                        .a(outputFile);
                
                // In this branch, success means only that the call chain returned without
                // throwing; any exception reaches the catch blocks below.
                res = 0;
                
                if (res == 0) {
                    setOutputFile(outputFile.getParentFile());
                }
			}
			return res == 0;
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
		if (Prefs.getBoolean(context12, "build_notification", true)) {
			notifyResult(result); 
		}
	}

	@Override
	protected void onPreExecute()
	{
        super.onPreExecute();
		logInfo(R.string.mplease_wait, (Object) null);
		if (Prefs.getBoolean(context12, "ongoing_notification", true)) {
			startOngoing(context12.getString(getTitleResId()), "decompile_task");
		}
	}

}
