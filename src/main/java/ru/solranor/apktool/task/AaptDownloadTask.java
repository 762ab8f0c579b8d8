/*
 * Downloads the aapt and aapt2 tool binaries into a local directory while a progress dialog is
 * shown. The background work goes through each requested name in turn: it builds a URL from the
 * selected mirror, the suffix and the name, then streams the body into a temporary file. After the
 * download it removes the older copies, marks the file executable and stores its path in Prefs.
 * The shared log and the list of failed names feed the result dialog. Its retry button starts a
 * new task for the failed names only.
 */
package ru.solranor.apktool.task;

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

import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.Buffers;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class AaptDownloadTask extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * Kept so that the retry path can build a new task with the same settings.
	 */
	private Context context; 
	private File dir;
	private boolean restart;
	private String suffix;
	/**
	 * Collects one line per file, for success or failure, and becomes the text of the result
	 * dialog.
	 */
	private StringBuilder log;
 	/**
 	 * Names whose download returned false; only these are passed to the retry task.
 	 */
 	private List<String> failed;
 	/**
 	 * Index into mirrorUrls, read from the "aapts_server" preference with a default of 0.
 	 */
 	private int mirrorIndex;
 	private boolean replaceTarget;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Written on the background thread before each download and read by onProgressUpdate on the UI
	 * thread for the dialog message.
	 */
	private String currentName;
	
	/**
	 * Base addresses for downloads; the chosen base, then the suffix, then the binary name are
	 * joined with no separator added.
	 */
	private final String[] mirrorUrls = {
		"https://raw.githubusercontent.com/example-dev/binaries/master",
		"https://mirror1.example",
		"https://mirror2.example",
        "https://mirror3.example"
	};
	
	private class CancelDismissListener implements DialogInterface.OnCancelListener  {
	
		@Override
		public void onCancel(DialogInterface dialog) {
			AaptDownloadTask.this.cancel(true);
		}
		
	}
	
	/**
	 * The dialog is built with setCancelable(false), so the back key does not cancel it, and this
	 * button is the user's way to stop the task.
	 */
	private class CancelButtonListener implements DialogInterface.OnClickListener {
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AaptDownloadTask.this.cancel(true);
			dialog.dismiss();
		}
		
	}
	
	private class RetryRunnable implements Runnable {
	
		@Override
		public void run() {
			// An AsyncTask instance can be executed only once, so the retry copies dir, suffix,
			// restart and replaceTarget into a new instance.
			AaptDownloadTask downloadTask = new AaptDownloadTask(context, dir, suffix);
			downloadTask.setRestart(restart);
			downloadTask.setReplaceTarget(replaceTarget);
			try {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, failed.toArray(new String[failed.size()]));
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
		
	}
	
	public AaptDownloadTask(Context context, File dir, String suffix) {
		this.context = context;
		this.dir = dir;
		this.suffix = suffix;
		restart = false;
		replaceTarget = true;
		// The mirror is fixed for the whole run; each file in one execution uses the same base.
		mirrorIndex = Prefs.getInt(this.context, "aapts_server", 0);
		log = new StringBuilder();
		failed = new ArrayList<String>();
		progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.mplease_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setButton(this.context.getString(R.string.cancel), new CancelButtonListener());
        progressDialog.setOnCancelListener(new CancelDismissListener());
		// mkdir creates only the last path level, so the parent of dir must already exist.
		this.dir.mkdir();
	}
	
	private boolean downloadFile(String url) {
        // With no network, the attempt fails at once and a line is logged, so the caller records
        // the name as failed.
        if (!ApkUtils.isNetworkAvailable(context)) {
			log.append(new StringBuffer().append(currentName).append(": ").append(context.getString(R.string.mtr_net_err)).toString()).append("\n");
			return false;
		}
        InputStream in = null;
		OutputStream output = null;
		HttpURLConnection httpConnection = null;
		// The binary is first written to a temporary "_64" file
		File file = new File(dir, currentName), 
			usrFile = new File(dir, new StringBuffer().append(currentName).append("_usr").toString()), 
			tmpfile = new File(dir, new StringBuffer().append(currentName).append("_64").toString());
        try {
            int contentLength;
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
			httpConnection.setDefaultUseCaches(false);
			httpConnection.setUseCaches(false);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("User-Agent", Prefs.userAgent);
			httpConnection.setConnectTimeout(6000);
			httpConnection.setReadTimeout(10000);
            httpConnection.connect();
            // Any status other than 200 counts as a failure, and the code is written into the log.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (tmpfile.exists()) tmpfile.delete();
				log.append(new StringBuffer().append(new StringBuffer().append(currentName).append(": response code ").toString()).append(httpConnection.getResponseCode()).toString()).append("\n");
                return false;
            }
            // This can be -1 when the length is unknown; progress is then not published and the
            // dialog stays indeterminate.
            contentLength = httpConnection.getContentLength();
            in = httpConnection.getInputStream();
            output = new FileOutputStream(tmpfile);
            byte[] buffer = new byte[Buffers.getSize()];
            int bufferLength = 0;
            int total = 0;
			while ((bufferLength = in.read(buffer)) != -1) {
				// Cancellation is checked after each read, so a cancel stops the stream within one
				// buffer and the partial file is deleted.
				if (isCancelled()) {
					in.close();
					if (tmpfile.exists()) tmpfile.delete();
					return false;
				}
				total += bufferLength;
				// For example, 2,500,000 bytes of 5,000,000 are later shown as 2441 of 4882 KB,
				// because onProgressUpdate divides both values by 1024.
				if (contentLength > 0) publishProgress(total, contentLength);
				output.write(buffer, 0, bufferLength);
			}
			if (isCancelled()) {
				if (tmpfile.exists()) tmpfile.delete();
				return true;
			}
            // Old copies under the plain name and the "_usr" name are deleted before the new
            // binary is put in place.
            if (file.exists()) file.delete();
            if (usrFile.exists()) usrFile.delete();
			// When replaceTarget is false, the temporary file takes the plain name. Otherwise the
			// "_64" file itself is the one made executable and recorded.
			if (!replaceTarget) {
				tmpfile.renameTo(file);
				tmpfile = new File(dir, currentName);
			}
			tmpfile.setExecutable(true);
			// Only the names "aapt" and "aapt2" update a stored tool path; any other name is only
			// downloaded.
			if (currentName.equals("aapt")) {
				Prefs.aaptPath = tmpfile.getAbsolutePath();
			} else if (currentName.equals("aapt2")) {
				Prefs.aapt2Path = tmpfile.getAbsolutePath();
			}
            log.append(context.getString(R.string.download_success, currentName)).append("\n");
        } catch (Exception e) {
            log.append(new StringBuffer().append(new StringBuffer().append(currentName).append(": ").toString()).append(e.toString()).toString()).append("\n");
            if (tmpfile.exists()) tmpfile.delete();
            return false;
        } finally {
            // Runs on every path, including the early returns, so the streams are closed and the
            // connection is released.
            try {
				if (output != null) output.close();
				if (in != null) in.close();
			} catch (IOException ignored) {}
            if (httpConnection != null) httpConnection.disconnect();
        }
        return true;
    }
	
	@Override
	protected Boolean doInBackground(String... arrayOfString) {
		boolean result = true;
        // Files are fetched one after another. A failure does not stop the loop, so every name
        // gets its own attempt and its own log line.
        for (String str : arrayOfString) {
            currentName = str;
			if (!downloadFile(new StringBuffer().append(new StringBuffer().append(mirrorUrls[mirrorIndex]).append(suffix).toString()).append(str).toString())) {
				failed.add(str);
				result = false;
			}
        }
        return new Boolean(result);
    }
	
	protected void showResult(Boolean result) {
		progressDialog.dismiss();
		if (result) {
			// The flag is cleared only when every file succeeded, so any failure leaves it as it
			// was.
			Prefs.putBoolean(context, "load_aapts_dialog", false);
            new DialogHelper(context)
                    .setTitle(R.string.success)
                    .setMessage(log.toString())
                    .setPositiveButtonOnly(R.string.ok)
                    .show();
			// The restart happens after the dialog's show() call, only when the caller asked for
			// it through setRestart.
			if (restart) Prefs.restartApp(context);
		} else {
			new DialogHelper(context)
                    .setTitle(R.string.error)
                    .setMessage(log.toString())
                    .setPositiveButtonOnly(R.string.ok)
                    .setNeutralButton(R.string.repeat, new RetryRunnable())
                    .show();
		}
        super.onPostExecute(result);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
	
	public void setRestart(boolean restart) {
		this.restart = restart;
	}
	
	public void setReplaceTarget(boolean replaceTarget) {
		this.replaceTarget = replaceTarget;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (currentName != null) progressDialog.setMessage(context.getString(R.string.file_download, currentName));
        progressDialog.setIndeterminate(false);
        // Max and progress are both converted to KB so that the int values the dialog shows stay
        // small.
        progressDialog.setMax(progress[1] / 1024);
        progressDialog.setProgress(progress[0] / 1024);
    }
	
	@Override
	protected void onCancelled() {
		// After a cancel, AsyncTask calls this instead of onPostExecute, so the user sees this
		// toast and no result dialog.
		Toaster.show(context, R.string.cancel);
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        progressDialog.show();
	}
	
}
