/*
 * Converts each file handed to it by AbstractTask in one direction fixed at construction: with
 * jarToDex set it runs DexCompiler to write a .dex, otherwise it reads the file through DexReaders
 * and writes a .jar with DexJarConverter. buildOutputFile chooses the target path, and processFile
 * reports progress, errors and the result folder through the AbstractTask methods. onPreExecute
 * and onFinished add notifications when the matching preferences are on.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import com.dexbuild.core.command.compiler.DexCompiler;
import com.jarconv.core.dex.DexJarConverter;
import com.jarconv.core.reader.DexReaders;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;

public class DexConvertTask extends AbstractTask {

  /**
   * These flags stay false; they are only fed into the converter's builder calls in processFile.
   */
  private boolean verbose = false;

  private boolean jarToDex;
  private Context context;
  private boolean stripDebug = false;
  private boolean skipSynthetic = false;
  private boolean keepLines = false;
  private boolean noInline = false;
  private boolean forceRecompile = false;

  public DexConvertTask(Context context, FileBrowser callback, boolean jarToDex) {
    super(context, callback);
    this.context = context;
    this.jarToDex = jarToDex;
  }

  // Uses the configured output directory when the source folder is not writable or the setting asks for it
  private File buildOutputFile(File file, String outputName, String ext, AbstractTask task) {
    // The output goes next to the source unless the setting forces the output directory or the
    // source folder cannot be modified. An unset, uncreatable or non-directory output path logs a
    // warning and returns null, which processFile treats as failure.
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
    return jarToDex ? R.string.jar2dex : R.string.dex2jar;  
  }

  @Override
  protected boolean processFile(File file) {
    try {
      info(R.string.mprocessing_file, file.getName());
      if (jarToDex) {
        File out = buildOutputFile(file, null, ".dex", this);
        if (out == null) {
          return false;
        }
        // --output points DexCompiler at the chosen path; a nonzero return code is reported with
        // the file name and counts as failure.
        String[] args = new String[] {"--no-strict", "--output=" + out.getAbsolutePath(), file.getAbsolutePath()};
        DexCompiler.Options options = new DexCompiler.Options();
        options.parse(args);
        int res = DexCompiler.run(options);
        if (res == 0) {
          // The containing folder, not the file itself, is recorded as the result.
          setResultFile(out.getParentFile());  
        } else {
          error(R.string.mprocessing_error, file.getName(), new Integer(res) );  
        }
        return res == 0;
      } else {
        File out = buildOutputFile(file, null, ".jar", this);
        if (out == null) {
          return false;
        }
        DexJarConverter.from(DexReaders.open(file.getAbsolutePath()))
          .reuseRegisters(verbose)
          .sortTopologically()
          .skipDebug(!stripDebug)
          .optimizeSynchronized(keepLines)
          .printIr(skipSynthetic)
          .noCode(forceRecompile)
          .skipExceptions(noInline)
          .to(out);
        setResultFile(out.getParentFile());
        return true;
      }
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
    // "build_notification" and "ongoing_notification" both default to true, so notifications
    // appear unless switched off.
    if (AppSettings.getPrefBoolean(context, "build_notification", true)) {
      notifyResult(result);
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Casting null to Object passes one null argument to the varargs instead of a null array.
    info(R.string.mplease_wait, (Object) null);
    if (AppSettings.getPrefBoolean(context, "ongoing_notification", true)) {
      showNotification(context.getString(getTitleResId()), "decompile_task");  
    }
  }

}
