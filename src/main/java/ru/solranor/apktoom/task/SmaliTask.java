/*
 * Assembles smali folders into dex files and disassembles dex files into smali folders, one input
 * per processFile call, using a TaskAnalyzer built with SmaliOptions.DEFAULT and the sdkVersion
 * given at construction. A directory input is assembled, a regular file is disassembled, and
 * anything else is reported as an error. buildOutputFile chooses where results go, falling back to
 * the configured output directory, and onPreExecute and onFinished add notifications when the
 * preferences allow.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import smalitool.core.AnalyzerException;
import smalitool.core.SmaliOptions;
import smalitool.core.TaskAnalyzer;

public class SmaliTask extends AbstractTask {

  private Context context;
  private int sdkVersion;
  private FileBrowser callback;

  public SmaliTask(Context context, int sdkVersion, FileBrowser callback) {
    super(context, callback);
    this.context = context;
    this.sdkVersion = sdkVersion;
    this.callback = callback;
  }

  // Uses the configured output directory when the source folder is not writable or the setting asks for it
  private File buildOutputFile(File file, String outputName, String ext, AbstractTask task) {
    // The output goes beside the source unless forced to the output directory or the source folder
    // cannot be modified; an unusable output directory logs a warning and returns null.
    String outDir = file.getParent();
    String newName = outputName == null ? file.getName() : outputName;
    boolean modify = FileUtils.canModifyFile(context, file);
    boolean move = AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
    if (move || !modify) {
      outDir = AppSettings.outputDirectory;
      if (outDir == null) { 
        task.warning(R.string.output_directory_not_set);
        return null;
      }
      File out = new File(outDir);
      if (!out.exists() && !out.mkdirs()) {
        task.warning(R.string.output_directory_not_extsts, outDir);
        return null;
      }
      if (!out.isDirectory()) {
        task.warning(R.string.not_directory, outDir);
        return null;
      }
    }
    String resultFilePath = FileUtils.getUniqueName(context, outDir, newName, ext, 0);
    return new File(outDir, resultFilePath);
  }

  @Override
  protected int getTitleResId() {
    return R.string.mplease_wait;
  }

  @Override
  protected boolean processFile(File file) {
    try {
      SmaliOptions prefs = SmaliOptions.DEFAULT;
      TaskAnalyzer task = new TaskAnalyzer(prefs, this);
      if (file.isDirectory()) {
        // A smali folder "smali_<name>" is assembled into "<name>.dex", plain "smali" into "classes.dex"
        int in = file.getName().indexOf("_"); 
        String newName = "classes";
        // The name after the first underscore is used: "smali_classes2" gives "classes2",
        // "smali_a_b" gives "a_b", and "smali_" leaves an empty name that becomes "classes".
        if (in >= 0) {
          newName = file.getName().substring(in + 1);
          if (newName.equals("")) {
            newName = "classes";
          }
        }
        File outFile = buildOutputFile(file, newName, ".dex", this);
        if (outFile == null) {
          return false;
        }
        // The result folder is recorded before assembly runs, so it is set even when assemble
        // returns false.
        setResultFile(outFile.getParentFile());
        // assemble receives the parent folder and the folder name separately, and its boolean
        // becomes this file's result.
        return task.assemble(file.getParentFile(), file.getName(), outFile, sdkVersion);
      } else if (file.isFile()) {
        // "classes.dex" maps to "smali"; other files get "smali_" plus the name up to the last
        // dot, so "classes2.dex" gives "smali_classes2".
        String newName = file.getName().equals("classes.dex") ? "smali" : "smali_" + file.getName().substring(0, file.getName().lastIndexOf(".")); 
        // Empty extension because the output is a folder named directly by newName.
        File outFile = buildOutputFile(file, newName, "", this);
        setResultFile(outFile);
        // The "mBakdeb" preference, default true, is passed as the third disassemble argument; the
        // result is true once disassemble returns without throwing.
        task.disassemble(file, outFile, AppSettings.getPrefBoolean(context, "mBakdeb", true), sdkVersion);
        return true;
      } else {
        error(R.string.errorf, file.getAbsolutePath() + " is bad file");
      }
    } catch (AnalyzerException e2) {
      error(R.string.errorf, e2.toString() );
    } catch (OutOfMemoryError e) {
      error(R.string.errorf, e.toString() );
    } catch (Exception e3) {
      error(R.string.errorf, e3.toString() );
    }
    return false;
  }

  @Override
  protected void onFinished(Boolean result) {
    super.onFinished(result);
    if (AppSettings.getPrefBoolean(context, "build_notification", true)) {
      notifyResult(result);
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
