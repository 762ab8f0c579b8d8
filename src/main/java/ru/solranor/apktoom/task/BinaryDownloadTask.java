/*
 * Downloads a list of named binaries in the background from one of several base URLs, showing a
 * progress dialog and collecting a text log of each file's outcome. doInBackground walks the names
 * in order and calls downloadFile for each, which streams to disk, marks the file executable and
 * records the path of "aapt" or "aapt2" in AppSettings. When all succeed a success dialog shows
 * the log; otherwise an error dialog offers a retry that starts a fresh task for only the failed
 * names. The dialog's cancel button cancels the task, which downloadFile checks between buffer
 * reads.
 */
package ru.solranor.apktoom.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.Toaster;

public class BinaryDownloadTask extends AsyncTask<String, Integer, Boolean> {

  private File outputDir;
  /**
   * Index into mirrorUrls, read from the "aapts_server" preference (0 when unset); it picks the
   * base URL for every file in this run.
   */
  private int mirrorIndex;
  /**
   * Gets one line per file, success or error, and becomes the message of the final dialog.
   */
  private StringBuilder log;
  /**
   * Name of the file being downloaded, set by doInBackground before each downloadFile call;
   * downloadFile uses it for file names and log lines, updateProgress for the dialog message.
   */
  private String currentName;
  private ProgressDialog progressDialog;
  private boolean installOnSuccess;
  private boolean keepTempFile;
  private Context context;
  private String remotePath;
  /**
   * Names whose download returned false, collected by doInBackground and handed to RetryRunnable.
   */
  private List<String> failedNames;
  private final String[] mirrorUrls = {"https://raw.githubusercontent.com/sample-dev/binaries/master", "https://mirror-one.example", "https://mirror-two.example", "https://mirror-three.example"};

  class CancelClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
      // cancel(true) also interrupts the worker thread; downloadFile notices through isCancelled
      // after its next read.
      cancel(true);
      dialog.dismiss();
    }
  }

  class CancelDismissListener implements DialogInterface.OnCancelListener {
    public void onCancel(DialogInterface dialog) {
      cancel(true);
    }
  }

  // Retries only the files that failed in this run
  class RetryRunnable implements Runnable {
    public void run() {
      // An AsyncTask runs only once, so a retry builds a new task with the same directory, remote
      // path and flags.
      BinaryDownloadTask task = new BinaryDownloadTask(context, outputDir, remotePath);
      task.setInstallOnSuccess(installOnSuccess);
      task.setKeepTempFile(keepTempFile);
      try {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, failedNames.toArray(new String[failedNames.size()]));
      } catch (RejectedExecutionException e) {
        // Thrown when the thread pool cannot accept the task; a toast is shown and nothing is
        // retried.
        Toaster.show(context, R.string.error_try_again);
      }
    }
  }

  public BinaryDownloadTask(Context context, File outputDir, String remotePath) {
    this.context = context;
    this.outputDir = outputDir;
    this.remotePath = remotePath;
    this.installOnSuccess = false;
    // By default the binary stays under its "_64" name, so the stored aapt or aapt2 path points
    // there unless setKeepTempFile(false) is called.
    keepTempFile = true;
    mirrorIndex = AppSettings.getPrefInt(this.context, "aapts_server", 0);
    log = new StringBuilder();
    failedNames = new ArrayList<String>();
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.mplease_wait));
    progressDialog.setIndeterminate(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setCancelable(false);
    progressDialog.setButton(this.context.getString(R.string.cancel), new CancelClickListener());
    progressDialog.setOnCancelListener(new CancelDismissListener());
    // mkdir creates only the last path element and its result is ignored; if the directory is
    // missing, opening the output stream throws and the exception is logged for that file.
    this.outputDir.mkdir();
  }

  // Downloads into "<name>_64"; unless the temp file is kept, it then replaces "<name>"
  private boolean downloadFile(String requestedFileUrl) {

    boolean ok = true;
    // Without a network the file is logged as a network error and fails without any connection
    // being opened.
    if (AppUtils.isNetworkAvailable(context)) {
      InputStream input = null;
      OutputStream output = null;
      HttpURLConnection con = null;
      File resultFile = new File(outputDir, currentName);
      File resultFile2 = new File(outputDir, currentName + "_usr");
      File outputFile = new File(outputDir, currentName + "_64");
      try {
        URL urlToDownload = new URL(requestedFileUrl);
        con = (HttpURLConnection) urlToDownload.openConnection();
        con.setDefaultUseCaches(false);
        con.setUseCaches(false);
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", AppSettings.userAgent);
        // The connection must open within 6 s and each read must return within 10 s; otherwise an
        // exception reaches the catch block and the file fails.
        con.setConnectTimeout(6000);
        con.setReadTimeout(10000); 
        con.connect();
        // A non-200 status removes any leftover "_64" file and fails; the finally block still
        // disconnects.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
          if (outputFile.exists()) outputFile.delete();
          log.append(currentName + ": response code " + con.getResponseCode()).append("\n");
          return false;
        }
        // -1 when the server sends no length; progress is then never published and the dialog
        // stays indeterminate.
        int fileLength = con.getContentLength();
        input = con.getInputStream();
        output = new FileOutputStream(outputFile);
        byte[] buffer = new byte[Constants.getBufferSize()];
        int total = 0;
        int len1 = 0;
        while ((len1 = input.read(buffer)) != -1) {
          // Checked on every buffer, so cancellation stops within one read; the partial file is
          // deleted and the file counts as failed.
          if (isCancelled()) {
            input.close();
            if (outputFile.exists()) {
              outputFile.delete();
            }
            ok = false;
            break;
          }
          total += len1;
          if (fileLength > 0) {
            publishProgress(new Integer[]{new Integer(total), new Integer(fileLength)});
          }
          output.write(buffer, 0, len1);
        }
        if (isCancelled()) {
          if (outputFile.exists()) {
            outputFile.delete();
          }
        } else {
          // Both the plain name and its "_usr" variant are removed so only the new download
          // remains.
          if (resultFile.exists()) {
            resultFile.delete();
          }
          if (resultFile2.exists()) {
            resultFile2.delete();
          }
          if (!keepTempFile) {
            outputFile.renameTo(resultFile);
            outputFile = new File(outputDir, currentName);
          }
          // Applies to whichever path is final: "<name>_64" when kept, "<name>" after the rename.
          outputFile.setExecutable(true);
          if (currentName.equals("aapt")) {
            AppSettings.aaptPath = outputFile.getAbsolutePath();
          } else if (currentName.equals("aapt2")) {
            AppSettings.aapt2Path = outputFile.getAbsolutePath();
          }
          log.append(context.getString(R.string.download_success, currentName)).append("\n");
        }
      } catch (Exception e) {
        ok = false;
        log.append(currentName + ": " + e.toString()).append("\n");
        if (outputFile.exists()) outputFile.delete();
      } finally {
        try {
          if (output != null)
            output.close();
          if (input != null)
            input.close();
        } catch (IOException ignored) {
        }
        if (con != null)
          con.disconnect();
      }
    } else {
      log.append(currentName + ": " + context.getString(R.string.mtr_net_err)).append("\n");
      ok = false;
    }
    return ok;
  }

  @Override
  protected Boolean doInBackground(String... files) {
    boolean ok = true;
    // Files are fetched one after another; a failure marks the run as failed but the loop
    // continues. An empty array yields true.
    for (int i = 0; i < files.length; i++) {
      String file = files[i];
      // Example: base "X", remotePath "/bin/" and name "aapt" give "X/bin/aapt", which is then
      // passed through AppSettings.serviceUrl.
      String fileUrl = AppSettings.serviceUrl(mirrorUrls[mirrorIndex] + remotePath + file);
      currentName = file;
      boolean grok = downloadFile(fileUrl);
      if (!grok) {
        failedNames.add(file);
        ok = false;
      } 
    }
    return new Boolean(ok);
  }

  private void showResult(Boolean result) {
    // Reached through onPostExecute, which AsyncTask skips after cancellation, so a cancelled run
    // shows only the toast from onCancelled.
    progressDialog.dismiss();
    if (result.booleanValue()) {
      // Only a fully successful run clears the "load_aapts_dialog" preference.
      AppSettings.setPrefBoolean(context, "load_aapts_dialog", false);
      new AlertDialogHelper(context)
        .setTitle(R.string.success)
        .setMessage(log.toString())
        .setPositiveButtonText(R.string.ok)
        .show();
      if (installOnSuccess) {
        AppSettings.applyPreferences(context); 
      }
    } else {
      RetryRunnable retry = new RetryRunnable();
      new AlertDialogHelper(context)
        .setTitle(R.string.error)
        .setMessage(log.toString())
        .setPositiveButtonText(R.string.ok)
        .setNeutralButton(R.string.repeat, retry)
        .show();
    }
    super.onPostExecute(result);
  }

  public void setInstallOnSuccess(boolean v) {
    installOnSuccess = v;
  }

  private void updateProgress(Integer... progress) {
    super.onProgressUpdate(progress);
    if (currentName != null) {
      progressDialog.setMessage(context.getString(R.string.file_download, currentName));
    }
    progressDialog.setIndeterminate(false);
    // Byte counts become KiB for the dialog: 3,145,728 of 6,291,456 bytes shows as 3072 of 6144.
    progressDialog.setMax(progress[1].intValue() / 1024);
    progressDialog.setProgress(progress[0].intValue() / 1024);
  }

  public void setKeepTempFile(boolean v) {
    keepTempFile = v;
  }

  @Override
  protected void onCancelled() {
    Toaster.show(context, R.string.cancel);
    super.onCancelled();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    showResult(result);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog.show();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    updateProgress(progress);
  }

}
